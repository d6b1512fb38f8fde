/*
 * Fills the calls store through Utility before the main screen is opened, then works the recents
 * list: its order, redial, removing one row and clearing all. The list shows the newest call
 * first, while getCalls keeps the oldest first. The second test fills the store past its limit to
 * show which entries it drops.
 */
package com.obtaro.iqfon;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.data.CallLog;
import com.obtaro.iqfon.utils.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: recent calls, and the store they are kept in. */
public class RecentsTest extends Host {

	/**
	 * Confirms whichever dialog was shown last and lets the work it starts finish.
	 */
	private static void yes() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_yes).performClick();
		settle();
	}

	@Test
	public void newestFirstRedialRemoveAndClear() throws Exception {
		CallLog old = new CallLog();
		old.Name = "Old";
		old.Number = "+49 151 2345678";
		old.Call = "12125550144";
		old.Date = "Mon, 1 Jan 2024";
		// addCall keeps the given date. addToRecents dates its entry itself, and those entries
		// show as "Today".
		Utility.addCall(old);
		Utility.addToRecents("Anna Smith", "+44 7911 123456", "1", "12125550143");
		Utility.addToRecents("Unknown", "+33 6 12 34 56 78", "", "12125550142");
		MainActivity main = signUp();
		// The server refuses a destination while the balance is zero, so a Twitter bonus (type 24,
		// 50 cents) is credited before the redial below.
		post("Method=SubmitBonus&CustomerID=1001&BonusType=24");
		main.findViewById(R.id.btn_cart).performClick();
		ListView list = main.findViewById(R.id.list_recent);
		// "Unknown" was added last and shows first.
		assertEquals("Unknown", rowText(list, 0, R.id.textView1));
		assertEquals("Today", rowText(list, 0, R.id.textView4));
		assertEquals("Anna Smith", rowText(list, 1, R.id.textView1));
		assertEquals("Mon, 1 Jan 2024", rowText(list, 2, R.id.textView4));

		row(list, 0).performClick();
		// A row with no contact id dials its stored access number straight away.
		assertEquals("tel:12125550142", started().getDataString());
		row(list, 1).performClick();
		settle();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The contact row asks the server for an access number. With no destinations held yet, it
		// hands out ACCESS_NUMBERS[0 % 5], that is 12125550140.
		assertEquals("tel:+12125550140", call.getDataString());
		// Three stored calls plus one: only one of the two clicks added a call.
		assertEquals(4, Utility.getCalls().size());

		// Long-clicking the oldest row and confirming removes only that row.
		row(list, 2).performLongClick();
		yes();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Anna Smith", rowText(list, 1, R.id.textView1));

		main.findViewById(R.id.btn_clear).performClick();
		yes();
		assertEquals(0, Utility.getCalls().size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.text_no_recent).getVisibility());
	}

	@Test
	public void storeKeepsTheNewestCalls() {
		// Sixty calls cycle through the five access numbers by i % 5.
		for (int i = 0; i < 60; i++) {
			Utility.addToRecents("Caller " + i, "+44 7911 1234" + i, "", "1212555014" + i % 5);
		}
		// Only the newest 51 stay: callers 0 to 8 are dropped, and the store runs from oldest to
		// newest.
		assertEquals(51, Utility.getCalls().size());
		assertEquals("Caller 9", Utility.getCalls().get(0).Name);
		assertEquals("Caller 59", Utility.getCalls().get(50).Name);
	}
}
