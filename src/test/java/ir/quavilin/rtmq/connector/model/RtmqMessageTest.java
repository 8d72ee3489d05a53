/*
 * Checks payload handling: a payload with a line break is stored as BASE64 and comes back the same
 * after a round trip through Rtmq's Gson, one without a line break stays RAW, and a message made
 * from an id alone has level NORMAL.
 */
package ir.quavilin.rtmq.connector.model;

import static org.junit.Assert.assertEquals;

import ir.quavilin.rtmq.connector.Rtmq;

import org.junit.Test;

public class RtmqMessageTest {
	@Test
	public void payloadWithALineBreakGoesBase64AndComesBackTheSame() {
		RtmqMessage message = new RtmqMessage(1, RtmqMessageLevel.NORMAL, "a\nb");
		assertEquals(RtmqMessagePayloadFormat.BASE64, message.getPayloadFormat());
		assertEquals("YQpi", message.getUndecodedPayload());
		// The round trip uses the same Gson instance as the client.
		RtmqMessage received = Rtmq.getGson().fromJson(Rtmq.getGson().toJson(message), RtmqMessage.class);
		assertEquals("a\nb", received.getPayload());
		RtmqMessage plain = new RtmqMessage(2, RtmqMessageLevel.URGENT, "ab");
		assertEquals(RtmqMessagePayloadFormat.RAW, plain.getPayloadFormat());
		assertEquals("ab", plain.getPayload());
		// A message without a level reads as the lowest one.
		assertEquals(RtmqMessageLevel.NORMAL, new RtmqMessage(3).getLevel());
	}
}
