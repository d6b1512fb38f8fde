package com.obtaro.iqfon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.AbsListView;
import android.widget.TextView;

import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.activity.SignInActivity;
import com.obtaro.iqfon.activity.SplashActivity;
import com.obtaro.iqfon.core.DataController;

import callservice.CallServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's host in these runs: a phone with a SIM, contacts, the key and notification sounds and the permissions
 * granted at install, and the calling service's replacement on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	public static final String NUMBER = "2127363456";

	protected Application app;
	protected CallServer server;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = CallServer.start();
		DataController.SERVER_URL = server.url();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		int[] sounds = {R.raw.b0, R.raw.b1, R.raw.b2, R.raw.b3, R.raw.b4, R.raw.b5, R.raw.b6, R.raw.b7, R.raw.b8, R.raw.b9, R.raw.hash, R.raw.notflag};
		for (int sound : sounds) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
					new ShadowMediaPlayer.MediaInfo(120, 0));
		}
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** The phone's contacts, as the contacts provider holds them. */
	public static class Contacts extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id TEXT, display_name TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return uri.getPath().startsWith("/data/phones") ? db.query("phones", projection, selection, args, null, null, sort) : null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			db.insert("phones", null, values);
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Adds a contact's numbers: number and type (Phone.TYPE_*) in turn. */
	protected void contact(int id, String name, Object... numbersAndTypes) {
		for (int i = 0; i < numbersAndTypes.length; i += 2) {
			ContentValues row = new ContentValues();
			row.put(Phone.CONTACT_ID, String.valueOf(id));
			row.put(Phone.DISPLAY_NAME, name);
			row.put(Phone.NUMBER, (String) numbersAndTypes[i]);
			row.put(Phone.TYPE, (Integer) numbersAndTypes[i + 1]);
			app.getContentResolver().insert(Phone.CONTENT_URI, row);
		}
	}

	/** The two contacts most tests use, with numbers abroad and at home. */
	protected void twoContacts() {
		contact(1, "Anna Smith", "+44 7911 123456", Phone.TYPE_MOBILE, "+33 6 12 34 56 78", Phone.TYPE_WORK);
		contact(2, "Bob Jones", "+49 151 2345678", Phone.TYPE_MOBILE, "(212) 736-1234", Phone.TYPE_HOME);
	}

	/** A request to the calling service from elsewhere than the app, such as a bonus given. */
	protected String post(String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Opens the app from the launcher: the sign-up screen. */
	protected Activity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SignInActivity.class.getName(), launch.getComponent().getClassName());
		return start(launch);
	}

	/** Signs up with NUMBER on the launcher's screen and returns the main screen it leads to. */
	protected MainActivity signUp() {
		Activity signIn = launch();
		((EditText) signIn.findViewById(R.id.phone_number)).setText(NUMBER);
		signIn.findViewById(R.id.next).performClick();
		settle();
		return throughSplash(started());
	}

	/** Runs SplashActivity as started, then the MainActivity that it starts. */
	protected static MainActivity throughSplash(Intent splash) {
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		Activity loading = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		until(() -> shadowOf(loading).peekNextStartedActivity() != null);
		return (MainActivity) start(started());
	}

	/** Creates, starts and shows the activity that an intent names. */
	protected static Activity start(Intent intent) {
		try {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			settle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The activity that the app started last (the host hands the newest first), and forgets the earlier ones. */
	protected static Intent started() {
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		return last;
	}

	/** Clicks a button on the main screen's More tab and shows what it started. */
	protected static Activity more(MainActivity main, int button) {
		main.findViewById(R.id.btn_more).performClick();
		settle();
		main.findViewById(button).performClick();
		return start(started());
	}

	/** The row view that a list shows at a position. */
	protected static View row(AbsListView list, int position) {
		settle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The text of a view in the row that a list shows at a position. */
	protected static String rowText(AbsListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the app's background tasks and the posts they make are done. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
			sleep(10);
		}
	}

	/** Settles until the condition holds, for work on threads of the app's own. */
	public static void until(BooleanSupplier condition) {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			settle();
		}
		settle();
	}

	/** The texts of the visible views, in screen order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		for (TextView shown : views(view, TextView.class)) {
			if (shown.getText().length() > 0) {
				texts.add(shown.getText().toString());
			}
		}
		return texts;
	}

	/** The visible views of a type, in screen order. */
	public static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> views = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return views;
		}
		if (type.isInstance(view)) {
			views.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return views;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
