/*
 * Counts how much one consumer has taken from a topic and reports it. Callers add deltas with
 * addToTotal, and the bus sender calls getTotalMessage on its periodic schedule to build a message
 * carrying the running total. close stops the periodic send.
 */
package com.ixsadex.flowcontrol.busclients;

import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.bus.BusSender;
import com.ixsadex.flowcontrol.bus.FlowControlBus;
import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;
import com.ixsadex.flowcontrol.bus.messages.TotalTopicConsumedMessage;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The total consumed so far is accumulated and sent periodically.
 */
public class TotalConsumedMonitor {
  private static final Logger logger = LoggerFactory.getLogger(TotalConsumedMonitor.class);
  /**
   * Cumulative, not a delta. TopicMonitor stores the latest value per consumer, so a lost report
   * is made good by the next one.
   */
  private long currentTotal;
  private final BusClientType busClientType;
  private final String topic;
  private final String appId;
  private final String sessionId;
  private long schedulerId;
  private final BusSender busSender;
  private final String consumerId;

  public TotalConsumedMonitor(BusClientType busClientType, String topic, String appId, String sessionId) {
    this.busClientType = busClientType;
    this.topic = topic;
    this.appId = appId;
    this.sessionId = sessionId;
    // The random part gives each instance its own id, so several consumers on one bus are summed
    // separately rather than overwriting each other.
    this.consumerId = FlowControlBus.getBusId() + "." + UUID.randomUUID();
    this.busSender = FlowControlBus.getBusSender();
    if (this.busSender != null) {
      // The message is built at send time, so each send carries the total as it stands then.
      this.schedulerId = busSender.schedulePeriodicSend(this::getTotalMessage);
    }
  }

  public void close() {
    if (this.busSender != null) {
      this.busSender.unSchedulePeriodicSend(this.schedulerId);
    }
  }

  public void addToTotal(long delta) {
    this.currentTotal += delta;
  }

  private FlowControlMessage getTotalMessage() {
    TotalTopicConsumedMessage message = new TotalTopicConsumedMessage(this.busClientType, this.topic,
        this.currentTotal, FlowControlBus.getBusId(), this.consumerId);
    message.setAppId(this.appId);
    message.setSessionId(this.sessionId);
    logger.trace("Emitting {} ", message);
    return message;
  }
}
