/*
 * Keeps a single instance, which the JVM builds once, on the first read of Holder.INSTANCE.
 */
package com.brarovex.ringtonelucu.terbaru;

/**
 * The application-wide settings singleton, created once when the application starts.
 */
public class SettingsLocator {
	static class Holder {
		static final SettingsLocator INSTANCE = new SettingsLocator();
	}
}
