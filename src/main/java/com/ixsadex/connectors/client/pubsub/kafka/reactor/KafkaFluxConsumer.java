/*
 * Makes sure the topic exists, subscribes a new consumer, waits for its partitions and moves to
 * their end. It then starts a thread of its own that polls and pushes each value into a multicast
 * sink, which getFlux exposes. close only sets a flag and wakes the consumer. The polling thread
 * then closes the consumer, drops this instance from its cache when a handler is set, and
 * completes or errors the flux. Only records positioned after the marked end reach the flux.
 */
package com.ixsadex.connectors.client.pubsub.kafka.reactor;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaCacheHandler;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaConsumerUtil;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaSupportUtil;

import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;
import reactor.util.concurrent.Queues;

/**
 * Consumes a topic from its end on a thread of its own; the flux emits each record's value.
 */
public class KafkaFluxConsumer<T> {
  private static final Logger logger = LoggerFactory.getLogger(KafkaFluxConsumer.class);
  private static final long PARTITIONS_TIMEOUT_MS = 60000L;

  private final String topic;
  private final KafkaConsumer<String, T> consumer;
  /**
   * The buffer holds Queues.SMALL_BUFFER_SIZE values. false keeps the sink open when its last
   * subscriber cancels, so later subscribers to getFlux still get values.
   */
  private final Sinks.Many<T> sink = Sinks.many().multicast().onBackpressureBuffer(Queues.SMALL_BUFFER_SIZE, false);
  /**
   * Both volatile fields are written by other threads, through close or setCacheHandler, and read
   * by the polling thread.
   */
  private volatile boolean running = true;
  private volatile KafkaCacheHandler<?> cacheHandler;

  public KafkaFluxConsumer(KafkaComponent<KafkaProperties> kafkaComponent, String topic, Properties props,
                           String label) {
    // An empty run id label leaves the thread name without a suffix.
    this(kafkaComponent, topic, props, label, "");
  }

  public KafkaFluxConsumer(KafkaComponent<KafkaProperties> kafkaComponent, String topic, Properties props,
                           String label, String runIdLabel) {
    this.topic = topic;
    KafkaSupportUtil.createTopic(kafkaComponent, topic);
    consumer = new KafkaConsumer<>(props);
    try {
      consumer.subscribe(Collections.singleton(topic));
      // The wait counts the partitions from the settings, not those of the actual topic, so a
      // topic that exists with fewer partitions times out after 60 s. false means the end offsets
      // are not committed.
      KafkaConsumerUtil.waitForPartitionsAndMarkEnd(topic, consumer,
          kafkaComponent.getConfig().prepareNewTopic(topic).numPartitions(), false, PARTITIONS_TIMEOUT_MS);
    } catch (RuntimeException e) {
      // The consumer is closed here because the polling thread that would close it never starts.
      consumer.close();
      throw e;
    }
    // With label fetch and run id label r1, the thread is named consumer-fetch.r1; with an empty
    // run id label it is consumer-fetch.
    new Thread(this::consume, "consumer-" + label + (runIdLabel.isEmpty() ? "" : "." + runIdLabel)).start();
  }

  public Flux<T> getFlux() {
    return sink.asFlux();
  }

  public void setCacheHandler(KafkaCacheHandler<?> cacheHandler) {
    this.cacheHandler = cacheHandler;
  }

  public void close() {
    running = false;
    // KafkaConsumer allows wakeup from any thread; the blocked or next poll throws
    // WakeupException, which ends the loop.
    consumer.wakeup();
  }

  private void consume() {
    RuntimeException failure = null;
    try {
      while (running) {
        ConsumerRecords<String, T> records = consumer.poll(Duration.ofMillis(100));
        for (ConsumerRecord<String, T> record : records) {
          // On FAIL_OVERFLOW while running, waitOnOverflow parks and asks emitNext to retry; other
          // results are left to emitNext's own handling.
          sink.emitNext(record.value(), (signal, result) -> waitOnOverflow(result));
        }
        if (!records.isEmpty()) {
          // Commits the positions reached by this poll once its values have been handed to the
          // sink; an empty poll commits nothing.
          consumer.commitAsync();
        }
      }
    } catch (WakeupException e) {
      // A wakeup is the normal way to stop, so no failure is recorded and the flux completes.
      logger.debug("Closing the consumer of {}", topic);
    } catch (RuntimeException e) {
      logger.error("Consuming {} failed", topic, e);
      failure = e;
    }
    // Closing on the polling thread keeps every use of the consumer, apart from wakeup, on one
    // thread.
    consumer.close();
    // out of the cache before the flux ends, so that whoever sees the end gets a new consumer
    if (cacheHandler != null) {
      cacheHandler.remove(this);
    }
    // A stop through close completes the flux; a RuntimeException from poll, commit or emission is
    // passed on as the flux's error.
    if (failure == null) {
      sink.tryEmitComplete();
    } else {
      sink.tryEmitError(failure);
    }
  }

  private boolean waitOnOverflow(Sinks.EmitResult result) {
    // Returning false ends the retry. Once stopped, the thread no longer waits out a full buffer.
    if (result != Sinks.EmitResult.FAIL_OVERFLOW || !running) {
      return false;
    }
    // Waits about 1 ms before emitNext tries again.
    LockSupport.parkNanos(1_000_000L);
    return true;
  }
}
