/*
 * Hosts the app's five-page tab screen. A ViewPager holds the pages, and five buttons with
 * matching underline images select them. selectTab keeps the underline, the clear button and
 * TAB_NUMBER in step, whether the page changes by swipe or by tap. onCreate loads the cached user,
 * fetches or requests a GCM registration id, picks the start page from the saved favorites, closes
 * the splash screen and, when online, pushes the profile and id to the server on a plain thread.
 * Each onStart runs CreditAsync, which fetches the balance, writes the user to the cache file and
 * refreshes the label through setCredit. Views and data are static so other classes can reach
 * them.
 */
package com.obtaro.iqfon.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.Contact;
import com.obtaro.iqfon.data.Credit;
import com.obtaro.iqfon.data.Fav;
import com.obtaro.iqfon.data.User;
import com.obtaro.iqfon.fragment.TabRecentFragment;
import com.obtaro.iqfon.utils.CacheManager;
import com.obtaro.iqfon.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {
	/**
	 * Current tab, 1 to 5, set only by selectTab; the tab buttons compare against it to skip
	 * reselecting the page already shown.
	 */
	private static int TAB_NUMBER;
	/**
	 * Shared cached user; ProfileActivity replaces it after a profile update, and setCredit
	 * reloads it through Utility.getUser.
	 */
	public static User mUser;
	public static MainActivity instance;	
	private Button tab1;
	private Button tab2;
	private Button tab3; 
	private Button tab4;
	private Button tab5;
	private String regId;
	/**
	 * Static views hold the widgets from the most recent onCreate so the static selectTab and
	 * setCredit can reach them; they are null until onCreate has run.
	 */
	public static TextView mCredit;
	public static Boolean SMS_INVITE;
	public static Button btnClear; 
	public static ViewPager mViewPager;
	public static ImageView line1;
	public static ImageView line2;
	public static ImageView line3;
	public static ImageView line4;
    public static ImageView line5;
	TabPagerAdapter TabAdapter;
	public static Activity mAct;
	public static List<Contact> mContacts;
	public static Contact mContact;
	public static List<Fav> mFav;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Reuses the contact list already held by SplashActivity instead of loading it again.
		mContacts = SplashActivity.mContacts;
		btnClear = (Button) findViewById(R.id.btn_clear);
		mAct=this;
		instance = this;
		mUser = Utility.getUser();
		try {
			checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			// An empty id means the device has no GCM registration yet, so registration is
			// requested; regId stays null if any check above throws, and Task later sends it as it
			// is.
			regId = GCMRegistrar.getRegistrationId(this);
			if (regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");				
			} else {
				Log.v("hi", "Already registered");
			}
		} catch (Exception e) {
			Log.e("hi", "" + e);
		}

		TabAdapter = new TabPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Pager pages are 0-based and tabs are 1-based, so swiping to page index 2 calls
		// selectTab(3).
		mViewPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				MainActivity.selectTab(position + 1);
			}
		});
		mViewPager.setAdapter(TabAdapter);

		tab1 = (Button) findViewById(R.id.btn_home);
		tab2 = (Button) findViewById(R.id.btn_cart);
		tab3 = (Button) findViewById(R.id.btn_search);
		tab4 = (Button) findViewById(R.id.btn_account);
		tab5 = (Button) findViewById(R.id.btn_more);
		mCredit = (TextView) findViewById(R.id.text_credit);
		// customerData holds the credit value shown here; CreditAsync later overwrites it with the
		// server's figure.
		mCredit.setText("Current Credit: " + mUser.customerData);

		line1 = (ImageView) findViewById(R.id.tabLine1);
		line2 = (ImageView) findViewById(R.id.tabLine2);
		line3 = (ImageView) findViewById(R.id.tabLine3);
		line4 = (ImageView) findViewById(R.id.tabLine4);
		line5 = (ImageView) findViewById(R.id.tabLine5);
		// Sets an initial tab state; the favorites check below may then pick a different start
		// page.
		selectTab(1);

		tab1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the tab already shown does nothing; otherwise the pager moves to index
				// tab minus one and the indicators follow.
				if (TAB_NUMBER != 1) {					
					mViewPager.setCurrentItem(0);
					selectTab(1);
				}
			}
		});
		tab2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (TAB_NUMBER != 2) {
					mViewPager.setCurrentItem(1);
					selectTab(2);
				}
			}
		});
		tab3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (TAB_NUMBER != 3) {
					mViewPager.setCurrentItem(2);
					selectTab(3);
				}
			}
		});
		tab4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (TAB_NUMBER != 4) {
					mViewPager.setCurrentItem(3);
					selectTab(4);
				}
			}
		});
		tab5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (TAB_NUMBER != 5) {
					mViewPager.setCurrentItem(4);
					selectTab(5);
				}
			}
		});

		btnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm dialog appears only when the recent-calls list exists and has
				// entries.
				if (TabRecentFragment.mCalls!=null&&TabRecentFragment.mCalls.size()!=0){
				dialogRemove();
				}
			}
		});
		// Starts on the fourth page (index 3) when saved favorites exist and are non-empty; a null
		// or empty list starts on the first page.
		mFav=Utility.getFav();
		if (mFav==null){
			mViewPager.setCurrentItem(0);
			selectTab(1);
		}
		else if (mFav!= null && mFav.size() != 0) {
			mViewPager.setCurrentItem(3);
			selectTab(4);
		} else {
			mViewPager.setCurrentItem(0);
			selectTab(1);
		}
		// The splash screen is closed only after this screen has been fully set up.
		SplashActivity.mSplash.finish();
		
		// The profile update runs only when a network is active, and it uses the regId from the
		// GCM block above.
		if (isOnline()){
			Thread thread = new Thread(new Task());
			thread.start();	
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
	 * Shows only the underline for the given tab, shows the clear button only on tab 2, and
	 * records the tab in TAB_NUMBER; a value outside 1 to 5 changes nothing. For example,
	 * selectTab(2) makes line2 and btnClear visible and hides the other four underlines.
	 */
	private static void selectTab(int tab) {
		switch (tab) {
		case 1:
			btnClear.setVisibility(View.GONE);
			line1.setVisibility(View.VISIBLE);
			line2.setVisibility(View.GONE);
			line3.setVisibility(View.GONE);
			line4.setVisibility(View.GONE);
			line5.setVisibility(View.GONE);
			TAB_NUMBER = 1;
			break;
		case 2:
			btnClear.setVisibility(View.VISIBLE);
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.VISIBLE);
			line3.setVisibility(View.GONE);
			line4.setVisibility(View.GONE);
			line5.setVisibility(View.GONE);
			TAB_NUMBER = 2;
			break;
		case 3:
			btnClear.setVisibility(View.GONE);
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			line3.setVisibility(View.VISIBLE);
			line4.setVisibility(View.GONE);
			line5.setVisibility(View.GONE);
			TAB_NUMBER = 3;
			break;
		case 4:
			btnClear.setVisibility(View.GONE);
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			line3.setVisibility(View.GONE);
			line4.setVisibility(View.VISIBLE);
			line5.setVisibility(View.GONE);
			TAB_NUMBER = 4;
			break;
		case 5:
			btnClear.setVisibility(View.GONE);
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			line3.setVisibility(View.GONE);
			line4.setVisibility(View.GONE);
			line5.setVisibility(View.VISIBLE);
			TAB_NUMBER = 5;
			break;
		}
	}
	/**
	 * Back closes this activity directly.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	/**
	 * Returns the instance stored by onCreate; if none has been stored, it constructs a new object
	 * with new and keeps it.
	 */
	public static MainActivity getInstance(Context context) throws SQLException {
		if (instance == null) {
			instance = new MainActivity();
		}
		return instance;
	}
	/**
	 * Reloads the user from the cache and rewrites the credit label; mCredit must already have
	 * been set by onCreate.
	 */
	public static void setCredit(){
		mUser=Utility.getUser();
		mCredit.setText("Current Credit: " + mUser.customerData);
	}
	@Override
	protected void onStart() {
		// Starts a credit refresh on every start, then reports a screen view tagged with the
		// customer id. Any exception, such as one from a null user, is swallowed so the start
		// still completes.
		try {
			new CreditAsync().execute();
			EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
			easyTracker.set("&cd", "MainActivity, user:" + mUser.customerID);
			easyTracker.send(MapBuilder.createAppView().build());
		} catch (Exception e) {
		}
		super.onStart();
	}
	/**
	 * Returns true when the active network is connected or connecting. With no active network,
	 * getActiveNetworkInfo returns null, the call throws, and the catch leaves the result false.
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
	 * Asks whether to remove recent calls. Yes deletes the cached call file and resets the
	 * recent-calls fragment to its empty state; no and the back button only dismiss the dialog.
	 */
	private void dialogRemove(){
		Button bYes, bNo, backBtn;
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_remove, null);
		bYes = (Button) layout.findViewById(R.id.btn_yes);
		bNo = (Button) layout.findViewById(R.id.btn_no);
		backBtn = (Button) layout.findViewById(R.id.btn_dialog);
		TextView dialogText = (TextView) layout.findViewById(R.id.dialog_text);
		dialogText.setText("Remove recent calls?");
		final Dialog pDialog = new Dialog(inflater.getContext(), R.style.MyDialogTheme);
		pDialog.setContentView(layout);
		pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x02aaaaaa));
		bYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {						
				File root = new File(CacheManager.FILES_DIRECTORY.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.obtaro.iqfon" + File.separator + "cache" + File.separator);
				File callFile = new File(root + "call");
				if (callFile.exists()) {
					callFile.delete();
				}
				pDialog.dismiss();
				// Shows the empty-state view and hides the list, then swaps in an empty call list
				// so the clear button's size check fails until calls are added again.
				TabRecentFragment.noRec.setVisibility(View.VISIBLE);
				TabRecentFragment.list.setVisibility(View.GONE);
				TabRecentFragment.mCalls = new ArrayList<>();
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
	 * Fetches the current credit in the background. On a 200 response it stores the value in
	 * mUser, writes mUser to the cached user file and refreshes the label.
	 */
	class CreditAsync extends AsyncTask<Void, Void, Credit> {
		/**
		 * Set when the device is offline before starting or when the request or parsing throws;
		 * onPostExecute then changes nothing.
		 */
		private Boolean error = false;

		public CreditAsync() {

		}

		@Override
		protected void onPreExecute() {

			if (!isOnline()) {
				error = true;
			}
		}

		@Override
		protected Credit doInBackground(Void... arg0) {
			Credit res = new Credit();
			try {
				String result = Functions.GetCredit(mUser.customerID);
				Gson gson = new Gson();
				// Gson yields null for empty input, which onPostExecute checks before reading the
				// response code.
				res = gson.fromJson(result, Credit.class);

			} catch (Exception e) {
				error = true;
			}

			return res;
		}

		@Override
		protected void onPostExecute(Credit res) {
			if (!error) {
				if (res!=null){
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
						// Creates the cache directory if needed before the user file is written
						// inside it.
						if (!root.exists()) {
							root.mkdirs();
						}
						try {
							mUser.customerData = res.ServerResult.Data;
							// Serializes the whole user object; try-with-resources closes the
							// stream even when writing fails, and the failure is logged below.
							try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(root + "user"))) {
								oos.writeObject(mUser);
							}
							setCredit();
						} catch (Exception e) {
							Log.e("hi", Log.getStackTraceString(e));
						}
					}
				}
			}
		}
	}
	/**
	 * Sends the customer id, email, device id and GCM id to the server off the main thread; any
	 * failure is ignored.
	 */
	private class Task implements Runnable {
		public void run() {
			try{
				Functions.EditCustomerProfile(mUser.customerID, mUser.customerEmail, mUser.customerDeviceID, regId);
			}
			catch(Exception e){
				
			}
		}
	}
}
