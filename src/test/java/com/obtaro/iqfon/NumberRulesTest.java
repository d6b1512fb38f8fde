/*
 * Checks, under Robolectric so that Utility has a real application Context, the static number
 * helpers one rule at a time. country pairs each input with the ISO code and the upper-case name
 * expected from getFlag and getCountry. numberForms covers the standard "+" form, lookup among
 * favourites and the comma join. The last test shows setPhone matching read numbers to a contact's
 * phones by their digits, while taking rates by list position.
 */
package com.obtaro.iqfon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obtaro.iqfon.data.Contact;
import com.obtaro.iqfon.data.DataRate;
import com.obtaro.iqfon.data.Fav;
import com.obtaro.iqfon.data.MyPhone;
import com.obtaro.iqfon.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that tell a number's country and put numbers in one form. */
@RunWith(RobolectricTestRunner.class)
public class NumberRulesTest {

	private static Fav fav(String phone) {
		Fav fav = new Fav();
		fav.phone = phone;
		return fav;
	}

	/**
	 * Both lookups must agree for one number; the number itself is the assertion message, so a
	 * failure names the input that broke.
	 */
	private static void country(String number, String iso, String name) {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(number, iso, Utility.getFlag(number, context));
		assertEquals(number, name, Utility.getCountry(number, context));
	}

	@Test
	public void countryOfANumber() {
		country("+44 7911 123456", "GB", "UNITED KINGDOM");
		country("0033612345678", "FR", "FRANCE");
		country("0114162345678", "CA", "CANADA");
		// 1246 and 1212 both begin with 1, so a North American number is told apart only by the
		// digits after that 1.
		country("12462345678", "BB", "BARBADOS");
		country("12127363456", "US", "UNITED STATES");
		country("79161234567", "RU", "RUSSIA");
		// An unknown prefix gives empty strings, not null.
		country("99912345", "", "");
		country("123", "", ""); // too short to tell a North American area
	}

	@Test
	public void numberForms() {
		// Spaces, brackets and dashes go, and a leading 00 becomes "+".
		assertEquals("+442079460018", Utility.standardPhone("0044 (20) 7946-0018"));
		// A number with no prefix only gains "+"; no country code is added, so 212 ends up where a
		// country code would be.
		assertEquals("+2127363456", Utility.standardPhone("(212) 736-3456"));

		// The list holds one "+" form and one "00" form with dashes, so the lookups below must
		// compare in one form.
		List<Fav> favs = new ArrayList<>(List.of(fav("+44 7911 123456"), fav("0033-6-12-34-56-78")));
		// "0044…" finds the "+44 …" entry, so both sides are put in one form before comparing.
		assertTrue(Utility.isAvaiableInList(favs, "00447911123456"));
		assertTrue(Utility.isAvaiableInList(favs, "+33612345678"));
		assertFalse(Utility.isAvaiableInList(favs, "+4915123456"));
		// A null list gives false rather than throwing.
		assertFalse(Utility.isAvaiableInList(null, "+447911123456"));

		// The join keeps "0033" as it is and only puts "+" in front, so it does not treat 00 the
		// way standardPhone does.
		assertEquals("+447911123456,+0033612345678", Utility.FavPhoneNumbers(favs));
		// Joining leaves the stored phone as it was.
		assertEquals("+44 7911 123456", favs.get(0).phone);
		assertEquals("", Utility.FavPhoneNumbers(new ArrayList<Fav>()));
	}

	@Test
	public void phonesTakeTypeByTheirLastDigitsAndRateByPosition() {
		Contact contact = new Contact();
		contact.phone = List.of("+44 7911 123456", "+33 6 12 34 56 78");
		contact.type = List.of("Mobile", "Work");
		contact.mId = List.of("11", "12");
		DataRate uk = new DataRate();
		uk.RateAmount = "$0.08";
		DataRate fr = new DataRate();
		fr.RateAmount = "$0.09";
		ArrayList<String> read = new ArrayList<>(List.of("06 12 34 56 78", "07911 123456"));

		// The read list has the French number first. Its type Work and mId 12 come from the
		// contact phone with the same digits, but its rate is rates[0] ($0.08), taken by position.
		List<MyPhone> phones = Utility.setPhone(contact, new DataRate[] {uk, fr}, read);
		assertEquals("06 12 34 56 78", phones.get(0).phone);
		assertEquals("Work", phones.get(0).type);
		assertEquals("12", phones.get(0).mId);
		assertEquals("$0.08", phones.get(0).rate);
		assertEquals("Mobile", phones.get(1).type);
		assertEquals("$0.09", phones.get(1).rate);
		// Without a rate array each phone keeps a null rate.
		assertNull(Utility.setPhone(contact, null, read).get(0).rate);
	}
}
