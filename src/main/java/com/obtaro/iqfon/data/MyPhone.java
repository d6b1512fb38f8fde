/*
 * Serializable record of one phone entry, with phone, type, rate and mId all as strings.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;

public class MyPhone implements Serializable {

	public static final long serialVersionUID = -8196330957050220221L;

	public String phone;
	public String type;
	public String rate;
	public String mId;

}
