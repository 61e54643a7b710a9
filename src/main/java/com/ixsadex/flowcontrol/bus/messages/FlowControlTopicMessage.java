package com.ixsadex.flowcontrol.bus.messages;

import com.ixsadex.flowcontrol.bus.BusClientType;

/**
 * A flow control message about one topic, from the bus of the given id.
 */
public abstract class FlowControlTopicMessage extends FlowControlMessage {
  private String topic;
  private String busId;

  protected FlowControlTopicMessage() {
  }

  protected FlowControlTopicMessage(BusClientType busClientType, String topic, String busId) {
    super(busClientType);
    this.topic = topic;
    this.busId = busId;
  }

  public String getTopic() {
    return topic;
  }
}
