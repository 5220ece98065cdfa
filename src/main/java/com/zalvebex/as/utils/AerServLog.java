package com.zalvebex.as.utils;

import android.util.Log;

import com.zalvebex.as.AerServConfig;
import com.zalvebex.as.proxy.SybokProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wrapper to allow the SDK to send debug traces to sybok while still performing
 * expected logging (debug, verbose).
 **/
public class AerServLog {
	/**
	 * Upper bound on buffered lines; saveLog drops the oldest entries once the count goes past
	 * 1500, so the buffer holds at most the 1500 newest.
	 */
	private static final int MAX_LOG_SIZE = 1500;
	/**
	 * Copy-on-write so callers on any thread can append and SybokProxy can read without locking;
	 * every add or remove copies the whole array.
	 */
	private static final List<String> logLines = new CopyOnWriteArrayList<String>();

	public static void d(String source, String msg) {
		try {
			saveLog(source, msg);
			if (AerServConfig.isDebug() || AerServConfig.isVerbose()) {
				Log.d("AerServ - " + source, msg);
			}
		} catch(Exception ex) {
			// Ignore - this doesn't matter if it happens
		}
	}

	public static void d(String source, String msg, Exception e) {
		try {
			saveLog(source, msg, logLines, e);
			if (AerServConfig.isDebug() || AerServConfig.isVerbose()) {
				Log.d("AerServ - " + source, msg, e);
			}
		} catch(Exception ex) {
			// Ignore - this doesn't matter if it happens
		}
	}

	public static void e(String source, String msg) {
		try {
			saveLog(source, msg);
			Log.e("AerServ - " + source, msg);
		} catch(Exception ex) {
			// Ignore - this doesn't matter if it happens
		}
	}

	/**
	 * Only this overload ships the buffered lines and the exception to SybokProxy, then removes
	 * the lines it sent from the buffer so the next report starts fresh.
	 */
	public static void e(String source, String msg, Exception e) {
		try {
			saveLog(source, msg);
			Log.e("AerServ - " + source, msg, e);
			// Only the lines that were sent are removed, so lines added by other threads meanwhile
			// stay for the next report.
			List<String> sentLines = new ArrayList<String>(logLines);
			SybokProxy.sendToSybok(sentLines, e);
			for (String line : sentLines) {
				logLines.remove(line);
			}
		} catch(Exception ex) {
			// Ignore - this doesn't matter if it happens
		}
	}

	public static void i(String source, String msg) {
		try {
			saveLog(source, msg);
			Log.i("AerServ - " + source, msg);
		} catch(Exception ex) {
			// Ignore - this doesn't matter if it happens
		}
	}

	public static void i(String source, String msg, Exception e) {
		try {
			saveLog(source, msg, logLines, e);
			Log.i("AerServ - " + source, msg, e);
		} catch(Exception ex) {
			// Ignore - this doesn't matter if it happens
		}
	}
	
	/**
	 * Appends the exception header and one line per stack frame to list, then recurses into each
	 * cause, so the whole chain ends up in order, outermost first.
	 */
	public static void logE(Throwable e, List<String> list) {
		// A missing message is written as the literal text "null" rather than failing the
		// concatenation.
		String msg = e.getMessage() == null ? "null" : e.getMessage();
		try {
			list.add("Exception: " + e.getClass().getSimpleName() + " - " + msg);
		} catch (Exception ex) {}
		try {
			for (StackTraceElement ste : e.getStackTrace()) {
				list.add(ste.getClassName() + "." + ste.getMethodName() + " (" + ste.getLineNumber() + ")");
			}
		} catch (Exception ex) {}
		Throwable cause = e.getCause();
		if (cause != null) {
			logE(cause, list);
		}
	}

	/**
	 * Appends first and then trims from the front, which keeps the newest entries when the buffer
	 * overflows.
	 */
	private static void saveLog(String source, String msg) {
		logLines.add(source + " - " + msg);
		while (logLines.size() > MAX_LOG_SIZE) {
			logLines.remove(0);
		}
	}

	/**
	 * The message goes to the shared buffer, while the exception trace goes to logList; every
	 * caller passes logLines, so both land in the same buffer.
	 */
	private static void saveLog(String source, String msg, List<String> logList, Exception e) {
		// Trimming happens only here, before the trace is added, so a long trace can push the
		// buffer past MAX_LOG_SIZE until the next plain log call.
		saveLog(source, msg);
		logE(e, logList);
	}

	public static void v(String source, String msg) {
		try {
			saveLog(source, msg);
			if (AerServConfig.isVerbose()) {
				Log.v("AerServ - " + source, msg);
			}
		} catch(Exception ex) {
			// Ignore - this doesn't matter if it happens
		}
	}

	public static void v(String source, String msg, Exception e) {
		try {
			saveLog(source, msg, logLines, e);
			if (AerServConfig.isVerbose()) {
				Log.v("AerServ - " + source, msg, e);
			}
		} catch(Exception ex) {
			// Ignore - this doesn't matter if it happens
		}
	}

	public static void w(String source, String msg) {
		try {
			saveLog(source, msg);
			Log.w("AerServ - " + source, msg);
		} catch(Exception ex) {
			// Ignore - this doesn't matter if it happens
		}
	}

	public static void w(String source, String msg, Exception e) {
		try {
			saveLog(source, msg, logLines, e);
			Log.w("AerServ - " + source, msg, e);
		} catch(Exception ex) {
			// Ignore - this doesn't matter if it happens
		}
	}
}
