package com.ixsadex.connectors.client.pubsub.kafka.util;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TimeoutException;

/**
 * Helpers of Kafka consumers.
 */
public final class KafkaConsumerUtil {

  private KafkaConsumerUtil() {
  }

  /**
   * Waits until numPartitions partitions of the topic are assigned to the subscribed consumer, then moves to their
   * end and, with commit, commits that end for the consumer group.
   */
  public static void waitForPartitionsAndMarkEnd(String topic, Consumer<?, ?> consumer, int numPartitions,
                                                 boolean commit, long timeoutMs) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    Set<TopicPartition> partitions = Set.of();
    while (partitions.size() < numPartitions) {
      if (System.currentTimeMillis() > deadline) {
        throw new TimeoutException("Only " + partitions.size() + " of " + numPartitions + " partitions of " + topic
                                   + " assigned after " + timeoutMs + " ms");
      }
      consumer.poll(Duration.ofMillis(100));
      partitions = consumer.assignment().stream().filter(p -> p.topic().equals(topic)).collect(Collectors.toSet());
    }
    consumer.seekToEnd(partitions);
    Map<TopicPartition, OffsetAndMetadata> ends = partitions.stream()
        .collect(Collectors.toMap(Function.identity(), p -> new OffsetAndMetadata(consumer.position(p))));
    if (commit) {
      consumer.commitSync(ends);
    }
  }
}
