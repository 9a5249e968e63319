/*
 * Exposes the app's custom push-service permission name as a constant.
 */
package com.velnetia.webapp;

public final class Manifest {
	public static final class permission {
		public static final String webapp = "getui.permission.GetuiService.com.velnetia.webapp";
	}
}
