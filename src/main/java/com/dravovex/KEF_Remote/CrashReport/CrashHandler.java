package com.dravovex.KEF_Remote.CrashReport;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.Thread.UncaughtExceptionHandler;

import android.content.Context;

import com.dravovex.KEF_Remote.System.mLog;

/**
 * The default uncaught-exception handler: records the exception in the log and in a file in the
 * app's private storage, then hands it on to the handler that was there before.
 */
public class CrashHandler implements UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final CrashHandler instance = new CrashHandler();
	private UncaughtExceptionHandler defaultHandler;
	private Context context;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context ctx) {
		context = ctx.getApplicationContext();
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		mLog.e(TAG, "uncaught exception in " + thread.getName() + ": " + android.util.Log.getStackTraceString(ex));
		try (PrintStream out = new PrintStream(new FileOutputStream(
				context.getFileStreamPath("crash-" + System.currentTimeMillis() + ".log")))) {
			ex.printStackTrace(out);
		} catch (Exception e) {
			mLog.e(TAG, "crash log not written: " + e);
		}
		if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
	}
}
