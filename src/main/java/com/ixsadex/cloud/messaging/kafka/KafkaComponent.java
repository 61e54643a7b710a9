package com.ixsadex.cloud.messaging.kafka;

/**
 * Access to Kafka through its configuration.
 */
public class KafkaComponent<T> {
  private final T config;

  public KafkaComponent(T config) {
    this.config = config;
  }

  public T getConfig() {
    return config;
  }
}
