/*
 * Shows the rates for a single country, chosen by the comma-separated entry in
 * RatesActivity.mCode. onCreate fills in the name and flag from that entry, then starts
 * RatesAsync. RatesAsync shows a blocking spinner if the device is online, asks Functions.GetRates
 * for the country's rates in the background, and in onPostExecute either fills the list or shows
 * the internet-error toast. The request key is the current user's customerID together with the
 * entry's second field.
 */
package com.obtaro.iqfon.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.adapter.RatesForCountryAdapter;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.MyData;
import com.obtaro.iqfon.data.Rates;

import java.io.IOException;
import java.io.InputStream;

public class RatesForCountryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_rates);
		Button mBack_btn = (Button) findViewById(R.id.back_btn);
		mBack_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
		// The second field gives both the flag asset name and the rates key; the third field is
		// the name shown.
		String mData[] = RatesActivity.mCode.split(",");
		TextView view = (TextView) findViewById(R.id.name);
		ImageView flag = (ImageView) findViewById(R.id.flag);
		// The catch covers an entry with fewer than three fields and a missing flag, leaving the
		// header partly or wholly blank.
		try {
			view.setText(mData[2]);
			Bitmap bit = getBitmapFromAsset("Flags/"+mData[1]+".PNG");
			flag.setImageBitmap(bit);
		} catch (Exception e) {

		}
		new RatesAsync().execute();

	}

	class RatesAsync extends AsyncTask<Void, Void, MyData[]> {
		private ProgressDialog mDialog;
		/**
		 * Set on the UI thread in onPreExecute or on the worker thread in doInBackground, and read
		 * in onPostExecute. Nothing clears it, so an offline start always ends in the error toast,
		 * even if the request later succeeds.
		 */
		private Boolean error = false;

		public RatesAsync() {
		}

		@Override
		protected void onPreExecute() {
			// When offline, no dialog is created, but doInBackground still runs.
			if (!isOnline()) {
				error = true;
			} else {
				mDialog = new ProgressDialog(RatesForCountryActivity.this);
				mDialog.setCancelable(false);
				mDialog.setMessage("Please Wait");
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.setIndeterminate(true);
				mDialog.show();
			}

		}

		@Override
		protected MyData[] doInBackground(Void... arg0) {
			MyData[] res = null;
			try {
				String mData[] = RatesActivity.mCode.split(",");
				String resultOfIdentify = Functions.GetRates(MainActivity.mUser.customerID, mData[1]);
				Gson gson = new Gson();
				// The reply is a Rates envelope; Data is itself a JSON string, and it is parsed a
				// second time into MyData[] only when the server code is 200.
				Rates rate = gson.fromJson(resultOfIdentify, Rates.class);
				if (rate.ServerResponse.Code == 200) {
					res = gson.fromJson(rate.ServerResult.Data, MyData[].class);
				} else {
					error = true;
				}
			} catch (Exception e) {
				error = true;
			}
			return res;
		}

		@Override
		protected void onPostExecute(MyData[] res) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if (error) {
				Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
			} else {
				// res can still be null without an error, for example when Data parses to null.
				if (res == null) {
					Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
				} else {
					ListView list = (ListView) findViewById(R.id.list_rates);
					list.setAdapter(new RatesForCountryAdapter(getApplicationContext(), res));
				}
			}
		}

	}

	private boolean isOnline() {
		boolean isOnline = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo() returns null when there is no network; the resulting
			// exception is caught and the method reports false.
			isOnline = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
		}
		return isOnline;
	}
	
	private Bitmap getBitmapFromAsset(String strName) {
		AssetManager assetManager = getApplicationContext().getAssets();
		InputStream istr = null;
		try {
			istr = assetManager.open(strName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If opening the asset failed, istr is null and decodeStream returns null, so the
		// ImageView gets no bitmap.
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		if (istr != null) {
			try {
				istr.close();
			} catch (IOException e) {
			}
		}
		return bitmap;
	}

}
