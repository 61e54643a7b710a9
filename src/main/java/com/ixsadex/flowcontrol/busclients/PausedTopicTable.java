/*
 * Keeps the set of currently paused topics, fed by one bus subscription. handleMessage keeps only
 * topic messages whose topic starts with the prefix filter. It adds the topic on a pause message
 * and removes it on a resume message. isPaused reads the set, and clearTopic drops a topic locally
 * without any bus message. Bus delivery and readers reach the set only through synchronized
 * methods, so the instance lock guards it.
 */
package com.ixsadex.flowcontrol.busclients;

import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.bus.BusReceiver;
import com.ixsadex.flowcontrol.bus.BusSubscriber;
import com.ixsadex.flowcontrol.bus.FlowControlBus;
import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;
import com.ixsadex.flowcontrol.bus.messages.FlowControlTopicMessage;
import com.ixsadex.flowcontrol.bus.messages.PauseTopicSendingMessage;
import com.ixsadex.flowcontrol.bus.messages.ResumeTopicSendingMessage;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class.
 * A table listing the current paused topics.
 *
 * Flow control bus listener. Filter flow control topic messages based on given filter.
 * Updates set of paused topics.
 */
public class PausedTopicTable {
  private static final Logger logger = LoggerFactory.getLogger(PausedTopicTable.class);
  private static PausedTopicTable instance;
  private final String topicPrefixFilter;
  private final BusReceiver busReceiver;
  /**
   * A set, so repeated pause messages collapse: two pauses followed by one resume leave the topic
   * unpaused.
   */
  private final Set<String> pausedTopics;
  private long subscriberId;

  public PausedTopicTable(BusClientType busClientType, String topicPrefixFilter) {
    this.topicPrefixFilter = topicPrefixFilter;
    this.pausedTopics = new HashSet<>();
    busReceiver = FlowControlBus.getBusReceiver();
    if (busReceiver != null) {
      // The subscriber is given no topic, so narrowing by prefix happens in handleMessage.
      this.subscriberId = busReceiver.subscribe(new BusSubscriber(busClientType, this::handleMessage));
    }
    // The most recently created table replaces any previous one as the shared instance.
    instance = this;
  }

  // Returns the latest instance created.
  public static PausedTopicTable getInstance() {
    return instance;
  }

  public void close() {
    if (busReceiver != null) {
      busReceiver.unsubscribe(subscriberId);
    }
  }

  public synchronized boolean isPaused(String topic) {
    return this.pausedTopics.contains(topic);
  }

  /**
   * Only affects this table; a later pause message for the topic adds it again.
   */
  public synchronized void clearTopic(String topic) {
    this.pausedTopics.remove(topic);
  }

  private synchronized void handleMessage(FlowControlMessage m) {
    logger.trace("Handle message {}", m);
    if (m instanceof FlowControlTopicMessage) {
      FlowControlTopicMessage topicMessage = (FlowControlTopicMessage) m;
      String topic = topicMessage.getTopic();
      // E.g. prefix "orders." admits "orders.eu" but not "billing.orders"; other messages leave
      // the set unchanged.
      if (!topic.startsWith(this.topicPrefixFilter)) {
        return;
      }
      if (m instanceof PauseTopicSendingMessage) {
        this.pausedTopics.add(topic);
      } else if (m instanceof ResumeTopicSendingMessage) {
        this.pausedTopics.remove(topic);
      }
    }
  }
}
