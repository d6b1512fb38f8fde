/*
 * Fetches the add-credit page for the signed-in customer on a worker thread and shows the returned
 * HTML in the screen's web view. onCreate reuses the terms layout, retitles its header, wires back
 * to finish, then starts AddCreditAsync. Its onPostExecute runs on the main thread and either
 * loads the page or shows the connection-error toast.
 */
package com.obtaro.iqfon.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtaro.iqfon.R;
import com.obtaro.iqfon.core.DataController;

/**
 * Shows the calling service's add-credit page for the user, posted like every other request.
 */
public class CreditWebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		((TextView) findViewById(R.id.header_text)).setText("Add Credit");
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// MainActivity.mUser must already be set, since the request is built from its customerID
		// before the task starts.
		new AddCreditAsync().execute("Method=AddCredit&CustomerID=" + MainActivity.mUser.customerID);
	}

	class AddCreditAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... data) {
			try {
				// Any failure, a network error included, becomes the empty string, which
				// onPostExecute treats the same as null.
				return DataController.postMethod(data[0]);
			} catch (Exception e) {
				return "";
			}
		}

		@Override
		protected void onPostExecute(String page) {
			if (page == null || page.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
			} else {
				WebView webview = (WebView) findViewById(R.id.webview);
				webview.loadDataWithBaseURL("", page, "text/html", "UTF-8", "");
			}
		}
	}
}
