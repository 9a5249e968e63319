/*
 * Robolectric tests of the app-upgrade path: MainActivity.checkVersion takes a JSON version notice
 * and shows a dialog, and the dialog's buttons start AppUpgradeService with the action
 * "QUGOU.UPDATEAPK" for a download or "QUGOU.DOWNAPK" for a silent check. Each test then builds
 * and runs that service by hand from the started intent. Results are read from the service's
 * notification, from files on the emulated external storage and from the requests that ShopServer
 * logs. setUp resets the static start and update flags, so a value an earlier test left does not
 * decide the next one.
 */
package com.velnetia.webapp.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;
import com.velnetia.webapp.model.Memory;
import com.velnetia.webapp.tips.QgCheckDialog;
import com.velnetia.webapp.ui.MainActivity;
import com.velnetia.webapp.ui.StartAppActivity;
import com.velnetia.webapp.util.DownloadUtils;
import com.velnetia.webapp.util.Share;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.util.serverResoure;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {
	/**
	 * ShopServer answers this path; the last path segment is also the file name the download is
	 * saved under.
	 */
	private static final String APK_URL = "http://www.shop-app.example/download/shopapp_v1.1.apk";
	private Application app;

	@Before
	public void setUp() {
		ShopServer.start();
		app = RuntimeEnvironment.getApplication();
		// Download targets lie under getExternalStorageDirectory, so storage must read as mounted
		// for the service to write there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppContext.is_start = false;
		AppContext.is_check_notify = false;
		AppUpgradeService.isUpdateApk = false;
	}

	/** JS checkVersion, the dialog's update button, the download with progress; the unsigned apk is not installed. */
	@Test
	public void checkVersionDownloadsApkButRefusesUnsignedOne() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// v_down_intro becomes the dialog's content text, as the next assertion checks.
		main.checkVersion("{\"channelCode\":\"1\",\"v_name\":\"v1.1\",\"v_down_url\":\"" + APK_URL + "\",\"v_down_intro\":\"更快\"}");
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("更快", ((TextView) dialog.findViewWithTag("content")).getText().toString());
		// btn_right is the dialog's update button.
		dialog.findViewWithTag("btn_right").performClick();
		Intent started = startedUpgrade("QUGOU.UPDATEAPK");
		// The flag goes true when the update starts; the test later waits for it to fall back to
		// false as the sign that the download ended.
		assertTrue(AppUpgradeService.isUpdateApk);

		// Drains every activity started so far, so the assertNull at the end sees only what the
		// finished download started.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		Robolectric.buildService(AppUpgradeService.class, started).create().startCommand(0, 1);
		// The Notification read here, before the download runs, is inspected afterwards; its
		// content view shows the final progress.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AppUpgradeService.mNotificationId);
		assertTrue(AppHost.waitFor(() -> !AppUpgradeService.isUpdateApk));
		File apk = new File(Environment.getExternalStorageDirectory(), Memory.DIR_DOWNLOAD + "/shopapp_v1.1.apk");
		// The saved file has the length of target/webapp.ap_, the bytes the server sends for this
		// path.
		assertEquals(new File("target/webapp.ap_").length(), apk.length());
		// contentView is a RemoteViews; applying it to a fresh parent inflates a real view whose
		// widgets can be read.
		View progress = n.contentView.apply(app, new FrameLayout(app));
		assertTrue(((ProgressBar) progress.findViewById(R.id.app_upgrade_progressbar)).getProgress() > 0);
		assertEquals("下载完成。", ((TextView) progress.findViewById(R.id.app_upgrade_progresstext)).getText().toString());
		// Runs the posted main-thread work first, so an install activity would already have been
		// started if the service had started one.
		AppHost.idle();
		assertNull("unsigned apk installed", shadowOf(app).getNextStartedActivity());
	}

	/** Issue 7, mend 3: the type-2 left button of QgCheckDialog starts the upgrade download. */
	@Test
	public void checkDialogType2StartsUpgrade() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		QgCheckDialog d = new QgCheckDialog(main);
		// The download url must be set before show, because the left button hands this field to
		// the service.
		d.downloadurl = APK_URL;
		d.show("t", "c", "更新", "取消", 2);
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("btn_left").performClick();
		assertEquals(APK_URL, startedUpgrade("QUGOU.UPDATEAPK").getStringExtra("url"));
	}

	/** The remind rule as the start applies it: new version reminds; put off today, not; after diff_days, again. */
	@Test
	public void remindRuleAtStart() throws Exception {
		// With no remind record left from earlier runs, the start must report the new version.
		app.getSharedPreferences("updateRemindNum", 0).edit().clear().commit();
		assertNotNull(startVersion());

		// The user puts the update off on wifi: the silent check starts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.checkVersion("{\"channelCode\":\"1\",\"v_name\":\"v1.1\",\"v_down_url\":\"" + APK_URL + "\"}");
		// btn_left puts the update off; on wifi that starts the silent download check.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("btn_left").performClick();
		assertTrue(startedUpgrade("QUGOU.DOWNAPK").getStringExtra("url").endsWith("/1/v1.0?dev_vncode=1"));
		// Put off today, the start keeps no version to remind.
		assertNull(startVersion());

		// Moving the record back 3 days (3 * 24 * 3600 * 1000 = 259,200,000 ms) passes the remind
		// interval, so the start reminds again.
		Share.saveUpdateRemindNumSet(app, "v1.1", StringUtil.format(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L)));
		assertNotNull(startVersion());
	}

	/** Issue 11, find 9: a silent check (H1) that finds no update ends its service, so a later check can start. */
	@Test
	public void silentCheckWithoutUpdateStopsItsService() throws Exception {
		// The server reports no update for this version code.
		AppUpgradeService.actionDownloadApk(app, serverResoure.getServerUrl(2) + "/v1.1?dev_vncode=2");
		AppUpgradeService s = Robolectric.buildService(AppUpgradeService.class, startedUpgrade("QUGOU.DOWNAPK")).create().startCommand(0, 1).get();
		// Polls until the service calls stopSelf; a service that never stopped would block a later
		// check.
		assertTrue(AppHost.waitFor(() -> shadowOf(s).isStoppedBySelf()));
	}

	/** Issue 11, finds 19 and 12: a download cut short fails and keeps its part; resumed, it asks for the rest (206). */
	@Test
	public void cutShortDownloadFailsThenResumes() throws Exception {
		byte[] apk = Files.readAllBytes(new File("target/webapp.ap_").toPath());
		File dest = new File(Environment.getExternalStorageDirectory(), Memory.DIR_DOWNLOAD + "/resumed.apk");
		dest.getParentFile().mkdirs();
		final List<String> done = new ArrayList<String>();
		DownloadUtils.DownloadListener listener = new DownloadUtils.DownloadListener() {
			public void downloading(int progress) {
			}

			public void downloaded(String path) {
				done.add(path);
			}
		};
		// One loader serves both calls, so the part kept by the first call is found by the second.
		DownloadUtils loader = new DownloadUtils("resume.tmp");
		// The one-shot server sends only the first 1000 bytes and then closes; a latch of count 0
		// releases it at once.
		int port = AppHost.serveOnce(apk, 1000, new CountDownLatch(0));
		// A short body makes download return false, and the listener's downloaded is never called.
		assertFalse(loader.download("http://localhost:" + port + "/resumed.apk", dest, false, listener));
		assertTrue(done.isEmpty());
		// The third argument true resumes from the kept part.
		assertTrue(loader.download(APK_URL, dest, true, listener));
		assertEquals(Arrays.asList(dest.getAbsolutePath()), done);
		assertArrayEquals(apk, Files.readAllBytes(dest.toPath()));
		List<Map<String, String>> asked = ShopServer.requests("/download/shopapp_v1.1.apk");
		// 1000 bytes were kept, so the resumed request asks for "bytes=1000-", from byte 1000 to
		// the end.
		assertEquals("bytes=1000-", asked.get(asked.size() - 1).get("range"));
	}

	/** Starts the app and gives the pending version the start's own check kept. */
	private Object startVersion() {
		// Clearing both values makes the new start run its own check and keeps an earlier start's
		// version from being returned.
		AppContext.is_start = false;
		AppContext.obj_version = null;
		Robolectric.buildActivity(StartAppActivity.class).create();
		return AppContext.obj_version;
	}

	/**
	 * Skips other started services until one for AppUpgradeService; if none is left,
	 * getNextStartedService returns null and the loop throws, which fails the test.
	 */
	private Intent startedUpgrade(String action) {
		Intent i;
		while (!(i = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(AppUpgradeService.class.getName())) {
		}
		assertEquals(action, i.getAction());
		return i;
	}
}
