/*
 * Tests the dial pad on a signed-up main screen. Digits typed on the keypad are formatted and
 * matched to a country. Pressing call either starts a call to a fixed number while the log keeps
 * the dialled one, or shows a toast saying why the call can't go.
 */
package com.obtaro.iqfon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.core.DataController;
import com.obtaro.iqfon.data.CallLog;
import com.obtaro.iqfon.utils.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the dial pad, and the messages of a call that can't go. */
public class DialerTest extends Host {

	private static final int[] KEYS = {R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4,
			R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9};

	private static void dial(MainActivity main, String digits) {
		// A long press on delete clears the field, so each dial starts empty.
		main.findViewById(R.id.delete).performLongClick();
		for (char digit : digits.toCharArray()) {
			// digit - '0' turns a character into its index, so '4' gives 4; a non-digit character
			// would index out of range.
			main.findViewById(KEYS[digit - '0']).performClick();
		}
	}

	private static String callMessage(MainActivity main, String digits) {
		// Resetting first makes a call that shows no toast return null rather than an older
		// message.
		ShadowToast.reset();
		dial(main, digits);
		main.findViewById(R.id.call).performClick();
		settle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void dialsTheAccessNumberAndKeepsTheCall() throws Exception {
		MainActivity main = signUp();
		post("Method=SubmitBonus&CustomerID=1001&BonusType=24");
		dial(main, "447911123456");
		assertEquals("+44 7911 123456", text(main, R.id.phone));
		assertEquals("UNITED KINGDOM", text(main, R.id.country_name));
		assertEquals(View.VISIBLE, main.findViewById(R.id.flag).getVisibility());

		main.findViewById(R.id.call).performClick();
		settle();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:12125550140", call.getDataString());
		CallLog log = Utility.getCalls().get(0);
		assertEquals("+44 7911 123456", log.Number);
		assertEquals("12125550140", log.Call);
	}

	@Test
	public void callsThatCantGoSayWhy() {
		MainActivity main = signUp();
		// Each call clears the field first. An unknown country code fails the format check and
		// shows UNKNOWN, a +1 number is refused as not international, and a UK mobile is refused
		// for low credit because no bonus was posted.
		assertEquals("Wrong format! \nPlease check your number and try again", callMessage(main, "99912345"));
		assertEquals("UNKNOWN", text(main, R.id.country_name));
		assertEquals("You can only make international calls with iQfon!", callMessage(main, "12025550123"));
		assertEquals("Your credit is too low, please add credit", callMessage(main, "447911123456"));

		// With the service pointed at loopback port 9, where the test expects nothing to answer,
		// the request fails while a network is still reported.
		DataController.SERVER_URL = "http://127.0.0.1:9/";
		assertEquals(app.getString(R.string.internet_error), callMessage(main, "447911123456"));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("There is no internet connection, You can dial your last call from your Recent menu",
				callMessage(main, "447911123456"));
		assertNull(started());
		assertEquals(0, Utility.getCalls().size());
	}
}
