/*
 * Builds and caches the Kafka clients that carry calls between this runtime and its plugins: one
 * consumer each for plugin replies and notifications, a consumer per job for fetch output, a
 * producer per job for fetch input, and a producer per id for requests. start must run before any
 * accessor, because it creates the flow-control bus, the indexing state reporter and the five
 * loading caches, and stop closes them again. Public methods hand out Reactor sinks or fluxes
 * taken from the caches, so each client is built by its loader on the first request for a key and
 * reused afterwards. Job keys compare by configId only, so two jobs that differ only in run label
 * share one client.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Strings;
import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaFluxConsumer;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaSinkProducer;
import com.ixsadex.connectors.client.pubsub.kafka.serdes.ApiCallSerializer;
import com.ixsadex.connectors.client.pubsub.kafka.serdes.PluginCallDeserializer;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopicName;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopics;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaConsumerUtil;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaSupportUtil;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.bus.FlowControlBus;
import com.ixsadex.flowcontrol.bus.kafka.KafkaBusFactory;
import com.ixsadex.flowcontrol.busclients.TopicMonitor;
import com.ixsadex.flowcontrol.busclients.TotalConsumedMonitor;
import com.ixsadex.flowcontrol.busclients.TotalProducedMonitor;
import com.ixsadex.flowcontrol.connectors.IndexingStateReporter;
import com.ixsadex.flowcontrol.connectors.PauseGateInfo;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.CLIENT_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;

/**
 * Provides access to the Kafka topics exchanged with plugins, caching the consumers and producers per key.
 */
public class KafkaServerSupport {

  private static final Logger logger = LoggerFactory.getLogger(KafkaServerSupport.class);

  /**
   * Interval in milliseconds passed to the reporter's startLogging; 60000 ms is one minute.
   */
  private static final long TOPIC_STATE_REPORTER_LOGGING_FREQUENCY = 60000L;

  /**
   * The replies and notifications caches each hold a single entry under a fixed key; their loaders
   * ignore the key.
   */
  private static final String REPLIES_KEY = "replies";
  private static final String NOTIFICATION_KEY = "notifications";

  private final RuntimeContext runtimeContext;
  private final KafkaComponent<KafkaProperties> kafkaComponent;

  //  caches
  //  replies from the plugin
  private LoadingCache<String, KafkaFluxConsumer<PluginProtos.PluginCall>> repliesConsumers;
  //  notifications actions from the plugin
  private LoadingCache<String, KafkaFluxConsumer<PluginProtos.PluginCall>> notificationsConsumers;
  //  each plugin output is stored in a separated topic
  private LoadingCache<KafkaJobId, KafkaFluxConsumer<PluginProtos.PluginCall>> fetchOutputConsumers;
  //  each plugin input is stored in a separated topic
  private LoadingCache<KafkaJobId, KafkaSinkProducer<PluginProtos.ApiCall>> fetchInputProducers;
  //  requests sent to the plugins, one topic per id
  private LoadingCache<String, KafkaSinkProducer<PluginProtos.ApiCall>> requestProducers;
  /**
   * Created in start and closed in stop, so it stays null until start has run.
   */
  private IndexingStateReporter indexingStateReporter;

  /**
   * Only stores the collaborators; the caches and the reporter stay null until start runs, so
   * calling an accessor or stop first throws a NullPointerException.
   */
  public KafkaServerSupport(RuntimeContext runtimeContext,
                            KafkaComponent<KafkaProperties> kafkaComponent) {
    this.runtimeContext = runtimeContext;
    this.kafkaComponent = kafkaComponent;
  }

  @PostConstruct
  public void start() {
    logger.info("Starting");
    // A random UUID suffix gives each start a distinct bus name; the bus is created before the
    // caches, so it already exists when the first client is built.
    KafkaBusFactory.createJVMInstance("rpc-service-bus." + UUID.randomUUID(), kafkaComponent);
    indexingStateReporter = new IndexingStateReporter();
    indexingStateReporter.startLogging(TOPIC_STATE_REPORTER_LOGGING_FREQUENCY);
    initProducersAndConsumers();
  }

  @PreDestroy
  public void stop() {
    logger.info("Stopping");
    // The reporter and the bus are closed before the cached clients are shut down.
    indexingStateReporter.close();
    KafkaBusFactory.closeJVMInstance();
    shutdownProducersAndConsumers();
  }

  private void shutdownProducersAndConsumers() {
    //  Close consumers
    repliesConsumers.invalidateAll();
    // invalidateAll evicts every entry, and cleanUp runs pending cache maintenance at once rather
    // than on a later access, so the shutdown callbacks fire during stop.
    repliesConsumers.cleanUp();
    notificationsConsumers.invalidateAll();
    notificationsConsumers.cleanUp();
    fetchOutputConsumers.invalidateAll();
    fetchOutputConsumers.cleanUp();
    // Close producers
    fetchInputProducers.invalidateAll();
    fetchInputProducers.cleanUp();
    requestProducers.invalidateAll();
    requestProducers.cleanUp();
  }

  private void initProducersAndConsumers() {
    // Each cache pairs its loader with a shutdown function, consumers with shutdownConsumer and
    // producers with shutdownProducer.
    repliesConsumers = KafkaSupportUtil.createConsumerCache(this::createRepliesConsumer, KafkaSupportUtil::shutdownConsumer);
    notificationsConsumers = KafkaSupportUtil.createConsumerCache(this::createNotificationsConsumers, KafkaSupportUtil::shutdownConsumer);
    fetchOutputConsumers = KafkaSupportUtil.createConsumerCache(this::createFetchOutputConsumers, KafkaSupportUtil::shutdownConsumer);
    fetchInputProducers = KafkaSupportUtil.createProducersCache(this::createFetchInputProducers, KafkaSupportUtil::shutdownProducer);
    requestProducers = KafkaSupportUtil.createProducersCache(this::createRequestProducers, KafkaSupportUtil::shutdownProducer);
  }

  //  broadcasting
  //  -------------------
  public Function<String, Sinks.Many<PluginProtos.ApiCall>> getBroadcastSinkProvider() {
    // LoadingCache.get returns null if the loader returns null; requireNonNull turns that into an
    // immediate NullPointerException instead of one raised later on getSink.
    return (outputuuid) -> Objects.requireNonNull(requestProducers.get(outputuuid)).getSink();
  }

  // inputs
  // ----------
  public Function<KafkaJobId, Sinks.Many<PluginProtos.ApiCall>> getFetchInputSinkProvider() {
    // Keys compare by configId, so asking with the same configId but another run label returns the
    // producer built for the first label seen.
    return (kafkaJobId) -> Objects.requireNonNull(fetchInputProducers.get(kafkaJobId)).getSink();
  }

  //  Notifications
  //  ------------------
  public Flux<PluginProtos.PluginCall> getNotifications() {
    // share multicasts the single cached flux, so several subscribers use one Kafka subscription,
    // which connects on the first subscriber.
    return Objects.requireNonNull(notificationsConsumers.get(NOTIFICATION_KEY)).getFlux().share();
  }

  // replies
  // ------------
  public Flux<PluginProtos.PluginCall> getReplies() {
    return Objects.requireNonNull(repliesConsumers.get(REPLIES_KEY)).getFlux().share();
  }

  // fetch output
  // ------------------------
  public Function<KafkaJobId, Flux<PluginProtos.PluginCall>> getFetchOutputProvider() {
    // Unlike replies and notifications, the per-job flux is returned without share.
    return (jobId) -> Objects.requireNonNull(fetchOutputConsumers.get(jobId)).getFlux();
  }

  // Notifications from plugin
  // ---------------------------
  private KafkaFluxConsumer<PluginProtos.PluginCall> createNotificationsConsumers(String unused) {
    final String configIdLabel = "plugin-notifications";
    KafkaTopicName topicName = KafkaTopics.createNotificationsKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace());
    KafkaFluxConsumer<PluginProtos.PluginCall> consumer = createCallsFromPluginConsumer(topicName, configIdLabel);
    // The handler gets the cache and this entry's key; the replies consumer is built without one.
    consumer.setCacheHandler(new KafkaCacheHandler<>(notificationsConsumers, NOTIFICATION_KEY));
    return consumer;
  }

  // Consumers
  // ------------------------------
  private KafkaFluxConsumer<PluginProtos.PluginCall> createRepliesConsumer(String unused) {
    final String configIdLabel = "plugin-replies";
    KafkaTopicName topicName = KafkaTopics.createReplyKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace());
    return createCallsFromPluginConsumer(topicName, configIdLabel);
  }

  private KafkaFluxConsumer<PluginProtos.PluginCall> createCallsFromPluginConsumer(final KafkaTopicName topicName,
                                                                                   final String configIdLabel) {
    String topic = topicName.toString();
    Properties props = kafkaComponent.getConfig().createConsumerProperties(configIdLabel);
    props.put(KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getCanonicalName());
    props.put(VALUE_DESERIALIZER_CLASS_CONFIG, PluginCallDeserializer.class.getCanonicalName());
    // The runtime id in the group id, for example "<localName>-consumer-<runtimeId>", puts each
    // runtime in its own consumer group, so every runtime reads all replies and notifications.
    props.put(GROUP_ID_CONFIG, topicName.getLocalName() + "-consumer-" + runtimeContext.getId());
    props.put(CLIENT_ID_CONFIG, KafkaSupportUtil.createConsumerClientId(topicName, "plugins-calls-consumer", runtimeContext.getId()));
    // With auto commit off and reset set to latest, a new group starts at the end of the topic, so
    // calls written before the consumer joins are not delivered.
    props.put(ENABLE_AUTO_COMMIT_CONFIG, false);
    props.put(AUTO_OFFSET_RESET_CONFIG, "latest");
    return new KafkaFluxConsumer<>(kafkaComponent, topic, props, configIdLabel);
  }

  private KafkaFluxConsumer<PluginProtos.PluginCall> createFetchOutputConsumers(KafkaJobId jobId) {
    // The topic name is derived from the namespace and the configId only, so all runs of one
    // config read the same topic.
    KafkaTopicName topicName = KafkaTopics.createFetchOutputKafkaTopicName(
        kafkaComponent.getConfig().getConnectorsNamespace(), jobId.getConfigId());
    String topic = topicName.toString();
    Properties props = kafkaComponent.getConfig().createConsumerProperties("fetch-outputs");
    props.put(KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getCanonicalName());
    props.put(VALUE_DESERIALIZER_CLASS_CONFIG, PluginCallDeserializer.class.getCanonicalName());
    // No runtime id here: runtimes consuming the same job's output join one group, and Kafka
    // splits the topic's partitions among them.
    props.put(GROUP_ID_CONFIG, topicName.getLocalName() + "-consumer");
    props.put(CLIENT_ID_CONFIG, KafkaSupportUtil.createConsumerClientId(topicName, "fetch-output-consumer", runtimeContext.getId()));
    props.put(ENABLE_AUTO_COMMIT_CONFIG, false);
    props.put(AUTO_OFFSET_RESET_CONFIG, "latest");

    //  we want to collect the total of messages consumed by the deserializer
    props.put("fusion.total_deserializer",
              new TotalConsumedMonitor(BusClientType.TOPIC_CONSUMER,
                                       topicName.getTopic(),
                                       jobId.getConfigId(),
                                       jobId.getRunIdLabel().orElse(null)));

    //  parser used to count the consumed fetch results
    props.put("fusion.total_deserializer_parser",
              PluginProtos.PluginCall.newBuilder().setFetchRes(PluginProtos.FetcherFetchRes.newBuilder()).build().getParserForType());

    //  pause gate on the datasource indexing topic
    String indexingTopic = KafkaTopics.createKafkaTopicName(
        kafkaComponent.getConfig().getConnectorsNamespace(), "datasource-" + jobId.getConfigId()).toString();

    //  do not wait more than 30s
    props.put("fusion.pause_gate",
              new PauseGateInfo(BusClientType.TOPIC_CONSUMER, indexingTopic, jobId.getConfigId(), null, 30000L));

    // The consumer is labelled with the topic's local name and the run label, or an empty string
    // when the job has none.
    KafkaFluxConsumer<PluginProtos.PluginCall> consumer = new KafkaFluxConsumer<>(kafkaComponent, topic, props, topicName.getLocalName(), jobId.getRunIdLabel().orElse(""));
    consumer.setCacheHandler(new KafkaCacheHandler<>(fetchOutputConsumers, jobId));
    return consumer;
  }

  // Producers
  // ------------------------------
  private KafkaSinkProducer<PluginProtos.ApiCall> createFetchInputProducers(KafkaJobId jobId) {
    // Fetch input goes to one topic per configId, the counterpart of the fetch output topic above.
    KafkaTopicName topicName = KafkaTopics.createFetchInputKafkaTopicName(
        kafkaComponent.getConfig().getConnectorsNamespace(), jobId.getConfigId());
    String topic = topicName.toString();
    Properties props = kafkaComponent.getConfig().createProducerProperties("fetch-input-producer");
    props.put(CLIENT_ID_CONFIG, KafkaSupportUtil.createProducerClientId(topicName, "fetch-input-producer", runtimeContext.getId()));
    props.put(VALUE_SERIALIZER_CLASS_CONFIG, ApiCallSerializer.class.getCanonicalName());
    props.put(KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getCanonicalName());

    //  monitors the topic so that the connector throughput is limited in terms of messages and bytes
    TopicMonitor topicMonitor = new TopicMonitor(BusClientType.TOPIC_MONITOR, FlowControlBus.getBusId(),
                                                 topicName.getTopic(), jobId.getRunIdLabel().orElse(null),
                                                 20_000_000L, 70f, 30f);
    // Monitoring starts here, before the partition marking below that may fail.
    topicMonitor.startMonitoring();
    props.put("fusion.topic_monitor", topicMonitor);

    //  we want to collect the total of messages produced by the serializer
    props.put("fusion.total_serializer", new TotalProducedMonitor(BusClientType.TOPIC_PRODUCER,
                                                                  topicName.getTopic(),
                                                                  jobId.getConfigId(),
                                                                  jobId.getRunIdLabel().orElse(null)));
    // Each ApiCall is keyed by getOrderingKey, so records sharing a fetch group or item id get the
    // same key.
    KafkaSinkProducer<PluginProtos.ApiCall> producer = new KafkaSinkProducer<>(kafkaComponent, topic, props,
                                                                               (apicall) -> getOrderingKey(apicall),
                                                                               jobId.getRunIdLabel().orElse(""));
    producer.setCacheHandler(new KafkaCacheHandler<>(fetchInputProducers, jobId));

    try {
      // Runs inside the cache loader; if it throws, the exception leaves the loader, so get fails
      // and the cache stores no entry for this job.
      markPartitionsWithCommit(topicName);
    } catch (RuntimeException e) {
      //  not cached: close the producer, and its topic monitor with it, without touching the loading cache
      producer.setCacheHandler(null);
      producer.close();
      throw e;
    }

    return producer;
  }

  private void markPartitionsWithCommit(KafkaTopicName topic) {
    // The partition count comes from the topic settings prepared for this name and tells the wait
    // below how many partitions to expect.
    final int numPartitions = kafkaComponent.getConfig().prepareNewTopic(topic.toString()).numPartitions();
    Properties props = KafkaClientSupport.getFetchInputsConsumerProps(kafkaComponent, topic, runtimeContext.getId());
    // A short-lived consumer with the fetch-input consumer properties; try-with-resources closes
    // it even when waiting fails.
    try (KafkaConsumer<String, PluginProtos.ApiCall> consumer = new KafkaConsumer<>(props)) {
      consumer.subscribe(Collections.singleton(topic.toString()));
      // The timeout is 5 × 60 × 1000 = 300000 ms, five minutes.
      KafkaConsumerUtil.waitForPartitionsAndMarkEnd(topic.toString(), consumer, numPartitions, true, 5 * 60 * 1000L);
    }
  }

  /**
   * Request producers get neither an ordering key function, a cache handler nor flow-control
   * monitors, unlike fetch input producers.
   */
  private KafkaSinkProducer<PluginProtos.ApiCall> createRequestProducers(String id) {
    KafkaTopicName topicName = KafkaTopics.createRequestKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), id);
    String topic = topicName.toString();
    Properties props = kafkaComponent.getConfig().createProducerProperties("server-requests-producer");
    props.put(CLIENT_ID_CONFIG, KafkaSupportUtil.createProducerClientId(topicName, "requests-producer", runtimeContext.getId()));
    props.put(VALUE_SERIALIZER_CLASS_CONFIG, ApiCallSerializer.class.getCanonicalName());
    props.put(KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getCanonicalName());
    return new KafkaSinkProducer<>(kafkaComponent, topic, props);
  }

  private String getOrderingKey(PluginProtos.ApiCall apiCall) {
    // Only calls carrying a fetch request with an input get a key; every other call falls through
    // to the warning and null.
    if (apiCall.hasFetcherFetchReq() && apiCall.getFetcherFetchReq().hasInput()) {
      CommonProtos.FetchItem.Input input = apiCall.getFetcherFetchReq().getInput();
      //  the fetchGroup, when set, is the ordering key
      String fetchGroup = input.getFetchGroup();
      byte[] orderingKey;
      // Protobuf string getters return an empty string when unset, so this test also covers a
      // fetch group that was never set.
      if (!Strings.isNullOrEmpty(fetchGroup)) {
        logger.debug("fetchGroup={} for id={}", fetchGroup, input.getId());
        // The fetch group wins over the item id, so all items of one group share a key whatever
        // their ids.
        orderingKey = fetchGroup.getBytes(StandardCharsets.UTF_8);
      }
      else {
        //  otherwise the item id is the key, so the same item ends up on the same partition to preserve order
        orderingKey = input.getId().getBytes(StandardCharsets.UTF_8);
      }
      // The UTF-8 bytes are Base64-encoded to form the key; for example fetchGroup "g1" gives
      // bytes 0x67 0x31 and the key "ZzE=".
      return Base64.getEncoder().encodeToString(orderingKey);
    }
    else {
      // The caller receives a null key for such a call.
      logger.warn("Received ApiCall without a FetchInput; this shouldn't happen.");
      return null;
    }
  }

}
