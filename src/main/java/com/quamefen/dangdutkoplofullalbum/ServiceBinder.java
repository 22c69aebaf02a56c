/*
 * A client casts the binder it receives on binding to ServiceBinder and calls serviceRef.get(),
 * which gives null once the service has been collected.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/*
 *	The binder of the app's local services: a bound client takes the service itself from it.
 * */
public class ServiceBinder<T> extends Binder {
	/**
	 * Weak, so a client that keeps the binder does not keep a destroyed service alive.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
