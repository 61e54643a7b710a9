package com.ixsadex.connectors.client.pubsub.kafka.topics;

/**
 * The name of a Kafka topic: a local name within a namespace.
 */
public class KafkaTopicName {
  private final String namespace;
  private final String localName;

  KafkaTopicName(String namespace, String localName) {
    this.namespace = namespace;
    this.localName = localName;
  }

  public String getLocalName() {
    return localName;
  }

  /**
   * The topic, as flow control knows it.
   */
  public String getTopic() {
    return toString();
  }

  @Override
  public String toString() {
    return namespace + "." + localName;
  }
}
