/*
 * Has no assertions, so its printed output is the result. It fails only when the launcher can't be
 * built or its content fragment is not a PreferenceFragment.
 */
package zenlano.androidapps.calltimerop;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app (README, "Start the app"): resolves the launcher from the manifest, starts it and
 * prints each entry of the settings screen. Not named like a test, so the normal run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Expects the launcher to place its settings fragment in android.R.id.content. Another
		// fragment type fails the cast, and no fragment leaves screen null, so the print call
		// throws.
		PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager()
				.findFragmentById(android.R.id.content);
		System.out.println("Started " + launcher.getName() + ": " + activity.getTitle());
		print(screen.getPreferenceScreen(), "");
	}

	/**
	 * Walks the tree depth first and adds two spaces of indent per group level. A titled entry
	 * inside one category prints as "  Title  [summary]".
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			// An entry without a summary prints only its title, with no empty brackets.
			System.out.println(indent + p.getTitle() + (p.getSummary() == null ? "" : "  [" + p.getSummary() + "]"));
			if (p instanceof PreferenceGroup)
				print((PreferenceGroup) p, indent + "  ");
		}
	}
}
