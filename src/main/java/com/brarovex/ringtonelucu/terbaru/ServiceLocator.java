/*
 * Holds one instance, built by class initialization the first time Holder.INSTANCE is read.
 */
package com.brarovex.ringtonelucu.terbaru;

/**
 * The application-wide service singleton, created once when the application starts.
 */
public class ServiceLocator {
	static class Holder {
		static final ServiceLocator INSTANCE = new ServiceLocator();
	}
}
