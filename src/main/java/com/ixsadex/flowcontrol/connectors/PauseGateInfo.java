/*
 * Holds the values a PauseGate is built from, so that one can be made later wherever this object
 * is passed; each createPauseGate call builds a new gate with the same client type, topic, app id,
 * session id and pause period.
 */
package com.ixsadex.flowcontrol.connectors;

import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.busclients.PauseGate;

/**
 * What a Kafka consumer needs to make the pause gate of a topic.
 */
public class PauseGateInfo {
  private final BusClientType busClientType;
  private final String topic;
  private final String appId;
  private final String sessionId;
  private final long pausePeriod;

  public PauseGateInfo(BusClientType busClientType, String topic, String appId, String sessionId, long pausePeriod) {
    this.busClientType = busClientType;
    this.topic = topic;
    this.appId = appId;
    this.sessionId = sessionId;
    this.pausePeriod = pausePeriod;
  }

  public PauseGate createPauseGate() {
    return new PauseGate(busClientType, topic, appId, sessionId, pausePeriod);
  }
}
