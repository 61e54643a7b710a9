package com.ixsadex.flowcontrol.bus;

import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Hands the messages of the bus to a handler; where both it and a message carry a session id, or an app id,
 * they must match.
 */
public class BusSubscriber {
  private final BusClientType busClientType;
  private final Consumer<FlowControlMessage> handler;
  private String sessionId;
  private String appId;

  public BusSubscriber(BusClientType busClientType, Consumer<FlowControlMessage> handler) {
    this.busClientType = busClientType;
    this.handler = handler;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  protected boolean accepts(FlowControlMessage m) {
    return matches(sessionId, m.getSessionId()) && matches(appId, m.getAppId());
  }

  private static boolean matches(String own, String other) {
    return own == null || other == null || own.equals(other);
  }

  void receive(FlowControlMessage m) {
    if (accepts(m)) {
      handler.accept(m);
    }
  }

  @Override
  public String toString() {
    return busClientType + " subscriber";
  }
}
