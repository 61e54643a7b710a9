package com.ixsadex.flowcontrol.bus;

/**
 * The kind of client that sends or subscribes on the flow control bus.
 */
public enum BusClientType {
  TOPIC_CONSUMER,
  TOPIC_PRODUCER,
  TOPIC_MONITOR
}
