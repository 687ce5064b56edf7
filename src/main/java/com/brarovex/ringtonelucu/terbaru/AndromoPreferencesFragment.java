package com.brarovex.ringtonelucu.terbaru;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Empty override: the fragment adds no preferences of its own.
	 */
	@Override
	public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
	}
}
