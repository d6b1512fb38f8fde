package com.obtaro.iqfon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import com.obtaro.iqfon.activity.SignInActivity;
import com.obtaro.iqfon.core.DataController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void launcherShowsSignUp() {
		DataController.SERVER_URL = "http://127.0.0.1:9/";
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SignInActivity.class.getName(), launch.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(SignInActivity.class, launch).setup().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(a.findViewById(R.id.phone_number));
		assertNotNull(a.findViewById(R.id.next));
		Spinner sp = a.findViewById(R.id.spinner);
		assertEquals("1,US,UNITED STATES", sp.getSelectedItem());
	}
}
