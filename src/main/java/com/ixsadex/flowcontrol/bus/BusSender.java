/*
 * Base of bus senders. Subclasses send one message at a time, and this class adds periodic sends
 * on a single shared scheduler thread, each run asking its supplier for a message. Scheduled tasks
 * are kept by id so they can be cancelled; close stops the scheduler along with every task.
 */
package com.ixsadex.flowcontrol.bus;

import com.ixsadex.flowcontrol.bus.messages.FlowControlMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends messages on the bus, at once or each period of the bus.
 */
public abstract class BusSender {
  private static final Logger logger = LoggerFactory.getLogger(BusSender.class);
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  private final Map<Long, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();
  private final AtomicLong lastId = new AtomicLong();
  private final long periodMs;

  protected BusSender(long periodMs) {
    this.periodMs = periodMs;
  }

  public abstract void send(FlowControlMessage message);

  /**
   * Sends each period the message the supplier gives, if any (null: nothing this time).
   */
  public long schedulePeriodicSend(Supplier<FlowControlMessage> supplier) {
    long id = lastId.incrementAndGet();
    // The first run comes after one period, then one every periodMs; 1000 ms gives runs at about 1
    // s, 2 s, 3 s. A slow run delays the ones after it, because they share one thread.
    scheduled.put(id, scheduler.scheduleAtFixedRate(() -> {
      // This catch keeps the task alive; scheduleAtFixedRate never runs a task again after it
      // throws.
      try {
        FlowControlMessage message = supplier.get();
        if (message != null) {
          send(message);
        }
      } catch (RuntimeException e) {
        logger.warn("Periodic send failed", e);
      }
    }, periodMs, periodMs, TimeUnit.MILLISECONDS));
    return id;
  }

  public void unSchedulePeriodicSend(long id) {
    ScheduledFuture<?> future = scheduled.remove(id);
    if (future != null) {
      // false lets a run already in progress finish.
      future.cancel(false);
    }
  }

  public void close() {
    // shutdownNow interrupts a run in progress and drops every pending run; the ids in the map are
    // not cleared.
    scheduler.shutdownNow();
  }
}
