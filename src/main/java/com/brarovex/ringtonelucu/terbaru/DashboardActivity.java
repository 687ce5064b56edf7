package com.brarovex.ringtonelucu.terbaru;

/**
 * Base of the start screens: an AndromoActivity that heads no other screen.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
