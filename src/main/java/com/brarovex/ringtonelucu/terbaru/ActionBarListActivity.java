/*
 * Abstract base for screens that extend AndromoActivity and must handle item clicks from an
 * AdapterView.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
