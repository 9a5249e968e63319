/*
 * Feeds QgPushReceiver the broadcasts a push service sends and checks user binding, notifications,
 * push preferences, the notice badge and live updates of an open letter page. There are two kinds:
 * payload messages built by push(), and the client id that PushManager.initialize delivers. setUp
 * starts ShopServer, sets user 10001 as logged in, and clears the client id, notice, push flags
 * and screen references. notifications() lists what the NotificationManager shadow holds.
 */
package com.velnetia.webapp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.igexin.sdk.PushManager;
import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.MainActivity;
import com.velnetia.webapp.ui.SecondActivity;
import com.velnetia.webapp.ui.StartAppActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16: push client id and payload broadcasts as the push service sends them to QgPushReceiver. */
@RunWith(RobolectricTestRunner.class)
public class QgPushReceiverTest {
	private Application app;

	@Before
	public void setUp() {
		ShopServer.start();
		app = RuntimeEnvironment.getApplication();
		AppContext.uid = "10001";
		AppContext.user = "{\"id\":\"10001\"}";
		AppContext.gt_cid = AppContext.userNotice = "";
		AppContext.is_binded = AppContext.is_binding = AppContext.is_push = false;
		AppContext.currActivity = AppContext.mainActivity = null;
	}

	@Test
	public void clientIdBindsTheUserLoggedIn() throws Exception {
		// With no user logged in, a client id arrives but must not be bound.
		AppContext.uid = "";
		PushManager.getInstance().initialize(app);
		AppHost.host(null);
		final String cid = AppContext.gt_cid;
		assertFalse(cid.isEmpty());
		AppContext.uid = "10002";
		PushManager.getInstance().initialize(app); // the kept client id again, now with a user
		AppHost.host(null);
		// Only once a uid is set does delivering the same client id bind it; the server then maps
		// 10002 to that id.
		assertTrue(AppHost.waitFor(() -> AppContext.is_binded));
		assertEquals(cid, ShopServer.clientIds().get("10002"));
		// No bind_push request ever paired this client id with an empty uid.
		assertTrue(ShopServer.requests("/app/pvuv/bind_push").stream()
				.noneMatch(r -> cid.equals(r.get("gt_cid")) && "".equals(r.get("uid"))));
	}

	@Test
	public void notificationOpensStartAppOncePerTaskForThisUser() {
		// Of these five payloads exactly two must notify. One of them is the id=5 payload found
		// below; the others test a repeated task_id, a different uid, an unknown action and a
		// comment.
		push("t4-1", "{\"action\":1,\"type\":2,\"msg\":\"新品\",\"url\":\"shopping/rob\",\"param\":\"id=5\",\"is_server\":1}");
		push("t4-2", "{\"task_id\":\"t4-1\",\"action\":1,\"type\":2,\"msg\":\"重复\"}");
		push("t4-3", "{\"uid\":\"10002\",\"action\":1,\"type\":2,\"msg\":\"别人的\"}");
		push("t4-4", "{\"uid\":\"10001\",\"action\":99,\"type\":1,\"msg\":\"我的\"}");
		push("t4-5", "{\"action\":4,\"type\":1,\"msg\":\"评论\",\"url\":\"user/comment\"}");
		assertEquals(2, notifications().size());
		// The notification's PendingIntent keeps the intent it was made from, so the shadow gives
		// back its extras.
		Intent open = notifications().stream().map(n -> shadowOf(n.contentIntent).getSavedIntent())
				.filter(i -> "id=5".equals(i.getStringExtra("param"))).findFirst().get();
		assertEquals(StartAppActivity.class.getName(), open.getComponent().getClassName());
		// newUrl is "shopping/index" although the payload url was "shopping/rob", so the payload
		// url is not passed through unchanged.
		assertEquals("shopping/index", open.getStringExtra("newUrl"));
		assertEquals("1", open.getStringExtra("is_push"));
		assertTrue(AppContext.is_push);
	}

	@Test
	public void tagsAndSilentTimeGoToThePushService() {
		push("t4-6", "{\"action\":2,\"tags\":[\"男装\",\"vip\"]}");
		// Action 2 stores the tag list comma-joined; action 3 stores the silent start hour and
		// duration, all in PushManager.PREFS.
		push("t4-7", "{\"action\":3,\"begin_hour\":22,\"duration\":9}");
		SharedPreferences getui = app.getSharedPreferences(PushManager.PREFS, 0);
		assertEquals("男装,vip", getui.getString("tags", null));
		assertEquals(22, getui.getInt("silent_begin_hour", 0));
		assertEquals(9, getui.getInt("silent_duration", 0));
	}

	@Test
	public void fansMessageRaisesTheNoticeBadge() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A fans count of 0 sets the baseline, so the single action 6 message brings notices to
		// exactly 1.
		main.updateUserNotice("{\"fans\":0}");
		push("t4-8", "{\"action\":6,\"type\":1,\"msg\":\"新粉丝\"}");
		assertEquals(1, AppContext.notices);
		// The badge is the "num" view inside the "btn_l" view of menu_me, and it becomes visible.
		View num = main.findViewById(R.id.menu_me).findViewWithTag("btn_l").findViewWithTag("num");
		assertEquals(View.VISIBLE, num.getVisibility());
		assertEquals(1, notifications().size());
	}

	@Test
	public void letterKeepsReceiveItemsAndRefreshesTheOpenLetterList() {
		Intent it = new Intent(app, SecondActivity.class).putExtra("newUrl", "user/my_letter");
		SecondActivity page = Robolectric.buildActivity(SecondActivity.class, it).setup().get();
		// Recording sign 1 with two received items also turns the push_on preference on.
		page.setReceivedNotify(1, 2);
		assertEquals("{\"sign\":1,\"rece_items\":2}", page.getReceivedState());
		assertTrue(app.getSharedPreferences(PushManager.PREFS, 0).getBoolean("push_on", false));
		push("t4-9", "{\"action\":5,\"rece_item\":1,\"type\":1,\"msg\":\"陌生人\",\"url\":\"user/my_letter\",\"sign\":\"\"}");
		// Read after t4-9 and before t4-10. String.valueOf turns a null (nothing loaded) into
		// "null", and the check below shows t4-9's text never reached the page.
		String before = shadowOf(page.getmWebView()).getLastLoadedUrl();
		push("t4-10", "{\"action\":5,\"type\":1,\"msg\":\"私信\",\"url\":\"user/my_letter\",\"sign\":\"8\"}");
		// With the letter list open, neither t4-9 nor t4-10 produced a notification.
		assertTrue(notifications().isEmpty());
		assertFalse(String.valueOf(before).contains("陌生人"));
		String js = shadowOf(page.getmWebView()).getLastLoadedUrl();
		// t4-10's message reaches the page as syncPageContent(70, …) with the payload embedded as
		// a JSON string.
		assertTrue(js, js.startsWith("javascript:syncPageContent(70,\"{") && js.contains("私信"));
		push("t4-11", "{\"action\":5,\"type\":1,\"msg\":\"私信\",\"url\":\"user/my_letter\",\"sign\":\"8\",\"is_server\":1}");
		// The same letter with is_server set to 1 does notify, even with the list open.
		assertEquals(1, notifications().size());
	}

	private void push(String taskid, String payload) {
		// Builds the intent the push service would send, limited to this app's package, with the
		// payload as UTF-8 bytes plus task and message ids.
		Intent intent = new Intent(PushManager.ACTION).setPackage(app.getPackageName()).putExtra("action", 10001)
				.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)).putExtra("taskid", taskid)
				.putExtra("messageid", "m-" + taskid);
		app.sendBroadcast(intent);
		// The receiver runs when the main looper is idled, so the assertions after push() see its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
