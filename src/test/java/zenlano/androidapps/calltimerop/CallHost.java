/*
 * Supplies the host side of the call tests: a TelecomManager shadow whose endCall succeeds and is
 * counted, an in-memory contacts provider, and helpers that run loopers, move the clock, deliver
 * broadcasts and start services. Services started through start or startNext are kept in a static
 * list so destroyAll can tear them down after each test. Timing helpers move time one second at a
 * time and idle every live looper after each step, so timers posted between threads fire in order.
 */
package zenlano.androidapps.calltimerop;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The host side the call tests drive: a contacts provider, a telecom that ends calls, loopers. */
public class CallHost {

	/** Robolectric's TelecomManager answers endCall() with false; this one ends the call. */
	@Implements(TelecomManager.class)
	public static class EndingTelecom extends ShadowTelecomManager {
		/**
		 * Counts endCall calls across the process; it is static, so each test must reset it before
		 * use.
		 */
		static int ended;

		@Implementation
		@Override
		public boolean endCall() {
			ended++;
			return true;
		}
	}

	/** Contacts with phone lookup and group membership rows, on an in-memory SQLite database. */
	public static class Contacts extends ContentProvider {
		SQLiteDatabase db;
		/**
		 * Last cursor returned by a phone lookup, kept so a test can check whether the app closed
		 * it; each lookup replaces it.
		 */
		static Cursor lastLookup;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so every provider instance starts empty.
			db = SQLiteDatabase.create(null);
			// One phone row per contact, with number, display name, id and lookup key.
			db.execSQL("CREATE TABLE phone (number TEXT, display_name TEXT, _id INTEGER, lookup TEXT)");
			// Group membership rows link a lookup key to a group id in data1.
			db.execSQL("CREATE TABLE data (lookup TEXT, mimetype TEXT, data1 INTEGER)");
			return true;
		}

		/**
		 * Inserts a phone row named "Contact <id>" and a group-membership data row for the same
		 * lookup key.
		 */
		void add(String number, long id, String lookup, long groupId) {
			ContentValues v = new ContentValues();
			v.put("number", number);
			v.put("display_name", "Contact " + id);
			v.put("_id", id);
			v.put("lookup", lookup);
			db.insert("phone", null, v);
			v = new ContentValues();
			v.put("lookup", lookup);
			v.put("mimetype", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
			v.put("data1", groupId);
			db.insert("data", null, v);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Phone lookups match the number against the URI's last path segment and ignore the
			// caller's selection and order; the caller's projection is kept.
			if (uri.getPathSegments().get(0).equals("phone_lookup"))
				return lastLookup = db.query("phone", projection, "number = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
			// Every other URI is answered from the data table with the caller's selection,
			// arguments and order.
			return db.query("data", projection, selection, args, null, null, order);
		}

		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static Contacts contacts() {
		// Registers the provider under the contacts authority, so the app's queries to
		// ContactsContract URIs reach the in-memory tables.
		return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** Runs what every looper (main, handler threads) has due now. */
	static void idle() {
		// Three passes let work that one looper posts to another during a pass run within the same
		// call.
		for (int i = 0; i < 3; i++)
			for (Looper l : ShadowLooper.getAllLoopers())
				if (l.getThread().isAlive())
					shadowOf(l).idle();
	}

	/** Moves the clock on second by second, running what falls due. */
	static void advance(int seconds) {
		for (int i = 0; i < seconds; i++) {
			// Only the main looper's clock is moved; the other loopers are then idled for whatever
			// became due.
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			idle();
		}
	}

	/** Lets work on plain threads (AsyncTask, executors) finish, running loopers meanwhile. */
	static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Waits at most 100 rounds of 20 ms real time, then returns even if done is still false,
		// so callers assert afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling the main looper delivers the broadcast to its receivers before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the next service the app asked for, as Android would, and lets it work. */
	static <T extends android.app.Service> ServiceController<T> startNext(Class<T> type) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// A queue empty of started services, or one headed by another service, fails the test
		// instead of silently starting the wrong one.
		if (next == null || !next.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getSimpleName() + " started, got " + next);
		// The service gets the intent the app sent, its first start command with id 1, and is then
		// registered and idled.
		return start(Robolectric.buildService(type, next).create().startCommand(0, 1));
	}

	/**
	 * Services started through start(); destroyAll empties it.
	 */
	static final List<ServiceController<?>> running = new ArrayList<>();

	static <T extends android.app.Service> ServiceController<T> start(ServiceController<T> c) {
		running.add(c);
		// Idles so work posted while the service started has run before the caller continues.
		idle();
		return c;
	}

	/** Destroys the services the test started, as Android does once they stop. */
	static void destroyAll() {
		// Takes a copy and clears the list first, so the list is empty for the next test and is
		// not iterated while destroy runs.
		List<ServiceController<?>> started = new ArrayList<>(running);
		running.clear();
		for (ServiceController<?> c : started)
			c.destroy();
	}
}
