/*
 * Base of the bus messages, written to and read from JSON by one shared Jackson ObjectMapper. The
 * class annotations put the simple class name into the JSON as a type id, under Jackson's default
 * "@type" property, and list the six concrete subclasses, so fromJson rebuilds the right one.
 * Fields of any visibility are serialized and getters ignored, so subclass fields without getters
 * still travel; each subclass keeps a no-argument constructor for Jackson.
 */
package com.ixsadex.flowcontrol.bus.messages;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.flowcontrol.bus.BusClientType;

/**
 * A message of the flow control bus, sent by a client of the given type; it crosses the bus as JSON.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.SIMPLE_NAME)
@JsonSubTypes({@JsonSubTypes.Type(PauseTopicSendingMessage.class), @JsonSubTypes.Type(ResumeTopicSendingMessage.class),
    @JsonSubTypes.Type(TotalTopicConsumedMessage.class), @JsonSubTypes.Type(TotalTopicProducedMessage.class),
    @JsonSubTypes.Type(TopicStateMessage.class), @JsonSubTypes.Type(StartMonitoringMessage.class)})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class FlowControlMessage {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private BusClientType busClientType;
  private String sessionId;
  private String appId;

  protected FlowControlMessage() {
  }

  protected FlowControlMessage(BusClientType busClientType) {
    this.busClientType = busClientType;
  }

  // Text that is not JSON or names no listed type throws; KafkaBus logs and skips such records.
  public static FlowControlMessage fromJson(String json) throws JsonProcessingException {
    return MAPPER.readValue(json, FlowControlMessage.class);
  }

  public String toJson() {
    try {
      return MAPPER.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      // Rethrown unchecked so that send and toString need no throws clause.
      throw new IllegalStateException(e);
    }
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  @Override
  public String toString() {
    return toJson();
  }
}
