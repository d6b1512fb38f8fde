/*
 * Serializable holder of a single HTMLContent string, which it does not process.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;

public class Terms implements Serializable {
	
	private static final long serialVersionUID = 5581697204264433103L;
	
	public String HTMLContent;
}
