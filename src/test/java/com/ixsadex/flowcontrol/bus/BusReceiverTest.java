/*
 * Tests how BusReceiver dispatches messages to three subscribers: one that throws, a plain monitor
 * that records every session id, and a TopicBusSubscriber for topic t, session s and app a. Five
 * messages with differing fields are received, then the topic subscriber is unsubscribed and one
 * more message is received.
 */
package com.ixsadex.flowcontrol.bus;

import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;
import com.ixsadex.flowcontrol.bus.messages.FlowControlTopicMessage;
import com.ixsadex.flowcontrol.bus.messages.TotalTopicProducedMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BusReceiverTest {

  @Test
  void subscribersGetTheMessagesOfTheirTopicSessionAndApp() throws Exception {
    BusReceiver receiver = new BusReceiver();
    List<String> all = new ArrayList<>();
    List<String> matching = new ArrayList<>();
    // Registered first and always throws. The monitor still gets all 6 messages, so one failing
    // subscriber does not stop delivery to the rest.
    receiver.subscribe(new BusSubscriber(BusClientType.TOPIC_MONITOR, m -> {
      throw new IllegalStateException("failing subscriber");
    }));
    receiver.subscribe(new BusSubscriber(BusClientType.TOPIC_MONITOR, m -> all.add(m.getSessionId())));
    BusSubscriber subscriber = new TopicBusSubscriber(BusClientType.TOPIC_CONSUMER, "t",
        m -> matching.add(((FlowControlTopicMessage) m).getTopic() + "/" + m.getSessionId() + "/" + m.getAppId()));
    subscriber.setSessionId("s");
    subscriber.setAppId("a");
    long id = receiver.subscribe(subscriber);
    receiver.receive(message("t", "s", "a"));
    // A message with no session and no app still matches. Topic u, session x and app b each
    // exclude their message.
    receiver.receive(message("t", null, null));
    receiver.receive(message("u", "s", "a"));
    receiver.receive(message("t", "x", "a"));
    receiver.receive(message("t", "s", "b"));
    // After unsubscribing, the last message reaches only the monitor: 6 for all, 2 for matching.
    receiver.unsubscribe(id);
    receiver.receive(message("t", "s", "a"));
    assertEquals(List.of("t/s/a", "t/null/null"), matching);
    assertEquals(6, all.size());
  }

  // Each message crosses the bus as JSON.
  private static FlowControlMessage message(String topic, String sessionId, String appId) throws Exception {
    TotalTopicProducedMessage message = new TotalTopicProducedMessage(BusClientType.TOPIC_PRODUCER, topic, 1, "bus", "p");
    message.setSessionId(sessionId);
    message.setAppId(appId);
    return FlowControlMessage.fromJson(message.toJson());
  }
}
