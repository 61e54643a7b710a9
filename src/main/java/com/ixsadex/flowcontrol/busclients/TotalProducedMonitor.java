/*
 * Counts what a producer has written to a topic and reports the running total on the bus sender's
 * periodic schedule. It ends with a handshake: after markLastMessage, the next periodic message is
 * marked as last, and later calls return null. On a last message TopicMonitor adds the total to
 * its accumulator and drops the producer's entry, so the amount stays counted after the producer
 * stops. close stops the schedule.
 */
package com.ixsadex.flowcontrol.busclients;

import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.bus.BusSender;
import com.ixsadex.flowcontrol.bus.FlowControlBus;
import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;
import com.ixsadex.flowcontrol.bus.messages.TotalTopicProducedMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The total produced so far is accumulated and sent periodically.
 */
public class TotalProducedMonitor {
  private static final Logger logger = LoggerFactory.getLogger(TotalProducedMonitor.class);
  private static final String RUN_ID_MARKER = ".run-id.";
  private long currentTotal;
  private final BusClientType busClientType;
  private final String topic;
  private final String appId;
  private final String sessionId;
  private long schedulerId;
  private final BusSender busSender;
  private boolean sendLastMessage;
  private boolean lastMessageSent;
  private String producerId; // Identifies the producer.

  public TotalProducedMonitor(BusClientType busClientType, String topic, String appId, String sessionId) {
    this.busClientType = busClientType;
    this.topic = topic;
    this.appId = appId;
    this.sessionId = sessionId;
    this.busSender = FlowControlBus.getBusSender();
    if (this.busSender != null) {
      this.schedulerId = busSender.schedulePeriodicSend(this::getTotalMessage);
    }
  }

  // Uses the given producer id instead of one derived from the bus id.
  public TotalProducedMonitor(BusClientType busClientType, String topic, String producerId) {
    // appId and sessionId stay null, so messages carry neither and the id comes only from the
    // argument.
    this(busClientType, topic, null, null);
    this.producerId = producerId;
  }

  public void close() {
    if (this.busSender != null) {
      this.busSender.unSchedulePeriodicSend(this.schedulerId);
    }
  }

  public void addToTotal(long delta) {
    this.currentTotal += delta;
  }

  public void markLastMessage() {
    this.sendLastMessage = true;
  }

  private FlowControlMessage getTotalMessage() {
    if (this.lastMessageSent) {
      return null;
    }
    // The id is resolved at the first send, e.g. bus id "b1" and session "s9" give "b1.run-id.s9".
    // Without a session it is just the bus id, so such monitors on one bus report under the same
    // id.
    if (this.producerId == null) {
      this.producerId = this.sessionId != null ? FlowControlBus.getBusId() + RUN_ID_MARKER + this.sessionId
          : FlowControlBus.getBusId();
    }
    TotalTopicProducedMessage message = new TotalTopicProducedMessage(this.busClientType,
        this.topic, this.currentTotal, FlowControlBus.getBusId(), this.producerId);
    // The flag is set after the message is built, so this last message is still returned before
    // later calls yield null.
    if (this.sendLastMessage) {
      message.markLastMessageOfTotalMonitor();
      this.lastMessageSent = true;
    }
    message.setAppId(this.appId);
    message.setSessionId(this.sessionId);
    logger.trace("Emitting {} ", message);
    return message;
  }
}
