/*
 * Base class for the SDK tests under Robolectric. Before each test it starts the back end stub and
 * resets the SDK's static state. It offers start, which initializes the SDK and waits for its
 * callback, and until, which pumps the main looper while polling a condition.
 */
package renbedor.LiCore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renbedor.LiCore.communication.LiObjRequest;
import renbedor.kit.IAP.IAP;
import stubs.BackendStub;

import com.renbedor.User.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** a fresh back end and SDK state for each test, and the SDK's start as an app makes it */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

	protected static final String KEY = "test-app-key";
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void freshSdk() throws Exception {
		BackendStub.start();
		// The SDK keeps this state in static fields, so without these resets one test's user,
		// attempt count or observers would leak into the next.
		LiCoreManager.isInitialized = false;
		LiCoreManager.Registerattempts = 3;
		LiCoreManager.notified = false;
		LiCoreManager.currentUser = new User();
		LiCoreManager.C2DM_ID = null;
		AnAction.sessionCount = 0;
		AnAction.sessionSeconds = AnAction.longestSession = 0;
		IAP.RegisterLiInAppObserver(null);
		Renbedor.registerActionObserver(null);
	}

	/** starts the SDK and waits for its callback: true on onComplete */
	protected boolean start() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the anonymous callback set the result. isInitialized is cleared
		// so every call runs the full initialization.
		final boolean[] complete = { false };
		LiCoreManager.isInitialized = false;
		Renbedor.initializeRenbedor(app, KEY, new LiObjRequest.LiCallbackInitialize() {
			public void onComplete() {
				complete[0] = true;
				done.countDown();
			}

			public void onFailure(LiErrorHandler e) {
				events.add("failure " + e.response);
				done.countDown();
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		return complete[0];
	}

	/** runs the main looper until the condition holds */
	protected static void until(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 400 rounds of looper idling with a 10 ms sleep, roughly 4 s. A final check
		// then fails the test if the condition still does not hold.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
