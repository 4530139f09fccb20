/*
 * Caps pooled connections at three per route for the shared client's connection manager.
 */
package com.qualara.sdk;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;

class PerRouteLimit implements ConnPerRoute {
	@Override
	public final int getMaxForRoute(HttpRoute route) {
		return 3;
	}
}
