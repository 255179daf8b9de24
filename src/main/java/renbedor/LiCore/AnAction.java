/*
 * Keeps static session totals fed by LiCore's lifecycle hooks through startSession and endSession;
 * SendAnalytics reports them in one SEND_ANALYTICS request and subtracts what was sent.
 */
package renbedor.LiCore;

import android.os.SystemClock;

import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;

/** the app's sessions, recorded by LiCore's lifecycle and sent to the back end */
public class AnAction extends LiCoreManager {

	static int sessionCount = 0;
	static long sessionSeconds = 0, longestSession = 0;
	/**
	 * -1 means no session is running; repeat starts are ignored, so onStart then onResume opens
	 * one session and onPause then onStop closes it once.
	 */
	private static long sessionStart = -1;

	static void startSession() {
		if (sessionStart < 0)
			sessionStart = SystemClock.elapsedRealtime();
	}

	static void endSession() {
		if (sessionStart < 0)
			return;
		// Integer division drops partial seconds, so a 59,999 ms session adds 59.
		long seconds = (SystemClock.elapsedRealtime() - sessionStart) / 1000;
		sessionStart = -1;
		sessionCount++;
		sessionSeconds += seconds;
		longestSession = Math.max(longestSession, seconds);
	}

	/** sends the recorded sessions (SEND_ANALYTICS) and clears them once the back end took them */
	public static synchronized void SendAnalytics() {
		if (sessionCount == 0)
			return;
		// Copies are taken before the blocking send and only they are subtracted, so the count and
		// seconds of sessions ended meanwhile remain.
		int count = sessionCount;
		long seconds = sessionSeconds, longest = longestSession;
		LiObjRequest req = new LiObjRequest();
		req.setAction(LiRequestConst.RequestAction.SEND_ANALYTICS);
		req.setClassName("ProfileData");
		req.addParametersArrayValue("SessionCount", count);
		req.addParametersArrayValue("SessionSeconds", seconds);
		req.addParametersArrayValue("SessionLongest", longest);
		try {
			if (req.startSync().exception == null) {
				sessionCount -= count;
				sessionSeconds -= seconds;
				longestSession = 0;
				getProfileData();
			}
		} catch (LiErrorHandler e) {
			LiLogger.LogError("AnAction", e.getMessage());
		}
	}
}
