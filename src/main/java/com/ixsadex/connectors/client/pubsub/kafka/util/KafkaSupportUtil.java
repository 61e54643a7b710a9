/*
 * Builds Caffeine loading caches of consumers and producers whose removal listener shuts each
 * removed value down. It also holds the shutdown calls, the client ids, and topic creation that
 * succeeds when the topic already exists. Consumers and producers call createTopic in their
 * constructors, so each cache load makes one admin round trip.
 */
package com.ixsadex.connectors.client.pubsub.kafka.util;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaFluxConsumer;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaSinkProducer;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopicName;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.errors.TopicExistsException;

/**
 * Caches of consumers and producers, their shutdown, their client ids and their topics.
 */
public final class KafkaSupportUtil {

  private KafkaSupportUtil() {
  }

  /**
   * The consumer and producer caches differ only in the bound on their value type; both are built
   * by createCache.
   */
  public static <K, V extends KafkaFluxConsumer<?>> LoadingCache<K, V> createConsumerCache(CacheLoader<K, V> loader,
                                                                                         Consumer<V> shutdown) {
    return createCache(loader, shutdown);
  }

  public static <K, V extends KafkaSinkProducer<?>> LoadingCache<K, V> createProducersCache(CacheLoader<K, V> loader,
                                                                                          Consumer<V> shutdown) {
    return createCache(loader, shutdown);
  }

  private static <K, V> LoadingCache<K, V> createCache(CacheLoader<K, V> loader, Consumer<V> shutdown) {
    // removals run in the removing thread, so that a value is shut down when invalidate returns
    return Caffeine.newBuilder()
        .executor(Runnable::run)
        .<K, V>removalListener((key, value, cause) -> {
          // A removal that carries no value has nothing to shut down.
          if (value != null) {
            shutdown.accept(value);
          }
        })
        .build(loader);
  }

  public static void shutdownConsumer(KafkaFluxConsumer<?> consumer) {
    consumer.close();
  }

  public static void shutdownProducer(KafkaSinkProducer<?> producer) {
    producer.close();
  }

  /**
   * With label fetch-input-consumer, local name fetch-input-c1 and runtime r1, this gives
   * fetch-input-consumer-fetch-input-c1-r1; the namespace is not part of it.
   */
  public static String createConsumerClientId(KafkaTopicName topicName, String label, String runtimeId) {
    return label + "-" + topicName.getLocalName() + "-" + runtimeId;
  }

  /**
   * Same format as the consumer id, so a consumer and a producer with equal label, topic and
   * runtime get the same id.
   */
  public static String createProducerClientId(KafkaTopicName topicName, String label, String runtimeId) {
    return label + "-" + topicName.getLocalName() + "-" + runtimeId;
  }

  /**
   * Creates the topic with the partitions of the settings, unless it exists.
   */
  public static void createTopic(KafkaComponent<KafkaProperties> kafkaComponent, String topic) {
    KafkaProperties config = kafkaComponent.getConfig();
    // A new admin client is made for each call from the producer properties, with client id
    // topic-admin; try-with-resources closes it.
    try (Admin admin = Admin.create(config.createProducerProperties("topic-admin"))) {
      // Blocks until the broker answers, so a constructor that calls this waits on it.
      admin.createTopics(List.of(config.prepareNewTopic(topic))).all().get();
    } catch (ExecutionException e) {
      // An existing topic counts as success even if its partitions differ from the settings; any
      // other cause is thrown unchecked.
      if (!(e.getCause() instanceof TopicExistsException)) {
        throw new IllegalStateException(e.getCause());
      }
    } catch (InterruptedException e) {
      // The interrupt flag is set again before failing, so callers further up still see it.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }
}
