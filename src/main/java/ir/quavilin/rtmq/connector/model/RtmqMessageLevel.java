package ir.quavilin.rtmq.connector.model;

public enum RtmqMessageLevel {
	NORMAL(0), IMPORTANT(1), URGENT(2);

	private final int level;

	RtmqMessageLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * An unknown code is read as NORMAL, the level of a message that has none.
	 */
	public static RtmqMessageLevel getByLevel(int level) {
		for (RtmqMessageLevel value : values()) {
			if (value.level == level) {
				return value;
			}
		}
		return NORMAL;
	}
}
