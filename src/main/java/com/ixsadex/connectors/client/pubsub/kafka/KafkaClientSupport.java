/*
 * Builds the consumer properties for reading fetch inputs. It starts from the bootstrap servers
 * and client id that KafkaProperties sets, then adds string keys, raw byte values, one group per
 * topic and one client id per runtime.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopicName;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaSupportUtil;

import java.util.Properties;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.CLIENT_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;

/**
 * The properties of the Kafka clients of the plugins.
 */
public final class KafkaClientSupport {

  private KafkaClientSupport() {
  }

  /**
   * The properties of the consumer group that reads the fetch inputs of a topic; values are the serialized ApiCalls.
   */
  public static Properties getFetchInputsConsumerProps(KafkaComponent<KafkaProperties> kafkaComponent,
                                                       KafkaTopicName topicName, String runtimeId) {
    Properties props = kafkaComponent.getConfig().createConsumerProperties("fetch-inputs");
    props.put(KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getCanonicalName());
    props.put(VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getCanonicalName());
    // The group id comes from the local name only, so every runtime reading the topic joins one
    // group; fetch-input-c1 gives fetch-input-c1-consumer.
    props.put(GROUP_ID_CONFIG, topicName.getLocalName() + "-consumer");
    // Overwrites the fetch-inputs client id set above; with local name fetch-input-c1 and runtime
    // r1 it becomes fetch-input-consumer-fetch-input-c1-r1.
    props.put(CLIENT_ID_CONFIG, KafkaSupportUtil.createConsumerClientId(topicName, "fetch-input-consumer", runtimeId));
    // With auto-commit off, the group's offsets move only when the consumer commits them itself.
    props.put(ENABLE_AUTO_COMMIT_CONFIG, false);
    // A group with no committed offset starts from the oldest retained record rather than the
    // newest.
    props.put(AUTO_OFFSET_RESET_CONFIG, "earliest");
    return props;
  }
}
