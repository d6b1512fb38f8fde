/*
 * A dial pad for placing calls through the server. Each digit button adds its digit to the phone
 * field. The field is then reformatted to international form with libphonenumber, and once the
 * text passes five characters a country name and flag image are looked up. The call button first
 * checks three things: the number maps to a flag, that flag differs from the user's own country,
 * and the device is online. It then runs DailAsync, which sends the cleaned number to the server
 * and, on code 200, records a recent entry and dials the number the server returns. Button
 * listeners and key-sound players are created in onStart and released in onStop through the shared
 * sounds array.
 */
package com.obtaro.iqfon.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.Customer;
import com.obtaro.iqfon.utils.Utility;

import java.io.IOException;
import java.io.InputStream;

public class TabDailerFragment extends Fragment {
	private View mRootView;
	private ImageView flag;
	private TextView country_name;
	private EditText  ePhone;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	         Bundle savedInstanceState) {
	    
	    if (container == null) {
	        // No container, so there is no view to create.
	        return null;
	    }	
		
		 mRootView = inflater.inflate(R.layout.fragment_dailer, container, false);
		 
		 Button call =(Button) mRootView.findViewById(R.id.call);
		 ePhone = (EditText)mRootView.findViewById(R.id.phone);
		  country_name = (TextView)mRootView.findViewById(R.id.country_name);
		 flag =(ImageView) mRootView.findViewById(R.id.flag);
		 PhoneNumberUtils.formatNumber(ePhone.getText().toString());
		 ImageButton remove =(ImageButton) mRootView.findViewById(R.id.delete);
		
	     remove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sizing uses the text length before the deletion below, so the font matches
					// the previous length.
					setTextSize();
					// Text is only shortened while more than one character remains, so a single
					// leading "+" (or any one character) is never removed by a tap; only a long
					// press resets the field.
					if(ePhone.getText().toString().length()>1){
						ePhone.setText(ePhone.getText().toString().substring(0,ePhone.getText().toString().length()-1));
					}
					
					// Under seven characters the country guess is cleared; the digit listener only
					// shows one after five characters.
					if(ePhone.getText().toString().length()<7){
						country_name.setText("");
						flag.setVisibility(View.GONE);
					}
				}
			});
		 
	     remove.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the plain click listener does not
				// also delete a character.
				ePhone.setText("+");
				country_name.setText("");
				flag.setVisibility(View.GONE);
				return true;
			}
		});
		 
	    call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// An empty result from Utility.getFlag marks the number as unrecognised; the "+"
				// is stripped because the lookup is given bare digits.
				if(!Utility.getFlag(ePhone.getText().toString().replace("+",""),mRootView.getContext()).equalsIgnoreCase("")){
					
					// The user's own number is built from countryCode plus customerNumber; if it
					// yields the same flag as the dialled number, the call is treated as domestic
					// and refused.
					if(Utility.getFlag(ePhone.getText().toString().replace("+",""),mRootView.getContext()).equalsIgnoreCase(Utility.getFlag(MainActivity.mUser.countryCode.replace("+","")+MainActivity.mUser.customerNumber,mRootView.getContext()))){
						Toast.makeText(mRootView.getContext(), "You can only make international calls with iQfon!", Toast.LENGTH_LONG).show();
						
					}else{
					if(!isOnline()){
						Toast.makeText(mRootView.getContext(), "There is no internet connection, You can dial your last call from your Recent menu", Toast.LENGTH_LONG).show();
					}else{
						DailAsync dail = new DailAsync();
						dail.execute();
					}
					}
				}else{
				Toast.makeText(mRootView.getContext(), "Wrong format! \nPlease check your number and try again", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		 
		return mRootView;
	}
	 @Override
	public void onResume(){
		 
		  super.onResume();
		 
	 }
	
	/**
	 * Places the call. onPreExecute and onPostExecute run on the UI thread and doInBackground runs
	 * on a worker thread; the error flag carries failures from the first two steps to the last.
	 */
	class DailAsync extends AsyncTask<Void, Void, Customer> {
		private ProgressDialog mDialog;
		/**
		 * Set when offline or when the request or parsing throws; any true value makes
		 * onPostExecute show the internet error before it reads the result.
		 */
		private Boolean error = false;
		
		public DailAsync() {}
		
		@Override
		protected void onPreExecute() {
			if(!isOnline()){
				error = true;
			}else{
				
	        // The dialog is not cancelable, so the pad stays blocked until onPostExecute dismisses
	        // it.
	        mDialog = new ProgressDialog(MainActivity.mAct);
	        mDialog.setCancelable(false);
	        mDialog.setMessage("Please Wait");
	        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mDialog.setIndeterminate(true);
	        mDialog.show();
			}
		}
		
		@Override
		protected Customer doInBackground(Void... params) {
			Customer res = new Customer();
			try{				
				// Keeps only digits and dots, e.g. "+44 20 1234" becomes "44201234", and "0044..."
				// becomes "44..." after the step below.
				String mNumber = ePhone.getText().toString().replaceAll("[^\\d.]", "");
				// drop the "00" international prefix
				if(mNumber.startsWith("00")){
					mNumber= mNumber.substring(2);
				}
				// Sends the customer ID, the cleaned number and the favourites list flattened by
				// Utility.FavPhoneNumbers; the JSON reply is mapped onto Customer.
				String result = Functions.FavSubmitDestination(MainActivity.mUser.customerID,mNumber, Utility.FavPhoneNumbers(MainActivity.mFav));
				Gson gson = new Gson();
				res = gson.fromJson(result, Customer.class); 
			}catch(Exception e){
				error = true;
			}				
			// After an exception this is still the empty Customer created above, but error is set
			// so it is never inspected.
			return res;
		}

		@Override
		protected void onPostExecute(Customer res) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			
			if (error) {
				Toast.makeText(mRootView.getContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
			} else if (res == null) {
				Toast.makeText(mRootView.getContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
			} else if (res.ServerResponse.Code == 200) {
				
				// On code 200, ServerResult.Data holds the number actually dialled; the recent
				// entry stores both the typed text and that number.
				Utility.addToRecents("Unknown", ePhone.getText().toString(), "", res.ServerResult.Data);
				try {
					// ACTION_CALL dials immediately rather than opening the dialer; any failure
					// starting it is caught and reported as a toast.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + res.ServerResult.Data));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mRootView.getContext().startActivity(intent);
					mDialog.dismiss();

				} catch (Exception e) {
					mDialog.dismiss();
					Toast.makeText(mRootView.getContext(), "Problem calling number.", Toast.LENGTH_LONG).show();
				}
			} else {
				// Any other server code shows the server's own message.
				Toast.makeText(mRootView.getContext(), res.ServerResponse.Message, Toast.LENGTH_LONG).show();
			}

		}

	}
	 
	 /**
	  * btns and btns_sound are paired by index, so their order must match; the hash and star
	  * buttons both play R.raw.hash.
	  */
	 final int btns[] = {R.id.number1,R.id.number2,R.id.number3,R.id.number4,R.id.number5,R.id.number6,R.id.number7,R.id.number8,R.id.number9,R.id.number0,R.id.number_hash,R.id.number_star};
	 final int btns_sound[] = { R.raw.b1, R.raw.b2, R.raw.b3, R.raw.b4, R.raw.b5, R.raw.b6, R.raw.b7, R.raw.b8, R.raw.b9, R.raw.b0, R.raw.hash, R.raw.hash};
	 /** The key sounds of the last start, released when the fragment stops. */
	 final MediaPlayer sounds[] = new MediaPlayer[btns_sound.length];
	 /**
	  * For each button id, creates the sound player at the same index and keeps it in sounds so
	  * onStop can release it. The parameter hides the field of the same name and indexes
	  * btns_sound, so it may hold at most as many ids as there are sounds.
	  */
	 private void installButtons(int btns[]) {
	        for (int i = 0; i < btns.length; i++) {
	            final Button b = (Button) mRootView.findViewById(btns[i]);
	            final MediaPlayer sound = MediaPlayer.create(mRootView.getContext(), btns_sound[i]);
	            sounds[i] = sound;
	            b.setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			setTextSize();
	        			sound.start();
	        			
	        			try{
	        				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	        				AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter("US");
	        				// The digit is the first character of the button's tag. Because the
	        				// formatter is new for each tap, it only ever sees this one digit; the
	        				// whole field is reparsed below.
	        				char digit = b.getTag().toString().charAt(0);
	        				final String phoneNumber = ePhone.getText().toString()+formatter.inputDigit(digit);
	        				try{
	        				Phonenumber.PhoneNumber phNumberProto;
		
	        					// "US" is only the default region for numbers without a leading
	        					// "+"; a parsed number replaces the field in INTERNATIONAL format.
	        					phNumberProto = phoneUtil.parse(phoneNumber, "US");
	        					String internationalFormat = phoneUtil.format(phNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
	        					ePhone.setText(internationalFormat);
	        				
		        				// The length test is on the reformatted text. An empty country
		        				// name shows UNKNOWN with the ERROR.PNG flag; otherwise the flag
		        				// file is named after the Utility.getFlag result, as in
		        				// Flags/<flag>.PNG.
		        				if(ePhone.getText().toString().length()>5){
		        					country_name.setText(	Utility.getCountry(internationalFormat,mRootView.getContext()));
		        					if(country_name.getText().toString().length()==0){
		        						country_name.setText("UNKNOWN");
		        						flag.setImageBitmap(getBitmapFromAsset("Flags/"+"ERROR.PNG"));
		        					}else{
		        						flag.setImageBitmap(getBitmapFromAsset("Flags/"+Utility.getFlag(internationalFormat.replace("+",""),mRootView.getContext())+".PNG"));
		        					}
				        			flag.setVisibility(View.VISIBLE);
				        			
				        		}
		        				
		        			} catch (NumberParseException e) {
								e.printStackTrace();
								// When parsing fails, the raw tag character is appended
								// unformatted, and the country state is either marked unknown or
								// cleared depending on length.
								ePhone.setText(ePhone.getText().toString()+b.getTag().toString());
				        		
				        		if(ePhone.getText().toString().length()>5){
				        			country_name.setText("UNKNOWN");
			        				flag.setImageBitmap(getBitmapFromAsset("Flags/"+"ERROR.PNG"));
				        			flag.setVisibility(View.VISIBLE);
				        			
				        		}else{
				        			country_name.setText("");
				        			flag.setVisibility(View.GONE);
				        		}
							}
	        				
	        			} catch (Exception e) {
	        				// Any other failure leaves the text unchanged and only marks the
	        				// country unknown once past five characters.
	        				if(ePhone.getText().toString().length()>5){
	        					country_name.setText("UNKNOWN");
			        			flag.setImageBitmap(getBitmapFromAsset("Flags/"+"ERROR.PNG"));
			        			flag.setVisibility(View.VISIBLE);
			        			
			        		}
						}
	        			
	        		}

					
	        		
	        	});
	            
	        }
	    }
	 
	 @Override
	public void onStart() {
		super.onStart();
		// This runs on every onStart, so listeners and sound players are created again each time
		// the fragment starts; onStop releases the players.
		installButtons(btns);
	}

	@Override
	public void onStop() {
		super.onStop();
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] != null) {
				// Nulling each slot after release stops a later onStop from releasing the same
				// player again; onStart fills the array anew.
				sounds[i].release();
				sounds[i] = null;
			}
		}
	}
	 
	 
	 /**
	  * Reports whether the active network is connected or connecting. With no active network,
	  * getActiveNetworkInfo returns null and the resulting exception is swallowed, so the result
	  * is false.
	  */
	 private boolean isOnline(){
			boolean is = false;
			try{
				ConnectivityManager cm = (ConnectivityManager) mRootView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				is = netInfo.isConnectedOrConnecting();
			}catch(Exception e){
				
			}
			return is;
		}
		
		/**
		 * Decodes an image from the app's assets. If opening fails, the error is printed and
		 * decoding is still attempted on the null stream.
		 */
		private Bitmap getBitmapFromAsset(String strName)
		{
			AssetManager assetManager = mRootView.getContext().getAssets();
			InputStream istr=null;	
			try {
				istr = assetManager.open(strName);
			} catch (IOException e) {
				e.printStackTrace();
			}				
			Bitmap bitmap = BitmapFactory.decodeStream(istr);
			if (istr != null) {
				try {
					istr.close();
				} catch (IOException e) {
				}
			}

			return bitmap;
		}
		
		private void setTextSize(){
			
			// Shrinks the font as the text grows: 14 characters gives 30, and each further
			// character is 2 smaller, down to 18 at 20 characters; e.g. 17 characters gives 24.
			// Any other length, including over 20, goes back to 30.
			switch (ePhone.getText().toString().length()) {
			case 14:
				
				ePhone.setTextSize(30f);
				
				break;
				
			case 15:
				
				ePhone.setTextSize(28f);
				
				break;
				
			case 16:
				
				ePhone.setTextSize(26f);
				
				break;
				
			case 17:
				
				ePhone.setTextSize(24f);
				
				break;
				
				case 18:
				
				ePhone.setTextSize(22f);
				
				break;
				
				case 19:
				
				ePhone.setTextSize(20f);
				
				break;
				
				case 20:
				
				ePhone.setTextSize(18f);
				
				break;
			
				
			default:
				ePhone.setTextSize(30f);
				break;
			}
			
		}
		
		
}
