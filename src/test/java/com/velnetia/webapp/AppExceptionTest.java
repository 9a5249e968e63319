/*
 * Checks the app's default uncaught-exception handler. It must write a crashing thread's stack
 * trace to error.log in Memory.DIR_LOG, show the app_run_code_error toast, and pass the crash on
 * to the default handler that was in place before. A recording handler stands in for that earlier
 * one.
 */
package com.velnetia.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.velnetia.webapp.model.Memory;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppExceptionTest {
	/**
	 * Captured when the test object is built and restored after each test, so neither the app's
	 * handler nor the recorder outlives the test.
	 */
	private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restore() {
		Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
	}

	@Test
	public void crashIsLoggedAndHandedOn() throws Exception {
		// The app's start registered the handler.
		assertSame(AppException.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

		// An array, because the anonymous handler can only capture final locals. Slot 0 holds the
		// thread and slot 1 the throwable.
		final Object[] handedOn = new Object[2];
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				handedOn[0] = t;
				handedOn[1] = e;
			}
		});
		// Called after the recorder is installed; the assertions below expect the crash to reach
		// that recorder.
		AppException.getInstance().init(RuntimeEnvironment.getApplication());
		Thread crashing = new Thread() {
			public void run() {
				throw new IllegalStateException("t6 crash");
			}
		};
		crashing.start();
		// The uncaught exception is dispatched on the crashing thread before it dies, so after
		// join the handler chain has already run.
		crashing.join();

		assertSame(crashing, handedOn[0]);
		assertEquals("t6 crash", ((Throwable) handedOn[1]).getMessage());
		File log = new File(Environment.getExternalStorageDirectory() + "/" + Memory.DIR_LOG, "error.log");
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text.contains("java.lang.IllegalStateException: t6 crash"));
		// The trace names the anonymous Thread subclass inside this test class.
		assertTrue(text.contains("at com.velnetia.webapp.AppExceptionTest"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_run_code_error),
				ShadowToast.getTextOfLatestToast());
	}
}
