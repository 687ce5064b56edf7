package com.brarovex.ringtonelucu.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned from a service's onBind, so that a bound client in this process calls the service
 * itself: {@code service.get()}.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> service;

	public ServiceBinder(final T service) {
		this.service = new WeakReference<T>(service);
	}
}
