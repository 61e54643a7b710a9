/*
 * Runs KafkaServerSupport as a standalone process. It reads its settings from system properties,
 * uses a random UUID as runtime id, starts the support, then adds a shutdown hook that stops it.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.plugin.RuntimeContext;

import java.util.UUID;

/**
 * Starts KafkaServerSupport as its container does, and stops it at shutdown. Settings (system properties):
 * kafka.bootstrap.servers (127.0.0.1:9092) and kafka.namespace (connectors).
 */
public final class KafkaServerSupportMain {

  private KafkaServerSupportMain() {
  }

  public static void main(String[] args) throws InterruptedException {
    KafkaProperties properties = new KafkaProperties(System.getProperty("kafka.bootstrap.servers", "127.0.0.1:9092"),
                                                     System.getProperty("kafka.namespace", "connectors"));
    KafkaServerSupport kafkaServerSupport = new KafkaServerSupport(new RuntimeContext(UUID.randomUUID().toString()),
                                                                   new KafkaComponent<>(properties));
    kafkaServerSupport.start();
    // The hook is added only after start returns, so if start throws, no hook is left behind.
    Runtime.getRuntime().addShutdownHook(new Thread(kafkaServerSupport::stop));
    // Joining the current thread never returns on its own, which keeps main alive until the JVM
    // shuts down and the hook runs.
    Thread.currentThread().join();
  }
}
