/*
 * Shows the user's social-bonus progress and lets them claim more: following social pages, rating
 * the app, inviting contacts and verifying an email. onResume reloads the cached user and starts
 * BonusAsync, whose reply is unwrapped twice (envelope, then a Data string parsed as Bonus) before
 * getMyBonus fills the price labels, tick marks and an animated progress bar. Claim buttons store
 * a code in mCode and run SubmitBonus, which posts it and then opens the matching page through
 * goToSocial. The invite button flattens the contacts held by MainActivity into a JSON array for
 * inviteFriendsAsync, and the email button sends name and email through logInAsync. All tasks
 * share one ProgressDialog, and a finished claim or invite refreshes the bonus view.
 */
package com.obtaro.iqfon.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.Bonus;
import com.obtaro.iqfon.data.Credit;
import com.obtaro.iqfon.data.Customer;
import com.obtaro.iqfon.data.SMS;
import com.obtaro.iqfon.data.User;
import com.obtaro.iqfon.utils.CacheManager;
import com.obtaro.iqfon.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class BonusActivity extends Activity {
	
	/**
	 * Reloaded from Utility in onResume and again after a successful email submission; logInAsync
	 * edits and writes this object to the cache.
	 */
	private User mUser;
	/**
	 * Comma-joined JSON objects with no surrounding brackets; inviteFriendsAsync adds the brackets
	 * when sending.
	 */
	private String mContactNumbers;
	/**
	 * One spinner shared by every task: shown before a request (or by the invite button) and
	 * dismissed in each onPostExecute and in getMyBonus.
	 */
	private ProgressDialog mDialog;
	private TextView mCredit;
	/**
	 * regId is set during onCreate and sent with logInAsync; textName and textEmail carry the
	 * entered values from the email dialog into logInAsync and emailSentDialog.
	 */
	private String regId,textName,textEmail;
	/**
	 * Set by a claim button just before SubmitBonus runs; the background request and the later
	 * goToSocial call both read whatever value was set last.
	 */
	private int mCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bonus);
		// Non-cancelable, so the user cannot dismiss it while a request is running.
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Please Wait");
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(false);
		mCredit = (TextView) findViewById(R.id.text_credit);
		Button back=(Button)findViewById(R.id.back_btn);
		Button layoutTwitter=(Button)findViewById(R.id.btn_twitter);
		Button layoutFacebook=(Button)findViewById(R.id.btn_facebook);
		Button layoutGoogle=(Button)findViewById(R.id.btn_google);
		Button layoutRate=(Button)findViewById(R.id.btn_rate);
		Button layoutInvite=(Button)findViewById(R.id.btn_invite);
		Button layoutEmail = (Button) findViewById(R.id.btn_email);
		back.setOnClickListener(new View.OnClickListener(){
            @Override
        public void onClick(View v){
            finish();
        }
		});
		
		layoutTwitter.setOnClickListener(new View.OnClickListener(){
            @Override
        public void onClick(View v){
           // The same code is posted to the server and selects the link opened by goToSocial.
           mCode=24;
           new SubmitBonus().execute();
        }
		});
		layoutFacebook.setOnClickListener(new View.OnClickListener(){
            @Override
        public void onClick(View v){
           mCode=26;
           new SubmitBonus().execute();
        }
		});
		layoutGoogle.setOnClickListener(new View.OnClickListener(){
            @Override
        public void onClick(View v){
           mCode=25;
           new SubmitBonus().execute();
        }
		});
		layoutRate.setOnClickListener(new View.OnClickListener(){
            @Override
        public void onClick(View v){
           mCode=28;
           new SubmitBonus().execute();
        }
		});
		layoutInvite.setOnClickListener(new View.OnClickListener(){
            @Override
        public void onClick(View v){
        	// The spinner is shown here, not in inviteFriendsAsync.onPreExecute, so it stays up
        	// while the contact list is built on the UI thread.
        	mDialog.show();
        	setMyContactNumbers();
        }
		});
		layoutEmail.setOnClickListener(new View.OnClickListener(){
            @Override
        public void onClick(View v){
        	// With both values already known, the server call starts at once; otherwise the dialog
        	// asks for them, prefilled with whichever one exists.
        	if(mUser.customerEmail!=null&&mUser.customerName!=null){
        		textName=mUser.customerName;
        		textEmail=mUser.customerEmail;
        		new logInAsync().execute();
        	}else{
        		emailDialog();	
        	}
        }
		});
		
	
	  try {        
          // Make sure the device has the proper dependencies.
		  checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
          GCMRegistrar.checkDevice(this);
          // Make sure the manifest was properly set.
          GCMRegistrar.checkManifest(this);
          // GCMRegistrar returns an empty string when the device is not yet registered, which
          // triggers registration below. If any step throws, the empty catch leaves regId as it
          // was and the screen still loads.
          regId = GCMRegistrar.getRegistrationId(BonusActivity.this);
          if (regId.equals("")) {
              GCMRegistrar.register(BonusActivity.this, "YOUR_GCM_SENDER_ID");
          }else Log.v("hi", "Already registered");
              
      } catch (Exception e) {
        }

		
	}
	/**
	 * Throws a NullPointerException whose message is app_name formatted with the given name.
	 */
	private void checkNotNull(Object reference, String name) {
	    if (reference == null) {
	      throw new NullPointerException( getString(R.string.app_name, name));
	    }
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    // Runs after onCreate and on every return to the screen, so the credit line and bonus list
	    // are refreshed each time.
	    mUser=Utility.getUser();
	    mCredit.setText("Current Credit: "+mUser.customerData);
	    new BonusAsync().execute();
	}
	/**
	 * Opens the page for the current mCode; for a code not in the switch, browserIntent stays
	 * null.
	 */
	private void goToSocial(){
		Intent browserIntent=null;
		switch (mCode) {
		case 24:
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleApp"));
			break;
		case 25:
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/100000000000000000000/posts"));
			break;
		case 26:
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/pages/ExampleApp/100000000000000"));
			break;
		// Tries the store app's market URI first and returns right after starting it, so the
		// intent is not started twice; if no activity handles it, the web store page is used
		// instead.
		case 28:
			String appPackageName = getPackageName();
			try {
				browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
				startActivity(browserIntent);
				return;
			} catch (ActivityNotFoundException anfe) {
				browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
			}
			break;
		}
    	startActivity(browserIntent);
	}
	/**
	 * Returns false when there is no active network, because getActiveNetworkInfo then returns
	 * null and the resulting exception is caught; any other failure also yields false.
	 */
	private boolean isOnline() {
		boolean is=false;
		try {
			ConnectivityManager cm =
			        (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			is=netInfo.isConnectedOrConnecting();
		} catch (Exception e) {
		}
		return is;
	}
	
	/**
	 * Each bonus value is turned into text and parsed as a float, so this works whatever type the
	 * field holds as long as its text is a number.
	 */
	private void getMyBonus(Bonus mBonus) {
		float amount=0;
		TextView textTotal=(TextView)findViewById(R.id.text_total);
		TextView priceTwitter=(TextView)findViewById(R.id.price_twitter);
		TextView textFacebook=(TextView)findViewById(R.id.price_facebook);
		TextView textGoogle=(TextView)findViewById(R.id.price_google);
		TextView textRate=(TextView)findViewById(R.id.price_appstore);
		TextView textInvite=(TextView)findViewById(R.id.price_friends);
		TextView textEmail=(TextView)findViewById(R.id.price_email);
		ImageView imgTwitter=(ImageView)findViewById(R.id.mark_twitter);
		ImageView imgFacebook=(ImageView)findViewById(R.id.mark_facebook);
		ImageView imgGoogle=(ImageView)findViewById(R.id.mark_google);
		ImageView imgRate=(ImageView)findViewById(R.id.mark_appstore);
		ImageView imgInvite=(ImageView)findViewById(R.id.mark_friends);
		ImageView imgEmail=(ImageView)findViewById(R.id.mark_email);
		priceTwitter.setText("$"+mBonus.TwitterBonus);
		textFacebook.setText("$"+mBonus.FacebookBonus);
		textGoogle.setText("$"+mBonus.GooglePlusBonus);
		textRate.setText("$"+mBonus.AppRatingBonus);
		textInvite.setText("$"+mBonus.InviteAllBonus);
		textEmail.setText("$"+mBonus.VerifyEmailBonus);
		// Only completed bonuses count toward amount; each one gets the ok mark, the others the no
		// mark.
		if(mBonus.Twitter){
		amount=amount+Float.parseFloat(""+mBonus.TwitterBonus);
		imgTwitter.setImageResource(R.drawable.img_mark_ok);
		}else imgTwitter.setImageResource(R.drawable.img_mark_no);
		if(mBonus.Facebook){
		amount=amount+Float.parseFloat(""+mBonus.FacebookBonus);
		imgFacebook.setImageResource(R.drawable.img_mark_ok);
		}else imgFacebook.setImageResource(R.drawable.img_mark_no);
		if(mBonus.GooglePlus){
		amount=amount+Float.parseFloat(""+mBonus.GooglePlusBonus);
		imgGoogle.setImageResource(R.drawable.img_mark_ok);
		}else imgGoogle.setImageResource(R.drawable.img_mark_no);
		if(mBonus.AppRating){
		amount=amount+Float.parseFloat(""+mBonus.AppRatingBonus);
		imgRate.setImageResource(R.drawable.img_mark_ok);
		}else imgRate.setImageResource(R.drawable.img_mark_no);
		if(mBonus.InviteAll){
		amount=amount+Float.parseFloat(""+mBonus.InviteAllBonus);
		imgInvite.setImageResource(R.drawable.img_mark_ok);
		}else imgInvite.setImageResource(R.drawable.img_mark_no);
		if(mBonus.VerifyEmail){
		amount=amount+Float.parseFloat(""+mBonus.VerifyEmailBonus);
		imgEmail.setImageResource(R.drawable.img_mark_ok);
		}else imgEmail.setImageResource(R.drawable.img_mark_no);
		// mMax is the total of all six bonuses, whether completed or not.
		float mMax=	Float.parseFloat(""+mBonus.TwitterBonus)+
					Float.parseFloat(""+mBonus.FacebookBonus)+
					Float.parseFloat(""+mBonus.GooglePlusBonus)+
					Float.parseFloat(""+mBonus.AppRatingBonus)+
					Float.parseFloat(""+mBonus.InviteAllBonus)+
					Float.parseFloat(""+mBonus.VerifyEmailBonus);
		// Values are scaled by 100 because ProgressBar takes integers. Example: six bonuses of 0.5
		// give max 300; with two completed, amount is 1.0 and the bar animates from 0 to 100.
		int max=Math.round(100*mMax);
		ProgressBar progressBar=(ProgressBar) findViewById(R.id.progressBar);
		progressBar.setMax(max);
		ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, (Math.round(100*amount)));
		animation.setDuration(1500); // 1.5 seconds
		animation.setInterpolator(new DecelerateInterpolator());
		animation.start();
		// Also dismisses the spinner, though BonusAsync has already done so before calling here.
		mDialog.dismiss();
		textTotal.setText("$"+amount);
	}
	/**
	 * Builds a two-field dialog in code; Submit validates only that both fields are non-empty,
	 * email checked first.
	 */
	private void emailDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Name & Email");
        alertDialog.setMessage("Please enter your name and email address");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input1 =new EditText(this);
        input1.setHint("Name");
        layout.addView(input1);
        final EditText input2 =new EditText(this);
        input2.setHint("Email Address");
        layout.addView(input2);
        alertDialog.setView(layout);
        if(mUser.customerEmail!=null){
        	input2.setText(mUser.customerEmail);
        }
        if(mUser.customerName!=null){
        	input1.setText(mUser.customerName);
        }
        alertDialog.setPositiveButton("Submit",
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog,int which) {
				            	textEmail=input2.getText().toString();
					        	textName=input1.getText().toString();
					        	if(textEmail.length()!=0){
					        		if(textName.length()!=0){
					        			new logInAsync().execute();
					        		}else Toast.makeText(getApplicationContext(), "Wrong Name", Toast.LENGTH_SHORT).show();
					        	}else Toast.makeText(getApplicationContext(), "Wrong Email Address!", Toast.LENGTH_SHORT).show();
				            }
				        });
				alertDialog.setNegativeButton("Cancel",
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.cancel();
				            }
				        });
        alertDialog.show();		
	}
	/**
	 * textEmail still holds the value sent by logInAsync.
	 */
	private void emailSentDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Email");
        alertDialog.setMessage("An email has been sent to:\n\n"+textEmail+"\n\nPlease click the link in that email to continue");
        alertDialog.setNegativeButton("OK",
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		            }
		        });
        alertDialog.show();		
	}
	/**
	 * Runs on the UI thread over every phone of every contact in MainActivity.mContacts, then
	 * starts the upload.
	 */
	private void setMyContactNumbers(){
		String mName,mNumber;
		mContactNumbers="";
		for(int i=0;i<MainActivity.mContacts.size();i++){
			for(int j=0;j<MainActivity.mContacts.get(i).phone.size();j++){
				mNumber=setMyNumber(MainActivity.mContacts.get(i).phone.get(j));
				// Removes everything except digits and dots, so a leading plus sign from
				// setMyNumber is dropped here.
				mNumber=mNumber.replaceAll("[^\\d.]", "");
				// Example: "0044 20 1234" becomes "0044201234" and then "44201234"; the filter
				// below then keeps it.
				if(mNumber.startsWith("00"))mNumber=mNumber.substring(2);
				// Numbers that still begin with 0 followed by 2 through 9 are skipped; those
				// beginning with 1 to 9, "01" or a dot are kept.
				if(!mNumber.startsWith("02")&&
						!mNumber.startsWith("03")&&
						!mNumber.startsWith("04")&&
						!mNumber.startsWith("05")&&
						!mNumber.startsWith("06")&&
				!mNumber.startsWith("07")&&
				!mNumber.startsWith("08")&&
				!mNumber.startsWith("09")){
					mName=MainActivity.mContacts.get(i).Name;
					// escape the name for the JSON payload
					if(mName!=null)mName=mName.replace("\\","\\\\").replace("\"","\\\"");
					// The first entry is written without a leading comma so the joined list is
					// valid inside brackets.
					if(mContactNumbers.length()!=0){
						mContactNumbers=mContactNumbers+",{\"Name\":\""+mName+"\",\"No\":\""+mNumber+"\"}";
					}else mContactNumbers="{\"Name\":\""+mName+"\",\"No\":\""+mNumber+"\"}";
				}
			}
		}
		new inviteFriendsAsync().execute();
	}
	/**
	 * Example: "0115551234" becomes "+5551234". A number starting with none of "+", "00" or "0"
	 * gets MainActivity.mUser.countryCode prepended.
	 */
	private String setMyNumber(String myNumber) {
    	if(myNumber.startsWith("011")){
			myNumber="+"+myNumber.substring(3);
		}
		if(!myNumber.startsWith("+")&&!myNumber.startsWith("00")&&!myNumber.startsWith("0"))
		{
			myNumber= MainActivity.mUser.countryCode+myNumber;
		}
		return myNumber;
	}
	/**
	 * Loads the bonus state for the customer id held by MainActivity and hands it to getMyBonus.
	 */
	class BonusAsync extends AsyncTask<Void, Void, Credit>{

		private Boolean error=false;
		public BonusAsync(){
			
		}
			@Override
			protected void onPreExecute() {
				// When offline, only error is set and no spinner is shown; doInBackground still
				// runs, and onPostExecute shows the network toast because error is true.
				if(!isOnline()){
					error=true;
				}else {
					mDialog.show();
				}
			}
			@Override
			protected Credit doInBackground(Void... params) {
				Credit res=new Credit();
				try {
					String result=Functions.GetBonus(MainActivity.mUser.customerID);
					Gson gson = new Gson();
					// Gson returns null for an empty reply; onPostExecute treats that like a
					// failure.
					res=gson.fromJson(result, Credit.class);
				} catch (Exception e) {
					error=true;
				}
				return res;
			}
			@Override
			protected void onPostExecute(Credit res) {
				if(mDialog!=null){
					mDialog.dismiss();
				}
				if(error){
					Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
				}else if(res==null){
					Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
				}else {
					// Only code 200 is unwrapped: Data holds a JSON string that is parsed a second
					// time as Bonus. Any other code shows the server's message.
					if(res.ServerResponse.Code==200){
						Gson gson = new Gson();
						Bonus mBonus=gson.fromJson(res.ServerResult.Data, Bonus.class);
						getMyBonus(mBonus);
					}else{
						Toast.makeText(getApplicationContext(), res.ServerResponse.Message, Toast.LENGTH_LONG).show();
					}
				}
			}
		}	
	/**
	 * Posts mCode as a bonus claim; whatever the outcome, except a success with an empty message,
	 * the user is then sent to the matching page.
	 */
	class SubmitBonus extends AsyncTask<Void, Void, SMS>{

		private Boolean error=false;
		
		public SubmitBonus(){
			
		}
			@Override
			protected void onPreExecute() {
				// The result is not used here; the spinner is shown either way.
				isOnline();
				mDialog.show();
			}
			@Override
			protected SMS doInBackground(Void... params) {
				SMS res=new SMS();
				try {
					String result=Functions.SubmitBonusSocial(MainActivity.mUser.customerID,""+mCode);
					Gson gson = new Gson();
					Customer sms=gson.fromJson(result, Customer.class);
					// On a non-200 code, the server message is kept in res.Message so
					// onPostExecute can show it rather than a generic error.
					if(sms.ServerResponse.Code==200){
						res=gson.fromJson(sms.ServerResult.Data, SMS.class);
					}else{
						error=true;
						res.Message=sms.ServerResponse.Message;
					}
									
				} catch (Exception e) {
					error=true;
				}
				return res;
			}
			@Override
			protected void onPostExecute(SMS res) {
				// Failures still lead to goToSocial, so the page opens even when the claim did not
				// go through.
				if(error){
					mDialog.dismiss();
					if(res.Message!=null){
						Toast.makeText(getApplicationContext(), res.Message, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
					}
					goToSocial();
				}else if(res==null){
					mDialog.dismiss();
					Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
					goToSocial();
				}else if(!res.Message.equalsIgnoreCase("")){
					mDialog.dismiss();
					Utility.setCredit(res.Balance);
					mCredit.setText("Current Credit: "+res.Balance);
					new AlertDialog.Builder(BonusActivity.this)
					.setMessage(res.Message)
				    .setCancelable(false)
				    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
				         @Override
				         public void onClick(DialogInterface dialog, int id) {
				              dialog.cancel();
				              goToSocial();
				         }
				    })
				    .show();
					new BonusAsync().execute();
				}else {
					mDialog.dismiss();
					Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
				}
		}
		}	
	/**
	 * Uploads the contact list built by setMyContactNumbers; the spinner shown by the invite
	 * button is dismissed in onPostExecute.
	 */
	class inviteFriendsAsync extends AsyncTask<Void, Void, Customer>{

		private Boolean error=false;
		
		public inviteFriendsAsync(){
			
		}
			@Override
			protected void onPreExecute() {
				if(!isOnline()){
					error=true;
				}
			}
			@Override
			protected Customer doInBackground(Void... params) {
				Customer res=new Customer();
				try {
					// Brackets turn the comma-joined objects into a JSON array; with no matching
					// contacts the payload is "[]".
					String result=Functions.InviteContacts(mUser.customerID,"["+mContactNumbers+"]");
					Log.e("hi", result);
					Gson gson = new Gson();
					res=gson.fromJson(result, Customer.class);
				} catch (Exception e) {
					error=true;
				}
				return res;
			}
			@Override
			protected void onPostExecute(Customer res) {
				if(mDialog!=null){
					mDialog.dismiss();
				}
				if(error){
					Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
				}else if(res==null){
					Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
				}else {
					// On success Data is parsed as SMS only for its Balance, which is stored and
					// shown before the bonus list reloads.
					if(res.ServerResponse.Code==200){
						Gson gson = new Gson();
						SMS mData=gson.fromJson(res.ServerResult.Data, SMS.class);
						Utility.setCredit(mData.Balance);
						mCredit.setText("Current Credit: "+mData.Balance);
						new BonusAsync().execute();
					}else{
						Toast.makeText(getApplicationContext(), res.ServerResponse.Message, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	/**
	 * Submits the stored user data together with the entered email and name and the registration
	 * id; on success it writes the updated user to the cache and asks the user to confirm the
	 * email.
	 */
	class logInAsync extends AsyncTask<Void, Void, Customer>{

	private Boolean error=false;
	
	
		public logInAsync(){
			
		}
		@Override
		protected void onPreExecute() {
			if(!isOnline()){
				error=true;
			}else {
				mDialog.show();
			}
		}
		@Override
		protected Customer doInBackground(Void... params) {
			Customer res=new Customer();
			try {
				String result=Functions.SubmitCustomer(mUser.customerData,
						mUser.countryCode+mUser.customerNumber,
						textEmail,textName,regId);
				Gson gson = new Gson();
				res=gson.fromJson(result, Customer.class);
				// The cache write happens only on code 200, on the background thread, and before
				// onPostExecute reads the user back.
				if(res.ServerResponse.Code==200){
		            File root = new File(CacheManager.FILES_DIRECTORY.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.obtaro.iqfon" + File.separator + "cache" + File.separator);
		            if (!root.exists()) {
		            	root.mkdirs();
		            }
		        	try {
		        		// The new values are copied into mUser before it is serialized, so the
		        		// stored user carries them.
		        		mUser.customerEmail=textEmail;
		            	mUser.customerName=textName;
		            						
		            	File userFile = new File(root+"user");
		            	if (userFile.exists()){
		            		userFile.delete();
		            	}
		            							
		            	root.mkdirs();
		            	// try-with-resources closes the stream even if writeObject throws; such a
		            	// failure is only logged and does not mark the task as failed.
		            	try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(root+"user"))) {
		            		oos.writeObject(mUser);//saves the user to the cache file
		            	}
		                // Shares the updated user with MainActivity, which setMyNumber and the
		                // other tasks read.
		                MainActivity.mUser=mUser;
		            }catch (Exception e) {
		            	Log.e("hi", Log.getStackTraceString(e));
		            }		
				}
			} catch (Exception e) {
				error=true;
			}
			return res;
		}
		@Override
		protected void onPostExecute(Customer res) {
			if(mDialog!=null){
				mDialog.dismiss();
			}
			if(error){
				Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
			}else if(res==null){
				Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
			}else {
				if(res.ServerResponse.Code==200){
					// Reloads mUser from Utility before confirming, so later clicks see the values
					// saved in background.
					mUser=Utility.getUser();
					emailSentDialog();
				}else{
					Toast.makeText(getApplicationContext(), res.ServerResponse.Message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
