/*
 * Shows one device contact, taken from MainActivity.mContact, with a photo banner, a list of its
 * phone numbers and a button into the system contact editor. onResume reads the numbers from the
 * device and lists them at once without rates. When online, a Task thread then asks the server for
 * rates for all the numbers and posts a rebuilt list back to the UI thread. The numbers are
 * reloaded on each resume, so edits made in the editor show up on return.
 */
package com.obtaro.iqfon.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.adapter.NumberAdapter;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.DataRate;
import com.obtaro.iqfon.data.MyPhone;
import com.obtaro.iqfon.data.Rates;
import com.obtaro.iqfon.fragment.TabContactListFragment;
import com.obtaro.iqfon.utils.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UserDetailActivity extends Activity {
	private ListView list;
	private ArrayList<String> mPhone;
	/**
	 * Static reference to the latest instance, set in onCreate.
	 */
	public static Activity mAct;
	public final static int EDIT_CONTACT_RESULT = 1;
	public static String[] mGroup;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
		mAct = this;

		list = (ListView) findViewById(R.id.list);
		ImageView UserImage = (ImageView) findViewById(R.id.user_image);

		Button back = (Button) findViewById(R.id.back_btn);
		TextView mUser = (TextView) findViewById(R.id.user_name);
		mUser.setText(MainActivity.mContact.Name);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		ViewGroup.LayoutParams params = UserImage.getLayoutParams();
		// Keeps a 16:9 banner; for example, a 1080 px wide display gives 9720 / 16 = 607 px.
		params.height = (width * 9) / 16;
		UserImage.setLayoutParams(params);

		Uri contact_Uri = Uri.withAppendedPath(Contacts.CONTENT_URI, MainActivity.mContact.contactId);
		// The true argument asks for the high-resolution photo when one exists; null means the
		// contact has no photo.
		InputStream photo_stream = Contacts.openContactPhotoInputStream(getContentResolver(), contact_Uri, true);

		if (photo_stream != null) {
			BufferedInputStream buf = new BufferedInputStream(photo_stream, 8192);
			UserImage.setImageBitmap(BitmapFactory.decodeStream(buf));
			try {
				photo_stream.close();
			} catch (IOException e) {
			}
		} else {
			UserImage.setImageResource(R.drawable.ic_placeholder_large);
		}

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both this button and the back key set the same flag before leaving.
				TabContactListFragment.myStatus = 1;
				finish();

			}
		});

		Button btnEdit = (Button) findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri mUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
						Long.parseLong(MainActivity.mContact.contactId));
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setDataAndType(mUri, Contacts.CONTENT_ITEM_TYPE);
				// Asks the contacts editor to close after saving, returning here, where onResume
				// reloads the numbers.
				intent.putExtra("finishActivityOnSaveCompleted", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivityForResult(intent, EDIT_CONTACT_RESULT);

			}
		});

	}

	@Override
	public void onBackPressed() {
		TabContactListFragment.myStatus = 1;
		super.onBackPressed();
	}

	private boolean isOnline() {
		boolean connected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			connected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
		}

		return connected;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mPhone is a field because Task reads it on its own thread.
		mPhone = Utility.getPhoneNumbers(MainActivity.mContact.contactId, getApplicationContext());
		ArrayList<MyPhone> mPhones = Utility.setPhone(MainActivity.mContact, null, mPhone);

		// A null result leaves the previous adapter in place, and no rate request is made.
		if (mPhones != null) {
			NumberAdapter adapter = new NumberAdapter(getApplicationContext(), MainActivity.mContact, mPhones, this);
			list.setAdapter(adapter);

			if (isOnline()) {
				new Thread(new Task()).start();
			}
		}
	}

	/**
	 * Fetches call rates for the current numbers off the UI thread. Any network or parse failure
	 * is swallowed, so the rate-less list stays.
	 */
	class Task implements Runnable {
		Rates rate;

		@Override
		public void run() {
			try {
				String DestinationNumbers = "";

				for (int i = 0; i < mPhone.size(); i++) {
					// Spaces and every non-word character are stripped, and the numbers are joined
					// with ", ". For example, "+1 (555) 123" and "44 77" are sent as "1555123,
					// 4477"; an empty list sends "".
					String number = mPhone.get(i).replaceAll(" ", "").replaceAll("\\W", "");
					if (i == 0) {
						DestinationNumbers = number;
					} else {
						DestinationNumbers += ", " + number;
					}
				}

				String result = Functions.GetRate(MainActivity.mUser.customerID, DestinationNumbers);

				Gson gson = new Gson();
				rate = gson.fromJson(result, Rates.class);

				// Posting to the ListView runs the adapter swap on the UI thread.
				list.post(new Runnable() {

					@Override
					public void run() {
						// Only response code 200 is used. ServerResult.Data is itself a JSON
						// string, which is decoded into DataRate entries and merged with the
						// numbers.
						if (rate != null && rate.ServerResponse.Code == 200) {
							Gson gson = new Gson();
							DataRate[] mRate = gson.fromJson(rate.ServerResult.Data, DataRate[].class);

							ArrayList<MyPhone> mPhones = Utility.setPhone(MainActivity.mContact, mRate, mPhone);

							NumberAdapter adapter = new NumberAdapter(getApplicationContext(),
									MainActivity.mContact, mPhones, UserDetailActivity.this);
							list.setAdapter(adapter);
						}
					}
				});

			} catch (Exception e) {
			}
		}
	}
}
