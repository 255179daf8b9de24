/*
 * LiObjRequest.makeConnection calls exactly one of onComplete or onFailure per request, on the
 * thread that ran the request.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiJson.LiJSONObject;

public interface LiCallback {

	void onComplete();

	void onFailure(LiErrorHandler exception);

	/** told of a queued action that the back end refused; the action leaves the queue */
	interface LiCallbackConflict {
		void onConflict(String className, String localId, LiJSONObject params, String reason);
	}
}
