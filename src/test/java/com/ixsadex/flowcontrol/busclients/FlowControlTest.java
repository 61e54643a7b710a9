/*
 * Integration tests of flow control over a Kafka-backed bus. A broker started in process carries
 * the messages, and one JVM-wide bus instance is created before all tests. A subscriber on the
 * TOPIC_MONITOR channel records each message's string form in seen. Tests change producer and
 * consumer totals or send pause, resume and start-monitoring messages, then poll with await until
 * the expected pause state, log line or recorded message appears. The bus and seen are shared by
 * every test, and each test works on topic names of its own.
 */
package com.ixsadex.flowcontrol.busclients;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.flowcontrol.bus.BusSubscriber;
import com.ixsadex.flowcontrol.bus.FlowControlBus;
import com.ixsadex.flowcontrol.bus.kafka.KafkaBusFactory;
import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;
import com.ixsadex.flowcontrol.bus.messages.PauseTopicSendingMessage;
import com.ixsadex.flowcontrol.bus.messages.ResumeTopicSendingMessage;
import com.ixsadex.flowcontrol.bus.messages.StartMonitoringMessage;
import com.ixsadex.flowcontrol.connectors.IndexingStateReporter;
import com.ixsadex.flowcontrol.connectors.PauseGateInfo;
import com.ixsadex.stubs.kafka.KafkaBrokerLauncher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixsadex.flowcontrol.bus.BusClientType.TOPIC_CONSUMER;
import static com.ixsadex.flowcontrol.bus.BusClientType.TOPIC_MONITOR;
import static com.ixsadex.flowcontrol.bus.BusClientType.TOPIC_PRODUCER;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowControlTest {
  /**
   * Started once in startBus on a free port, and closed last in stopBus.
   */
  private static final KafkaBrokerLauncher broker = new KafkaBrokerLauncher();
  /**
   * The TOPIC_MONITOR subscriber appends here while tests scan the list, hence the copy-on-write
   * list.
   */
  private static final List<String> seen = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void startBus() throws Exception {
    KafkaProperties config = new KafkaProperties(broker.start(0), "test");
    config.setBusPeriodMs(100);
    KafkaBusFactory.createJVMInstance("bus-" + UUID.randomUUID(), new KafkaComponent<>(config));
    FlowControlBus.getBusReceiver().subscribe(new BusSubscriber(TOPIC_MONITOR, m -> seen.add(m.toString())));
  }

  @AfterAll
  static void stopBus() throws Exception {
    // The bus is closed while the broker it connects to is still running.
    KafkaBusFactory.closeJVMInstance();
    broker.close();
  }

  @Test
  void topicMonitorPausesAndResumesByBacklog() {
    // Going by the waits below, 150 - 10 = 140 unconsumed passes 100 and pauses the topic, and 150
    // - 140 = 10 is under 20 and resumes it.
    new TopicMonitor(TOPIC_MONITOR, busId(), "backlog", "s1", 100, 20).startMonitoring();
    PausedTopicTable table = new PausedTopicTable(TOPIC_PRODUCER, "backlog");
    TotalProducedMonitor producer = new TotalProducedMonitor(TOPIC_PRODUCER, "backlog", "app", "s1");
    TotalConsumedMonitor consumer = new TotalConsumedMonitor(TOPIC_CONSUMER, "backlog", "app", "s1");
    producer.addToTotal(150);
    consumer.addToTotal(10);
    await(() -> table.isPaused("backlog"));
    consumer.addToTotal(130);
    await(() -> !table.isPaused("backlog"));
    // the producer's last total stays in the accumulated total: 150 + 95 - 140 is past the pause threshold
    producer.markLastMessage();
    // Waits until a message for this topic, flagged as the last of a total monitor, reaches the
    // monitor channel.
    await(() -> anyHas(seen, "\"topic\":\"backlog\"", "\"lastMessageOfTotalMonitor\":true"));
    new TotalProducedMonitor(TOPIC_PRODUCER, "backlog", "second").addToTotal(95);
    await(() -> table.isPaused("backlog"));
  }

  @Test
  void topicMonitorPausesAndResumesByPercentageAndReportsState() {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // System.err is swapped, with autoflush, before the reporter starts so that awaitState can
    // find its state lines in log; the finally block restores it before closing the reporter.
    System.setErr(new PrintStream(log, true));
    IndexingStateReporter reporter = new IndexingStateReporter();
    reporter.startLogging(100);
    try {
      // The waits trace as follows: 50 produced with none consumed stays unpaused, and 200 with
      // none consumed pauses. With 100 consumed, 50% is left, which lies between 30 and 70, so the
      // topic stays paused. With 150 consumed, 25% is left and the topic resumes.
      new TopicMonitor(TOPIC_MONITOR, busId(), "percent", null, 100, 70f, 30f).startMonitoring();
      TotalProducedMonitor producer = new TotalProducedMonitor(TOPIC_PRODUCER, "percent", "app", null);
      TotalConsumedMonitor consumer = new TotalConsumedMonitor(TOPIC_CONSUMER, "percent", "app", null);
      producer.addToTotal(50);
      awaitState(log, "\"totalProduced\":50,", "\"paused\":false");
      producer.addToTotal(150);
      awaitState(log, "\"totalProduced\":200,", "\"totalConsumed\":0,", "\"paused\":true");
      consumer.addToTotal(100);
      awaitState(log, "\"totalConsumed\":100,", "\"percentageNotYetConsumed\":50.0", "\"paused\":true");
      consumer.addToTotal(50);
      awaitState(log, "\"totalConsumed\":150,", "\"paused\":false");
    } finally {
      System.setErr(err);
      reporter.close();
    }
  }

  @Test
  void startMonitoringMessageStartsAMonitorThatIgnoredEarlierMessages() {
    // This monitor is not started, so the 150 from early must go uncounted.
    new TopicMonitor(TOPIC_MONITOR, busId(), "late", null, 100, 70f, 30f);
    TotalProducedMonitor early = new TotalProducedMonitor(TOPIC_PRODUCER, "late", "early");
    early.addToTotal(150);
    early.markLastMessage();
    await(() -> anyHas(seen, "\"topic\":\"late\"", "\"lastMessageOfTotalMonitor\":true"));
    sendAndSync(new StartMonitoringMessage(TOPIC_MONITOR, "late", busId()));
    new TotalProducedMonitor(TOPIC_PRODUCER, "late", "later").addToTotal(60);
    // A total of 60 rather than 210 shows the earlier 150 was ignored.
    await(() -> anyHas(seen, "TopicStateMessage", "\"topic\":\"late\"", "\"totalProduced\":60,"));
  }

  @Test
  void pauseGateNapsWhileItsTopicIsPaused() {
    // pauseIfNeeded must block for at least 2000 ms while 'gated' is paused for this gate's app;
    // messages without setAppId count for that app.
    PauseGate gate = new PauseGateInfo(TOPIC_CONSUMER, "gated", "app", null, 2000L).createPauseGate();
    sendAndSync(new PauseTopicSendingMessage(TOPIC_MONITOR, "gated", busId()));
    assertTrue(napMillis(gate) >= 2000);
    PauseTopicSendingMessage otherApp = new PauseTopicSendingMessage(TOPIC_MONITOR, "gated", busId());
    otherApp.setAppId("other-app");
    // A resume of 'gated', a pause of another topic and a pause of 'gated' for another app must
    // not make the gate nap.
    sendAndSync(new ResumeTopicSendingMessage(TOPIC_MONITOR, "gated", busId()),
        new PauseTopicSendingMessage(TOPIC_MONITOR, "other", busId()), otherApp);
    assertTrue(napMillis(gate) < 2000);
    gate.close();
    // Once closed, the gate ignores pauses of its topic.
    sendAndSync(new PauseTopicSendingMessage(TOPIC_MONITOR, "gated", busId()));
    assertTrue(napMillis(gate) < 2000);
  }

  @Test
  void pausedTopicTableFollowsTheTopicsUnderItsPrefix() {
    // Only topics starting with 'ds-' are tracked, so 'other-a' stays unpaused; clearTopic
    // unpauses a topic locally without a bus message.
    PausedTopicTable table = new PausedTopicTable(TOPIC_PRODUCER, "ds-");
    sendAndSync(new PauseTopicSendingMessage(TOPIC_MONITOR, "ds-a", busId()),
        new PauseTopicSendingMessage(TOPIC_MONITOR, "ds-b", busId()),
        new PauseTopicSendingMessage(TOPIC_MONITOR, "other-a", busId()));
    assertTrue(table.isPaused("ds-a") && table.isPaused("ds-b"));
    assertFalse(table.isPaused("other-a"));
    sendAndSync(new ResumeTopicSendingMessage(TOPIC_MONITOR, "ds-a", busId()));
    table.clearTopic("ds-b");
    assertFalse(table.isPaused("ds-a") || table.isPaused("ds-b"));
  }

  private static String busId() {
    return FlowControlBus.getBusId();
  }

  private static long napMillis(PauseGate gate) {
    long start = System.nanoTime();
    gate.pauseIfNeeded();
    // For example, 2,000,400,000 ns gives 2000 ms.
    return (System.nanoTime() - start) / 1_000_000;
  }

  // Sends the messages, then waits until the bus has handed them to every subscriber.
  private static void sendAndSync(FlowControlMessage... messages) {
    Arrays.stream(messages).forEach(FlowControlBus.getBusSender()::send);
    // A fresh topic name cannot match any earlier entry in seen; the check expects a message's
    // string form to contain its topic.
    String marker = "marker-" + UUID.randomUUID();
    FlowControlBus.getBusSender().send(new StartMonitoringMessage(TOPIC_MONITOR, marker, busId()));
    await(() -> anyHas(seen, marker));
  }

  private static void awaitState(ByteArrayOutputStream log, String... parts) {
    // Two fixed parts are appended, so 2 parts become 4, and only state lines of the 'percent'
    // topic match.
    String[] stateParts = Arrays.copyOf(parts, parts.length + 2);
    stateParts[parts.length] = "Topic state";
    stateParts[parts.length + 1] = "\"topic\":\"percent\"";
    // The log is re-read on each poll, and all parts must sit in one line, so values from
    // different reports never combine.
    await(() -> anyHas(List.of(log.toString().split("\n")), stateParts));
  }

  private static boolean anyHas(List<String> lines, String... parts) {
    return lines.stream().anyMatch(line -> Arrays.stream(parts).allMatch(line::contains));
  }

  private static void await(BooleanSupplier condition) {
    // Polls every 20 ms for up to 30 seconds, then fails the test; an interrupt ends the wait with
    // IllegalStateException.
    long end = System.nanoTime() + 30_000_000_000L;
    while (!condition.getAsBoolean()) {
      assertTrue(System.nanoTime() < end, "condition not met in time");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
