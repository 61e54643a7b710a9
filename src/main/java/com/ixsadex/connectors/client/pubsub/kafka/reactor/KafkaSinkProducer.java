/*
 * Makes sure the topic exists, opens a producer, and subscribes to a unicast sink, so that each
 * value emitted into getSink is sent with the key from the key function. When the sink completes
 * or errors, the instance leaves its cache and the producer is closed; close does this at most
 * once through an atomic flag.
 */
package com.ixsadex.connectors.client.pubsub.kafka.reactor;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaCacheHandler;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaSupportUtil;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Sinks;

/**
 * Sends each value emitted into its sink to a topic, keyed by the key function.
 */
public class KafkaSinkProducer<T> {
  private static final Logger logger = LoggerFactory.getLogger(KafkaSinkProducer.class);

  /**
   * Unicast allows just the one subscriber made in the constructor; values queue without bound
   * until they are sent.
   */
  private final Sinks.Many<T> sink = Sinks.many().unicast().onBackpressureBuffer();
  private final KafkaProducer<String, T> producer;
  private final AtomicBoolean closed = new AtomicBoolean();
  private volatile KafkaCacheHandler<?> cacheHandler;

  public KafkaSinkProducer(KafkaComponent<KafkaProperties> kafkaComponent, String topic, Properties props) {
    // Every key is null by default, so the producer picks the partition.
    this(kafkaComponent, topic, props, value -> null, "");
  }

  public KafkaSinkProducer(KafkaComponent<KafkaProperties> kafkaComponent, String topic, Properties props,
                           Function<T, String> keyFunction, String runIdLabel) {
    KafkaSupportUtil.createTopic(kafkaComponent, topic);
    producer = new KafkaProducer<>(props);
    sink.asFlux().subscribe(
        value -> producer.send(new ProducerRecord<>(topic, keyFunction.apply(value), value), (metadata, e) -> {
          if (e != null) {
            logger.error("Sending to {} {} failed", topic, runIdLabel, e);
          }
        }),
        e -> end(),
        this::end);
  }

  public Sinks.Many<T> getSink() {
    return sink;
  }

  public void setCacheHandler(KafkaCacheHandler<?> cacheHandler) {
    this.cacheHandler = cacheHandler;
  }

  public void close() {
    // Completing the sink can lead back here through end; the flag turns that second call into a
    // no-op.
    if (closed.compareAndSet(false, true)) {
      sink.tryEmitComplete();
      producer.close();
    }
  }

  private void end() {
    if (cacheHandler != null) {
      cacheHandler.remove(this);
    }
    close();
  }
}
