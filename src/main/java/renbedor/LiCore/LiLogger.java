/*
 * Passes tag and message to android.util.Log at verbose, debug, info, warning or error level;
 * String.valueOf logs a null message as the text "null".
 */
package renbedor.LiCore;

import android.util.Log;

public class LiLogger {

	public static void Log(String tag, String message) {
		Log.v(tag, String.valueOf(message));
	}

	public static void LogDebug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void LogInfo(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void LogWarning(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void LogError(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
