/*
 * Hosts the settings screen. On a fresh start it puts PrefsFragment into the content view, and it
 * swaps in whatever fragment class a preference names when the preference framework asks. It also
 * passes the begin-balance dialog's result back to the fragment that fills the content view.
 */
package zenlano.androidapps.calltimerop;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import zenlano.androidapps.calltimerop.utils.BeginBalanceDialog;

/**
 * The launcher: shows PrefsFragment. An entry with android:fragment (CrossCallSettings) replaces it,
 * and Back returns to it.
 */
public class CallTimerActivity extends Activity implements PreferenceFragment.OnPreferenceStartFragmentCallback,
		BeginBalanceDialog.BalanceDialogListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs only on a fresh start. After recreation the fragment manager restores the
		// fragment it held, and replacing it here would throw away that restored state.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		// The fragment is built from the class name and extras the clicked preference carries, so
		// each entry chooses its own screen.
		getFragmentManager().beginTransaction().replace(android.R.id.content,
				Fragment.instantiate(this, pref.getFragment(), pref.getExtras())).addToBackStack(null).commit();
		// Returning true tells the preference framework the switch was handled here.
		return true;
	}

	/** The begin-balance dialog PrefsFragment shows reports here; the summary then redraws. */
	@Override
	public void onBalanceDialogDone(DialogFragment dialog) {
		((PrefsFragment) getFragmentManager().findFragmentById(android.R.id.content)).reloadBeginBalance();
	}
}
