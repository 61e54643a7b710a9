package com.ixsadex.flowcontrol.busclients;

import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.bus.BusReceiver;
import com.ixsadex.flowcontrol.bus.BusSender;
import com.ixsadex.flowcontrol.bus.BusSubscriber;
import com.ixsadex.flowcontrol.bus.FlowControlBus;
import com.ixsadex.flowcontrol.bus.TopicBusSubscriber;
import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;
import com.ixsadex.flowcontrol.bus.messages.FlowControlTopicMessage;
import com.ixsadex.flowcontrol.bus.messages.PauseTopicSendingMessage;
import com.ixsadex.flowcontrol.bus.messages.ResumeTopicSendingMessage;
import com.ixsadex.flowcontrol.bus.messages.StartMonitoringMessage;
import com.ixsadex.flowcontrol.bus.messages.TopicStateMessage;
import com.ixsadex.flowcontrol.bus.messages.TotalTopicConsumedMessage;
import com.ixsadex.flowcontrol.bus.messages.TotalTopicProducedMessage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitor the flow of a single topic.
 * Subscribe to consumer and producer progress messages and send pause/resume messages when needed.
 * Send messages from time to time regarding topic monitoring state.
 * This class can handle multiple producers and multiple consumers of the topic.
 * Provide two types of monitoring - one is by fixed values of accumulated produced/consumed backlog, second is
 * by using progress estimation method based on percentages.
 * The latter is done by using cumulative method.
 * Use the latter estimated method only if it's relatively accurate and under control:
 * consumers should send progress periodically and promptly, and the estimation should be more or less accurate.
 * For data of different order of magnitudes or subject to possible spikes, it might be good to use the first
 * fixed backlog method.
 */

public class TopicMonitor {
  private static final Logger logger = LoggerFactory.getLogger(TopicMonitor.class);
  private final Map<String, Long> consumerTotals = new HashMap<>();
  private final Map<String, Long> producerTotals = new HashMap<>();
  private final String topic;
  private final String busId;
  private final String sessionId;
  private long subscriberId;
  private final BusClientType busClientType;
  private boolean pauseState;
  private final BusReceiver busReceiver;
  private final BusSender busSender;
  private long producedAccumulator;
  private final ConsumptionRateMonitor consumptionRateMonitor;
  private boolean monitorByPercentage;
  private boolean reportStatePeriodically;
  private long periodicStateSchedulerId = -1;
  private long periodicPauseResumeSchedulerId = -1;
  private FlowControlTopicMessage currentMessage;
  private final String monitorInfo;
  private long pauseThreshold;
  private long resumeThreshold;
  private long minimalProducedThreshold;
  private float percentagePauseThreshold;
  private float percentageResumeThreshold;
  private boolean startedMonitoring;

  /**
   * Create TopicMonitor initialized to monitor using pause/resume fixed values methodology.
   */
  public TopicMonitor(BusClientType busClientType, String busId, String topic, String sessionId,
                      long pauseThreshold, long resumeThreshold) {
    this(busClientType, busId, topic, sessionId);
    this.pauseThreshold = pauseThreshold;
    this.resumeThreshold = resumeThreshold;
    monitorByPercentage = false;
    setCurrentMessage(false);
    startHandling();
    if (busSender != null) {
      busSender.send(currentMessage);
    }
  }

  /**
   * Create TopicMonitor initialized to monitor using percentages estimated methodology.
   * This option will also report state (periodically by default).
   */
  public TopicMonitor(BusClientType busClientType, String busId, String topic, String sessionId,
                      long minimalProducedThreshold, float percentagePauseThreshold, float percentageResumeThreshold) {
    this(busClientType, busId, topic, sessionId, minimalProducedThreshold, percentagePauseThreshold, percentageResumeThreshold, true);
  }

  /**
   * Create TopicMonitor initialized to monitor using percentages estimated methodology.
   * @param reportStatePeriodically
   *          if this instance will report state periodically.
   */
  public TopicMonitor(BusClientType busClientType, String busId, String topic, String sessionId,
                      long minimalProducedThreshold, float percentagePauseThreshold,
                      float percentageResumeThreshold, boolean reportStatePeriodically) {
    this(busClientType, busId, topic, sessionId);
    this.minimalProducedThreshold = minimalProducedThreshold;
    this.percentagePauseThreshold = percentagePauseThreshold;
    this.percentageResumeThreshold = percentageResumeThreshold;
    monitorByPercentage = true;
    this.reportStatePeriodically = reportStatePeriodically;
    setCurrentMessage(false);
    startHandling();
    if (busSender != null) {
      busSender.send(currentMessage);
    }
  }

  private TopicMonitor(BusClientType busClientType, String busId, String topic, String sessionId) {
    this.busClientType = busClientType;
    this.busId = busId;
    this.topic = topic;
    this.sessionId = sessionId;
    this.monitorInfo = String.format("%s %s",
      topic != null ? "topic: " + topic : "",
      sessionId != null ? "sessionId: " + sessionId : ""
    );
    consumptionRateMonitor = new ConsumptionRateMonitor();
    busReceiver = FlowControlBus.getBusReceiver();
    busSender = FlowControlBus.getBusSender();
  }

  private void startHandling() {
    BusSubscriber subscriber = new TopicBusSubscriber(busClientType, topic, this::handle);
    subscriber.setSessionId(sessionId);
    if (busReceiver != null) {
      this.subscriberId = busReceiver.subscribe(subscriber);
    }
  }

  /**
   * Start monitoring the topic: schedule periodic state and pause/resume messages.
   * Should be called after the implicit call to the constructor.
   */
  public void startMonitoring() {
    if (startedMonitoring) {
      logger.warn("startMonitoring in TopicMonitor for topic {} was already called - ignoring.", topic);
      return;
    }
    logger.info("Topic monitor [{}] starts monitoring", monitorInfo);
    if (busSender != null) {
      if (reportStatePeriodically) {
        this.periodicStateSchedulerId = busSender.schedulePeriodicSend(this::getTopicStateMessage);
      }
      this.periodicPauseResumeSchedulerId = busSender.schedulePeriodicSend(this::sendCurrentMessage);
    }
    this.startedMonitoring = true;
  }

  private synchronized FlowControlMessage getTopicStateMessage() {
    FlowControlMessage m = new TopicStateMessage(this.topic, this.busId, getTotalProduced(), getTotalConsumed(),
        consumptionRateMonitor.getPercentageNotYetConsumed(), this.pauseState);
    logger.trace("Emitting {} ", m);
    return m;
  }

  public void close() {
    if (busReceiver != null) {
      busReceiver.unsubscribe(subscriberId);
    }
    if (busSender != null) {
      if (this.periodicStateSchedulerId != -1) {
        busSender.unSchedulePeriodicSend(this.periodicStateSchedulerId);
      }
      if (this.periodicPauseResumeSchedulerId != -1) {
        busSender.unSchedulePeriodicSend(this.periodicPauseResumeSchedulerId);
      }
    }
  }

  // Updates the per-consumer and per-producer totals from progress messages and recomputes the pause/resume state.
  @SuppressWarnings("java:S3776")
  private synchronized void handle(FlowControlMessage m) {
    logger.trace("Handling {} ", m);
    if (m instanceof StartMonitoringMessage) {
      startMonitoring();
      return;
    }
    // Ignore messages received until startMonitoring was called.
    if (!startedMonitoring) {
      return;
    }

    if (m instanceof TotalTopicConsumedMessage) {
      TotalTopicConsumedMessage message = (TotalTopicConsumedMessage) m;
      this.consumerTotals.put(message.getConsumerId(), message.getTotalConsumed());
      consumptionRateMonitor.setTotalConsumedEstimate(getTotalConsumed());
    } else if (m instanceof TotalTopicProducedMessage) {
      TotalTopicProducedMessage message = (TotalTopicProducedMessage) m;
      // When the producer will finish his monitoring run, accumulate final value and remove the producer's entry from the map.
      if (message.isLastMessageOfTotalMonitor()) {
        this.producedAccumulator += message.getTotalProduced();
        this.producerTotals.remove(message.getProducerId());
      } else {
        this.producerTotals.put(message.getProducerId(), message.getTotalProduced());
      }
      consumptionRateMonitor.setTotalProducedEstimate(getTotalProduced());
    }

    if (this.monitorByPercentage) {
      generateCurrentMessage();
    } else {
      issuePauseResumeByBacklogTotal();
    }
  }

  private void generateCurrentMessage() {
    // When not paused, pause once more than the minimal amount was produced and the not-yet-consumed percentage
    // exceeds the pause threshold.
    if (!this.pauseState && getTotalProduced() > this.minimalProducedThreshold
        && consumptionRateMonitor.getPercentageNotYetConsumed() > this.percentagePauseThreshold) {
      setCurrentMessage(true);
    }
    // When paused, resume if less than percentage threshold is not yet consumed.
    else if (this.pauseState && getTotalProduced() > this.minimalProducedThreshold
        && consumptionRateMonitor.getPercentageNotYetConsumed() < this.percentageResumeThreshold) {
      setCurrentMessage(false);
    }
  }

  private void issuePauseResumeByBacklogTotal() {
    if (!this.pauseState && getTotalProduced() - getTotalConsumed() > this.pauseThreshold) {
      setCurrentMessage(true);
    }
    // When paused, resume when consumer has caught up a certain threshold.
    else if (this.pauseState && getTotalProduced() - getTotalConsumed() < this.resumeThreshold) {
      setCurrentMessage(false);
    }
  }

  private synchronized FlowControlMessage sendCurrentMessage() {
    logger.trace("Emitting {} ", this.currentMessage);
    return this.currentMessage;
  }

  private void setCurrentMessage(boolean pause) {
    this.currentMessage = pause ? new PauseTopicSendingMessage(this.busClientType, this.topic, this.busId)
        : new ResumeTopicSendingMessage(this.busClientType, this.topic, this.busId);
    this.currentMessage.setSessionId(this.sessionId);
    this.pauseState = pause;
  }

  private long getTotalConsumed() {
    return consumerTotals.values().stream().mapToLong(t -> t).sum();
  }

  private long getTotalProduced() {
    return producedAccumulator + producerTotals.values().stream().mapToLong(t -> t).sum();
  }
}
