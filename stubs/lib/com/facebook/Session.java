// STAND-IN for the Facebook SDK's Session (Facebook sign-in cannot be reached here).
// It holds the active session and keeps the last activity result handed to it.
package com.facebook;

import android.content.Intent;

public class Session {

	private static Session activeSession;
	public int requestCode, resultCode;
	public Intent data;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
		// Always true here; the SDK returns false when no authorization request matches.
		return true;
	}
}
