/*
 * Serializable set of bonus entries, each a Boolean flag next to a Number amount with a matching
 * name, such as Twitter and TwitterBonus. All fields are public and boxed, so any can be null.
 */
package com.obtaro.iqfon.data;

import java.io.Serializable;

public class Bonus implements Serializable {
	
	private static final long serialVersionUID = -1940039923872227174L;
	
	public Boolean AppRating;
	public Number AppRatingBonus;
	public Boolean Facebook;
	public Number FacebookBonus;
	public Boolean FriendReferral;
	public Number FriendReferralBonus;
	public Boolean GooglePlus;
	public Number GooglePlusBonus;
	public Boolean InviteAll;
	public Number InviteAllBonus;
	public Boolean Twitter;
	public Number TwitterBonus;
	public Boolean VerifyEmail;
	public Number VerifyEmailBonus;
	
}
