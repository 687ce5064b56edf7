/*
 * Abstract base for dashboard screens that must handle item clicks from an AdapterView.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
