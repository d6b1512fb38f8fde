/*
 * Splash screen that reads the device's phone contacts on a background thread into the static
 * mContacts list, then starts MainActivity. Each row of the phone-number query is grouped by
 * contact id, so one Contact carries parallel lists of numbers, type labels and row ids. The
 * static mSplash keeps a reference to this activity.
 */
package com.obtaro.iqfon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.obtaro.iqfon.R;
import com.obtaro.iqfon.data.Contact;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {

	/**
	 * Replaced with a new list at the start of each load, and filled on the worker thread before
	 * MainActivity starts.
	 */
	public static List<Contact> mContacts;
	public static Activity mSplash;
	
	@Override
    	 protected void onCreate(Bundle savedInstanceState) {
    		 super.onCreate(savedInstanceState);
    		 setContentView(R.layout.activity_splash);
    		 mSplash = this;
    		 getContactsDetails(getApplicationContext());
    	}
	
	private void getContactsDetails(final Context context) {
		 // Runs on a plain thread, so the query and the grouping loop stay off the UI thread;
		 // MainActivity is started from this thread when the loop ends.
		 new Thread(new Runnable() { 
			 public void run() {
				 mContacts = new ArrayList<Contact>();
				 String[] PROJECTION = new String[] {
					        ContactsContract.Data._ID,
					        ContactsContract.Data.DISPLAY_NAME,
					        ContactsContract.CommonDataKinds.Phone.NUMBER,
					        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					        ContactsContract.CommonDataKinds.Phone.TYPE,
					        ContactsContract.CommonDataKinds.Phone.LABEL
					    };
				 // Rows are ordered by upper-cased display name, so contacts are added in
				 // case-insensitive name order.
				 Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION , null, null, "upper(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") ASC");
			     if (phones != null && phones.moveToFirst()) {
			     do {
			    	 String name = phones.getString(phones.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			    	 String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			    	 String contactId = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			    	 String code = phones.getString(phones.getColumnIndex(ContactsContract.Data._ID));
			    	 int phonetype = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			    	 String customLabel = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
			    	 // getTypeLabel turns the numeric type into a readable label, and uses
			    	 // customLabel when the type is custom.
			    	 String phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phonetype, customLabel);
			    	 Boolean flag = false;
			    	 // A linear search by contactId for each row appends the number, label and row
			    	 // id to the Contact already in the list. For example, a contact with a mobile
			    	 // and a work number yields one Contact with two entries in each list, kept in
			    	 // the same order.
			    	 if(mContacts.size()!=0){
			    		 for (int i=0; i< mContacts.size();i++) {
							 if(mContacts.get(i).contactId.equalsIgnoreCase(contactId)){
								 mContacts.get(i).phone.add(number);
								 mContacts.get(i).type.add(phoneLabel);
								 mContacts.get(i).mId.add(code);
								 flag = true;
							 }
						 }
						 // The first row for a contact id creates a new Contact, so each id
						 // appears in the list only once.
						 if(!flag){
							 Contact mCon = new Contact();
						     mCon.Name = name;
						     mCon.contactId = contactId;
						     mCon.phone = new ArrayList<String>();
						     mCon.phone.add(number);
						     mCon.mId = new ArrayList<String>();
						     mCon.mId.add(code);
						     mCon.type =  new ArrayList<String>();
						     mCon.type.add(phoneLabel);
						     mContacts.add(mCon);
						 }
			    	 }else {
			    		 Contact mCon = new Contact();
					     mCon.Name = name;
					     mCon.contactId = contactId;
					     mCon.mId = new ArrayList<String>();
					     mCon.mId.add(code);
					     mCon.phone = new ArrayList<String>();
					     mCon.phone.add(number);
					     mCon.type =  new ArrayList<String>();
					     mCon.type.add(phoneLabel); 
					     mContacts.add(mCon);
				    }
			     } while (phones.moveToNext());
			     }
			     // The cursor is closed after the loop whether or not it had rows; a null cursor
			     // leaves mContacts empty, and MainActivity still starts.
			     if (phones != null) {
			    	 phones.close();
			     }
				 Intent i = new Intent(SplashActivity.this, MainActivity.class);
				 startActivity(i);
			 } 
		}).start();
	}
	
}
