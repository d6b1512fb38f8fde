/*
 * Serializable record of a Balance and a Message, both kept as strings.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;

public class SMS implements Serializable {
	
	private static final long serialVersionUID = 5581697204264433103L;
	
	public String Balance;
	public String Message;
}
