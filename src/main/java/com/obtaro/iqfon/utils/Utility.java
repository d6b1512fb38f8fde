/*
 * Static helpers shared across the app for persistent lists and phone-number handling. Recent
 * calls, the user and favourites are each stored as one Java-serialized object under a folder
 * derived from CacheManager.FILES_DIRECTORY, so CacheManager.onCreate must have run first.
 * getCalls/addCall, getUser/setCredit and getFav read or rewrite those files whole. The number
 * helpers strip punctuation, and then either normalise to a "+digits" form for comparison or look
 * the leading digits up in the countryCodes and NorthAmericaCodes string arrays. The rest wraps
 * the contacts provider and the image loader's first-display fade.
 */
package com.obtaro.iqfon.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.data.CallLog;
import com.obtaro.iqfon.data.Contact;
import com.obtaro.iqfon.data.DataRate;
import com.obtaro.iqfon.data.Fav;
import com.obtaro.iqfon.data.MyPhone;
import com.obtaro.iqfon.data.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Utility {

	static List<Contact> mContacts;

	/**
	 * Reads the full list, appends one entry and rewrites the file, so concurrent callers can lose
	 * updates. Once more than 50 calls are stored, the oldest is dropped first, so the list
	 * settles at 51 entries: at size 51, one is removed and one is added.
	 */
	public static void addCall(CallLog mLog){
	
		List<CallLog> mCallLog = getCalls();
		
		if(mCallLog != null && mCallLog.size() > 50){
			mCallLog.remove(0);
		}
		
		mCallLog.add(mLog);
		
		// java.io.File drops the trailing separator, so root+"call" names a file "cachecall"
		// beside the cache folder rather than inside it. getCalls builds the same string, so the
		// two stay consistent.
		File root = new File(new StringBuilder()
		.append(CacheManager.FILES_DIRECTORY
				.getAbsolutePath()).append(File.separator)
		.append("Android").append(File.separator).append("data")
		.append(File.separator).append("com.obtaro.iqfon")
		.append(File.separator).append("cache")
		.append(File.separator).toString());
		
		if(!root.exists())
			root.mkdirs();
		
		File file = new File(root+"call");
		
		if(file.exists())
			file.delete();
		
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(root+"call"))) {
			oos.writeObject(mCallLog);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public static List<CallLog> getCalls() {
		File root = new File(new StringBuilder()
		.append(CacheManager.FILES_DIRECTORY
				.getAbsolutePath()).append(File.separator)
		.append("Android").append(File.separator).append("data")
		.append(File.separator).append("com.obtaro.iqfon")
		.append(File.separator).append("cache")
		.append(File.separator).toString());
		
		
		List<CallLog> mCallLog = new ArrayList<CallLog>();
				
		File file = new File(root+"call");
		
		if(file.exists()){		
			// On any read failure the empty list created above is returned, so callers never get
			// null.
			try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(root+"call"))) {
				try {
					mCallLog = (List<CallLog>) ois.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 

		return mCallLog;
	}
	
	public static void setCredit(String Data){
		File root = new File(new StringBuilder()
		.append(CacheManager.FILES_DIRECTORY
				.getAbsolutePath()).append(File.separator)
		.append("Android").append(File.separator).append("data")
		.append(File.separator).append("com.obtaro.iqfon")
		.append(File.separator).append("cache")
		.append(File.separator).toString());
		
		
		if(!root.exists())
			root.mkdirs();
		
		try {
			// The in-memory user is updated before it is written to the "user" file that getUser
			// reads, and MainActivity.setCredit then refreshes the display. A null mUser ends up
			// in the catch and is only logged.
			MainActivity.mUser.customerData = Data;
			try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(root+"user"))) {
				oos.writeObject(MainActivity.mUser);
			}
			MainActivity.setCredit();
		} catch (Exception e) {
			Log.e("hi", Log.getStackTraceString(e));
		} 
	}
	
	public static String getFlag(String mNumber, Context context){
		String result = "";
		try{
		// Only digits and dots are kept, the international prefix 00 is dropped, and 011 is
		// rewritten to the North American code 1. For example, "011 416…" becomes "1416…".
		String digits = mNumber.replaceAll("[^\\d.]", "");
		if(digits.startsWith("00"))
			digits = digits.substring(2);
		if(digits.startsWith("011"))
			digits = "1" + digits.substring(3);
		String[] mGroup = context.getResources().getStringArray(R.array.countryCodes);
		String[] fdata;
		// Prefixes are tried shortest first, and the first countryCodes entry whose field 0 equals
		// the prefix, with or without a leading space, wins. Field 1 of that entry is returned.
		for(int j = 0; j < digits.length(); j++){
			String code = (String) digits.subSequence(0, j);
			for(int i = 0; i < mGroup.length; i++){
				fdata = mGroup[i].split(",");
				if(fdata[0].equalsIgnoreCase(code) || fdata[0].equalsIgnoreCase(" "+code)){
					if(fdata[0].equalsIgnoreCase("1")){
						// For code 1, the first four digits, such as "1416", are matched against
						// NorthAmericaCodes, with "US" as the fallback. If fewer than four digits
						// remain, this throws, and the catch returns "".
						code = ""+digits.subSequence(0, 4);
						String[] mNorth = context.getResources().getStringArray(R.array.NorthAmericaCodes);
						String[] ndata;
						for(int k = 0; k < mNorth.length; k++){
							ndata = mNorth[k].split(",");
							if(code.equalsIgnoreCase(ndata[0])){
								return ndata[1];
							}
						}
						return "US";
					}
					return fdata[1];	
				}	
			}
		}
		} catch(Exception e){
			
		}
		return result;
	}
	
	/**
	 * Works like getFlag but returns field 2 of the matching entry. It checks the length before
	 * taking four digits for code 1, and it has no catch, so bad input such as a null number
	 * propagates.
	 */
	public static String getCountry(String mNumber, Context context){
		String digits = mNumber.replaceAll("[^\\d.]", "");
		if(digits.startsWith("00"))
			digits = digits.substring(2);
		if(digits.startsWith("011"))
			digits = "1" + digits.substring(3);
		String[] mGroup = context.getResources().getStringArray(R.array.countryCodes);
		String[] fdata;
		for(int j = 0; j < digits.length(); j++){
			String code = (String) digits.subSequence(0, j);
			for(int i = 0; i < mGroup.length; i++){
				fdata = mGroup[i].split(",");
				if(fdata[0].equalsIgnoreCase(code) || fdata[0].equalsIgnoreCase(" "+code)){
					if(fdata[0].equalsIgnoreCase("1")){
						if(digits.length() < 4)
							return "";
						code = ""+digits.subSequence(0, 4);
						String[] mNorth = context.getResources().getStringArray(R.array.NorthAmericaCodes);
						String[] ndata;
						for(int k = 0; k < mNorth.length; k++){
							ndata = mNorth[k].split(",");
							if(code.equalsIgnoreCase(ndata[0])){
								return ndata[2];
							}
						}
						return "UNITED STATES";
					}
					return fdata[2];	
				}	
			}
		}
		return "";
	}
	
	/**
	 * Joins the favourites as comma-separated "+digits" values after removing non-word characters.
	 * For example, "+1 555-0100" and "44 20" give "+15550100,+4420".
	 */
	public static String FavPhoneNumbers(List<Fav> mFav){
		String mNumbers = "";
		for(int i = 0; i < mFav.size(); i++){
			String phone = mFav.get(i).phone.replaceAll("\\W", "");
			phone = phone.replaceAll(" ", "");
			if(i == 0)
				mNumbers = "+"+phone;
			else
				mNumbers += ",+"+phone;
		}
		return mNumbers;
	}
	
	public static Fav createFavContact(Contact mContact, int position, String phone){
		Fav fav = new Fav();
		fav.Name = mContact.Name;
		fav.phone = standardPhone(phone);
		fav.str = mContact.contactId;
		return fav;
	}
	
	/**
	 * Scans every contacts Data row and deletes the whole contact, by lookup key, for the first
	 * row whose display name matches case-insensitively. Only that first match is deleted. Any
	 * exception returns false, and the cursor is closed in all cases.
	 */
	public static boolean deleteContact(Context ctx, String name) {
	    Uri contactUri = null;
	    Cursor cur = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
	    		null, null, null, null);
	try {
	    if (cur.moveToFirst()) {
	        do { if (cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME)).equalsIgnoreCase(name)){
	        	String lookupKey = cur.getString(cur.getColumnIndex(Contacts.LOOKUP_KEY));
	            contactUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
	            ctx.getContentResolver().delete(contactUri, null, null);
	            return true;
	        }
	        } while (cur.moveToNext());
	    }
	    return false;
	    } catch (Exception e) {
	        System.out.println(e.getStackTrace());
	        return false;
	    } finally {
	        if (cur != null)
	            cur.close();
	    }
	    }
	
	/**
	 * Both sides go through standardPhone, so formatting differences such as spaces, dashes or a
	 * leading 00 don't prevent a match.
	 */
	public static Boolean isAvaiableInList(List<Fav> mList, String phone){
		String s = standardPhone(phone);
		if(mList != null && mList.size() != 0){
			for(int i = 0; i < mList.size(); i++){
				if(standardPhone(mList.get(i).phone).equalsIgnoreCase(s)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * All non-digits are removed, then a leading 00 becomes "+" and anything else just gets "+"
	 * prepended. For example, "0044 20" becomes "+4420" and "(555) 0100" becomes "+5550100".
	 */
	public static String standardPhone(String phone){
		String s = phone;
		s = s.replaceAll("\\D+","");
		s = s.replace(" ", "");
		if(s.startsWith("00")){
			s = "+"+s.substring(2,s.length());
		} else{
			s = "+"+s;
		}
		return s;
	}
	
	public static void update(Context context, String newNumber, long rawContactId) {
	 }

	 @SuppressWarnings("deprecation")
	public static ArrayList<String> getPhoneNumbers(String id, Context context) {
		 
	    ArrayList<String> phones=new ArrayList<String>();
	     
	    // Selects only the phone rows of the given contact, by CONTACT_ID, and collects their
	    // numbers in cursor order.
	    Cursor cursor = context.getContentResolver().query(
	            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
	            ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[]{id}, null);
	     
	    while (cursor.moveToNext()) {
	        phones.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
	    }
	    cursor.close();
	     
	    return phones;
	}
	
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Shared by every listener instance and synchronized because image callbacks can arrive on
		 * different threads. It only grows, holding one entry per distinct URI shown.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Fades in for 500 ms only the first time a URI is displayed, so rows that are
				// recycled while scrolling don't flash again.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/**
	 * Returns null when the "user" file is missing or can't be read. If only the class lookup
	 * fails, a fresh empty User is returned instead.
	 */
	public static User getUser(){
		User mUser = new User();
		File root = new File(new StringBuilder()
		.append(CacheManager.FILES_DIRECTORY
				.getAbsolutePath()).append(File.separator)
		.append("Android").append(File.separator).append("data")
		.append(File.separator).append("com.obtaro.iqfon")
		.append(File.separator).append("cache")
		.append(File.separator).toString());
		
		File file = new File(root+"user");
		
		if(file.exists()){
			try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(root+"user"))) {
				try {
					mUser = (User) ois.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
				mUser = null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				mUser = null;
			} catch (IOException e) {
				e.printStackTrace();
				mUser = null;
			}		
		} else{
			mUser = null;
		}
		
		return mUser;
	}
	
	public static List<Fav> getFav(){
		List<Fav> mFav = new ArrayList<Fav>();
		File root = new File(new StringBuilder()
		.append(CacheManager.FILES_DIRECTORY
				.getAbsolutePath()).append(File.separator)
		.append("Android").append(File.separator).append("data")
		.append(File.separator).append("com.obtaro.iqfon")
		.append(File.separator).append("cache")
		.append(File.separator).toString());
		
		// Favourites live in a file that root+"data" resolves to, as with the call file.
		File file = new File(root+"data");
		
		if(file.exists()){
			try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(root+"data"))) {
				try {
					mFav = (List<Fav>) ois.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mFav;
	}
	
	public static void addToRecents(String name, String number, String contactId, String data){
		try{
		CallLog call = new CallLog();
		call.Name = name;
		call.Number = number;
		call.str = contactId;
		call.Call = data;
		Calendar cal = Calendar.getInstance();
		// The stored date has the form weekday, day, short month, year, and the time is 12-hour
		// with AM/PM, both in the default locale and time zone. Any failure, including in addCall,
		// is silently dropped.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy"); 
		call.Date = sdf.format(cal.getTime());
		SimpleDateFormat tdf = new SimpleDateFormat("h:mm a"); 
		call.Time = tdf.format(cal.getTime());
		addCall(call);
		} catch(Exception e){
		}
	}
	
	public static ArrayList<MyPhone> setPhone(Contact contact, DataRate[] rate, ArrayList<String> mPhone){
		ArrayList<MyPhone> mPhones = new ArrayList<MyPhone>();
		for(int i = 0; i < mPhone.size(); i++){
			MyPhone phone = new MyPhone();
			phone.phone = mPhone.get(i);
			if(rate != null) 
			phone.rate = rate[i].RateAmount;
			for(int j = 0; j < contact.phone.size(); j++){
				try{
				// Numbers are matched to the contact's entries by their last four characters, and
				// a later match overwrites an earlier one. Numbers shorter than four characters
				// throw and are skipped, leaving type and mId unset.
				if(contact.phone.get(j).substring(contact.phone.get(j).length()-4, contact.phone.get(j).length()).equalsIgnoreCase(mPhone.get(i).substring(mPhone.get(i).length()-4, mPhone.get(i).length()))){
					phone.type = contact.type.get(j);
					phone.mId = contact.mId.get(j);
				}
				} catch(Exception e){
					
				}
			}
			mPhones.add(phone);
		}
		return mPhones;
	}
	
}
