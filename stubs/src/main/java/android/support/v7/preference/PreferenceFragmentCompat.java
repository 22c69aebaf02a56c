package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Stand-in for the support library's PreferenceFragmentCompat (preference-v7). The framework's
 * PreferenceFragment does the work; onCreatePreferences is called once the fragment is created,
 * where a subclass adds its preferences.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {

	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// rootKey is always null here; the library passes the fragment's root-key argument.
		onCreatePreferences(savedInstanceState, null);
	}
}
