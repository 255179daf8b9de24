/*
 * Starts the SDK from onCreate with a fixed key and an initialize callback that prints the current
 * user's id and name, or the failure, and then sets done. A start error thrown at once is printed
 * but leaves done false.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;

import com.renbedor.User.User;

/** an app's activity: starts the SDK, then prints the current user */
public class ExampleActivity extends Activity {

	/**
	 * ExampleApp polls this flag while the callback sets it; volatile makes a write from the
	 * callback's thread visible to the polling test thread.
	 */
	static volatile boolean done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Renbedor.initializeRenbedor(this, "example-app-key", new LiObjRequest.LiCallbackInitialize() {
				public void onComplete() {
					User user = Renbedor.getCurrentUser();
					System.out.println("Registered user " + user.UserID + " (" + user.UserName + ")");
					done = true;
				}

				public void onFailure(LiErrorHandler e) {
					System.out.println("Start failed: " + e.response + " " + e.getMessage());
					done = true;
				}
			});
		} catch (LiErrorHandler e) {
			System.out.println("Start failed: " + e.getMessage());
		}
	}
}
