/*
 * Immutable holder of one millisecond timestamp; it parses and formats nothing.
 */
package renbedor.LiCore;

/** a back end time, kept as milliseconds since the epoch */
public class ISO8601DateFormat {

	private final long millis;

	public ISO8601DateFormat(long millis) {
		this.millis = millis;
	}

	public long getTimeStamp() {
		return millis;
	}
}
