/*
 * Serializable record of a RateAmount and a DestinationName, both stored as strings.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;

public class MyData implements Serializable {
	
	private static final long serialVersionUID = 5581697204264433103L;
	
	public String RateAmount;
	public String DestinationName;
}
