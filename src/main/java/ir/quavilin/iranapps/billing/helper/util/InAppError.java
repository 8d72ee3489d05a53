package ir.quavilin.iranapps.billing.helper.util;

/**
 * Errors of the helper itself, and one for each response code of the billing service.
 */
public enum InAppError {
	LOCAL_HELPER_NOT_CONNECTED_TO_SERVICE(-1),
	LOCAL_EXCEPTION(-2),
	LOCAL_CANT_CONNECT_TO_IAB_SERVICE(-3),
	RESPONSE_OK(0),
	RESPONSE_USER_CANCELED(1),
	RESPONSE_SERVICE_UNAVAILABLE(2),
	RESPONSE_BILLING_UNAVAILABLE(3),
	RESPONSE_ITEM_UNAVAILABLE(4),
	RESPONSE_DEVELOPER_ERROR(5),
	RESPONSE_ERROR(6),
	RESPONSE_ITEM_ALREADY_OWNED(7),
	RESPONSE_ITEM_NOT_OWNED(8);

	private final int code;

	InAppError(int code) {
		this.code = code;
	}

	/**
	 * A code the service does not define is read as RESPONSE_ERROR.
	 */
	public static InAppError getError(int responseCode) {
		for (InAppError error : values()) {
			if (error.code == responseCode) {
				return error;
			}
		}
		return RESPONSE_ERROR;
	}
}
