/*
 * Drives a push message from broadcast to shown notification, then runs one cache key through
 * write, read, expiry and delete. The push path has two steps: a RECEIVE broadcast makes the app
 * start GCMIntentService, and the test must run that service itself with the handed intent. Only
 * then do the notification and the DISPLAY_MESSAGE_ACTION broadcast appear. The cache test uses
 * the static CacheManager calls alone, with no activity.
 */
package com.obtaro.iqfon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obtaro.iqfon.gcm.CommonUtilities;
import com.obtaro.iqfon.gcm.GCMIntentService;
import com.obtaro.iqfon.utils.CacheManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 16 and 17: push messages, and the cache with expiry. */
public class PushAndCacheTest extends Host {

	@Test
	public void pushMessageShowsANotification() {
		// The header and message extras become the notification's title and text, as the
		// assertions below show.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("header", "New rates").putExtra("message", "Calls to France now cost less"));
		settle();
		// Robolectric records a started service without running it, so the intent is taken here
		// and run by hand next.
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), handed.getComponent().getClassName());
		// create then startCommand runs the service's work on the handed intent.
		Robolectric.buildService(GCMIntentService.class, handed).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the service runs to its end: after the notification and its sound, it hands the message on
		BooleanSupplier handedOn = () -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(sent -> CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(sent.getAction()));
		// The service's work is waited for before anything is checked.
		until(handedOn);
		// Asserted on its own, so the test fails here whatever until does when its wait ends
		// without the broadcast.
		assertTrue(handedOn.getAsBoolean());
		assertEquals(1, shadowOf(notifications).size());
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("New rates", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Calls to France now cost less", shown.extras.getString(Notification.EXTRA_TEXT));
		// With FLAG_AUTO_CANCEL, tapping the notification removes it.
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}

	@Test
	public void cacheWritesReadsExpiresAndDeletes() {
		// An ArrayList so the read-back list is compared element by element with assertEquals.
		List<String> rates = new ArrayList<>(List.of("44,GB,UNITED KINGDOM", "33,FR,FRANCE"));
		CacheManager.writeCache("rates", rates);
		assertTrue(CacheManager.cacheExist("rates"));
		assertEquals(rates, CacheManager.readCache("rates"));
		// The second argument is the time to judge at. Now is within the limit of 60, while 61 000
		// ms ahead is past it.
		assertFalse(CacheManager.isCacheExpired("rates", new Date(), 60));
		assertTrue(CacheManager.isCacheExpired("rates", new Date(System.currentTimeMillis() + 61000), 60));
		CacheManager.deleteCache("rates");
		assertFalse(CacheManager.cacheExist("rates"));
		// Once deleted, reading gives null rather than an empty list.
		assertNull(CacheManager.readCache("rates"));
	}
}
