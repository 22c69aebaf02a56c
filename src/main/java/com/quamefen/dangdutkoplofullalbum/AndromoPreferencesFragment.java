package com.quamefen.dangdutkoplofullalbum;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * The body is empty, so this fragment adds no preferences.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // intentionally empty
    }
}
