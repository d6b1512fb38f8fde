/*
 * Serializable customer record of seven strings; the contact fragment joins countryCode and
 * customerNumber to show the user's own number.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 5581697204264433103L;

	public String customerID;
	public String customerNumber;
	public String customerData;
	public String customerName;
	public String customerEmail;
	public String countryCode;
	public String customerDeviceID;
}
