/*
 * Shows the FAQ page. onCreate retitles the reused terms layout and starts FAQAsync, which fetches
 * an HTML document for the current customer in the background. A spinner covers the request when
 * the device is online. The result either fills the WebView or, on error or no result, shows a
 * connection toast.
 */
package com.obtaro.iqfon.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obtaro.iqfon.R;
import com.obtaro.iqfon.core.Functions;

public class FAQActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		Button back = (Button) findViewById(R.id.back_btn);
		TextView text = (TextView) findViewById(R.id.header_text);
		text.setText("FAQ");
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		new FAQAsync().execute();
	}
	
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
	class FAQAsync extends AsyncTask<Void, Void, String> {
		private ProgressDialog mDialog;
		private Boolean error = false;

		public FAQAsync() {
		}

		@Override
		protected void onPreExecute() {
			// No dialog is created offline, which is why onPostExecute checks mDialog for null.
			if (!isOnline())
				error = true;
			else {
				mDialog = new ProgressDialog(FAQActivity.this);
				mDialog.setCancelable(false);
				mDialog.setMessage("Please Wait");
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.setIndeterminate(true);
				mDialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Stays null if the request throws, so both error and null end in the same toast.
			String res = null;

			try {
				res = Functions.GetFAQ(MainActivity.mUser.customerID);

			} catch (Exception ex) {
				error = true;
			}

			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			if (mDialog != null)
				mDialog.dismiss();

			if (error)
				Toast.makeText(getApplicationContext(),
						R.string.internet_error, Toast.LENGTH_SHORT).show();
			else if (res == null)
				Toast.makeText(getApplicationContext(),
						R.string.internet_error, Toast.LENGTH_SHORT).show();

			else {
				WebView webview = (WebView) findViewById(R.id.webview);
				webview.getSettings().setJavaScriptEnabled(true);
				// The reply is loaded as a whole HTML page with JavaScript on and an empty base
				// URL, so relative links have no base to resolve against.
				webview.loadDataWithBaseURL("", res, "text/html", "UTF-8", "");
			}
		}
	}

}
