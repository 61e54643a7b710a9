/*
 * Holds the connection and topic settings, and hands out new client Properties and NewTopic specs
 * built from them. Partitions and replication default to 1 and the bus period to 1000 ms. A setter
 * changes only what later calls build, because nothing built earlier is updated.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import java.util.Properties;

import org.apache.kafka.clients.admin.NewTopic;

import static org.apache.kafka.clients.CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.CommonClientConfigs.CLIENT_ID_CONFIG;

/**
 * The Kafka settings of the connectors: bootstrap servers, namespace of the topics, their partitions and replication,
 * and the period of the flow control bus.
 */
public class KafkaProperties {
  private final String bootstrapServers;
  private final String connectorsNamespace;
  private int partitions = 1;
  private short replicationFactor = 1;
  private long busPeriodMs = 1000L;

  public KafkaProperties(String bootstrapServers, String connectorsNamespace) {
    this.bootstrapServers = bootstrapServers;
    this.connectorsNamespace = connectorsNamespace;
  }

  public String getConnectorsNamespace() {
    return connectorsNamespace;
  }

  public void setPartitions(int partitions) {
    this.partitions = partitions;
  }

  public void setReplicationFactor(short replicationFactor) {
    this.replicationFactor = replicationFactor;
  }

  public long getBusPeriodMs() {
    return busPeriodMs;
  }

  public void setBusPeriodMs(long busPeriodMs) {
    this.busPeriodMs = busPeriodMs;
  }

  /**
   * Consumer and producer properties share one base: the bootstrap servers plus the label as
   * client id. Callers add everything else.
   */
  public Properties createConsumerProperties(String label) {
    return createClientProperties(label);
  }

  public Properties createProducerProperties(String label) {
    return createClientProperties(label);
  }

  private Properties createClientProperties(String label) {
    // A new Properties is made on each call, so a caller can change its copy without touching
    // anyone else's.
    Properties props = new Properties();
    props.put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    props.put(CLIENT_ID_CONFIG, label);
    return props;
  }

  /**
   * Partitions and replication factor are read at call time, so they must be set before the topics
   * are created.
   */
  public NewTopic prepareNewTopic(String topic) {
    return new NewTopic(topic, partitions, replicationFactor);
  }
}
