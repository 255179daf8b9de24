/*
 * Tests GCM registration and unregistration, both locally and in the back end stub's DeviceToken,
 * and the forwarding of activity results to the active Facebook session.
 */
package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import stubs.BackendStub;

import com.facebook.Session;

public class PushTest extends SdkTest {

	private static String backEndToken() {
		return BackendStub.find("User", "UserID", Renbedor.getRenbedorUserID()).optString("DeviceToken");
	}

	@Test
	public void registeringToGcmSendsTheIdWhichAFreshStartKeeps() throws Exception {
		assertTrue(start());
		assertFalse(Renbedor.isRegisterToGCM());
		Renbedor.registerToGCM();
		// Registration finishes asynchronously, so the test waits for both the flag and the token
		// on the back end.
		until(() -> Renbedor.isRegisterToGCM() && backEndToken().startsWith("424242424242:"));

		// Clearing C2DM_ID before a new start shows that the registration is kept in state the
		// start reloads, not only in that field.
		LiCoreManager.C2DM_ID = null;
		assertTrue(start());
		assertTrue(Renbedor.isRegisterToGCM());
	}

	@Test
	public void unregisteringClearsTheIdHereAndOnTheBackEnd() throws Exception {
		assertTrue(start());
		Renbedor.registerToGCM();
		until(() -> !backEndToken().isEmpty());
		Renbedor.unRegisterFromGCM();
		until(() -> !Renbedor.isRegisterToGCM() && backEndToken().isEmpty());
	}

	@Test
	public void anActivityResultGoesToTheActiveFacebookSession() {
		Session session = new Session();
		Session.setActiveSession(session);
		Intent data = new Intent("login");
		Renbedor.onActivityResult(64206, -1, data);
		assertEquals(64206, session.requestCode);
		assertEquals(-1, session.resultCode);
		assertSame(data, session.data);

		Session.setActiveSession(null);
		// With no active session, the call must still return without throwing.
		Renbedor.onActivityResult(64206, -1, data);
	}
}
