/*
 * Builds, within one namespace, the topic names for per-id requests, shared replies and
 * notifications, and per-config fetch input and output. Namespace connectors and config id c1 give
 * connectors.fetch-input-c1.
 */
package com.ixsadex.connectors.client.pubsub.kafka.topics;

/**
 * The names of the topics exchanged between the server and the plugins.
 */
public final class KafkaTopics {

  private KafkaTopics() {
  }

  public static KafkaTopicName createKafkaTopicName(String namespace, String name) {
    return new KafkaTopicName(namespace, name);
  }

  /**
   * Ids are appended as given, so the result must still be a legal Kafka topic name.
   */
  public static KafkaTopicName createRequestKafkaTopicName(String namespace, String id) {
    return createKafkaTopicName(namespace, "requests-" + id);
  }

  public static KafkaTopicName createReplyKafkaTopicName(String namespace) {
    return createKafkaTopicName(namespace, "replies");
  }

  public static KafkaTopicName createNotificationsKafkaTopicName(String namespace) {
    return createKafkaTopicName(namespace, "notifications");
  }

  public static KafkaTopicName createFetchInputKafkaTopicName(String namespace, String configId) {
    return createKafkaTopicName(namespace, "fetch-input-" + configId);
  }

  public static KafkaTopicName createFetchOutputKafkaTopicName(String namespace, String configId) {
    return createKafkaTopicName(namespace, "fetch-output-" + configId);
  }
}
