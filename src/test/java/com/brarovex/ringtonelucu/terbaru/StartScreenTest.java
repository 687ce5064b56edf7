/*
 * Starts the app as a launcher does and checks the start screen: it has one row per entry of
 * MainActivity.SCREENS, titled from TITLES, and clicking a row starts that screen. The drawn
 * window is then saved as a PNG. ChildScreen, a small screen with a settable parents array, checks
 * Up navigation. Up goes with CLEAR_TOP to the first declared parent whose class exists and
 * finishes the screen, and it does nothing when no declared parent exists. ScreenDriver reuses
 * startLauncher.
 */
package com.brarovex.ringtonelucu.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the README's start command runs {@link #launcherShowsTheScreens()}, which
 * prints what the start screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {

	/** Starts the manifest's launcher activity, as a device's home screen would. */
	static Activity startLauncher() throws Exception {
		// setPackage limits the query to this app, so the first match is its own launcher activity
		// from the manifest.
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final String launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
		// The launch intent is handed to the activity, so it sees the same action and category as
		// on a device.
		return Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
	}

	@Test
	public void launcherShowsTheScreens() throws Exception {
		final MainActivity start = (MainActivity) startLauncher();
		final ListView list = (ListView) start.findViewById(android.R.id.list);
		System.out.println("Title: " + start.getSupportActionBar().getTitle());
		assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("Row " + i + ": " + list.getAdapter().getItem(i));
			assertEquals(start.getString(MainActivity.TITLES[i]), list.getAdapter().getItem(i));
			// The click needs the laid-out row view; the activity it started is read back from the
			// shadow right after.
			list.performItemClick(list.getChildAt(i), i, i);
			assertEquals(MainActivity.SCREENS[i].getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		}
		final View root = start.getWindow().getDecorView();
		// NATIVE graphics mode makes draw render real pixels, and the bitmap takes the decor
		// view's laid-out size.
		final Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		final File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		assertTrue(png.length() > 0);
	}

	/** A screen under the start screen, as the audio screens are. */
	public static class ChildScreen extends AndromoActivity {
		/**
		 * This field is static, so each test sets the parents before building the screen, and the
		 * screen reads them whenever it asks for its parent names.
		 */
		static String[] parents;

		@Override
		protected void setContentView() { setContentView(R.layout.dashboard); }

		@Override
		protected boolean isParentReachable() { return new ParentReachabilityChecker().isReachable(this, "material"); }

		@Override
		public String[] getParentClassNamesArray() { return parents; }
	}

	@Test
	public void upGoesToTheFirstDeclaredParent() {
		// The first name has no class, so Up must skip it and use MainActivity.
		ChildScreen.parents = new String[] { "com.brarovex.ringtonelucu.terbaru.Missing", MainActivity.class.getName() };
		final ChildScreen child = Robolectric.buildActivity(ChildScreen.class).setup().get();
		child.setToolbarTitle(R.string.app_name);
		assertEquals(child.getString(R.string.app_name), child.getSupportActionBar().getTitle());
		assertTrue(shadowOf(child).clickMenuItem(android.R.id.home));
		final Intent up = shadowOf(child).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP brings back the existing start screen instead of stacking a new one.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(child.isFinishing());
	}

	@Test
	public void noUpWithoutADeclaredParent() {
		// With only a missing class declared, the home item starts nothing and the screen stays
		// open.
		ChildScreen.parents = new String[] { "com.brarovex.ringtonelucu.terbaru.Missing" };
		final ChildScreen child = Robolectric.buildActivity(ChildScreen.class).setup().get();
		assertFalse(child.isParentReachable());
		shadowOf(child).clickMenuItem(android.R.id.home);
		assertNull(shadowOf(child).getNextStartedActivity());
		assertFalse(child.isFinishing());
	}
}
