/*
 * Payload formats a message can declare, with their integer codes.
 */
package ir.quavilin.rtmq.connector.model;

public enum RtmqMessagePayloadFormat {
	RAW(0), BASE64(1);

	private final int format;

	RtmqMessagePayloadFormat(int format) {
		this.format = format;
	}

	public int getFormat() {
		return format;
	}

	/**
	 * Any code other than 1, including unknown codes, counts as not Base64.
	 */
	public static boolean isBase64(int format) {
		return format == BASE64.format;
	}
}
