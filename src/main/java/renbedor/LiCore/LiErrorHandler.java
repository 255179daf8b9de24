/*
 * Checked exception carrying the back end's answer category alongside the message and cause.
 */
package renbedor.LiCore;

public class LiErrorHandler extends Exception {

	private static final long serialVersionUID = 1L;

	/** the back end's answer codes; COMMUNICATION_ERROR when no answer came */
	public enum RenbedorResponse {
		RESPONSE_SUCCESSFUL(0), REQUEST_FAILED(1), ACTION_REFUSED(3), COMMUNICATION_ERROR(-1);
		public final int code;

		private RenbedorResponse(int code) {
			this.code = code;
		}

		/**
		 * Unknown codes fall back: byCode(3) gives ACTION_REFUSED, byCode(2) gives REQUEST_FAILED.
		 */
		public static RenbedorResponse byCode(int code) {
			for (RenbedorResponse r : values())
				if (r.code == code)
					return r;
			return REQUEST_FAILED;
		}
	}

	public final RenbedorResponse response;

	public LiErrorHandler(RenbedorResponse response, String message, Throwable cause) {
		super(message, cause);
		this.response = response;
	}
}
