/*
 * Tests OutAppDownService, which MainActivity.downloadOutApp starts with a JSON url and name to
 * fetch an outside apk, show its progress in a notification and then start an install intent.
 * setUp starts ShopServer, mounts storage, builds MainActivity and drains the activities it
 * started, so any later started activity comes from the service. The start helper runs the service
 * by hand from its started intent and returns the service's notification. Each test checks the
 * outcome through toasts, the notification, started activities and ShopServer's request log.
 */
package com.velnetia.webapp.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;
import com.velnetia.webapp.model.Memory;
import com.velnetia.webapp.ui.MainActivity;
import com.velnetia.webapp.util.MD5;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutAppDownServiceTest {
	private Application app;
	private NotificationManager nm;
	private MainActivity main;

	@Before
	public void setUp() {
		ShopServer.start();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Throws away the activities that setup started.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	/** JS downloadOutApp: H3 to MD5(url).apk with notification progress, then the install intent. */
	@Test
	public void downloadsAndInstalls() throws Exception {
		File served = new File(ShopServer.downloads(), "game.apk");
		served.getParentFile().mkdirs();
		Files.copy(new File("target/webapp.ap_").toPath(), served.toPath(), StandardCopyOption.REPLACE_EXISTING);
		String url = "http://www.shopapp.example/download/game.apk";
		// The service saves to the url's MD5 plus ".apk" under the download directory.
		File apk = new File(Environment.getExternalStorageDirectory(), Memory.DIR_DOWNLOAD + "/" + MD5.getMD5(url) + ".apk");
		// Issue 11, find 1: a parsable file that another app left under that name is not installed; the service downloads its own.
		apk.getParentFile().mkdirs();
		// A copy of the same bytes is placed there first; a download still has to happen.
		Files.copy(served.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Exactly one new request is expected: with 2 logged earlier, 3 must be logged after the
		// first start.
		int asked = ShopServer.requests("/download/game.apk").size() + 1;
		Notification n = start(url);
		// Waits until the service starts the install activity.
		assertTrue(AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals(served.length(), apk.length());
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals(100, ((ProgressBar) v.findViewById(R.id.app_progressbar)).getProgress());
		assertEquals("小游戏下载完成", ((TextView) v.findViewById(R.id.app_progresstext)).getText().toString());
		assertEquals("小游戏下载完成，开始安装", ShadowToast.getTextOfLatestToast());
		// The pre-placed file did not stop the download, and no second request was sent.
		assertEquals(asked, ShopServer.requests("/download/game.apk").size());
		// Its own finished download is installed again at once.
		start(url);
		assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());
		// The second start installs the file just downloaded without sending another request.
		assertEquals(asked, ShopServer.requests("/download/game.apk").size());
	}

	/** Issue 11, find 20: the app's exit stops the service mid-download; the finished download then ends quietly. */
	@Test
	public void stopDuringDownloadEndsQuietly() throws Exception {
		// The served response is held until this latch is counted down, so the stop arrives
		// mid-download.
		CountDownLatch go = new CountDownLatch(1);
		byte[] apk = Files.readAllBytes(new File("target/webapp.ap_").toPath());
		main.downloadOutApp("{\"url\":\"http://localhost:" + AppHost.serveOnce(apk, apk.length, go) + "/quit.apk\",\"name\":\"小游戏\"}");
		OutAppDownService s = Robolectric.buildService(OutAppDownService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		// The stop is sent before the latch opens, so it always comes before the download ends.
		OutAppDownService.actionStop(main);
		go.countDown();
		assertTrue(AppHost.waitFor(() -> shadowOf(s).isStoppedBySelf()));
		AppHost.idle();
		// The latest toast is still the start toast: neither a done nor a fail toast followed, and
		// no install was started.
		assertEquals("开始下载小游戏", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Issue 7, mend 4: a download that fails (404) without throwing gives the fail message. */
	@Test
	public void failedDownloadTellsTheUser() throws Exception {
		// The server answers this path with 404.
		start("http://www.shopapp.example/download/missing.apk");
		assertTrue(AppHost.waitFor(() -> "小游戏下载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast())));
		// After the failure the service has removed its notification.
		assertNull(shadowOf(nm).getNotification(OutAppDownService.mNotificationId));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Starts the download from the page and runs the started service by hand.
	 */
	private Notification start(String url) {
		main.downloadOutApp("{\"url\":\"" + url + "\",\"name\":\"小游戏\"}");
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(OutAppDownService.class.getName(), i.getComponent().getClassName());
		Robolectric.buildService(OutAppDownService.class, i).create().startCommand(0, 1);
		return shadowOf(nm).getNotification(OutAppDownService.mNotificationId);
	}
}
