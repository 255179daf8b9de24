/*
 * Tests start-up: registering a single user and reusing it, failing after repeated attempts when
 * the back end is unreachable, and fetching the current user into the local User table.
 */
package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;

import stubs.BackendStub;

import com.renbedor.User.User;

import java.util.Collections;

public class StartTest extends SdkTest {

	@Test
	public void aNewInstallRegistersOneUserAndALaterStartUpdatesIt() throws Exception {
		assertTrue(start());
		assertTrue(Renbedor.isInitialized());
		String id = Renbedor.getRenbedorUserID();
		assertEquals(BackendStub.objects("User").get(0).getString("UserID"), id);

		assertTrue(start());
		assertEquals(id, Renbedor.getRenbedorUserID());
		// The second start keeps the ID and the back end still holds one user, so the start
		// updated the user rather than registering a new one.
		assertEquals(1, BackendStub.objects("User").size());
	}

	@Test
	public void anUnreachableBackEndFailsTheStartOnceAfterThreeAttempts() throws Exception {
		BackendStub.stop();
		try {
			assertFalse(start());
		} finally {
			BackendStub.start();
		}
		// Registerattempts goes from 3 to 0, yet onFailure is called only once, with
		// COMMUNICATION_ERROR.
		assertEquals(Collections.singletonList("failure COMMUNICATION_ERROR"), events);
		assertEquals(0, LiCoreManager.Registerattempts);
		assertFalse(Renbedor.isInitialized());
	}

	@Test
	public void theCurrentUserComesFromTheBackEndIntoTheLocalTable() throws Exception {
		assertTrue(start());
		BackendStub.find("User", "UserID", Renbedor.getRenbedorUserID()).put("UserIsRegistered", 1);
		User user = Renbedor.getCurrentUser();
		assertEquals(BackendStub.objects("User").get(0).getString("UserName"), Renbedor.getRenbedorUserName());
		assertEquals(user.UserName, Renbedor.getRenbedorUserName());
		assertTrue(Renbedor.isCurrentUserRegistered());
		assertEquals(KEY, Renbedor.getApplicationID());
		assertFalse(Renbedor.getDeviceUID().isEmpty());
		Cursor row = LiCoreManager.datasourceReader.rawQuery("User", "UserID=?", new String[] { user.UserID });
		assertEquals(1, row.getCount());
		row.close();

		String name = user.UserName;
		BackendStub.stop();
		try {
			LiCoreManager.currentUser.UserName = null;
			// With the back end stopped and the in-memory name cleared, getCurrentUser still
			// returns the name, read from the local User row.
			assertEquals(name, Renbedor.getCurrentUser().UserName);
		} finally {
			BackendStub.start();
		}
	}
}
