/*
 * Shared test helpers that reach into the Robolectric application: its two preference files,
 * JobIntentService jobs, services started by intent, a contacts provider and a widget manager
 * shadow. runJob and runStarted both check which service the app asked for, then build a fresh
 * instance and invoke its protected work method through call(), so the work runs on the test
 * thread. Contacts keeps one static database shared by the provider and add(), so install() must
 * run before add(). freshJobs should run before a test queues any job.
 */
package zenlano.androidapps.calltimerop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.JobIntentService;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/** The host pieces the flow tests share: queued jobs, started services, contacts, widgets. */
final class FlowSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static SharedPreferences fast() {
		// A second, separately named preference file, kept apart from the default one; mode 0 is
		// private.
		return app().getSharedPreferences("fastsavedprefs", 0);
	}

	/** JobIntentService keeps the JobScheduler of the first test's application; each test needs its own. */
	static void freshJobs() throws Exception {
		// Reflection on a private static field of the support library; once the map is cleared,
		// the next enqueue builds a new enqueuer for the current application.
		Field f = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	/** Takes the job that JobIntentService queued with JobScheduler and does its work as the job would. */
	static void runJob(int jobId, Class<? extends Service> c, Intent work) throws Exception {
		// Idling first lets main-looper work, such as a posted enqueue, reach the scheduler before
		// the pending job is looked up; if nothing is queued, getPendingJob returns null and the
		// chained call throws.
		shadowOf(Looper.getMainLooper()).idle();
		JobScheduler js = app().getSystemService(JobScheduler.class);
		assertEquals(c.getName(), js.getPendingJob(jobId).getService().getClassName());
		// Cancelling removes the pending job so it is not left queued after its work has been done
		// here.
		js.cancel(jobId);
		// The work intent passed in is the one handled, not the intent that was queued.
		call(Robolectric.buildService(c).create().get(), "onHandleWork", work);
	}

	/** Takes the next started service, which must be c, and does its IntentService work. */
	static void runStarted(Class<? extends Service> c) throws Exception {
		// When no service was started this is null, and the next line fails.
		Intent i = shadowOf(app()).getNextStartedService();
		assertEquals(c.getName(), i.getComponent().getClassName());
		call(Robolectric.buildService(c, i).create().get(), "onHandleIntent", i);
	}

	private static void call(Object target, String name, Intent i) throws Exception {
		// getDeclaredMethod sees only methods declared by that exact class, so the loop climbs
		// superclasses until one declares the method; at Object the NoSuchMethodException is
		// rethrown.
		for (Class<?> k = target.getClass(); ; k = k.getSuperclass()) {
			try {
				Method m = k.getDeclaredMethod(name, Intent.class);
				m.setAccessible(true);
				m.invoke(target, i);
				return;
			} catch (NoSuchMethodException e) {
				if (k == Object.class) throw e;
			}
		}
	}

	/** Contacts, their phone rows and groups, on an in-memory database. */
	public static class Contacts extends ContentProvider {
		/**
		 * Set by onCreate and read by add(), so add() only works after install().
		 */
		static SQLiteDatabase db;

		static void install() {
			// Closes the previous test's database; setupContentProvider creates a new provider
			// whose onCreate replaces db.
			if (db != null) db.close();
			Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		}

		static void add(String name, int times, String... numbers) {
			ContentValues v = new ContentValues();
			v.put("display_name", name);
			v.put("has_phone_number", numbers.length > 0 ? 1 : 0);
			v.put("times_contacted", times);
			// The generated row id becomes the contact_id of each phone row; a contact with no
			// numbers gets has_phone_number 0 and no phone rows.
			long id = db.insert("contacts", null, v);
			for (String n : numbers) {
				v = new ContentValues();
				v.put("contact_id", id);
				v.put("data1", n);
				db.insert("phones", null, v);
			}
		}

		private static String table(Uri u) {
			String t = u.getPathSegments().get(0);
			// Maps the first path segment to a table: a URI under data reads phones, one under
			// groups reads grps, and any other segment, such as contacts, is used as the table
			// name.
			return t.equals("data") ? "phones" : t.equals("groups") ? "grps" : t;
		}

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table contacts(_id integer primary key, display_name text,"
					+ " has_phone_number integer, times_contacted integer)");
			db.execSQL("create table phones(_id integer primary key, contact_id integer, data1 text)");
			db.execSQL("create table grps(_id integer primary key, title text)");
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String sel, String[] args, String sort) {
			// For a single-group URI such as groups/5, the caller's selection is replaced by _id =
			// 5.
			if (u.getPathSegments().size() == 2 && table(u).equals("grps")) {
				sel = "_id = ?";
				args = new String[] {u.getLastPathSegment()};
			}
			return db.query(table(u), p, sel, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			// db.insert returns -1 when the row can't be inserted, and that -1 is then appended as
			// the id.
			return ContentUris.withAppendedId(u, db.insert(table(u), null, v));
		}

		@Override
		public String getType(Uri u) { return null; }

		@Override
		public int delete(Uri u, String s, String[] a) { return 0; }

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** As the host does, an update by provider goes to each placed widget of that provider. */
	@Implements(AppWidgetManager.class)
	public static class Widgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards to the id-array overload with every id placed for that provider, so nothing
			// is updated when none is placed.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}
}
