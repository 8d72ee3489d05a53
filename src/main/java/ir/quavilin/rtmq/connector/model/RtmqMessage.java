package ir.quavilin.rtmq.connector.model;

import org.apache.commons.codec.binary.Base64;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

import static ir.quavilin.rtmq.connector.model.RtmqMessageLevel.getByLevel;
import static ir.quavilin.rtmq.connector.model.RtmqMessagePayloadFormat.BASE64;
import static ir.quavilin.rtmq.connector.model.RtmqMessagePayloadFormat.RAW;
import static ir.quavilin.rtmq.connector.model.RtmqMessagePayloadFormat.isBase64;

public class RtmqMessage implements Serializable {
    /**
     * Json generated like this:
     * {@link ir.quavilin.rtmq.connector.model.request.connect.ConnectResponse#messages}
     */
    int format, level;
    long ttl, mid;
    String payload;


    /**
     * Until setPayload is called, payload stays null and format and level stay 0.
     */
    public RtmqMessage(long mid) {
        this.mid = mid;
    }

    public RtmqMessage(long mid, @NotNull RtmqMessageLevel level) {
        this(mid);
        setLevel(level);
    }

    public RtmqMessage(long mid, @NotNull RtmqMessageLevel level, @NotNull String payload) {
        this(mid, level);
        setPayload(payload);
    }

    public RtmqMessage(long mid, @NotNull RtmqMessageLevel level, @NotNull String payload, long ttl) {
        this(mid, level);
        setPayload(payload);
        setTimeToLive(ttl);
    }

    public long getTimeToLive() {
        return ttl;
    }

    public void setTimeToLive(long ttl) {
        this.ttl = ttl;
    }

    public long getMessageId() {
        return mid;
    }

    /**
     * Returns the decoded payload of message.
     * @see #getUndecodedPayload()
     * @return decoded payload of message
     */
    public String getPayload() {
        // Decodes with the platform default charset, which matches the encoding in setPayload only
        // when both run with the same default.
        return RtmqMessagePayloadFormat.isBase64(format) ? new String(Base64.decodeBase64(payload)) : payload;
    }

    /**
     * Returns the undecoded payload, if {@link #format} implies that message is base64, thus this function
     * returns base64 representation of payload.
     * @see #getPayload()
     * @return undecoded payload of message
     */
    public String getUndecodedPayload() {
        return payload;
    }

    /**
     * Sets the payload of message and also setup {@link #format} property
     * @param payload string to send to server
     */
    public void setPayload(@NotNull String payload) {
        // Any line break forces BASE64 so the stored payload holds none; for example "a\nb" is
        // stored as "YQpi". Without a line break the text is kept as is and marked RAW.
        if (payload.contains("\n")) { // message should be base64
            setFormat(BASE64);
            this.payload = Base64.encodeBase64String(payload.getBytes());
        } else {
            setFormat(RAW);
            this.payload = payload;
        }
    }

    public RtmqMessagePayloadFormat getPayloadFormat() {
        return isBase64(format) ? BASE64 :RAW;
    }

    private void setFormat(RtmqMessagePayloadFormat format) {
        this.format = format.getFormat();
    }

    public RtmqMessageLevel getLevel() {
        // Level is held as its int code and mapped back to the enum on each read.
        return getByLevel(level);
    }

    public void setLevel(RtmqMessageLevel level) {
        this.level = level.getLevel();
    }
}
