/*
 * Tests that sign-up loads the phone's contacts into MainActivity.mContacts, one entry per contact
 * with its numbers and their type labels. It also tests that the five tab buttons switch the
 * pager, show only the chosen tab's line, and show the clear button only on the recent-calls page.
 */
package com.obtaro.iqfon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.data.Contact;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 2 and 3: the contacts loaded at start, and the main screen. */
public class MainScreenTest extends Host {

	@Test
	public void splashLoadsTheContacts() {
		twoContacts();
		signUp();
		assertEquals(2, MainActivity.mContacts.size());
		Contact anna = MainActivity.mContacts.get(0);
		assertEquals("Anna Smith", anna.Name);
		assertEquals(Arrays.asList("+44 7911 123456", "+33 6 12 34 56 78"), anna.phone);
		assertEquals(Arrays.asList("Mobile", "Work"), anna.type);
		assertEquals(Arrays.asList("(212) 736-1234", "Home"), Arrays.asList(MainActivity.mContacts.get(1).phone.get(1),
				MainActivity.mContacts.get(1).type.get(1)));
	}

	@Test
	public void tabsShowTheirPagesAndCreditComesFromTheServer() throws Exception {
		MainActivity main = signUp();
		assertSame(main, MainActivity.getInstance(main));
		ViewPager pager = main.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		int[] tabs = {R.id.btn_home, R.id.btn_cart, R.id.btn_search, R.id.btn_account, R.id.btn_more};
		int[] lines = {R.id.tabLine1, R.id.tabLine2, R.id.tabLine3, R.id.tabLine4, R.id.tabLine5};
		int[] pages = {R.id.call, R.id.list_recent, R.id.list_contact, R.id.gridview, R.id.btn_bonus};
		// The tabs are clicked out of order, so each switch leaves a different page.
		for (int tab : new int[] {4, 1, 3, 2, 0}) {
			main.findViewById(tabs[tab]).performClick();
			settle();
			assertEquals(tab, pager.getCurrentItem());
			assertNotNull(main.findViewById(pages[tab]));
			for (int line = 0; line < 5; line++) {
				assertEquals(line == tab ? View.VISIBLE : View.GONE, main.findViewById(lines[line]).getVisibility());
			}
			assertEquals(tab == 1 ? View.VISIBLE : View.GONE, main.findViewById(R.id.btn_clear).getVisibility());
		}

		post("Method=SubmitBonus&CustomerID=1001&BonusType=24");
		// A new MainActivity is built after the bonus, so the $0.50 it shows has to come from the
		// service.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertEquals("Current Credit: $0.50", text(main, R.id.text_credit));
	}
}
