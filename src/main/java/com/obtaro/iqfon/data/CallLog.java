/*
 * Serializable record of one call log entry, held as six public strings with no logic.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;

public class CallLog implements Serializable {
	
	private static final long serialVersionUID = -1940039923872227174L;
	
	public String Call;
	public String Name;
	public String Number;
	public String Date;
	public String Time;
	public String str;
	
}
