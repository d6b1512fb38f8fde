/*
 * Serializable reply holding a ServerResponse (an int Code and a Message) and a ServerResult (Data
 * and CustomerID strings). Both nested classes are static, so they can be created without an
 * enclosing Customer.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;

public class Customer implements Serializable {

	private static final long serialVersionUID = 5581697204264433103L;

	public ServerResponse ServerResponse;
	public ServerResult ServerResult;

	public static class ServerResponse implements Serializable {

		private static final long serialVersionUID = 6721300852776821397L;

		public int Code;
		public String Message;
	}

	public static class ServerResult implements Serializable {

		private static final long serialVersionUID = -1204048641299480674L;

		public String Data;
		public String CustomerID;
	}

}
