/*
 * Signs up through the sign-in screen, first with a valid number and then with numbers that must
 * be refused on the device. The valid case follows the server's answers: a loopback caller gets US
 * and 212, the first customer gets 1001 and a zero balance. A second launch then skips sign-in.
 * The refusal case points SERVER_URL at a bare socket to prove that no request left the app.
 */
package com.obtaro.iqfon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.activity.SplashActivity;
import com.obtaro.iqfon.core.DataController;
import com.obtaro.iqfon.utils.Utility;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: sign up with a phone number. */
public class SignInTest extends Host {

	@Test
	public void validNumberSignsUpAndReachesMainScreen() {
		Activity signIn = launch();
		// US and the prefilled 212 match the server's GEO entry for a loopback caller.
		assertEquals("1,US,UNITED STATES", ((Spinner) signIn.findViewById(R.id.spinner)).getSelectedItem());
		assertEquals("+1", text(signIn, R.id.country_code));
		assertEquals("212", text(signIn, R.id.phone_number));
		((EditText) signIn.findViewById(R.id.phone_number)).setText(NUMBER);
		signIn.findViewById(R.id.next).performClick();
		settle();

		// 1001 is the id the server gives its first customer.
		assertEquals("1001", Utility.getUser().customerID);
		assertEquals("+1", Utility.getUser().countryCode);
		// the customer's data is kept in the app's own storage, out of other apps' reach
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/data/com.obtaro.iqfon/cacheuser").exists());
		MainActivity main = throughSplash(started());
		// A new customer has 0 cents, which the server formats as "$0.00".
		assertEquals("Current Credit: $0.00", text(main, R.id.text_credit));

		// With a user stored, the sign-in screen finishes at once and opens the splash screen.
		Activity again = launch();
		assertTrue(again.isFinishing());
		assertEquals(SplashActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void numberCheckRefusesWithoutCallingTheServer() throws Exception {
		Activity signIn = launch();
		// This socket answers nothing; with SERVER_URL pointed at it, any request from the app
		// would show up as a connection.
		try (ServerSocket probe = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			DataController.SERVER_URL = "http://127.0.0.1:" + probe.getLocalPort() + "/";
			// too short, area code from 0, exchange from 0, an N11 exchange, an exchange of one digit thrice
			for (String wrong : new String[] {"212736345", "0127363456", "2120363456", "2127113456", "2127773456"}) {
				((EditText) signIn.findViewById(R.id.phone_number)).setText(wrong);
				signIn.findViewById(R.id.next).performClick();
				settle();
				// Each number is the assertion message, so a failure names it.
				assertEquals(wrong, "Wrong phone number", ShadowToast.getTextOfLatestToast());
				ShadowToast.reset();
			}
			// Connections are queued even before accept, so an accept that times out after 300 ms
			// shows that no refused number reached the server.
			probe.setSoTimeout(300);
			try {
				probe.accept();
				fail("a refused number reached the server");
			} catch (SocketTimeoutException expected) {
			}
		}
		// No screen was opened and no user was stored.
		assertNull(started());
		assertNull(Utility.getUser());
	}
}
