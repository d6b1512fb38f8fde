/*
 * Serializable record of four public strings (Name, str, phone and didPhone) with no behaviour.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;

public class Fav implements Serializable {

	public static final long serialVersionUID = -8196330957050220221L;

	public String Name;
	public String str;
	public String phone;
	public String didPhone;

}
