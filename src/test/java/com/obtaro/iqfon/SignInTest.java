package com.obtaro.iqfon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.activity.SignInActivity;
import com.obtaro.iqfon.activity.SplashActivity;
import com.obtaro.iqfon.core.DataController;
import com.obtaro.iqfon.utils.Utility;

import callservice.CallServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private CallServer server;

	@Before
	public void serve() throws Exception {
		server = CallServer.start();
		DataController.SERVER_URL = server.url();
		Host.grantPermissions();
	}

	@After
	public void stop() {
		server.stop();
	}

	private Activity launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SignInActivity.class.getName(), launch.getComponent().getClassName());
		Activity signIn = Robolectric.buildActivity(SignInActivity.class, launch).setup().get();
		Host.settle();
		return signIn;
	}

	@Test
	public void validNumberSignsUpAndReachesMainScreen() {
		Activity signIn = launch();
		assertEquals("1,US,UNITED STATES", ((Spinner) signIn.findViewById(R.id.spinner)).getSelectedItem());
		assertEquals("+1", ((EditText) signIn.findViewById(R.id.country_code)).getText().toString());
		EditText phone = signIn.findViewById(R.id.phone_number);
		assertEquals("212", phone.getText().toString());
		phone.setText("2127363456");
		signIn.findViewById(R.id.next).performClick();
		Host.settle();

		assertEquals("1001", Utility.getUser().customerID);
		assertEquals("+1", Utility.getUser().countryCode);
		Intent splash = shadowOf(signIn).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		Activity main = Host.throughSplash(splash);
		assertTrue(main instanceof MainActivity);
		assertEquals("Current Credit: $0.00", ((TextView) main.findViewById(R.id.text_credit)).getText().toString());

		Activity again = launch();
		assertTrue(again.isFinishing());
		assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedNumberCallsNoServer() throws Exception {
		Activity signIn = launch();
		try (ServerSocket probe = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			DataController.SERVER_URL = "http://127.0.0.1:" + probe.getLocalPort() + "/";
			EditText phone = signIn.findViewById(R.id.phone_number);
			for (String wrong : new String[] {"212736345", "0127363456", "2120363456", "2127113456", "2127773456"}) {
				phone.setText(wrong);
				signIn.findViewById(R.id.next).performClick();
				Host.settle();
				assertEquals(wrong, "Wrong phone number", ShadowToast.getTextOfLatestToast());
				ShadowToast.reset();
			}
			probe.setSoTimeout(300);
			try {
				probe.accept();
				fail("a refused number reached the server");
			} catch (SocketTimeoutException expected) {
			}
		}
		assertNull(shadowOf(signIn).getNextStartedActivity());
	}
}
