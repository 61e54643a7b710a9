/*
 * Carries one consumer's running total for a topic together with that consumer's id; the private
 * no-argument constructor is the one Jackson uses when fromJson rebuilds it, setting the fields
 * directly.
 */
package com.ixsadex.flowcontrol.bus.messages;

import com.ixsadex.flowcontrol.bus.BusClientType;

/**
 * The total a consumer has consumed from a topic so far.
 */
public class TotalTopicConsumedMessage extends FlowControlTopicMessage {
  private long totalConsumed;
  private String consumerId;

  private TotalTopicConsumedMessage() {
  }

  public TotalTopicConsumedMessage(BusClientType busClientType, String topic, long totalConsumed, String busId,
                                   String consumerId) {
    super(busClientType, topic, busId);
    this.totalConsumed = totalConsumed;
    this.consumerId = consumerId;
  }

  public long getTotalConsumed() {
    return totalConsumed;
  }

  public String getConsumerId() {
    return consumerId;
  }
}
