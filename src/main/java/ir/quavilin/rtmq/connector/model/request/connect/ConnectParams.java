/*
 * Carries the two connect credentials; Gson writes them under the JSON keys api_token and di, and
 * the setters only assign the public fields.
 */
package ir.quavilin.rtmq.connector.model.request.connect;

import com.google.gson.annotations.SerializedName;

public class ConnectParams {
    /**
     * Api token of the client
     */
    @SerializedName("api_token")
    public String apiToken;

    /**
     * Unique device key
     */
    @SerializedName("di")
    public String uniqueDeviceKey;

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public void setUniqueDeviceKey(String uniqueDeviceKey) {
        this.uniqueDeviceKey = uniqueDeviceKey;
    }
}
