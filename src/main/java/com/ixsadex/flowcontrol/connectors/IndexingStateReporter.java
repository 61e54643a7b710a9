/*
 * Keeps the latest TopicStateMessage per topic and logs them on a fixed schedule. The constructor
 * looks up the JVM's bus receiver once; if no bus is set up at that moment it subscribes to
 * nothing and the map stays empty. A new state for a topic replaces the earlier one. startLogging
 * starts the periodic log on a single-thread scheduler, and close stops it and unsubscribes.
 */
package com.ixsadex.flowcontrol.connectors;

import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.bus.BusReceiver;
import com.ixsadex.flowcontrol.bus.BusSubscriber;
import com.ixsadex.flowcontrol.bus.FlowControlBus;
import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;
import com.ixsadex.flowcontrol.bus.messages.TopicStateMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the latest state of each monitored topic from the bus and logs them each period.
 */
public class IndexingStateReporter {
  private static final Logger logger = LoggerFactory.getLogger(IndexingStateReporter.class);
  private final Map<String, TopicStateMessage> states = new ConcurrentHashMap<>();
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  private final BusReceiver busReceiver;
  private long subscriberId;

  public IndexingStateReporter() {
    busReceiver = FlowControlBus.getBusReceiver();
    if (busReceiver != null) {
      // The subscriber sets no session or app id, so it accepts every message; handle keeps only
      // the TopicStateMessage ones.
      subscriberId = busReceiver.subscribe(new BusSubscriber(BusClientType.TOPIC_MONITOR, this::handle));
    }
  }

  private void handle(FlowControlMessage m) {
    if (m instanceof TopicStateMessage) {
      states.put(((TopicStateMessage) m).getTopic(), (TopicStateMessage) m);
    }
  }

  public void startLogging(long periodMs) {
    scheduler.scheduleAtFixedRate(() -> states.values().forEach(s -> logger.info("Topic state {}", s)),
        periodMs, periodMs, TimeUnit.MILLISECONDS);
  }

  public void close() {
    scheduler.shutdownNow();
    if (busReceiver != null) {
      busReceiver.unsubscribe(subscriberId);
    }
  }
}
