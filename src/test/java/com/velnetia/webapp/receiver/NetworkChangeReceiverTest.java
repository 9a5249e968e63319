/*
 * Sends CONNECTIVITY_ACTION broadcasts with a chosen active network and checks what
 * NetworkChangeReceiver does. On connected wifi it starts a service carrying the version-check
 * URL, and running that service downloads the newer apk. On a mobile connection it sets the stop
 * flag of AppUpgradeService's shared wifiDownloadUtils. With no connection it starts nothing.
 */
package com.velnetia.webapp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.model.Memory;
import com.velnetia.webapp.service.AppUpgradeService;
import com.velnetia.webapp.util.DownloadUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 17: connectivity broadcasts to NetworkChangeReceiver start or stop the silent version download. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
	private Application app;

	@Before
	public void setUp() {
		ShopServer.start();
		app = RuntimeEnvironment.getApplication();
		// Marks external storage mounted, since the apk below is written under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clears the AppContext statics the receiver and the upgrade service read; the expected
		// check URL below is built from these empty values.
		AppContext.channelCode = AppContext.dev_vn = "";
		AppContext.obj_version = null;
		AppContext.currActivity = null;
	}

	@Test
	public void wifiChecksTheVersionAndDownloadsMobileStops() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, 0, true);
		// peek leaves the intent queued, so AppHost.host(null) then takes it and runs the
		// service's create and start command.
		Intent check = shadowOf(app).peekNextStartedService();
		assertEquals("http://www.shop-app.example/qugou/home/checkVersion//1/v1.0?dev_vncode=1", check.getStringExtra("url"));
		AppHost.host(null);
		File apk = new File(Environment.getExternalStorageDirectory(), Memory.DIR_DOWNLOAD + "/shopapp_v1.1.apk");
		// The apk is named after the version the server reports (v1.1); waitFor polls for about
		// five seconds.
		assertTrue(AppHost.waitFor(apk::isFile));
		assertEquals("v1.1", AppContext.obj_version.getString("rVersion"));
		assertFalse(downloadStopped());

		// An LTE connection starts no service and stops the download that is running.
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(downloadStopped());
	}

	@Test
	public void noConnectionStartsNothing() {
		// A wifi network that is present but not connected starts nothing; so does a null active
		// network.
		network(ConnectivityManager.TYPE_WIFI, 0, false);
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	private void network(int type, int subtype, boolean connected) {
		// The arguments are state, type, subtype, available and connected; available is always
		// true, and connected follows the flag.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, subtype, true, connected);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast reaches the receiver when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stop flag of the shared download that only the silent check uses. */
	private static boolean downloadStopped() throws Exception {
		// wifiDownloadUtils is read as a static field (get(null)), and isStop is DownloadUtils'
		// private flag.
		Field shared = AppUpgradeService.class.getDeclaredField("wifiDownloadUtils");
		Field stop = DownloadUtils.class.getDeclaredField("isStop");
		shared.setAccessible(true);
		stop.setAccessible(true);
		return stop.getBoolean(shared.get(null));
	}
}
