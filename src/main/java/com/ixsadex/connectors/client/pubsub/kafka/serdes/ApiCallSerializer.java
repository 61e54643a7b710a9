/*
 * Kafka serializer that writes an ApiCall as its protobuf bytes, taking two optional monitors from
 * the producer configs in configure. A null value gives null bytes and is not counted. Closing the
 * serializer closes both monitors.
 */
package com.ixsadex.connectors.client.pubsub.kafka.serdes;

import com.ixsadex.flowcontrol.busclients.TopicMonitor;
import com.ixsadex.flowcontrol.busclients.TotalProducedMonitor;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

/**
 * Serializes ApiCalls, counting them on the total produced monitor of "fusion.total_serializer" when one is set; the
 * topic monitor of "fusion.topic_monitor" is closed with it.
 */
public class ApiCallSerializer implements Serializer<PluginProtos.ApiCall> {
  private TotalProducedMonitor totalProducedMonitor;
  private TopicMonitor topicMonitor;

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    // A missing key leaves its monitor null; a value of another type under either key makes the
    // cast throw ClassCastException.
    totalProducedMonitor = (TotalProducedMonitor) configs.get("fusion.total_serializer");
    topicMonitor = (TopicMonitor) configs.get("fusion.topic_monitor");
  }

  @Override
  public byte[] serialize(String topic, PluginProtos.ApiCall data) {
    if (data == null) {
      return null;
    }
    if (totalProducedMonitor != null) {
      totalProducedMonitor.addToTotal(1);
    }
    return data.toByteArray();
  }

  @Override
  public void close() {
    if (totalProducedMonitor != null) {
      totalProducedMonitor.close();
    }
    if (topicMonitor != null) {
      topicMonitor.close();
    }
  }
}
