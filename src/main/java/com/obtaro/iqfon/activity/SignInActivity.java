/*
 * Handles first-run sign-up. On each resume it checks for a saved user profile file; if the file
 * exists it goes straight to SplashActivity and finishes. Otherwise it tries GCM registration,
 * pre-fills the phone field from the SIM and then from a geo lookup, and links the country spinner
 * to the code field. It also checks the phone number locally before logInAsync submits the
 * customer. A successful submit serializes a User to the profile file, so the next onResume skips
 * sign-up. getGeoInfoAsync and logInAsync share the activity's EditTexts and the identifier and
 * regId fields.
 */
package com.obtaro.iqfon.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.adapter.SpinnerAdapter;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.Customer;
import com.obtaro.iqfon.data.Geo;
import com.obtaro.iqfon.data.Rates;
import com.obtaro.iqfon.data.User;
import com.obtaro.iqfon.utils.CacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class SignInActivity extends Activity {
	
	private String identifier;
	private String regId;
	ImageView image;
	EditText mPhone;
	EditText mCode;
	EditText mEmail;
		@Override
    	protected void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		setContentView(R.layout.activity_signin);   		
    		Button term = (Button) findViewById(R.id.terms);
    		term.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				startActivity(new Intent(SignInActivity.this, TermsActivity.class));
    			}
    		});
    		
    	}
		
		/**
		 * Throws when reference is null; the message text comes from the app_name string formatted
		 * with name.
		 */
		private void checkNotNull(Object reference, String name) {
			 if (reference == null) {
			    throw new NullPointerException(getString(R.string.app_name, name));
			 }
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			
			// The profile file written by logInAsync marks the device as registered.
			if (checkRegistration()) {
				startActivity(new Intent(this, SplashActivity.class));
				finish();
			}
			else{
				try {
					String SENDER_ID="YOUR_GCM_SENDER_ID";
					// Make sure the device has the proper dependencies.
					checkNotNull(SENDER_ID, "SENDER_ID");
					GCMRegistrar.checkDevice(this);
					GCMRegistrar.checkManifest(this);
					// An empty id means the device has no GCM registration yet, so a registration
					// is requested; the catch ignores any failure, which leaves regId possibly
					// null when logInAsync sends it.
					regId = GCMRegistrar.getRegistrationId(this);
					if (regId.equals("")) {
						GCMRegistrar.register(this, SENDER_ID);
					} else {
						Log.v("hi", "Already registered");
					}
				} catch (Exception e) {
				}
				mPhone = (EditText) findViewById(R.id.phone_number);
				mCode = (EditText) findViewById(R.id.country_code);
				mEmail = (EditText) findViewById(R.id.email_address);
				try {
					TelephonyManager telephonyManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE );
					String phoneNumber = telephonyManager.getLine1Number();
					// The SIM number is used only if the field is still empty, so text the user
					// already typed survives onResume; getLine1Number may return null or throw,
					// and the catch ignores the exception.
					if (mPhone.getText().length() == 0)
						mPhone.setText(phoneNumber);
				} catch (Exception e) {
				}
				Spinner sp = (Spinner) findViewById(R.id.spinner);
				final String mGroup[] = getResources().getStringArray(R.array.spinnerCountry);
				sp.setAdapter(new SpinnerAdapter(getApplicationContext(), R.layout.spinner_con, mGroup));
				sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
						// Each spinner entry is comma-separated, and its first field is the
						// dialling code; picking the entry sets the code field to "+" plus that
						// field.
						String mData[] = mGroup[position].split(",");
						mCode.setText("+"+mData[0]);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				Button mNext = (Button) findViewById(R.id.next);
				mNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only a 10-character entry goes on to the checks below. It is rejected if
						// its 1st or 4th character is 0 or 1, if its 5th and 6th are both 1, or if
						// its 4th, 5th and 6th are all the same. For example, "2125551234" fails
						// because of "555", while "2123451234" passes and starts logInAsync.
						if (mPhone.getText().toString().length() == 10) {
							if (mPhone.getText().toString().substring(0, 1).equalsIgnoreCase("0") || mPhone.getText().toString().substring(0, 1).equalsIgnoreCase("1")
									|| mPhone.getText().toString().substring(3, 4).equalsIgnoreCase("0") || mPhone.getText().toString().substring(3, 4).equalsIgnoreCase("1")) {
								Toast.makeText(getApplicationContext(), "Wrong phone number", Toast.LENGTH_LONG).show();
							} else if (mPhone.getText().toString().substring(4, 5).equalsIgnoreCase("1") && mPhone.getText().toString().substring(5, 6).equalsIgnoreCase("1")) {
								Toast.makeText(getApplicationContext(), "Wrong phone number", Toast.LENGTH_LONG).show();
							} else if (mPhone.getText().toString().substring(4, 5).equalsIgnoreCase(mPhone.getText().toString().substring(3, 4))
									&& mPhone.getText().toString().substring(3, 4).equalsIgnoreCase(mPhone.getText().toString().substring(5, 6))) {
								Toast.makeText(getApplicationContext(), "Wrong phone number", Toast.LENGTH_LONG).show();
							} else {
								new logInAsync().execute();
							}
						} else {
							Toast.makeText(getApplicationContext(), "Wrong phone number", Toast.LENGTH_LONG).show();
						}

					}
				});
				// Runs on every resume that reaches this branch; it can only fill the phone field
				// while that field is empty.
				new getGeoInfoAsync().execute();
			}
		}

	private boolean isOnline() {
		boolean isOnline = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			isOnline = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
		}
		return isOnline;
	}
	
	class getGeoInfoAsync extends AsyncTask<Void, Void, Geo> {
		private ProgressDialog mDialog;
		/**
		 * Unlike the other tasks, going offline does not set this flag; the request is still tried
		 * and fails into the catch.
		 */
		private Boolean error = false;

		public getGeoInfoAsync() {
		}

		@Override
		protected void onPreExecute() {
			if (isOnline()) {
				mDialog = new ProgressDialog(SignInActivity.this);
				mDialog.setMessage("Please Wait");
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.setIndeterminate(true);
				mDialog.setCancelable(false);
				mDialog.show();
			}

		}

		@Override
		protected Geo doInBackground(Void... arg0) {
			// res starts as an empty Geo, so a failed parse does not lead to the null toast; only
			// a null result from Gson does.
			Geo res = new Geo();
			try {
				String resultOfIdentify = Functions.GetGeoInfo();
				Gson gson = new Gson();
				Rates rate = gson.fromJson(resultOfIdentify, Rates.class);
				if (rate.ServerResponse.Code == 200) {
					res = gson.fromJson(rate.ServerResult.Data, Geo.class);
				} else {
					error = true;
				}
			} catch (Exception e) {
			error = true;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Geo res) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if (!error) {
				if (res == null) {
					Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
				} else if (mPhone.getText().length() == 0) {
					// AreaCode is written only into an empty field, so it never overwrites the SIM
					// number or the user's input.
					mPhone.setText(res.AreaCode);
				}
			}
		}

	}

	class logInAsync extends AsyncTask<Void, Void, Customer> {
		private ProgressDialog mDialog;
		private Boolean error = false;
		public logInAsync(){}

		@Override
		protected void onPreExecute() {
			if (!isOnline()) {
				error = true;
			} else {
				mDialog = new ProgressDialog(SignInActivity.this);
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
			// Reset on each run; falls back to ANDROID_ID when the telephony service is missing or
			// gives no device id, and the result is both sent to the server and stored in the
			// profile.
			identifier = null;
			final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				identifier = tm.getDeviceId();
			}
			if (identifier == null || identifier.length() == 0) {
				identifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			try {
				String phone = mPhone.getText().toString();
				// A leading "0" is dropped before the number is joined to the code text, so code
				// "+1" and number "2123451234" are sent as "+12123451234".
				if (phone.startsWith("0")) {
					phone = phone.substring(1);
				}
				String resultOfIdentify = Functions.SubmitCustomer(identifier, mCode.getText().toString() + phone, mEmail.getText().toString(), "", regId);
				Gson gson = new Gson();
				// The reply parses straight into Customer, whose ServerResponse and ServerResult
				// are read in onPostExecute.
				res = gson.fromJson(resultOfIdentify, Customer.class);
			} catch (Exception e) {
				error = true;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Customer res) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if (error) {
				Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
			} else {
				if (res == null) {
					Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
				} else {
					// Any other code shows the server's message and writes no profile, so the user
					// stays on this screen.
					if (res.ServerResponse.Code == 200) {
						File iqFonFolder = new File(CacheManager.FILES_DIRECTORY.getAbsolutePath() + File.separator + "Android" + File.separator + "data"
								+ File.separator + "com.obtaro.iqfon" + File.separator + "cache" + File.separator);
						if (!iqFonFolder.exists()) {
							iqFonFolder.mkdirs();
						}
						try {
							User mUser = new User();
							String phone = mPhone.getText().toString();
							if (phone.startsWith("0")) {
								phone = phone.substring(1);
							}
							mUser.countryCode = mCode.getText().toString();
							mUser.customerNumber = phone;
							mUser.customerID = res.ServerResult.CustomerID;
							mUser.customerData = res.ServerResult.Data;
							mUser.customerEmail = mEmail.getText().toString();
							mUser.customerDeviceID = identifier;
							// checkRegistration builds the profile path with the same
							// folder-plus-"user" expression, so the two must stay identical or a
							// saved sign-up would not be recognized.
							try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(iqFonFolder + "user"))) {
								oos.writeObject(mUser);
							}
							// SplashActivity is started only after the profile is written, because
							// an exception here is only logged and leaves the user on this screen.
							startActivity(new Intent(SignInActivity.this, SplashActivity.class));
							finish();
						} catch (Exception e) {
							Log.e("hi", Log.getStackTraceString(e));
						}
					} else {
						Toast.makeText(getApplicationContext(), res.ServerResponse.Message, Toast.LENGTH_LONG).show();
					}
				}
			}
		}

	}
	 /**
	  * Returns true only when both the cache folder and the profile file exist.
	  */
	 private Boolean checkRegistration() {
	       File iqFonFolder = new File(CacheManager.FILES_DIRECTORY.getAbsolutePath()+File.separator+"Android"+File.separator+"data"+File.separator+"com.obtaro.iqfon"+File.separator+"cache"+File.separator);
		   File profile = new File(iqFonFolder+"user");
		   	if (iqFonFolder.exists()) {
		   		if (profile.exists()) {
		   		return true;
		   		}else {
		   			return false;
		   		}
		   	}else {
		   		return false;
		   	}
		}

}
