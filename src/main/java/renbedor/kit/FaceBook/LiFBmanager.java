/*
 * Passes an activity result to the active Facebook session, and does nothing when there is none.
 */
package renbedor.kit.FaceBook;

import android.content.Intent;

import com.facebook.Session;

public class LiFBmanager {

	/** hands an activity result to the active Facebook session */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(requestCode, resultCode, data);
	}
}
