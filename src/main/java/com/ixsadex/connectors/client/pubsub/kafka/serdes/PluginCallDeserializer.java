/*
 * Kafka deserializer that parses PluginCall bytes, with a configured parser when there is one. It
 * counts fetch results and waits at a pause gate before returning each call. The monitor and the
 * gate both come from configure and are closed with the deserializer; a null payload skips all of
 * this.
 */
package com.ixsadex.connectors.client.pubsub.kafka.serdes;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.ixsadex.flowcontrol.busclients.PauseGate;
import com.ixsadex.flowcontrol.busclients.TotalConsumedMonitor;
import com.ixsadex.flowcontrol.connectors.PauseGateInfo;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;

import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Deserializes PluginCalls. With "fusion.total_deserializer" and its parser of "fusion.total_deserializer_parser",
 * each one read as a fetch result is counted; with "fusion.pause_gate", each one waits at the pause gate of its topic
 * before it is handed on.
 */
public class PluginCallDeserializer implements Deserializer<PluginProtos.PluginCall> {
  private TotalConsumedMonitor totalConsumedMonitor;
  private Parser<?> parser;
  private PauseGate pauseGate;

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    totalConsumedMonitor = (TotalConsumedMonitor) configs.get("fusion.total_deserializer");
    parser = (Parser<?>) configs.get("fusion.total_deserializer_parser");
    PauseGateInfo pauseGateInfo = (PauseGateInfo) configs.get("fusion.pause_gate");
    // Each deserializer creates its own gate from the info and closes it in close.
    pauseGate = pauseGateInfo == null ? null : pauseGateInfo.createPauseGate();
  }

  @Override
  public PluginProtos.PluginCall deserialize(String topic, byte[] data) {
    if (data == null) {
      return null;
    }
    try {
      // The cast expects the configured parser to produce PluginCalls; a parser of another type
      // would throw ClassCastException here.
      PluginProtos.PluginCall call = (PluginProtos.PluginCall) (parser != null ? parser : PluginProtos.PluginCall.parser())
          .parseFrom(data);
      // Only calls with fetchRes set are counted; all others pass through uncounted.
      if (totalConsumedMonitor != null && call.hasFetchRes()) {
        totalConsumedMonitor.addToTotal(1);
      }
      if (pauseGate != null) {
        // Runs on the thread that is deserializing, so a pause holds up that consumer's fetch
        // until the gate opens.
        pauseGate.pauseIfNeeded();
      }
      return call;
    } catch (InvalidProtocolBufferException e) {
      // A parse failure becomes Kafka's SerializationException naming the topic.
      throw new SerializationException("Unreadable PluginCall on " + topic, e);
    }
  }

  @Override
  public void close() {
    if (totalConsumedMonitor != null) {
      totalConsumedMonitor.close();
    }
    if (pauseGate != null) {
      pauseGate.close();
    }
  }
}
