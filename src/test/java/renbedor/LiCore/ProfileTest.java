/*
 * Tests the spend and usage profiles, session recording and sending, teardown on onDestroy and
 * promotion availability. Each test starts from SdkTest's fresh SDK and back end stub.
 */
package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;

import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager.ProfileType;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.LiUserReporter;
import stubs.BackendStub;

import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;

public class ProfileTest extends SdkTest {

	private static void session(int seconds) {
		Renbedor.onStart(null);
		Renbedor.onResume(null);
		// Advancing the main looper clock by the given seconds between resume and pause records
		// one session of that length. Two 90 s sessions give a count of 2 and 180 s in all.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Renbedor.onPause();
		Renbedor.onStop();
	}

	@Test
	public void moneyReportsMoveTheSpendProfileWhichAFreshStartRestores() throws Exception {
		assertTrue(start());
		assertEquals(Renbedor.SpendProfile.None, Renbedor.getUserSpendProfile());
		LiUserReporter.SendReportMoneyActionToServer(IAP.GetVirtualCurrencyById("coins_100"), true);
		// One report for coins_100 already moves the profile from None to Tourist; three make it
		// Rockefeller.
		assertEquals(Renbedor.SpendProfile.Tourist, Renbedor.getUserSpendProfile());
		for (int i = 0; i < 2; i++)
			LiUserReporter.SendReportMoneyActionToServer(IAP.GetVirtualCurrencyById("coins_100"), true);
		assertEquals(Renbedor.SpendProfile.Rockefeller, Renbedor.getUserSpendProfile());

		LiCoreManager.userProfileData = new ProfileData();
		BackendStub.stop();
		try {
			// The start's result is not asserted because the back end is down. The profile still
			// reads Rockefeller after userProfileData was replaced, so it is restored from what
			// the SDK stored locally. The finally block restarts the stub for later tests.
			start();
		} finally {
			BackendStub.start();
		}
		assertEquals(Renbedor.SpendProfile.Rockefeller, Renbedor.getUserSpendProfile());
	}

	@Test
	public void recordedSessionsAreSentAndMoveTheUsageProfile() throws Exception {
		assertTrue(start());
		session(90);
		session(90);
		assertEquals(2, AnAction.sessionCount);
		assertEquals(180, AnAction.sessionSeconds);
		// Sessions stay local until sent, so the usage profile is still None here.
		assertEquals(Renbedor.UsageProfile.None, Renbedor.getUserUsageProfile());

		AnAction.SendAnalytics();
		assertEquals(0, AnAction.sessionCount);
		assertEquals(180, BackendStub.objects("ProfileData").get(0).getDouble("ProfileDataUseTotal"), 0);
		assertEquals(Renbedor.UsageProfile.General, Renbedor.getUserUsageProfile());
	}

	@Test
	public void twoSendsAtOnceSendTheRecordedSessionsOnce() throws Exception {
		assertTrue(start());
		session(42);
		session(18);
		Thread[] sends = { new Thread(AnAction::SendAnalytics), new Thread(AnAction::SendAnalytics) };
		// Both sends start while the test holds BackendStub.class's monitor for 500 ms, so stub
		// code that locks that class stalls until both sends have begun.
		synchronized (BackendStub.class) {
			for (Thread send : sends)
				send.start();
			Thread.sleep(500);
		}
		for (Thread send : sends)
			send.join();
		assertEquals(0, AnAction.sessionCount);
		AnAction.SendAnalytics();
		// The totals are 2 sessions and 42 + 18 = 60 seconds, not doubled, so the two concurrent
		// sends and the later one delivered the sessions only once.
		assertEquals(2, BackendStub.objects("ProfileData").get(0).getDouble("ProfileDataUseCount"), 0);
		assertEquals(60, BackendStub.objects("ProfileData").get(0).getDouble("ProfileDataUseTotal"), 0);
	}

	@Test
	public void onDestroyReleasesTheDatabaseAndTheReceivers() throws Exception {
		assertTrue(start());
		Renbedor.onDestroy();
		assertFalse(LiCoreManager.datasourceReader.isOpen());
		// onDestroy must also unregister the connectivity and GCM registration receivers.
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(GCMRegistrar.ACTION_REGISTRATION)));
	}

	@Test
	public void theBoughtEventMakesItsPromotionAvailableAndOldOnesAreGone() throws Exception {
		assertTrue(start());
		assertEquals(1, LiCoreManager.datasourceReader.rawQuery("Promotion", "1=1", null).getCount());
		// The one stored promotion is not available until the VIRTUAL_CURRENCY_BOUGHT event.
		assertEquals(0, LiCoreManager.datasourceReader.getAvailablePromos().getCount());
		LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_BOUGHT);
		Cursor promos = LiCoreManager.datasourceReader.getAvailablePromos();
		promos.moveToFirst();
		assertEquals("r1", promos.getString(promos.getColumnIndex("PromotionID")));
		promos.close();
	}

	private static int spendProfileFor(double count, double total, double avg, double max) throws Exception {
		ProfileData data = LiCoreManager.userProfileData;
		data.ProfileDataSpendCount = count;
		data.ProfileDataSpendTotal = total;
		data.ProfileDataSpendAvg = avg;
		data.ProfileDataSpendMax = max;
		// Overwrites the four spend figures in the shared profile data and recomputes, returning
		// the setting that updateProfile chose.
		LiCoreManager.datasourceWriter.updateProfile(ProfileType.PROFILE_SPENT);
		return data.ProfileDataSpendProfile;
	}

	@Test
	public void updateProfilePicksTheHighestSettingWhoseEveryThresholdIsReached() throws Exception {
		assertTrue(start());
		// Figures 3, 10, 3, 5 give setting 4, and 3, 1, 0.6, 0.6 give 2. All zeros also give 2, so
		// setting 2 needs nothing the zero figures lack.
		assertEquals(4, spendProfileFor(3, 10, 3, 5));
		assertEquals(2, spendProfileFor(3, 1, 0.6, 0.6));
		assertEquals(2, spendProfileFor(0, 0, 0, 0));
	}
}
