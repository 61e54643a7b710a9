package com.ixsadex.flowcontrol.bus.messages;

import com.ixsadex.flowcontrol.bus.BusClientType;

/**
 * Makes the topic monitor of a topic start monitoring.
 */
public class StartMonitoringMessage extends FlowControlTopicMessage {
  private StartMonitoringMessage() {
  }

  public StartMonitoringMessage(BusClientType busClientType, String topic, String busId) {
    super(busClientType, topic, busId);
  }
}
