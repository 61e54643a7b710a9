package com.ixsadex.flowcontrol.bus.messages;

import com.ixsadex.flowcontrol.bus.BusClientType;

/**
 * Asks the senders of a topic to resume.
 */
public class ResumeTopicSendingMessage extends FlowControlTopicMessage {
  private ResumeTopicSendingMessage() {
  }

  public ResumeTopicSendingMessage(BusClientType busClientType, String topic, String busId) {
    super(busClientType, topic, busId);
  }
}
