/*
 * Declares the callback types for logout, device registration and profile loading; callers
 * implement them, and none holds state.
 */
package renbedor.kit.Social;

import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiRequestConst;

public class LiInitializerCallbacks {

	public interface LiCallBackLogout {
		void onLogout();
	}

	/** hears the answer to a device registration or update */
	public interface RegisterDeviceCallBack {
		void onSuccessfullResponse(LiRequestConst.LiObjResponse data);

		void onFailureResponse(LiRequestConst.LiObjResponse data);
	}

	public interface GetProfileCallBack extends LiCallback {
	}
}
