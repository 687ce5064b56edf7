/*
 * Common base for the app's screens. onCreate asks the subclass for its layout through
 * setContentView(). When isToolbarEnabled and the layout has R.id.toolbar, it makes that toolbar
 * the action bar, with the up arrow shown only when isParentReachable. onPostCreate runs after the
 * subclass has built its views; it reads the theme's primary colour and the toolbar theme's
 * primary text colour and hands both to onToolbarSwatchReady. Pressing up starts the first
 * declared class from getParentClassNamesArray, bringing forward an instance already on the stack,
 * and finishes this screen.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, makes the layout's toolbar the action bar,
 * hands the theme's toolbar colours to the screen and navigates up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/**
	 * Hook for subclasses, run from onPostCreate once the views exist; either argument is -1 when
	 * the theme gives no value. It does nothing here.
	 */
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
	}

	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * The default false hides the up arrow and leaves up presses to the superclass.
	 */
	protected boolean isParentReachable() { return false; }

	protected boolean isDetailActivity() { return false; }

	/** Analytics are not rebuilt: these names are only logged. */
	protected String getActivityTitleForAnalytics() { return String.valueOf(getTitle()); }

	protected String getActivityTypeForAnalytics() { return getClass().getSimpleName(); }

	/** Class names of the screens that this one navigates up to, the first reachable one wins. */
	public String[] getParentClassNamesArray() { return new String[0]; }

	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			// getSupportActionBar is not null straight after setSupportActionBar, so the up arrow
			// follows isParentReachable without a check.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** After the screen's onCreate has made its views (the swatch colours views that it inflates). */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
			// The toolbar's colour and the text colour of the toolbar theme; -1 where the theme has none.
			final TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary, R.attr.toolbar_theme });
			// A result of 0 from getResourceId means there is no toolbar theme, and textColor then
			// stays at -1.
			final int toolbarColor = colors.getColor(0, -1), toolbarTheme = colors.getResourceId(1, 0);
			colors.recycle();
			int textColor = -1;
			if (toolbarTheme != 0) {
				// textColorPrimary is resolved in a context wrapped with the toolbar theme, so it
				// is the toolbar's text colour, not the screen's.
				final TypedArray text = new ContextThemeWrapper(this, toolbarTheme).obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
				textColor = text.getColor(0, -1);
				text.recycle();
			}
			onToolbarSwatchReady(toolbarColor, textColor);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Example: on an Audio222429 screen this logs "Audio222429: " followed by the current
		// title.
		Log.d("AndromoActivity", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	/**
	 * The title goes to the action bar when there is one, and always to the activity, so it is
	 * right with or without a toolbar.
	 */
	void setToolbarTitle(final int stringRes) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(stringRes);
		}
		setTitle(stringRes);
	}

	/**
	 * Subclasses return this from their own onCreateOptionsMenu; it gives back the framework's
	 * answer for the menu.
	 */
	boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addCommonItems) {
		// No items are common to all screens, so addCommonItems adds nothing.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			final String parent = ParentReachabilityChecker.findParent(this);
			// isParentReachable returned true only after findParent found a declared class.
			// CLEAR_TOP with SINGLE_TOP reuses a parent instance that is already running instead
			// of stacking a new one.
			startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen's parent (one of getParentClassNamesArray) is an activity of this app.
	 */
	static class ParentReachabilityChecker {
		/**
		 * Returns the first name that the package manager knows as an activity of this app, or
		 * null. Example: for {"A", "B"} with only B declared it returns "B"; an empty array gives
		 * null.
		 */
		static String findParent(final AndromoActivity activity) {
			for (final String className : activity.getParentClassNamesArray()) {
				try {
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					return className;
				} catch (final PackageManager.NameNotFoundException e) {
					// not declared: try the next one
				}
			}
			return null;
		}

		/** The navigation style (the screens pass "material") does not change which parents exist. */
		boolean isReachable(final AndromoActivity activity, final String navigationStyle) {
			return findParent(activity) != null;
		}
	}
}
