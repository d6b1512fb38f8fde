/*
 * Shows the user's credit from the cached customer data at once, then refreshes it from the server
 * in a CreditAsync task started by onCreate. Gson parses the task's JSON reply into a Credit. Code
 * 200 stores the new value through Utility.setCredit and updates both labels, while failures end
 * in a toast. The add button opens CreditWebViewActivity.
 */
package com.obtaro.iqfon.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.Credit;
import com.obtaro.iqfon.utils.Utility;

public class CreditActivity extends Activity {

	private TextView mCredit;
	private TextView credit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit);

		Button back = (Button) findViewById(R.id.back_btn);
		Button add = (Button) findViewById(R.id.btn_add);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CreditActivity.this,
						CreditWebViewActivity.class));
			}
		});

		mCredit = (TextView) findViewById(R.id.my_credit);
		mCredit.setText(MainActivity.mUser.customerData);

		credit = (TextView) findViewById(R.id.text_credit);
		credit.setText("Current Credit: " + MainActivity.mUser.customerData);
		
		new CreditAsync().execute();
	}

	/**
	 * Any exception, such as a null active network, counts as offline.
	 */
	private boolean isOnline() {
		boolean connected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) this
					.getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);

			connected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
		}
		return connected;
	}

	class CreditAsync extends AsyncTask<Void, Void, Credit> {
		private ProgressDialog mDialog;
		private Boolean error = false;

		public CreditAsync() {
		}

		@Override
		protected void onPreExecute() {
			// Offline runs show no dialog but still reach doInBackground; onPostExecute checks
			// error first and shows the connection toast.
			if (!isOnline())
				error = true;
			else {
				mDialog = new ProgressDialog(CreditActivity.this);
				mDialog.setMessage("Please Wait");
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.setIndeterminate(true);
				mDialog.setCancelable(false);
				mDialog.show();
			}
		}

		@Override
		protected Credit doInBackground(Void... params) {
			// Starts non-null, so a thrown request still returns a Credit and only the error flag
			// reports the failure.
			Credit res = new Credit();

			try {
				String result = Functions
						.GetCredit(MainActivity.mUser.customerID);

				Gson gson = new Gson();

				res = gson.fromJson(result, Credit.class);

			} catch (Exception ex) {
				error = true;
			}

			return res;
		}

		@Override
		protected void onPostExecute(Credit res) {
			if (mDialog != null)
				mDialog.dismiss();

			if (error)
				Toast.makeText(getApplicationContext(),
						R.string.internet_error, Toast.LENGTH_SHORT).show();
			else if (res == null)
				Toast.makeText(getApplicationContext(),
						R.string.internet_error, Toast.LENGTH_SHORT).show();
			else if (res.ServerResponse.Code == 200) {
				Utility.setCredit(res.ServerResult.Data);
				credit.setText("Current Credit: " + res.ServerResult.Data);
				mCredit.setText(res.ServerResult.Data);
			} else
				Toast.makeText(getApplicationContext(),
						res.ServerResponse.Message, Toast.LENGTH_LONG).show();
		}
	}

}
