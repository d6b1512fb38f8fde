/*
 * Serializable contact with a name, an id and three string lists; the contact list fragment reads
 * Name's first character, so Name must be non-empty there.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;
import java.util.List;

public class Contact implements Serializable {

	public static final long serialVersionUID = -8196330957050220221L;

	public String Name;
	public String contactId;
	public List<String> phone;
	public List<String> type;
	public List<String> mId;
}
