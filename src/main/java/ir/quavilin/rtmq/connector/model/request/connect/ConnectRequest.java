/*
 * Builds the client_connect request as one newline-terminated JSON line whose params field holds
 * the connect parameters as an embedded JSON string.
 */
package ir.quavilin.rtmq.connector.model.request.connect;

import ir.quavilin.rtmq.connector.Rtmq;

public class ConnectRequest {
    private final static transient String CLIENT_CONNECT = "client_connect";
    String request;
    String params;
    transient ConnectParams connectParams;

    public ConnectRequest(String apiToken, String udk) {
        request = CLIENT_CONNECT;
        connectParams = new ConnectParams();
        connectParams.setApiToken(apiToken);
        connectParams.setUniqueDeviceKey(udk);
    }

    public String toJsonLine() {
        // params must be set before serializing this object, because Gson skips the transient
        // connectParams.
        params = Rtmq.getGson().toJson(connectParams);
        return Rtmq.getGson().toJson(this) + "\n";
    }
}
