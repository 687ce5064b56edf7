/*
 * Sets Robolectric shadows so that media, shared storage and background tasks behave as on a
 * device. It then registers the real AudioService and AudioCacheService as what bindService
 * returns, opens the start screen and clicks the row of the wanted screen class. Every tap, menu,
 * row and rotate helper ends in idle(). idle drains the main looper again and again and hands each
 * newly started service intent to the matching service or to a fresh IntentService, until no
 * intent is left. The bindings list lets idle skip the start records that Robolectric makes for
 * bindings.
 */
package com.brarovex.ringtonelucu.terbaru;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts an audio screen from the start screen as a user does, and drives it: the AudioService and
 * AudioCacheService that it binds are real ones, and what it starts with startService runs (the
 * bound services get the intent, IntentServices handle it). Every track plays for one second.
 */
final class ScreenDriver<T extends Activity> {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each service is created once per driver and gets every intent, so its state lasts for the
	 * whole test.
	 */
	final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
	private final List<Intent> bindings = new ArrayList<>();
	ActivityController<T> controller;
	T screen;

	ScreenDriver(final Class<T> screenClass) throws Exception {
		// MediaPlayer and MediaMetadataRetriever know an asset by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every source reports a 1000 ms duration and no preparation delay, so prepare completes
		// at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// As on a phone, the shared storage is there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Background tasks run at once; what they hand back runs on the next idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Bindings are registered before the start screen opens, so the screens' bindService calls
		// reach these instances.
		bind(new Intent("com.brarovex.ringtonelucu.terbaru.audio.action.START", null, app, AudioService.class), audio.onBind(null));
		bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
		final MainActivity start = (MainActivity) StartScreenTest.startLauncher();
		final ListView list = (ListView) start.findViewById(android.R.id.list);
		// The row is the screen class's position in MainActivity.SCREENS, the order in which the
		// start screen lists them.
		final int row = Arrays.asList(MainActivity.SCREENS).indexOf(screenClass);
		list.performItemClick(list.getChildAt(row), row, row);
		// The intent the click started is taken from the shadow and used to build the screen, so
		// the screen gets whatever extras the start screen put in it.
		final Intent intent = shadowOf(start).getNextStartedActivity();
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		screen = controller.get();
		// idle lets the screen's service starts and posted work settle before the test acts.
		idle();
	}

	/** The service that bindService gives for the intent; Robolectric lists the binding among the started services too. */
	private void bind(final Intent intent, final IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
		bindings.add(intent);
	}

	/** Runs what is due on the main thread and every service intent that the screen started, until none is left. */
	void idle() {
		Intent intent;
		// Handling an intent can post main-thread work or start more services, so the loop stops
		// only when the shadow reports no further started intent.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent != null && bindings.stream().noneMatch(intent::filterEquals)) {
				final String name = intent.getComponent().getClassName();
				if (name.equals(AudioService.class.getName())) {
					// Every delivered intent gets flags 0 and start id 1.
					audio.onStartCommand(intent, 0, 1);
				} else if (name.equals(AudioCacheService.class.getName())) {
					cache.onStartCommand(intent, 0, 1);
				} else {
					// Any other component is taken to be an IntentService and is built fresh for
					// each intent.
					runIntentService(name, intent);
				}
			}
		} while (intent != null);
	}

	private static void runIntentService(final String name, final Intent intent) {
		try {
			Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Gives an asset (path under the assets) the artist, album and year tags that track info reads. */
	void tag(final String asset, final String artist, final String album, final String year) throws Exception {
		try (AssetFileDescriptor file = app.getAssets().openFd(asset)) {
			// With the transform set in the constructor, this source becomes asset@ plus the
			// asset's offset, the same key the app's retriever gets for that asset.
			final DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
		}
	}

	/** The row of the track list at the position, laid out. */
	View row(final int position) {
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list is measured and laid out at a fixed 480 by 800 pixels so that rows exist; a
		// position outside that area has no laid-out view and gives null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getLayoutManager().findViewByPosition(position);
	}

	String text(final int viewId) {
		return ((TextView) screen.findViewById(viewId)).getText().toString();
	}

	/** Taps a view of the screen, such as a play control. */
	void click(final int viewId) {
		assertTrue(screen.findViewById(viewId).performClick());
		idle();
	}

	void tapRow(final int position) {
		assertTrue(row(position).performClick());
		idle();
	}

	/** Picks an item of the options menu, or of one of its submenus. */
	void menu(final int itemId) {
		assertTrue(shadowOf(screen).clickMenuItem(itemId));
		idle();
	}

	/** Long-presses a row and picks the context menu item with that title. */
	void contextMenu(final int position, final int titleRes) {
		assertTrue(row(position).performLongClick());
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		int item = 0;
		// The dialog's adapter is searched from item 0 until an item's text equals the title; a
		// title not in the menu runs past the last item.
		while (!screen.getString(titleRes).equals(String.valueOf(menu.getListView().getAdapter().getItem(item)))) {
			item++;
		}
		shadowOf(menu).clickOnItem(item);
		idle();
	}

	/** Turns the device: the screen is made anew from its saved state. */
	void rotate() {
		// recreate destroys the screen and builds a new instance from its saved state, so screen
		// must be read again from the controller.
		controller = controller.recreate();
		screen = controller.get();
		idle();
	}

	/** A live stream's server on this machine: its status page is page[0]; asked counts the requests. */
	static HttpServer statusPage(final String[] page, final AtomicInteger asked) throws IOException {
		// Port 0 makes the system pick a free port on the loopback address, which the caller reads
		// from the returned server.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Each request is counted and reads page[0] at request time, so a test can change the
			// page between requests through the array.
			asked.incrementAndGet();
			final byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count, which can differ from the string length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
