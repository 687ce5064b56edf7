package com.brarovex.ringtonelucu.terbaru;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Empty override, so calling a() here does nothing.
	 */
	@Override
	public final void a() {
	}
}
