package adplay.ir.api;

/**
 * The names of the values held in AdPlayState.config and its file.
 */
public enum ConfigKey {
	neverShowPopup, nextPopup, nextTokenRequest, totalView, nextIndex, nextNotification, requestPeriod,
	ipApi, displayPeriod, laterPeriod, notificationPeriod, pluginVersion, platform
}
