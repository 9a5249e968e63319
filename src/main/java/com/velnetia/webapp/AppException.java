package com.velnetia.webapp;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.velnetia.webapp.model.Memory;
import com.velnetia.webapp.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The app's handler of uncaught exceptions: it writes the stack trace to a log file under
 * Memory.DIR_LOG, tells the user with app_run_code_error, and then hands the exception on to the
 * handler that was set before.
 */
public class AppException implements Thread.UncaughtExceptionHandler {
	private static AppException instance;
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private AppException() {
	}

	public static AppException getInstance() {
		if (instance == null) {
			instance = new AppException();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveErrorLog(ex);
		// The crashed thread may have no Looper, so the toast is shown from a thread of its own.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(context, R.string.app_run_code_error,
						Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	/**
	 * Appends the time and stack trace to DIR_LOG/error.log on external storage.
	 */
	private void saveErrorLog(Throwable ex) {
		PrintWriter pw = null;
		try {
			File dir = new File(Environment.getExternalStorageDirectory() + "/"
					+ Memory.DIR_LOG);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			pw = new PrintWriter(new FileWriter(new File(dir, "error.log"), true));
			pw.println("--------------------" + StringUtil.format(new Date()));
			ex.printStackTrace(pw);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pw != null)
				pw.close();
		}
	}
}
