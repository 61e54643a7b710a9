package com.ixsadex.flowcontrol.bus;

/**
 * This JVM's flow control bus; its members are null while there is none.
 */
public final class FlowControlBus {
  private static volatile String busId;
  private static volatile BusReceiver busReceiver;
  private static volatile BusSender busSender;

  private FlowControlBus() {
  }

  public static synchronized void setJVMInstance(String id, BusReceiver receiver, BusSender sender) {
    busId = id;
    busReceiver = receiver;
    busSender = sender;
  }

  public static String getBusId() {
    return busId;
  }

  public static BusReceiver getBusReceiver() {
    return busReceiver;
  }

  public static BusSender getBusSender() {
    return busSender;
  }
}
