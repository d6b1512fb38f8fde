/*
 * Shows a terms page fetched from the server in a WebView, with a back button that closes the
 * screen. onCreate starts a TermsAsync task. Its onPreExecute checks connectivity and shows a
 * spinner, doInBackground fetches HTML for the current customer, and onPostExecute removes the
 * spinner and then either shows a toast or loads the HTML. The error flag carries failures between
 * these three steps.
 */
package com.obtaro.iqfon.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.obtaro.iqfon.R;
import com.obtaro.iqfon.core.Functions;

public class TermsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);

		Button back = (Button) findViewById(R.id.back_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		new TermsAsync().execute();

	}

	private boolean isOnline() {
		boolean connected = false;
		// Any exception, including a null network info when no network is active, leaves the
		// result false.
		try {
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			connected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
		}

		return connected;
	}

	class TermsAsync extends AsyncTask<Void, Void, String> {

		private ProgressDialog mDialog;
		private Boolean error = false;

		public TermsAsync() {

		}

		@Override
		protected void onPreExecute() {
			// Being offline sets error but does not stop doInBackground; onPostExecute then shows
			// the toast whatever the fetch returned.
			if (!isOnline()) {
				error = true;
			} else {
				mDialog = new ProgressDialog(TermsActivity.this);
				// Back cannot dismiss the spinner, so it stays until onPostExecute removes it.
				mDialog.setCancelable(false);
				mDialog.setMessage("Please Wait");
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.setIndeterminate(true);
				mDialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String res = null;
			try {
				// With no signed-in user, an empty customer ID is sent.
				res = Functions.GetTerms(MainActivity.mUser == null ? "" : MainActivity.mUser.customerID);
			} catch (Exception e) {
				error = true;
			}
			return res;
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		protected void onPostExecute(String res) {

			// mDialog stays null when onPreExecute found no network, so there is nothing to
			// dismiss.
			if (mDialog != null) {
				mDialog.dismiss();
			}

			if (error) {
				Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
			} else if (res == null) {
				Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
			} else {
				WebView webview = (WebView) findViewById(R.id.webview);
				webview.getSettings().setJavaScriptEnabled(true);
				// The string is rendered as a UTF-8 HTML document with an empty base URL and
				// JavaScript turned on.
				webview.loadDataWithBaseURL("", res, "text/html", "UTF-8", "");
			}
		}

	}

}
