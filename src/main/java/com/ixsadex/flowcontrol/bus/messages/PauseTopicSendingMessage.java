package com.ixsadex.flowcontrol.bus.messages;

import com.ixsadex.flowcontrol.bus.BusClientType;

/**
 * Asks the senders of a topic to pause.
 */
public class PauseTopicSendingMessage extends FlowControlTopicMessage {
  private PauseTopicSendingMessage() {
  }

  public PauseTopicSendingMessage(BusClientType busClientType, String topic, String busId) {
    super(busClientType, topic, busId);
  }
}
