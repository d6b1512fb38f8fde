/*
 * Serializable reply holding a ServerResponse (an int Code and a Message) and a ServerResult (Data
 * and CustomerID strings). The nested classes are inner classes, so each instance holds a
 * reference to an enclosing Destination.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;

public class Destination implements Serializable {
	
	private static final long serialVersionUID = 5581697204264433103L;
	
	public ServerResponse ServerResponse;
	public ServerResult ServerResult;
	
	public class ServerResponse implements Serializable {
		
		private static final long serialVersionUID = 6721300852776821397L;
		
		public int Code;
		public String Message;
	}
	
	public class ServerResult implements Serializable {
		
		private static final long serialVersionUID = -1204048641299480674L;
		
		public String Data;
		public String CustomerID;
	}
	
}
