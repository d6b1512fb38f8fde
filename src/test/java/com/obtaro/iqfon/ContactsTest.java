/*
 * Robolectric tests of the contacts tab and the detail screen, run through the real sign-up with
 * contacts put into the host's provider. contactsTab adds two extra contacts, signs up and
 * switches to the contacts tab. The tests then check sections, the side index, search filtering,
 * the watcher count across pauses, and the detail screen's rates and call rules.
 */
package com.obtaro.iqfon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.activity.UserDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: the contacts tab and a contact's details. */
public class ContactsTest extends Host {

	/** The texts of a list's rows: a letter for a section, a name for a contact. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Each row is read through Host.row, which lays the list out 2000 pixels tall, so a row
		// past that height gives no child view and the read fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(rowText(list, i, R.id.textView1));
		}
		return rows;
	}

	static List<String> index(LinearLayout sideIndex) {
		List<String> letters = new ArrayList<>();
		for (int i = 0; i < sideIndex.getChildCount(); i++) {
			letters.add(((TextView) sideIndex.getChildAt(i)).getText().toString());
		}
		return letters;
	}

	private MainActivity contactsTab() {
		twoContacts();
		// A name that begins with a digit, expected under the "#" section ahead of the letters.
		contact(3, "24h Taxi", "+44 20 7946 0018", Phone.TYPE_WORK);
		contact(4, "Alan Brown", "+52 1 55 1234 5678", Phone.TYPE_MOBILE);
		MainActivity main = signUp();
		main.findViewById(R.id.btn_search).performClick();
		settle();
		return main;
	}

	@Test
	public void sectionsSearchAndOpeningAContact() {
		MainActivity main = contactsTab();
		assertEquals("My Number: +1 212-736-3456", text(main, R.id.my_number));
		ListView list = main.findViewById(R.id.list_contact);
		// "#" sorts before the letters and each contact follows its section header, which puts Bob
		// Jones at position 6.
		assertEquals(List.of("#", "24h Taxi", "A", "Alan Brown", "Anna Smith", "B", "Bob Jones"), rows(list));
		assertEquals(List.of("#", "A", "B"), index(main.findViewById(R.id.sideIndex)));

		((EditText) main.findViewById(R.id.textId)).setText("an");
		settle();
		assertEquals(List.of("A", "Alan Brown", "Anna Smith"), rows(list));
		assertEquals(List.of("A"), index(main.findViewById(R.id.sideIndex)));

		row(list, 2).performClick();
		Intent details = started();
		assertEquals(UserDetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Anna Smith", MainActivity.mContact.Name);
	}

	@Test
	public void searchWatchesTheFieldOnceAcrossPauses() {
		contactsTab();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.btn_search).performClick();
		settle();
		EditText search = controller.get().findViewById(R.id.textId);
		// The watcher count is taken now, so that repeated pause and resume can be shown not to
		// add watchers.
		int watchers = shadowOf(search).getWatchers().size();
		controller.pause().resume().pause().resume();
		settle();
		assertEquals(watchers, shadowOf(search).getWatchers().size());
		search.setText("bob");
		settle();
		assertEquals(List.of("B", "Bob Jones"), rows(controller.get().findViewById(R.id.list_contact)));
	}

	@Test
	public void detailsShowRatesAndCallANumberAbroad() throws Exception {
		MainActivity main = contactsTab();
		// Gives the account bonus credit straight through the service, so the call below passes
		// the credit check.
		post("Method=SubmitBonus&CustomerID=1001&BonusType=24");
		row((ListView) main.findViewById(R.id.list_contact), 6).performClick();
		Activity details = start(started());
		assertEquals("Bob Jones", text(details, R.id.user_name));
		ListView numbers = details.findViewById(R.id.list);
		// Rates arrive later from a background request, so the test waits for the first row's rate
		// to fill in.
		until(() -> rowText(numbers, 0, R.id.phone_rate).length() > 0);
		assertEquals("+49 151 2345678", rowText(numbers, 0, R.id.user_phone_text));
		assertEquals("Mobile", rowText(numbers, 0, R.id.user_phone_type));
		assertEquals("$0.10", rowText(numbers, 0, R.id.phone_rate));
		assertEquals("+1(212) 736-1234", rowText(numbers, 1, R.id.user_phone_text));

		// Row 1 is a +1 number, like the sign-up's own, and is refused with a toast; row 0, a
		// German mobile, places the call.
		row(numbers, 1).performClick();
		assertEquals("You can only make international calls with iQfon!", ShadowToast.getTextOfLatestToast());
		row(numbers, 0).performClick();
		settle();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:12125550140", call.getDataString());
	}
}
