package com.ixsadex.flowcontrol.bus.messages;

import com.ixsadex.flowcontrol.bus.BusClientType;

/**
 * The total a producer has produced to a topic so far; the last one of a producer's monitor is marked.
 */
public class TotalTopicProducedMessage extends FlowControlTopicMessage {
  private long totalProduced;
  private String producerId;
  private boolean lastMessageOfTotalMonitor;

  private TotalTopicProducedMessage() {
  }

  public TotalTopicProducedMessage(BusClientType busClientType, String topic, long totalProduced, String busId,
                                   String producerId) {
    super(busClientType, topic, busId);
    this.totalProduced = totalProduced;
    this.producerId = producerId;
  }

  public long getTotalProduced() {
    return totalProduced;
  }

  public String getProducerId() {
    return producerId;
  }

  public void markLastMessageOfTotalMonitor() {
    this.lastMessageOfTotalMonitor = true;
  }

  public boolean isLastMessageOfTotalMonitor() {
    return lastMessageOfTotalMonitor;
  }
}
