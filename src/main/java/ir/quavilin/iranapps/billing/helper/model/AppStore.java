package ir.quavilin.iranapps.billing.helper.model;

/**
 * The stores whose billing service the helper binds. The code is what the results report as
 * iab_provider_code.
 */
public enum AppStore {
	IRANAPPS(1, "ir.iranapps.store", "ir.iranapps.store.billing.InAppBillingService.BIND");

	private final int code;
	private final String packageName;
	private final String bindAction;

	AppStore(int code, String packageName, String bindAction) {
		this.code = code;
		this.packageName = packageName;
		this.bindAction = bindAction;
	}

	public int getCode() {
		return code;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getBindAction() {
		return bindAction;
	}

	/**
	 * Returns null for a code no store has.
	 */
	public static AppStore getByCode(int code) {
		for (AppStore store : values()) {
			if (store.code == code) {
				return store;
			}
		}
		return null;
	}
}
