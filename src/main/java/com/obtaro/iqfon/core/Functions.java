/*
 * Builds a request body for each server method, "Method=" plus key=value pairs joined by "&", and
 * posts it through DataController.postMethod. Each method returns the raw reply text, or null on
 * any failure. All request methods are static; the singleton only holds a Context. Only some
 * values are URL-encoded; the rest are inserted as given, so they must not contain '&', '=' or
 * other characters that need encoding.
 */
package com.obtaro.iqfon.core;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Functions {

	private Context context;
	public static Functions instance;

	/**
	 * The instance is created on the first call, and the context from that first caller is kept;
	 * later contexts are ignored.
	 */
	public static Functions getInstance(Context context) {
		if (instance == null)
			instance = new Functions(context);
		return instance;
	}

	private Functions(Context context) {
		this.context = context;
	}

	/** A form value as it is sent; a missing one goes as the text "null". */
	private static String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below returns the
			// raw value only in theory.
			return URLEncoder.encode(String.valueOf(value), "utf-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static String GetRates(String CustomerID, String CountryCode) {
		// Both values go in unencoded, giving for example
		// "Method=GetRates&CustomerID=12&CountryCodeA2=DE".
		String data = "Method=GetRates&CustomerID=" + CustomerID + "&CountryCodeA2=" + CountryCode;
		String result=null;
		try {
			result = DataController.postMethod(data);
		} catch (Exception e) {
			// postMethod already returns null on its own failures; this catch covers the
			// UnsupportedEncodingException it declares.
			result=null;
		}
		return result;
	}
	
	public static String GetCredit(String CustomerID) {
		String data = "Method=GetCredit&CustomerID=" + CustomerID;
		String result=null;
		try {
			result = DataController.postMethod(data);
		} catch (Exception e) {
			result=null;
		}
		return result;
	}
	
	public static String GetBonus(String CustomerID) {
		String data = "Method=GetBonusInfo&CustomerID="+CustomerID;
		String result=null;
		try {
			result = DataController.postMethod(data);
		} catch (Exception e) {
			result=null;
		}
		return result;
	}
	
	public static String GetTerms(String CustomerID) {
		String data = "Method=GetTerms&CustomerID="+CustomerID;
		String result=null;
		try {
			result = DataController.postMethod(data);
		} catch (Exception e) {
			result=null;
		}
		return result;
	}
	
	
	public static String GetFAQ(String CustomerID) {
		String data = "Method=GetFAQ&CustomerID="+CustomerID;
		String result=null;
		try {
			result = DataController.postMethod(data);
		} catch (Exception e) {
			result=null;
		}
		return result;
	}
	
	public static String FavSubmitDestination(String CustomerID,String DestinationE164,String FavoriteNumbers) {
		// IsFavorite is always sent as true. DestinationE164 and FavoriteNumbers are inserted
		// exactly as the caller built them.
		String data = "Method=SubmitDestination&CustomerID="+CustomerID+"&DestinationE164="+DestinationE164+"&IsFavorite=true&FavoriteNumbers="+FavoriteNumbers;
		String result=null;
		try {
			result = DataController.postMethod(data);
		} catch (Exception e) {
			result=null;
		}
		return result;
	}
	
	public static String SubmitCustomer(String CustomerDeviceID,String CustomerANI,String CustomerEmail,String CustomerName,String CustomerDeviceToken) {
		String result=null;
		String data=null;
		try {
			// All five values are encoded: the token directly through URLEncoder and the others
			// through encode.
			data = "Method=SubmitCustomer&CustomerDeviceID="+encode(CustomerDeviceID)+"&CustomerANI="+encode(CustomerANI)+"&CustomerEmail="+encode(CustomerEmail)+"&CustomerName="+encode(CustomerName)+"&CustomerDeviceToken="+URLEncoder.encode(CustomerDeviceToken, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		try {
			result = DataController.postMethod(data);
		} catch (Exception e) {
			result=null;
		}
		return result;
	}
	
	public static String InviteContacts(String CustomerID,String Contacts) {
		// Only Contacts is encoded; CustomerID goes in raw.
		String data = "Method=InviteContacts&CustomerID="+CustomerID+"&Contacts="+encode(Contacts);
		String result=null;
		try {
			// The full request body, including the encoded contacts, is logged at error level
			// under the tag "hi".
			Log.e("hi", data);
			result = DataController.postMethod(data);
		} catch (Exception e) {
			result=null;
		}
		return result;
	}
	
	public static String GetGeoInfo() {
		// This request carries only the method name, with no customer ID.
		String data = "Method=GetGeoInfo";
		String result=null;
		try {
			result = DataController.postMethod(data);
		} catch (Exception e) {
			result=null;
		}
		return result;
	}
	
	public static String GetRate(String CustomerID,String DestinationNumbers) {
		// DestinationNumbers is inserted unencoded, so any list separator the server expects must
		// already be form-safe.
		String data = "Method=GetDestinationRate&CustomerID="+CustomerID+"&DestinationNumbers="+DestinationNumbers;
		String result=null;
		try {
			result = DataController.postMethod(data);
		} catch (Exception e) {
			result=null;
		}
		return result;
	}
	
	public static String EditCustomerProfile(String CustomerID,String CustomerEmail,String CustomerDeviceID,String CustomerDeviceToken) {
		String result=null;
		String data=null;
		try {
			// This follows the same pattern as SubmitCustomer, but CustomerID is left unencoded.
			data = "Method=EditCustomerProfile&CustomerID="+CustomerID+"&CustomerEmail="+encode(CustomerEmail)+"&CustomerDeviceID="+encode(CustomerDeviceID)+"&CustomerDeviceToken="+URLEncoder.encode(CustomerDeviceToken, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		try {
			
			result = DataController.postMethod(data);
		} catch (Exception e) {
			result=null;
		}
		return result;
	}
	
	public static String SubmitBonus(String CustomerID,String BonusType,String ReferralNumbers) {
		// BonusType and ReferralNumbers are passed through unencoded.
		String data = "Method=SubmitBonus&CustomerID="+CustomerID+"&BonusType="+BonusType+"&ReferralNumbers="+ReferralNumbers;
		String result=null;
		try {
			result = DataController.postMethod(data);
		} catch (Exception e) {
			result=null;
		}
		return result;
	}
	
	public static String SubmitBonusSocial(String CustomerID,String BonusType) {
		// This sends the same SubmitBonus method as above, only without the ReferralNumbers field.
		String data = "Method=SubmitBonus&CustomerID="+CustomerID+"&BonusType="+BonusType;
		String result=null;
		try {
			result = DataController.postMethod(data);
		} catch (Exception e) {
			result=null;
		}
		return result;
	}
	

}
