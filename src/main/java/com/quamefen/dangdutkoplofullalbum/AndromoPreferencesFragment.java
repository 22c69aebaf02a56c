package com.quamefen.dangdutkoplofullalbum;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * The body is empty, so this fragment adds nothing in a().
     */
    @Override
    public final void a() {
        // intentionally empty
    }
}
