/*
 * Debug logging helpers that write to Android logcat under a per-category tag and prefix each
 * message with a class name and a pipe. Every d overload funnels into the Class-based d, which
 * passes the message to logAll only while DEBUG is set. e and w go straight to Log and use the
 * instance's class name as the tag. printTime logs wall-clock millis under a fixed profiling tag
 * for simple start/end timing.
 */
package net.nordedex;

import android.util.Log;

import java.util.Calendar;

public class DLog {

	public static final boolean DEBUG = true;

	/**
	 * Each category carries the logcat tag its messages are written under.
	 */
	public static enum LOG_TYPE {
		GENERAL("pop_generic"), API("pop_api"), CHANGE_OF_DETAILS(
				"chage_of_detail"), SYS_TIME("sys_time");

		String logcatId;

		LOG_TYPE(String id) {
			logcatId = id;
		}

		public String getLogcatId() {
			return logcatId;
		}
	}

	public static void d(String logMsg) {
		d(DLog.class, logMsg, LOG_TYPE.GENERAL);
	}

	public static void d(Object instance, String logMsg) {
		d(instance.getClass(), logMsg, LOG_TYPE.GENERAL);
	}

	public static void d(Object instance, String message, LOG_TYPE logType) {
		d(instance.getClass(), message, logType);
	}

	public static void d(Class<? extends Object> className, String message,
                         LOG_TYPE logType) {
		if (DEBUG) {
            logAll(className, message, logType);
		}
	}

	public static void e(Object instance, String message, Exception ex) {
		if (DEBUG) {
			Log.e(instance.getClass().getName(), message, ex);
		}
	}

	public static void w(Object instance, String message) {
		if (DEBUG) {
			Log.w(instance.getClass().getName(), message);
		}
	}


    /**
     * Messages over 4000 characters are split, and chunkCount+1 passes cover the text. For 9000
     * characters chunkCount is 2, giving chunks [0,4000) and [4000,8000), then the rest from 8000,
     * because max 12000 passes the length.
     */
    public static void logAll(final Class<?> className, final String message,
            final LOG_TYPE logType) {
        // logcat truncates long entries, so log in chunks of 4000 characters
        if (message.length() > 4000) {
            int chunkCount = message.length() / 4000; // integer division
            for (int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);

                if (max >= message.length()) {

                    Log.d(logType.getLogcatId(), className.getName() +"|" + message.substring(4000 * i));
                } else {
                    Log.d(logType.getLogcatId(), className.getName() +"|" + message.substring(4000 * i, max));
                }
            }
        } else {
            Log.d(logType.getLogcatId(), className.getName() +"|" + message);
        }
    }

    /**
     * Keep the returned millis and pass them back as startTime on the matching end call.
     */
    public static long printTime(String identifier, boolean isStart){

        return printTime(identifier, isStart, 0);

    }

    public static long printTime(String identifier, boolean isStart, long startTime){
        long time = Calendar.getInstance().getTimeInMillis();
        Log.d("pop_profiling", (identifier != null ? identifier : "") + (isStart ?
                " Start time-" : "End time-")+ time);
        // With the two-argument form startTime is 0, so the end call logs the raw epoch millis
        // rather than an elapsed span.
        if(!isStart){
            Log.d("pop_profiling", (identifier == null ? "" : identifier)+"Time consumed - "+ (time-startTime));
        }
        return time;
    }

}
