/*
 * Collects contacts to invite and, on send, registers the invitation with the server before
 * opening the messaging app for them. The static mTextList holds the selection, and setView
 * mirrors it into the list or an empty-state text on every resume. The add button opens
 * ContactListActivity after raising MainActivity.SMS_INVITE. Sending needs a ready SIM;
 * SubmitBonus then posts the numbers, and only a successful reply opens the composer, clears the
 * selection, stores the returned balance and shows the server's message.
 */
package com.obtaro.iqfon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.adapter.InviteAdapter;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.Customer;
import com.obtaro.iqfon.data.Fav;
import com.obtaro.iqfon.data.SMS;
import com.obtaro.iqfon.utils.Utility;

import java.util.ArrayList;

public class InviteFriendActivity extends Activity {
	/**
	 * Public and static, so it outlives one instance and other classes can reach it; replaced with
	 * an empty list after a successful send.
	 */
	public static ArrayList<Fav> mTextList;
	public static ListView list;
	public static InviteAdapter mAdapter;
	public static TextView mEmptyText;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend);
		mTextList = new ArrayList<Fav>();

		Button backBtn = (Button) findViewById(R.id.back_btn);
		Button addbtn = (Button) findViewById(R.id.add_btn);
		list = (ListView) findViewById(R.id.list_contact);
		mEmptyText = (TextView) findViewById(R.id.no_contact);

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		addbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.SMS_INVITE = true;
				startActivity(new Intent(InviteFriendActivity.this,
						ContactListActivity.class));

			}
		});
		Button btnSendSMS = (Button) findViewById(R.id.btn_invite);
		btnSendSMS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if(mTextList.size()==0){
					return;
				}
				else{
					// Numbers are joined by "; "; here the string only feeds the length check, and
					// onPostExecute builds it again for the composer.
					String mNumbers = mTextList.get(0).phone;
					for (int i = 1; i < mTextList.size(); i++) {
						mNumbers += "; " + mTextList.get(i).phone;
					}

					String message = "Hey, I found this awesome App, iQfon, to make cheap international calls! "
							+ "\nTry it and we can both get some FREE credit ;)"
							+ "\nhttps://play.google.com/store/apps/details?id=com.obtaro.iqfon&hl=en";

					if (mNumbers.length() > 0 && message.length() > 0) {

						TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						int simState = telMgr.getSimState();

						// An absent SIM shows the alert and a ready SIM submits; any other state,
						// such as locked, does nothing.
						switch (simState) {
						case TelephonyManager.SIM_STATE_ABSENT:
							displayAlert();
							break;
						case TelephonyManager.SIM_STATE_READY:
							new SubmitBonus().execute();

							break;
						}

					}
				}
			}

			private void displayAlert() {
				// generate alert box
				new AlertDialog.Builder(InviteFriendActivity.this)
						.setMessage("Sim card not available")
						.setCancelable(false)
						.setPositiveButton("ok",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Log.d("I am inside ok", "ok");

										dialog.cancel();
									}
								}).show();

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		setView();
	}

	/**
	 * Builds a fresh adapter over mTextList each time it is non-empty; a null or empty list shows
	 * the empty-state text instead.
	 */
	private void setView() {
		if(mTextList !=null){
		if (mTextList.size() != 0) {
			mEmptyText.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			mAdapter = new InviteAdapter(getApplicationContext(), mTextList,this);
			list.setAdapter(mAdapter);
		} else {
			mEmptyText.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
		}else{
			mEmptyText.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
		
	}

	/**
	 * ACTION_VIEW with the mms-sms type opens the messaging app, with the recipients in the
	 * address extra and the invitation in sms_body.
	 */
	private void sendSMS(String phoneNumber, String message) {

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.putExtra("address", phoneNumber);
		i.putExtra("sms_body",
				"Hey, I found this awesome App, iQfon, to make cheap international calls! "
						+ "\nTry it and we can both get some FREE credit ;)"
						+ "\nhttps://play.google.com/store/apps/details?id=com.obtaro.iqfon&hl=en");
		i.setType("vnd.android-dir/mms-sms");
		startActivity(i);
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

	class SubmitBonus extends AsyncTask<Void, Void, SMS> {
		private ProgressDialog mDialog;
		private Boolean error = false;

		public SubmitBonus() {
		}

		@Override
		protected void onPreExecute() {
			if (!isOnline())
				error = true;
			else {
				mDialog = new ProgressDialog(InviteFriendActivity.this);
				mDialog.setMessage("Please Wait");
				mDialog.setCancelable(false);
				mDialog.show();
			}
		}

		@Override
		protected SMS doInBackground(Void... params) {

			SMS res = new SMS();
			try {

				// The request carries the customer ID, the fixed value "27" and the selected
				// numbers as formatted by Utility.FavPhoneNumbers.
				String result = Functions.SubmitBonus(
						MainActivity.mUser.customerID, "27",
						Utility.FavPhoneNumbers(mTextList));
				Gson gson = new Gson();
				// The reply is a Customer envelope whose ServerResult.Data holds a second JSON
				// document, parsed into SMS only when the code is 200.
				Customer sms = gson.fromJson(result, Customer.class);
				if (sms.ServerResponse.Code == 200) {
					res = gson.fromJson(sms.ServerResult.Data, SMS.class);
				} else
					error = true;
			} catch (Exception ex) {
				error = true;
			}

			return res;
		}

		@Override
		protected void onPostExecute(final SMS res) {
			if (error) {
				// no dialog is shown when the device was offline
				if (mDialog != null)
					mDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						R.string.internet_error, Toast.LENGTH_SHORT).show();

			} else if (res != null) {

				// With error false the device was online in onPreExecute, so mDialog exists when
				// it is dismissed below.
				String mNumbers = mTextList.get(0).phone;
				for (int i = 1; i < mTextList.size(); i++) {
					mNumbers += "; " + mTextList.get(i).phone;
				}
				String message = "Hey, I found this awesome App, iQfon, to make cheap international calls! "
						+ "\nTry it and we can both get some FREE credit ;)"
						+ "\nhttps://play.google.com/store/apps/details?id=com.obtaro.iqfon&hl=en";
				sendSMS(mNumbers, message);

				mDialog.dismiss();
				// Clearing the selection before setView swaps the list for the empty-state text.
				mTextList = new ArrayList<Fav>();
				setView();
				// post Information Regarding bonus
				Utility.setCredit(res.Balance);
				new AlertDialog.Builder(InviteFriendActivity.this)
						.setMessage(res.Message).setCancelable(false)
						.setPositiveButton("ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
			} else {
				// Reached when fromJson yielded null for the Data document; the device was online,
				// so the dialog exists here too.
				mDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						R.string.internet_error, Toast.LENGTH_SHORT).show();
			}

		}
	}
}
