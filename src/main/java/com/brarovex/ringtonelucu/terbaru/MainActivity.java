/*
 * The launcher list. onCreate resolves TITLES into strings and shows them in android.R.id.list,
 * and onItemClick opens the entry of SCREENS at the tapped position.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen, the parent of every audio screen: lists the screens by title and opens the
 * one tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity {
	/**
	 * SCREENS and TITLES are parallel arrays: entry i of TITLES labels the screen at entry i of
	 * SCREENS, so both must keep the same length and order.
	 */
	static final Class<?>[] SCREENS = { Audio222337.class, Audio222367.class, Audio222414.class, Audio222429.class,
		Audio222438.class, Audio222443.class };
	static final int[] TITLES = { R.string.Audio222337_activity_title, R.string.Audio222367_activity_title, R.string.Audio222414_activity_title,
		R.string.Audio222429_activity_title, R.string.Audio222438_activity_title, R.string.Audio222443_activity_title };

	@Override
	protected void setContentView() { setContentView(R.layout.dashboard); }

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The rows come from TITLES alone, so a title with no matching screen would throw
		// ArrayIndexOutOfBoundsException when it is tapped.
		final String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		final ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The position indexes SCREENS directly; this works because the adapter rows are exactly
		// TITLES, in order.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
