/*
 * Wraps a service in a Binder; get() on the reference gives null once the service has been
 * collected, so clients must check for null.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: the service itself, held weakly so that a client that
 * keeps the binder does not keep a destroyed service. Clients read it with service.get().
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> service;

	ServiceBinder(final T service) {
		this.service = new WeakReference<>(service);
	}
}
