/*
 * Starts BackendStub, then creates, starts and resumes ExampleActivity under Robolectric, and
 * polls its done flag every 10 ms for at most 3000 rounds, about 30 seconds.
 */
package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

/** runs ExampleActivity under Robolectric against the back-end stand-in */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	@Test
	public void run() throws Exception {
		BackendStub.start();
		Robolectric.buildActivity(ExampleActivity.class).setup();
		for (int i = 0; i < 3000 && !ExampleActivity.done; i++)
			Thread.sleep(10);
	}
}
