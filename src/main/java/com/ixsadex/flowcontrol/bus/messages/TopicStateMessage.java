/*
 * A topic monitor's report on one topic: produced and consumed totals, the share not yet consumed
 * and whether sending is paused. The fields have no getters and reach readers through the JSON
 * form, as when IndexingStateReporter logs it.
 */
package com.ixsadex.flowcontrol.bus.messages;

import com.ixsadex.flowcontrol.bus.BusClientType;

/**
 * The monitoring state of a topic, sent by its topic monitor.
 */
public class TopicStateMessage extends FlowControlTopicMessage {
  private long totalProduced;
  private long totalConsumed;
  private float percentageNotYetConsumed;
  private boolean paused;

  private TopicStateMessage() {
  }

  public TopicStateMessage(String topic, String busId, long totalProduced, long totalConsumed,
                           float percentageNotYetConsumed, boolean paused) {
    super(BusClientType.TOPIC_MONITOR, topic, busId);
    this.totalProduced = totalProduced;
    this.totalConsumed = totalConsumed;
    this.percentageNotYetConsumed = percentageNotYetConsumed;
    this.paused = paused;
  }
}
