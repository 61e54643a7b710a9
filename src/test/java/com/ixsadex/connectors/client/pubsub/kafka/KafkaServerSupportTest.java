/*
 * Tests KafkaServerSupport against an embedded broker started once for the class, whose properties
 * use the name test (which begins every topic name here), 2 partitions and a bus period of 200 ms.
 * Each test starts a fresh support and subscribes a topic monitor to the flow control bus, which
 * records messages in a concurrent queue. Helper producers and consumers write and read raw
 * records to check the topics the support uses: requests per plugin, replies, notifications, fetch
 * inputs and fetch outputs per job. The tests also check fetch-input keys, produced and consumed
 * counts on the bus, a new consumer after a parse failure, shutdown, and KafkaJobId equality.
 * Waits are bounded at 60 seconds.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopicName;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopics;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaSupportUtil;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.bus.BusSubscriber;
import com.ixsadex.flowcontrol.bus.FlowControlBus;
import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;
import com.ixsadex.flowcontrol.bus.messages.TotalTopicConsumedMessage;
import com.ixsadex.flowcontrol.bus.messages.TotalTopicProducedMessage;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;
import com.ixsadex.stubs.kafka.KafkaBrokerLauncher;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KafkaServerSupportTest {
  /**
   * Has a fetch result set, the kind the fetch-output test expects counted. OTHER is the empty
   * default instance and is not counted.
   */
  private static final PluginProtos.PluginCall FETCH_RES = PluginProtos.PluginCall.newBuilder()
      .setFetchRes(PluginProtos.FetcherFetchRes.newBuilder()).build();
  private static final PluginProtos.PluginCall OTHER = PluginProtos.PluginCall.getDefaultInstance();

  private static KafkaBrokerLauncher broker;
  private static KafkaComponent<KafkaProperties> component;
  private KafkaServerSupport support;
  /**
   * Filled by the bus subscriber and scanned by await, so it has to be a concurrent queue.
   */
  private final Queue<FlowControlMessage> busMessages = new ConcurrentLinkedQueue<>();

  @BeforeAll
  static void startBroker() throws Exception {
    broker = new KafkaBrokerLauncher();
    KafkaProperties properties = new KafkaProperties(broker.start(0), "test");
    // With two partitions, the read helper assigns every partition so records on either one are
    // found.
    properties.setPartitions(2);
    properties.setBusPeriodMs(200);
    component = new KafkaComponent<>(properties);
  }

  @AfterAll
  static void stopBroker() throws Exception {
    broker.close();
  }

  @BeforeEach
  void start() {
    support = new KafkaServerSupport(new RuntimeContext("rt"), component);
    support.start();
    FlowControlBus.getBusReceiver().subscribe(new BusSubscriber(BusClientType.TOPIC_MONITOR, busMessages::add));
  }

  @AfterEach
  void stop() {
    // The stop test has already stopped the support and set it to null.
    if (support != null) {
      support.stop();
    }
  }

  @Test
  void broadcastsRequestsToTheTopicOfTheId() {
    PluginProtos.ApiCall call = apiCall("item", "");
    // orThrow fails the test if the sink rejects the emission.
    support.getBroadcastSinkProvider().apply("plugin-1").tryEmitNext(call).orThrow();
    List<ConsumerRecord<byte[], byte[]>> records = read("test.requests-plugin-1", 1);
    assertEquals(call, parse(records.get(0)));
  }

  @Test
  void sendsFetchInputsKeyedAndCountedFromTheMarkedEnd() throws Exception {
    KafkaTopicName topicName = KafkaTopics.createFetchInputKafkaTopicName("test", "job2");
    // The topic is created and one record is written before the sink opens. The produced total
    // expected below is 2, not 3, so that earlier record is not counted.
    KafkaSupportUtil.createTopic(component, topicName.toString());
    write(topicName.toString(), new byte[] {1});

    Sinks.Many<PluginProtos.ApiCall> sink = support.getFetchInputSinkProvider().apply(new KafkaJobId("job2", "run"));
    sink.tryEmitNext(apiCall("a", "group")).orThrow();
    sink.tryEmitNext(apiCall("b", "")).orThrow();

    List<ConsumerRecord<String, byte[]>> records = new ArrayList<>();
    try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(
        KafkaClientSupport.getFetchInputsConsumerProps(component, topicName, "other"))) {
      consumer.subscribe(List.of(topicName.toString()));
      await(() -> {
        consumer.poll(Duration.ofMillis(100)).forEach(records::add);
        return records.size() >= 2;
      });
    }
    // Sorting by input id (a before b) removes any dependence on partition order. Item a has fetch
    // group "group" and is keyed by it, while b has an empty group and is keyed by its id.
    assertEquals(List.of(key("group"), key("b")), records.stream()
        .sorted((x, y) -> parse(x).getFetcherFetchReq().getInput().getId()
            .compareTo(parse(y).getFetcherFetchReq().getInput().getId()))
        .map(ConsumerRecord::key).collect(Collectors.toList()));
    await(() -> busMessages.stream().anyMatch(m -> m instanceof TotalTopicProducedMessage p
        && p.getTopic().equals(topicName.getTopic()) && p.getTotalProduced() == 2));
  }

  @Test
  void receivesRepliesAndNotificationsAndRenewsAFailedConsumer() throws Exception {
    // Subscribed before anything is written, so the first reply completes the future.
    var replies = support.getReplies().take(1).collectList().toFuture();
    Flux<PluginProtos.PluginCall> notifications = support.getNotifications();
    // then() completes when the notifications flux ends; the future fails if the flux ends with an
    // error.
    var failed = notifications.then().toFuture();
    write("test.replies", FETCH_RES.toByteArray());
    // 0xff does not parse as a PluginCall, so the notifications flux is expected to end with an
    // error.
    write("test.notifications", new byte[] {(byte) 0xff});
    assertEquals(List.of(FETCH_RES), replies.get(60, TimeUnit.SECONDS));
    assertTrue(failed.handle((v, e) -> e != null).get(60, TimeUnit.SECONDS));

    // A new getNotifications call must receive the next record, which shows a new consumer
    // replaced the failed one.
    var renewed = support.getNotifications().take(1).collectList().toFuture();
    write("test.notifications", OTHER.toByteArray());
    assertEquals(List.of(OTHER), renewed.get(60, TimeUnit.SECONDS));
  }

  @Test
  void receivesFetchOutputsAndCountsFetchResults() throws Exception {
    var outputs = support.getFetchOutputProvider().apply(new KafkaJobId("job4", "run"))
        .take(3).collectList().toFuture();
    for (PluginProtos.PluginCall call : List.of(FETCH_RES, OTHER, FETCH_RES)) {
      write("test.fetch-output-job4", call.toByteArray());
    }
    assertEquals(List.of(FETCH_RES, OTHER, FETCH_RES), outputs.get(60, TimeUnit.SECONDS));
    // Of the three outputs only the two FETCH_RES calls count, giving 2.
    await(() -> busMessages.stream().anyMatch(m -> m instanceof TotalTopicConsumedMessage c
        && c.getTopic().equals("test.fetch-output-job4") && c.getTotalConsumed() == 2));
  }

  @Test
  void stopClosesConsumersProducersAndTheBus() throws Exception {
    // The future completes when replies terminates; get would throw if it ended with an error.
    var replies = support.getReplies().then().toFuture();
    Sinks.Many<PluginProtos.ApiCall> sink = support.getBroadcastSinkProvider().apply("plugin-5");
    support.stop();
    support = null;
    replies.get(60, TimeUnit.SECONDS);
    // After stop, the broadcast sink is terminated and rejects emissions with FAIL_TERMINATED.
    assertEquals(Sinks.EmitResult.FAIL_TERMINATED, sink.tryEmitNext(apiCall("x", "")));
    assertNull(FlowControlBus.getBusSender());
  }

  @Test
  void jobIdsOfOneConfigAreEqualWhateverTheRun() {
    // The run is ignored: the same config with different runs is equal, and the one-argument form
    // hashes the same.
    assertEquals(new KafkaJobId("c", "r1"), new KafkaJobId("c", "r2"));
    assertEquals(new KafkaJobId("c", "r1").hashCode(), new KafkaJobId("c").hashCode());
    assertNotEquals(new KafkaJobId("c"), new KafkaJobId("d"));
  }

  private static PluginProtos.ApiCall apiCall(String id, String fetchGroup) {
    return PluginProtos.ApiCall.newBuilder().setFetcherFetchReq(PluginProtos.FetcherFetchReq.newBuilder()
        .setInput(CommonProtos.FetchItem.Input.newBuilder().setId(id).setFetchGroup(fetchGroup))).build();
  }

  private static String key(String s) {
    // Base64 of the UTF-8 bytes, e.g. "b" (byte 0x62) encodes to "Yg==".
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The checked parse exception is wrapped so this can be called inside the sort comparator.
   */
  private static PluginProtos.ApiCall parse(ConsumerRecord<?, byte[]> record) {
    try {
      return PluginProtos.ApiCall.parseFrom(record.value());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Writes a record with no key. get() blocks until the broker acknowledges it, so the record
   * exists when this returns.
   */
  private static void write(String topic, byte[] value) throws Exception {
    var props = component.getConfig().createProducerProperties("test-writer");
    props.put(KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
    props.put(VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
    try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(props)) {
      producer.send(new ProducerRecord<>(topic, value)).get();
    }
  }

  /**
   * assign and seekToBeginning read existing records on every partition without joining a consumer
   * group. partitionsFor needs the topic to exist already.
   */
  private static List<ConsumerRecord<byte[], byte[]>> read(String topic, int count) {
    var props = component.getConfig().createConsumerProperties("test-reader");
    props.put(KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
    props.put(VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
    List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
    try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props)) {
      List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
          .map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
      consumer.assign(partitions);
      consumer.seekToBeginning(partitions);
      await(() -> {
        consumer.poll(Duration.ofMillis(100)).forEach(records::add);
        return records.size() >= count;
      });
    }
    return records;
  }

  /**
   * Polls every 50 ms and fails the test once 60 seconds pass. nanoTime is used because it is not
   * affected by changes to the wall clock.
   */
  private static void await(BooleanSupplier condition) {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
    while (!condition.getAsBoolean()) {
      assertTrue(System.nanoTime() < deadline, "condition not met in time");
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
