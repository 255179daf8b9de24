/*
 * Maps the Market's integer billing codes to enums by position.
 */
package renbedor.kit.IAP;

/** the Market's in-app billing codes, in the Market's numbering */
public class LiIAPConsts {

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			// An out-of-range code, such as -1 for a missing extra, becomes RESULT_ERROR.
			return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
		}
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			// An unknown state, such as 3, becomes CANCELED.
			return index < 0 || index >= values.length ? CANCELED : values[index];
		}
	}
}
