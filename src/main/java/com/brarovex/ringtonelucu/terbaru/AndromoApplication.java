/*
 * Application subclass that enables multidex before startup, keeps process-wide static handles to
 * the app's resources and context, switches leak watching off, and creates the service singletons
 * and the ad helper once the process starts.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
	private static Resources appResources;
	private static Context appContext;
	private RefWatcher refWatcher;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing here, before onCreate, lets classes stored in secondary dex files load during
		// startup.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The disabled watcher does nothing, so nothing this field is given is tracked for leaks.
		this.refWatcher = RefWatcher.DISABLED;
		// These statics stay null until onCreate has run.
		appResources = getResources();
		appContext = getApplicationContext();

		// Reading the holders makes sure the singletons are created at startup
		ServiceLocator firstLocator = ServiceLocator.Holder.INSTANCE;
		ServiceLocator secondLocator = ServiceLocator.Holder.INSTANCE;
		ServiceLocator thirdLocator = ServiceLocator.Holder.INSTANCE;
		ServiceLocator fourthLocator = ServiceLocator.Holder.INSTANCE;
		AdHelper.initialize();
		SettingsLocator firstSettings = SettingsLocator.Holder.INSTANCE;
		SettingsLocator secondSettings = SettingsLocator.Holder.INSTANCE;
	}
}
