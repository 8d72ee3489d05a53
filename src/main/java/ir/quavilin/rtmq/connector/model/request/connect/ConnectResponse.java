/*
 * Gson maps a response's snake_case keys onto these public fields; each inbox entry becomes an
 * RtmqMessage, whose fields are matched by their plain names format, level, ttl, mid and payload.
 */
package ir.quavilin.rtmq.connector.model.request.connect;

import com.google.gson.annotations.SerializedName;

import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.util.List;

public class ConnectResponse {
    @SerializedName("success_status")
    public boolean success;

    @SerializedName("operation_description")
    public String description;

    @SerializedName("broker_address")
    public String buri;

    @SerializedName("client_id")
    public String cid;

    @SerializedName("lw_message")
    public String lwMessage;

    @SerializedName("inbox")
    public List<RtmqMessage> messages;
}
