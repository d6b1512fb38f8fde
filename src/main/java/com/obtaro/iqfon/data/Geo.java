/*
 * Serializable record of two strings, Code and AreaCode, with no logic.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;

public class Geo implements Serializable {
	
	private static final long serialVersionUID = 5581697204264433103L;
	
	public String Code;
	public String AreaCode;
}
