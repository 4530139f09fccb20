package com.qualara.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance of each service class, made with its no-argument constructor on first use.
 */
public final class ServiceLocator {
	public static final ServiceLocator instance = new ServiceLocator();

	private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

	private ServiceLocator() {
	}

	/**
	 * Synchronized, so concurrent first calls for a class build it only once.
	 */
	public synchronized <T> T get(Class<T> type) {
		Object service = services.get(type);
		if (service == null) {
			try {
				// The class needs an accessible no-argument constructor; without one, callers get
				// an IllegalStateException.
				service = type.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("cannot create " + type.getName(), e);
			}
			services.put(type, service);
		}
		return type.cast(service);
	}
}
