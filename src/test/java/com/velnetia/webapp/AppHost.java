package com.velnetia.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.ui.MainActivity;
import com.velnetia.webapp.ui.StartAppActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the host's part for tests: runs the main looper, the activities and services the app starts. */
public class AppHost {

	/** Starts the app from the launcher intent against the shop server stand-in; returns the main screen. */
	public static MainActivity startApp() throws Exception {
		ShopServer.start();
		AppContext.is_start = false;
		AppContext.is_check_version = false;
		AppContext.is_push = false;
		Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), StartAppActivity.class);
		return (MainActivity) host(Robolectric.buildActivity(StartAppActivity.class, launcher).setup().get());
	}

	/** Creates each activity the app started and runs each service it started; returns the last activity. */
	@SuppressWarnings("unchecked")
	public static Activity host(Activity last) throws Exception {
		for (int round = 0; round < 10; round++) {
			idle();
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				last = Robolectric.buildActivity(cls, next).setup().get();
				idle();
			}
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
				Robolectric.buildService(cls, next).create().startCommand(0, 1);
			}
		}
		return last;
	}

	/**
	 * Answers one request on a free local port, once go opens: a 200 with the whole length of body
	 * but only its first sent bytes, then the connection closes. Returns the port.
	 */
	public static int serveOnce(byte[] body, int sent, CountDownLatch go) throws IOException {
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (ServerSocket s = server; Socket c = s.accept()) {
				c.getInputStream().read(new byte[8192]);
				go.await();
				c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
				c.getOutputStream().write(body, 0, sent);
			} catch (Exception e) {
			}
		}).start();
		return server.getLocalPort();
	}

	/** Gives background threads (HTTP) a moment, then runs what they posted to the main looper. */
	public static void idle() throws InterruptedException {
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to five seconds for a condition that background threads bring about. */
	public static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 25 && !done.getAsBoolean(); i++) {
			idle();
		}
		return done.getAsBoolean();
	}
}
