/*
 * Narrows BusSubscriber to a single topic: a message is accepted only if it is a
 * FlowControlTopicMessage with this topic and also passes the inherited session and app id checks.
 */
package com.ixsadex.flowcontrol.bus;

import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;
import com.ixsadex.flowcontrol.bus.messages.FlowControlTopicMessage;

import java.util.function.Consumer;

/**
 * A bus subscriber that receives the messages of one topic only.
 */
public class TopicBusSubscriber extends BusSubscriber {
  private final String topic;

  public TopicBusSubscriber(BusClientType busClientType, String topic, Consumer<FlowControlMessage> handler) {
    super(busClientType, handler);
    this.topic = topic;
  }

  @Override
  protected boolean accepts(FlowControlMessage m) {
    // The topic given to the constructor must not be null, since equals is called on it.
    return m instanceof FlowControlTopicMessage && topic.equals(((FlowControlTopicMessage) m).getTopic())
        && super.accepts(m);
  }
}
