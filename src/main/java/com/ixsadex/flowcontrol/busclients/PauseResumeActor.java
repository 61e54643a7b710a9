/*
 * Connects one topic to two callbacks. On construction it subscribes a topic subscriber, tagged
 * with the session and app id, to the shared bus receiver. Each delivered pause message then runs
 * pauseCaller, each resume message runs resumeCaller, and every other message type is ignored.
 * With no bus receiver nothing is subscribed and the callbacks never run. close removes the
 * subscription.
 */
package com.ixsadex.flowcontrol.busclients;

import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.bus.BusReceiver;
import com.ixsadex.flowcontrol.bus.FlowControlBus;
import com.ixsadex.flowcontrol.bus.TopicBusSubscriber;
import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;
import com.ixsadex.flowcontrol.bus.messages.PauseTopicSendingMessage;
import com.ixsadex.flowcontrol.bus.messages.ResumeTopicSendingMessage;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class.
 * When registering a topic, you specify callback functions to unpause and pause.
 * Example usage: Pause/resume message production so that consumers would catch up.
 */
public class PauseResumeActor {
  private static final Logger logger = LoggerFactory.getLogger(PauseResumeActor.class);
  /**
   * Stays 0 when there is no bus receiver; close only uses it when a receiver exists.
   */
  private long subscriberId;
  private final BusReceiver busReceiver;
  private final Callable<Void> pauseCaller;
  private final Callable<Void> resumeCaller;

  public PauseResumeActor(BusClientType busClientType, String topic, String appId, String sessionId,
                          Callable<Void> pauseCaller, Callable<Void> resumeCaller) {

    this.pauseCaller = pauseCaller;
    this.resumeCaller = resumeCaller;

    busReceiver = FlowControlBus.getBusReceiver();
    TopicBusSubscriber subscriber = new TopicBusSubscriber(busClientType, topic, this::handle);
    subscriber.setSessionId(sessionId);
    subscriber.setAppId(appId);
    if (busReceiver != null) {
      this.subscriberId = busReceiver.subscribe(subscriber);
    }
  }

  public void close() {
    if (busReceiver != null) {
      busReceiver.unsubscribe(subscriberId);
    }
  }

  private void handle(FlowControlMessage m) {
    if (m instanceof PauseTopicSendingMessage) {
      try {
        pauseCaller.call();
      } catch (Exception e) {
        // handle declares no checked exceptions, so a failing callback is wrapped and rethrown
        // unchecked to whatever delivered the message.
        throw new RuntimeException(e);
      }
    } else if (m instanceof ResumeTopicSendingMessage) {
      try {
        resumeCaller.call();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
}
