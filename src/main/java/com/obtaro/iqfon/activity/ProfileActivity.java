/*
 * Shows the signed-in user's credit, phone number, name and email, and lets the user edit the name
 * and email or log out. The name and email buttons both open the same dialog. A submit with both
 * fields filled runs logInAsync, which sends the data with the GCM registration id to the server,
 * rewrites the cached user file on a 200 response and hands the updated user to MainActivity.
 * Logout deletes the cached files and returns to sign-in, closing both this screen and
 * MainActivity. The GCM id is looked up in onCreate so it is ready before any submit.
 */
package com.obtaro.iqfon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.Customer;
import com.obtaro.iqfon.data.User;
import com.obtaro.iqfon.utils.CacheManager;
import com.obtaro.iqfon.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class ProfileActivity extends Activity {

	/**
	 * Local copy of the cached user; it is reloaded through Utility.getUser after a successful
	 * submit.
	 */
	private User mUser;
	private Button btnEmail;
	/**
	 * Values typed in the dialog, read by logInAsync on its background thread and by
	 * emailSentDialog.
	 */
	private String textEmail;
	private Button btnName;
	private String textName;
	/**
	 * GCM id from onCreate, passed to SubmitCustomer; it stays null if the GCM block throws before
	 * assigning it.
	 */
	private String regId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		Button btnTerms = (Button) findViewById(R.id.btn_terms);
		btnEmail = (Button) findViewById(R.id.btn_email);
		btnName = (Button) findViewById(R.id.btn_name);
		Button back = (Button) findViewById(R.id.back_btn);
		TextView mNumber = (TextView) findViewById(R.id.text_number);
		Button btnLogout = (Button) findViewById(R.id.btn_logout);
		TextView mCredit = (TextView) findViewById(R.id.text_credit);
		mUser = Utility.getUser();
		// customerData holds the credit value shown in this label.
		mCredit.setText("Current Credit: " + mUser.customerData);

		// A null or empty email shows the add prompt instead; the name below follows the same rule
		// with its own prompt.
		if (mUser.customerEmail != null) {
			if (mUser.customerEmail.length() != 0) {
				btnEmail.setText(mUser.customerEmail);
			} else {
				btnEmail.setText("Add Email Address");
			}
		} else {
			btnEmail.setText("Add Email Address");
		}

		if (mUser.customerName != null) {
			if (mUser.customerName.length() != 0) {
				btnName.setText(mUser.customerName);
			} else {
				btnName.setText("Your Name");
			}
		} else {
			btnName.setText("Your Name");
		}

		// The country code and number are shown here separated by a space, while SubmitCustomer
		// receives them joined without one.
		mNumber.setText(mUser.countryCode + " " + mUser.customerNumber);
		btnTerms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(ProfileActivity.this, TermsActivity.class));
			}
		});
		btnEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				emailDialog();
			}
		});
		// The name button opens the same combined name and email dialog as the email button.
		btnName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				emailDialog();
			}
		});
		btnLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialogLogout();
			}
		});
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// An empty id requests registration, as in MainActivity; here any exception is dropped
		// silently.
		try {
			checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			regId = GCMRegistrar.getRegistrationId(this);

			if (regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");				
			} else {
				Log.v("hi", "Already registered");
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Throws a NullPointerException when reference is null; its message is app_name formatted with
	 * the given name.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.app_name, name));
		}
	}

	/**
	 * Builds a two-field dialog prefilled with the current name and email. Submit starts
	 * logInAsync only when both fields are non-empty; otherwise a toast names the empty field,
	 * checking the email first. For example, an empty email with a filled name shows the email
	 * toast.
	 */
	private void emailDialog() {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Name & Email");
		alertDialog.setMessage("Please enter your name and email address");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText input1 = new EditText(this);
		input1.setHint("Name");
		layout.addView(input1);
		final EditText input2 = new EditText(this);
		input2.setHint("Email Address");
		layout.addView(input2);
		alertDialog.setView(layout);

		if (mUser.customerEmail != null) {
			input2.setText(mUser.customerEmail);
		}
		if (mUser.customerName != null) {
			input1.setText(mUser.customerName);
		}

		alertDialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				textEmail = input2.getText().toString();
				textName = input1.getText().toString();

				if (textEmail.length() != 0) {
					if (textName.length() != 0) {
						logInAsync task = new logInAsync();
						task.execute();
					}
					else{
						Toast.makeText(getApplicationContext(),"Wrong Name", Toast.LENGTH_SHORT).show();
					}
				}
				else{
					Toast.makeText(getApplicationContext(), "Wrong Email Address!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alertDialog.show();
	}

	/**
	 * Confirms the submit by echoing the address held in textEmail.
	 */
	private void emailSentDialog() {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Email");
		alertDialog.setMessage("An email has been sent to:\n\n" + textEmail + "\n\nPlease click the link in that email to continue");

		alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alertDialog.show();
	}

	/**
	 * Returns true when the active network is connected or connecting; a null network info throws
	 * inside the try, and the result stays false.
	 */
	private boolean isOnline() {
		boolean ret = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			ret = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Confirmation dialog for logout. Yes deletes the cached data, user and call files, opens
	 * SignInActivity, and finishes this activity and MainActivity; no and back only dismiss.
	 */
	private void dialogLogout(){
		Button bYes, bNo, backBtn;
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_logout, null);
		bYes = (Button) layout.findViewById(R.id.btn_yes);
		bNo = (Button) layout.findViewById(R.id.btn_no);
		backBtn = (Button) layout.findViewById(R.id.btn_dialog);
		final Dialog pDialog = new Dialog(inflater.getContext(), R.style.MyDialogTheme);
		pDialog.setContentView(layout);
		pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x02aaaaaa));
		bYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {						
				File root = new File(CacheManager.FILES_DIRECTORY
						.getAbsolutePath()
						+ File.separator
						+ "Android"
						+ File.separator
						+ "data"
						+ File.separator
						+ "com.obtaro.iqfon"
						+ File.separator
						+ "cache" + File.separator);
				File dataFile = new File(root + "data");
				File userFile = new File(root + "user");
				File callFile = new File(root + "call");				
				if (dataFile.exists()) {
					dataFile.delete();
				}
				if (userFile.exists()) {
					userFile.delete();
				}
				if (callFile.exists()) {
					callFile.delete();
				}
				pDialog.dismiss();
				startActivity(new Intent(ProfileActivity.this,SignInActivity.class));
				finish();
				// Closes the main screen as well through its static reference; this needs
				// MainActivity.onCreate to have set mAct.
				MainActivity.mAct.finish();
			}
		});
		bNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {			
				pDialog.dismiss();
			}
		});
		backBtn.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {	
				pDialog.dismiss();
			}
		});
		pDialog.show();
	}
	/**
	 * Submits the name and email in the background behind a spinner that can't be cancelled, then
	 * updates the cache and the screen on a 200 response.
	 */
	class logInAsync extends AsyncTask<Void, Void, Customer> {

		private Boolean error = false;
		private ProgressDialog mDialog;

		public logInAsync() {

		}

		@Override
		protected void onPreExecute() {

			// When offline, an error is marked and no spinner is created, which is why
			// onPostExecute checks mDialog for null.
			if (!isOnline()) {
				error = true;
			} else {
				mDialog = new ProgressDialog(ProfileActivity.this);
				mDialog.setMessage("Please Wait");
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.setIndeterminate(true);
				mDialog.setCancelable(false);
				mDialog.show();
			}
		}

		@Override
		protected Customer doInBackground(Void... arg0) {
			Customer res = new Customer();
			try {
				// The server call receives customerData, the country code joined directly to the
				// number, the typed email and name, and regId.
				String result = Functions.SubmitCustomer(mUser.customerData, mUser.countryCode + mUser.customerNumber, textEmail, textName, regId);
				Gson gson = new Gson();
				res = gson.fromJson(result, Customer.class);
				// The cache file is rewritten here on the background thread, before onPostExecute
				// reads it back through Utility.getUser.
				if (res.ServerResponse.Code == 200) {

					File root = new File(CacheManager.FILES_DIRECTORY
							.getAbsolutePath()
							+ File.separator
							+ "Android"
							+ File.separator
							+ "data"
							+ File.separator
							+ "com.obtaro.iqfon"
							+ File.separator
							+ "cache" + File.separator);
					if (!root.exists()) {
						root.mkdirs();
					}
					try {
						mUser.customerEmail = textEmail;
						mUser.customerName = textName;
						File userFile = new File(root + "user");
						// The old file is deleted first so the new serialization replaces it, and
						// the directory is recreated in case it is missing.
						if (userFile.exists()) {
							userFile.delete();
						}
						root.mkdirs();
						try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(root + "user"))) {
							oos.writeObject(mUser);
						}
						// Hands the updated user to MainActivity so its static copy matches the
						// cache.
						MainActivity.mUser = mUser;
					} catch (Exception e) {
						Log.e("hi", Log.getStackTraceString(e));
					}
				}
			} catch (Exception e) {
				// A failed request, an unparsable reply or a null parse result all end here, since
				// reading ServerResponse on null throws.
				error = true;
			}

			return res;
		}

		@Override
		protected void onPostExecute(Customer res) {
			// The spinner exists only when onPreExecute found a network.
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if (!error) {
				if (res!=null){
					// A non-200 reply shows the server's own message; an error or a null result
					// shows the generic internet error string.
					if (res.ServerResponse.Code == 200) {
						mUser=Utility.getUser();
						btnEmail.setText(textEmail);
						btnName.setText(textName);
						emailSentDialog();
					} else {
						Toast.makeText(getApplicationContext(), res.ServerResponse.Message, Toast.LENGTH_LONG).show();
					}
				}
				else{
					Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
				}				
			} else {
				Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
