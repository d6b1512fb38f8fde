/*
 * Tests the screens opened from the More tab: country rates, credit and add credit, the terms and
 * FAQ pages, the profile, the bonus screen and friend invites, plus how customer requests encode
 * their form fields. Helpers read the HTML a web view was given, find the latest real alert past
 * any progress dialogs, read the resource behind a check mark, and pick a contact's first number.
 * Steps within a test build on each other, for example a bonus that can be claimed only once.
 */
package com.obtaro.iqfon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.obtaro.iqfon.activity.InviteFriendActivity;
import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.activity.SignInActivity;
import com.obtaro.iqfon.core.DataController;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.utils.Utility;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 15: the screens that the More tab opens. */
public class MoreTest extends Host {

	private static String page(Activity activity) {
		// The HTML string last passed to loadDataWithBaseURL, which is how the credit page is
		// loaded, rather than a URL.
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	/** The last alert shown, past the progress dialogs shown since. */
	private static AlertDialog alert() {
		AlertDialog last = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog, so it is left out by name; the loop keeps the
			// last match in the order shown.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				last = (AlertDialog) dialog;
			}
		}
		// Null when no alert was shown.
		return last;
	}

	private static String message() {
		return shadowOf(alert()).getMessage().toString();
	}

	private static int mark(Activity activity, int id) {
		// The resource id the mark's drawable was made from, for comparison with the two mark
		// images.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Picks a contact's first number in the picker that the add button opens. */
	private static void pick(Activity invite, int contactRow) {
		invite.findViewById(R.id.add_btn).performClick();
		Activity picker = start(started());
		row((ListView) picker.findViewById(R.id.list_contact), contactRow).performClick();
		settle();
		ListView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		row(numbers, 0).performClick();
		settle();
		assertTrue(picker.isFinishing());
	}

	@Test
	public void ratesSearchAndCountry() {
		Activity rates = more(signUp(), R.id.btn_rates);
		ListView countries = rates.findViewById(R.id.list_rates);
		assertEquals(231, countries.getAdapter().getCount());
		((EditText) rates.findViewById(R.id.textId)).setText("ger");
		countries = rates.findViewById(R.id.list_rates);
		assertEquals(List.of("ALGERIA", "GERMANY", "NIGER", "NIGERIA"), List.of(rowText(countries, 0, R.id.textView1),
				rowText(countries, 1, R.id.textView1), rowText(countries, 2, R.id.textView1), rowText(countries, 3, R.id.textView1)));

		row(countries, 1).performClick();
		Activity germany = start(started());
		assertEquals("GERMANY", text(germany, R.id.name));
		ListView list = germany.findViewById(R.id.list_rates);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("GERMANY - FIXED", rowText(list, 0, R.id.destination_name));
		assertEquals("$0.02", rowText(list, 0, R.id.rate_amount));
		assertEquals("$0.10", rowText(list, 3, R.id.rate_amount));
	}

	@Test
	public void creditIsRefreshedAndAddCreditPaysNothing() throws Exception {
		MainActivity main = signUp();
		post("Method=SubmitBonus&CustomerID=1001&BonusType=26");
		Activity credit = more(main, R.id.btn_credit);
		assertEquals("$0.50", text(credit, R.id.my_credit));
		assertEquals("Current Credit: $0.50", text(credit, R.id.text_credit));

		credit.findViewById(R.id.btn_add).performClick();
		Activity add = start(started());
		assertEquals("Add Credit", text(add, R.id.header_text));
		// The service's add-credit page says nothing was paid and the balance is unchanged, and
		// the reopened credit screen agrees.
		assertTrue(page(add).contains("nothing was paid"));
		assertTrue(page(add).contains("Your balance stays $0.50."));
		assertEquals("$0.50", text(more(main, R.id.btn_credit), R.id.my_credit));

		// With the service unreachable, the add-credit request fails and the screen shows the
		// internet-error toast instead of a page.
		DataController.SERVER_URL = "http://127.0.0.1:9/";
		credit.findViewById(R.id.btn_add).performClick();
		start(started());
		assertEquals(app.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void termsBeforeSignUpAndFaq() {
		MainActivity.mUser = null; // a new process, where no one has signed in yet
		Activity signIn = launch();
		signIn.findViewById(R.id.terms).performClick();
		// The terms page can be reached before any sign-up.
		assertTrue(page(start(started())).contains("<h2>Terms of Service</h2>"));

		Activity faq = more(signUp(), R.id.btn_faq);
		assertEquals("FAQ", text(faq, R.id.header_text));
		assertTrue(page(faq).contains("How do I call abroad?"));
	}

	@Test
	public void profileSavesNameAndEmailAndLogsOut() {
		Activity profile = more(signUp(), R.id.btn_profile);
		// The profile shows the number behind a +1 prefix and a placeholder name until a name is
		// saved.
		assertEquals("+1 " + NUMBER, text(profile, R.id.text_number));
		assertEquals("Your Name", text(profile, R.id.btn_name));
		// The empty email is expected to raise the wrong-email toast; the second pass, with a
		// valid email, saves both fields.
		for (String email : new String[] {"", "ann@example.com"}) {
			profile.findViewById(R.id.btn_name).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog's visible edit fields in screen order: name first, then email.
			List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
			fields.get(0).setText("Ann Lee");
			fields.get(1).setText(email);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
		}
		assertEquals("Ann Lee", text(profile, R.id.btn_name));
		assertEquals("ann@example.com", Utility.getUser().customerEmail);
		assertEquals("Ann Lee", Utility.getUser().customerName);
		assertTrue(ShadowToast.showedToast("Wrong Email Address!"));

		// Logout asks for confirmation, then clears the saved user and goes back to the sign-in
		// screen.
		profile.findViewById(R.id.btn_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertNull(Utility.getUser());
		assertEquals(SignInActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void bonusStatusSocialBonusOnceAndInviteAll() {
		twoContacts();
		Activity bonus = more(signUp(), R.id.btn_bonus);
		assertEquals("$0.50", text(bonus, R.id.price_twitter));
		assertEquals("$1.00", text(bonus, R.id.price_friends));
		assertEquals(R.drawable.img_mark_no, mark(bonus, R.id.mark_twitter));

		bonus.findViewById(R.id.btn_twitter).performClick();
		settle();
		assertEquals("$0.50 added for Twitter", message());
		// Confirming the alert opens the social page, and the credit, the mark and the total all
		// update.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent social = started();
		assertEquals(Intent.ACTION_VIEW, social.getAction());
		assertTrue(social.getDataString().contains("twitter"));
		assertEquals("Current Credit: $0.50", text(bonus, R.id.text_credit));
		assertEquals(R.drawable.img_mark_ok, mark(bonus, R.id.mark_twitter));
		// The total reads "$0.5" while the credit reads "$0.50", so the two are formatted
		// differently.
		assertEquals("$0.5", text(bonus, R.id.text_total));

		bonus.findViewById(R.id.btn_twitter).performClick();
		settle();
		assertEquals("You have had the Twitter bonus already", ShadowToast.getTextOfLatestToast());

		// Inviting from the bonus screen adds the $1.00 friends price, taking the credit from
		// $0.50 to $1.50.
		bonus.findViewById(R.id.btn_invite).performClick();
		settle();
		assertEquals("Current Credit: $1.50", text(bonus, R.id.text_credit));
		assertEquals(R.drawable.img_mark_ok, mark(bonus, R.id.mark_friends));

		// a phone with a browser and no store app: the rating page opens in the browser
		shadowOf(app).checkActivities(true);
		// With checkActivities on, starting an intent that no registered activity handles fails,
		// so only this https browser can take the rating link.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		bonus.findViewById(R.id.btn_rate).performClick();
		settle();
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// With no store app, the rating opens the https store page, which the browser's filter
		// accepts.
		assertEquals("https://play.google.com/store/apps/details?id=com.obtaro.iqfon", started().getDataString());
	}

	@Test
	public void customerFormsCarryNameAndEmailAsTyped() throws Exception {
		// the forms as a web server reads them
		List<Map<String, String>> forms = new ArrayList<>();
		// Port 0 lets the system pick a free loopback port, which is read back below to build the
		// service URL.
		HttpServer capture = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		capture.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] field = pair.split("=", 2);
				// Values are URL-decoded, so the assertions pass only if the app percent-encodes
				// "+" and "&": a bare "+" would decode to a space, and a bare "&" would split the
				// field.
				form.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
			}
			forms.add(form);
			// Status 204 with length -1 sends an empty reply with no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		capture.start();
		DataController.SERVER_URL = "http://127.0.0.1:" + capture.getAddress().getPort() + "/";
		// The test relies on these calls returning only after their requests are sent, since the
		// server stops right after them.
		Functions.SubmitCustomer("device", "+12127363456", "ann+iq@example.com", "Ann & Lee", "token");
		Functions.EditCustomerProfile("1001", "ann+iq@example.com", "device", "token");
		capture.stop(0);
		assertEquals("+12127363456", forms.get(0).get("CustomerANI"));
		assertEquals("Ann & Lee", forms.get(0).get("CustomerName"));
		assertEquals("ann+iq@example.com", forms.get(0).get("CustomerEmail"));
		assertEquals("ann+iq@example.com", forms.get(1).get("CustomerEmail"));
	}

	@Test
	public void invitedFriendsGetTheSmsAndTheReferralBonus() {
		twoContacts();
		MainActivity main = signUp();
		main.findViewById(R.id.btn_more).performClick();
		settle();
		main.findViewById(R.id.btn_invite).performClick();
		// The controller is kept so the invite screen can be paused and resumed after the picks.
		ActivityController<InviteFriendActivity> controller = Robolectric.buildActivity(InviteFriendActivity.class, started()).setup();
		Activity invite = controller.get();
		// Rows 1 and 3 are Anna Smith and Bob Jones under their section headers, and each pick
		// adds that contact's first number.
		pick(invite, 1);
		pick(invite, 3);
		// After the pause and resume the list still holds both picked friends, stored without
		// spaces.
		controller.pause().resume();
		ListView friends = invite.findViewById(R.id.list_contact);
		assertEquals(2, friends.getAdapter().getCount());
		assertEquals("+491512345678", rowText(friends, 1, R.id.user_phone_text));

		invite.findViewById(R.id.btn_invite).performClick();
		settle();
		Intent sms = started();
		// One SMS intent addresses every friend, joined with "; ", and the service grants a
		// referral bonus for the two.
		assertEquals("+447911123456; +491512345678", sms.getStringExtra("address"));
		assertEquals("$0.50 added for inviting 2 friends", message());
		assertEquals("$0.50", Utility.getUser().customerData);
		// Once the friends are invited, the no-contact view shows.
		assertEquals(View.VISIBLE, invite.findViewById(R.id.no_contact).getVisibility());
	}
}
