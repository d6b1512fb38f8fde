/*
 * A menu tab whose buttons each open a separate activity. SubmitBonus sends mCode as a bonus code
 * for the current customer. On success it updates the stored credit, shows the server message in a
 * dialog, and then calls goToSocial, which opens the web page matching mCode. On a server or
 * network error it shows a toast and still opens that page. mCode is the state shared by the task
 * and goToSocial.
 */
package com.obtaro.iqfon.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.activity.BonusActivity;
import com.obtaro.iqfon.activity.CreditActivity;
import com.obtaro.iqfon.activity.FAQActivity;
import com.obtaro.iqfon.activity.InviteFriendActivity;
import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.activity.ProfileActivity;
import com.obtaro.iqfon.activity.RatesActivity;
import com.obtaro.iqfon.activity.TermsActivity;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.Customer;
import com.obtaro.iqfon.data.SMS;
import com.obtaro.iqfon.utils.Utility;

public class TabMoreFragment extends Fragment {

	private View mRootView;
	/**
	 * Sent as text to SubmitBonusSocial and also used by goToSocial to pick the page, so both must
	 * see the same value.
	 */
	private int mCode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	         Bundle savedInstanceState) {
	    
	    if (container == null) {
	        // No container, so there is no view to create.
	        return null;
	    }	
		
		 mRootView = inflater.inflate(R.layout.fragment_more, container, false);
		 Button bTerms = (Button) mRootView.findViewById(R.id.btn_terms);
		 ImageButton bProfile = (ImageButton) mRootView.findViewById(R.id.btn_profile);
		 ImageButton bRates = (ImageButton) mRootView.findViewById(R.id.btn_rates);
		 ImageButton bCredit = (ImageButton) mRootView.findViewById(R.id.btn_credit);
		 ImageButton bFAQ = (ImageButton) mRootView.findViewById(R.id.btn_faq);
		 ImageButton bBonus = (ImageButton) mRootView.findViewById(R.id.btn_bonus);
		 Button bInvite = (Button) mRootView.findViewById(R.id.btn_invite);
		 
		 bTerms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mRootView.getContext(),TermsActivity.class));
				
			}
		});
		 
		 bFAQ.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(mRootView.getContext(),FAQActivity.class));
					
				}
			});
		 
		 
		 bCredit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(mRootView.getContext(),CreditActivity.class));
					
				}
			});
		 
		 bRates.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(mRootView.getContext(),RatesActivity.class));
					
				}
			});
		 
		 bProfile.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(mRootView.getContext(),ProfileActivity.class));
					
				}
			});
		 
		 bBonus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					startActivity(new Intent(mRootView.getContext(),BonusActivity.class));
					
				}
			});
		 
		 bInvite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(mRootView.getContext(),InviteFriendActivity.class));
				}
			});
		
		return mRootView;
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Claims the bonus for mCode: a spinner in onPreExecute, the network call and JSON parsing in
	 * doInBackground, and a result dialog or toast in onPostExecute.
	 */
	class SubmitBonus extends AsyncTask<Void, Void, SMS> {
		private ProgressDialog mDialog;
		private Boolean error = false;
		
		public SubmitBonus() {}
		
		@Override
		protected void onPreExecute() {
			isOnline();
			
			mDialog = new ProgressDialog(mRootView.getContext());
	        mDialog.setMessage("Please Wait");
	        mDialog.setCancelable(false);
	        mDialog.show();
			
		}
		
		@Override
		protected SMS doInBackground(Void... params) {
			// Starts as an empty SMS so onPostExecute can still read res.Message after a failure.
			SMS res = new SMS();
			try {

				// The code goes as a decimal string, e.g. 25 becomes "25".
				String result = Functions.SubmitBonusSocial(MainActivity.mUser.customerID,mCode+"");
				
				Gson gson = new Gson();
				// The reply is a Customer envelope; on code 200, ServerResult.Data is itself a
				// JSON string that is parsed again into SMS.
				Customer sms = gson.fromJson(result, Customer.class);
				
				if (sms.ServerResponse.Code == 200) {
					res = gson.fromJson(sms.ServerResult.Data, SMS.class);				
					
				} else {					
					error = true;
					// Copying the server message lets onPostExecute show it instead of the generic
					// internet error.
					res.Message = sms.ServerResponse.Message;
				}

			} catch (Exception e) {
				error = true;

			}
			
			return res;
		}

		@Override
		protected void onPostExecute(final SMS res) {
			
			
			if (error) {
				mDialog.dismiss();
				// A server message takes priority over the generic error text; the social page is
				// opened in both cases.
				if(res.Message!=null){
					Toast.makeText(mRootView.getContext(), res.Message, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(mRootView.getContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
				}
				goToSocial();
				
				
			} else if (res == null) {
				
				mDialog.dismiss();
				Toast.makeText(mRootView.getContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
				goToSocial();
				
				
			} else if (!res.Message.equalsIgnoreCase("")) {
				// A non-empty message means success: the balance from the reply is stored, and the
				// social page opens only after the user presses OK on the non-cancelable dialog.
				mDialog.dismiss();
				Utility.setCredit(res.Balance);
				new AlertDialog.Builder(mRootView.getContext())
				.setMessage(res.Message)
				.setCancelable(false)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						goToSocial();
					}
				}).show();
				
				
			}else {
				// An empty message gets the generic error, and here no social page is opened.
				mDialog.dismiss();
				Toast.makeText(mRootView.getContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	// opens the social page that matches mCode
	private void goToSocial(){
		Intent browserIntent=null;
		// Only 24, 25 and 26 are mapped to a page; any other code opens nothing.
		switch (mCode) {
		case 24:		    
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.example/app"));
			break;
		case 25:		
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.example/app/posts"));			
			break;
			
		case 26:
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.example/pages/app"));
			break;
	}
		if (browserIntent != null) {
			startActivity(browserIntent);
		}
	}
	
	/**
	 * Same rule as in the dial pad: no active network makes the lookup throw, and the swallowed
	 * exception leaves the result false.
	 */
	private boolean isOnline() {
		boolean is = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) mRootView.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			is = netInfo.isConnectedOrConnecting();
		} catch (Exception e) {

		}
		return is;
	}
}
