/*
 * Runs SetRingtoneService directly with an asset item, a folder and a ringtone type, then checks
 * the last broadcast, the system default sound for that type, the copied bytes and the toast. One
 * test sets each of the three types from the same wav asset and checks that the new default's
 * content equals the asset byte for byte. The other shows that a missing asset answers with the
 * error action and leaves the alarm default unchanged.
 */
package com.brarovex.ringtonelucu.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the service as a screen starts it, and returns the broadcast it answers with. */
	private Intent setSound(final String asset, final int type) {
		final Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_ITEM", new AudioItem(asset, "Tone A", "", AudioItem.TrackType.ASSET))
				.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_FOLDER", "Audio222438")
				.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
		// handleIntent runs the work on the test thread, and idling the main looper afterwards
		// lets anything the service posted to it run before the broadcasts are read.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		ShadowLooper.idleMainLooper();
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast is checked, and it must carry the default category.
		assertTrue(sent.get(sent.size() - 1).hasCategory(Intent.CATEGORY_DEFAULT));
		return sent.get(sent.size() - 1);
	}

	@Test
	public void eachTypeBecomesTheDefault() throws Exception {
		final ByteArrayOutputStream asset = new ByteArrayOutputStream();
		try (InputStream in = app.getAssets().open("Audio222438/tone_a.wav")) {
			in.transferTo(asset);
		}
		final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < types.length; i++) {
			// The default is read before each run, so the check shows that this run changed it.
			final Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertEquals("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_SET", setSound("tone_a.wav", types[i]).getAction());
			final Uri now = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertNotNull(now);
			assertTrue(!now.equals(before));
			final ByteArrayOutputStream copy = new ByteArrayOutputStream();
			// Reading the new default through the content resolver shows the sound was copied in
			// full, byte for byte.
			try (InputStream in = app.getContentResolver().openInputStream(now)) {
				in.transferTo(copy);
			}
			assertArrayEquals(asset.toByteArray(), copy.toByteArray());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tone A is now your"));
		}
	}

	@Test
	public void aMissingAssetGivesError() {
		final Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertEquals("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.ERROR", setSound("missing.wav", RingtoneManager.TYPE_ALARM).getAction());
		// A failed set leaves the earlier alarm default in place, whatever it was.
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to set the alarm sound"));
	}
}
