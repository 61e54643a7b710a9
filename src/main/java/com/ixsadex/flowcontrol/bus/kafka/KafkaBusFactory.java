/*
 * Builds this JVM's flow control bus on one Kafka topic and registers it with FlowControlBus, with
 * its BusReceiver as receiver and the bus itself as sender. A new KafkaBus creates the topic
 * through KafkaSupportUtil, opens a string producer and a string consumer, and starts a daemon
 * thread that polls the topic and passes each decoded message to the receiver. Closing goes in a
 * fixed order: the registration is cleared, the BusSender base is closed, the polling thread is
 * woken and joined, and the producer is closed last.
 */
package com.ixsadex.flowcontrol.bus.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaSupportUtil;
import com.ixsadex.flowcontrol.bus.BusReceiver;
import com.ixsadex.flowcontrol.bus.BusSender;
import com.ixsadex.flowcontrol.bus.FlowControlBus;
import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;

/**
 * Makes this JVM's flow control bus on one Kafka topic; each bus reads every message of the topic.
 */
public final class KafkaBusFactory {
  private static final Logger logger = LoggerFactory.getLogger(KafkaBusFactory.class);
  private static final String BUS_TOPIC = "flow-control-bus";
  private static KafkaBus instance;

  private KafkaBusFactory() {
  }

  /**
   * Call closeJVMInstance before creating again: a second call overwrites the field and leaves the
   * earlier bus open.
   */
  public static synchronized void createJVMInstance(String busId, KafkaComponent<KafkaProperties> kafkaComponent) {
    instance = new KafkaBus(busId, kafkaComponent);
    FlowControlBus.setJVMInstance(busId, instance.receiver, instance);
  }

  public static synchronized void closeJVMInstance() {
    // With no instance this does nothing, so closing twice is harmless; the registration is
    // cleared before closing, so code that looks up FlowControlBus meanwhile gets null rather than
    // a bus being shut down.
    if (instance != null) {
      FlowControlBus.setJVMInstance(null, null, null);
      instance.close();
      instance = null;
    }
  }

  private static final class KafkaBus extends BusSender {
    private final BusReceiver receiver = new BusReceiver();
    private final String busId;
    private final String topic;
    private final KafkaProducer<String, String> producer;
    private final KafkaConsumer<String, String> consumer;
    private final Thread thread;

    KafkaBus(String busId, KafkaComponent<KafkaProperties> kafkaComponent) {
      super(kafkaComponent.getConfig().getBusPeriodMs());
      KafkaProperties config = kafkaComponent.getConfig();
      this.busId = busId;
      // With namespace "ns" the topic is "ns-flow-control-bus", so buses that share a namespace
      // share the topic.
      this.topic = config.getConnectorsNamespace() + "-" + BUS_TOPIC;
      KafkaSupportUtil.createTopic(kafkaComponent, topic);
      Properties producerProps = config.createProducerProperties(busId + "-producer");
      producerProps.put(KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
      producerProps.put(VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
      producer = new KafkaProducer<>(producerProps);
      Properties consumerProps = config.createConsumerProperties(busId + "-consumer");
      // Auto commit is off and reading starts at the end set by seekToEnd below, so no committed
      // offset decides where this bus starts.
      consumerProps.put(GROUP_ID_CONFIG, busId);
      consumerProps.put(ENABLE_AUTO_COMMIT_CONFIG, false);
      consumerProps.put(KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
      consumerProps.put(VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
      consumer = new KafkaConsumer<>(consumerProps);
      // Reads every partition from its current end, so that each message sent from now on is received.
      List<TopicPartition> partitions = Collections.emptyList();
      // An empty list makes the loop ask again at once, with no wait, until the topic reports at
      // least one partition.
      while (partitions.isEmpty()) {
        partitions = consumer.partitionsFor(topic).stream()
            .map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
      }
      consumer.assign(partitions);
      consumer.seekToEnd(partitions);
      // seekToEnd is evaluated lazily; asking each position now fixes the end offsets before the
      // thread starts, so nothing sent after the constructor returns is skipped.
      partitions.forEach(consumer::position);
      thread = new Thread(this::receive, "flow-control-bus-" + busId);
      thread.setDaemon(true);
      thread.start();
    }

    @Override
    public void send(FlowControlMessage message) {
      // The producer sends asynchronously and the returned future is not kept, so send returns
      // before the write is acknowledged.
      producer.send(new ProducerRecord<>(topic, busId, message.toJson()));
    }

    /**
     * Runs on the bus thread; the 100 ms poll bounds how long an interrupt goes unnoticed while
     * idle. Messages this bus sent come back to it too, since it reads the whole topic.
     */
    private void receive() {
      try {
        while (!Thread.currentThread().isInterrupted()) {
          for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(100))) {
            try {
              receiver.receive(FlowControlMessage.fromJson(record.value()));
            } catch (JsonProcessingException e) {
              // A record that fails to parse is logged and skipped, so it does not stop the loop.
              logger.warn("Unreadable flow control message {}", record.value(), e);
            }
          }
        }
      } catch (WakeupException e) {
        logger.debug("Bus {} closing", busId);
      } finally {
        // KafkaConsumer permits only wakeup from other threads, so the consumer is closed here on
        // the polling thread.
        consumer.close();
      }
    }

    @Override
    public void close() {
      // Joining before closing the producer means the consumer is closed first; an interrupt
      // during the join is restored and the producer is still closed.
      super.close();
      consumer.wakeup();
      try {
        thread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      producer.close();
    }
  }
}
