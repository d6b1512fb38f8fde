/*
 * Tests adding a favourite through the contact picker and then using the favourites grid.
 * pickFavourite opens the picker from the favourites tab, chooses Anna Smith's first number and
 * waits for its rate. signedUpWithFavourite does that once with bonus credit. The tests then check
 * the saved entry, the refusal of a duplicate, and calling and deleting from the grid.
 */
package com.obtaro.iqfon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtaro.iqfon.activity.ContactListActivity;
import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.data.Fav;
import com.obtaro.iqfon.utils.Utility;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: adding a favourite, and the favourites grid. */
public class FavouritesTest extends Host {

	/** Picks Anna's mobile number on the favourites tab, and returns the picker. */
	private Activity pickFavourite(MainActivity main) {
		main.findViewById(R.id.btn_account).performClick();
		settle();
		main.findViewById(R.id.add_fav).performClick();
		Intent pick = started();
		assertEquals(ContactListActivity.class.getName(), pick.getComponent().getClassName());
		Activity picker = start(pick);
		ListView contacts = picker.findViewById(R.id.list_contact);
		// Only the two contacts and their letters appear, with no "#" section, since neither name
		// starts with a non-letter.
		assertEquals(List.of("A", "Anna Smith", "B", "Bob Jones"), ContactsTest.rows(contacts));
		row(contacts, 1).performClick();
		settle();
		Dialog numbers = ShadowDialog.getLatestDialog();
		assertEquals("Anna Smith", ((TextView) numbers.findViewById(R.id.user_name)).getText().toString());
		// the dialog fits the screen
		assertTrue(numbers.findViewById(R.id.layout_dialog).getLayoutParams().width <= app.getResources().getDisplayMetrics().widthPixels);
		ListView list = numbers.findViewById(R.id.list);
		// The rate column fills after a background request, so it is awaited before reading.
		until(() -> rowText(list, 0, R.id.phone_rate).length() > 0);
		assertEquals("$0.08", rowText(list, 0, R.id.phone_rate));
		row(list, 0).performClick();
		settle();
		return picker;
	}

	private MainActivity signedUpWithFavourite() throws Exception {
		twoContacts();
		MainActivity main = signUp();
		post("Method=SubmitBonus&CustomerID=1001&BonusType=24");
		// A successful pick finishes the picker.
		assertTrue(pickFavourite(main).isFinishing());
		return main;
	}

	@Test
	public void pickedNumberIsSavedWithItsAccessNumber() throws Exception {
		MainActivity main = signedUpWithFavourite();
		List<Fav> saved = Utility.getFav();
		assertEquals(1, saved.size());
		assertEquals("Anna Smith", saved.get(0).Name);
		// The saved number has its spaces stripped, "+44 7911 123456" becoming "+447911123456",
		// and it keeps the number the call is placed through.
		assertEquals("+447911123456", saved.get(0).phone);
		assertEquals("12125550140", saved.get(0).didPhone);

		// Picking the same number again is refused with a toast and leaves one entry.
		pickFavourite(main);
		assertEquals("Phone number is already available in your favorite list", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Utility.getFav().size());
	}

	@Test
	public void gridCallsAndRemovesAFavourite() throws Exception {
		signedUpWithFavourite();
		// A new main screen is expected to open on page 3, the favourites, once a favourite
		// exists.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		GridView grid = main.findViewById(R.id.gridview);
		assertEquals("Anna Smith", rowText(grid, 0, R.id.offer_text));

		// A tap calls through the stored access number; a long press asks first, and "yes" removes
		// the entry and shows the empty-grid view.
		row(grid, 0).performClick();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:12125550140", call.getDataString());

		row(grid, 0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		settle();
		assertEquals(0, Utility.getFav().size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_fav).getVisibility());
	}
}
