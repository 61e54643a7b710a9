/*
 * Keeps subscribers under ids from a counter and passes each received message to every subscriber,
 * one after another, on the caller's thread. A RuntimeException from one subscriber is logged and
 * does not stop delivery to the rest.
 */
package com.ixsadex.flowcontrol.bus;

import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each message received by the bus to its subscribers.
 */
public class BusReceiver {
  private static final Logger logger = LoggerFactory.getLogger(BusReceiver.class);
  private final Map<Long, BusSubscriber> subscribers = new ConcurrentHashMap<>();
  private final AtomicLong lastId = new AtomicLong();

  public long subscribe(BusSubscriber subscriber) {
    // Ids start at 1 and are never reused; a subscriber added twice gets two ids and receives each
    // message twice.
    long id = lastId.incrementAndGet();
    subscribers.put(id, subscriber);
    return id;
  }

  public void unsubscribe(long id) {
    // Removing an unknown or already removed id does nothing.
    subscribers.remove(id);
  }

  public void receive(FlowControlMessage m) {
    for (BusSubscriber subscriber : subscribers.values()) {
      try {
        subscriber.receive(m);
      } catch (RuntimeException e) {
        logger.warn("{} failed on {}", subscriber, m, e);
      }
    }
  }
}
