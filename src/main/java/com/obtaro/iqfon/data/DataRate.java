/*
 * Serializable record pairing DestinationE164 with RateAmount, both kept as strings.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;

public class DataRate implements Serializable {

	private static final long serialVersionUID = 5581697204264433103L;

	public String DestinationE164;
	public String RateAmount;
}
