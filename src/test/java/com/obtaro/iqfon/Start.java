package com.obtaro.iqfon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obtaro.iqfon.core.DataController;

import callservice.CallServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would (README: the start command): the server's replacement on a
 * free loopback port, then the manifest's launcher activity; prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		CallServer server = CallServer.start();
		DataController.SERVER_URL = server.url();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Host.start(launch);
		for (String text : Host.texts(screen.getWindow().getDecorView())) {
			System.out.println(text);
		}
		server.stop();
	}
}
