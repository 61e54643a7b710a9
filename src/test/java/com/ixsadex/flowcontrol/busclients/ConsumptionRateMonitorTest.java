/*
 * Checks the backlog arithmetic: the not-yet-consumed count is produced minus consumed, floored at
 * zero. Its percentage of produced is rounded, so 10 of 15 gives 67.
 */
package com.ixsadex.flowcontrol.busclients;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConsumptionRateMonitorTest {

  @Test
  void notYetConsumedCountAndPercentage() {
    ConsumptionRateMonitor monitor = new ConsumptionRateMonitor();
    monitor.setTotalConsumedEstimate(5);
    assertEquals(0, monitor.getNotYetConsumed());
    assertEquals(0f, monitor.getPercentageNotYetConsumed());
    monitor.setTotalProducedEstimate(15);
    assertEquals(10, monitor.getNotYetConsumed());
    assertEquals(67f, monitor.getPercentageNotYetConsumed());
    // Consuming more than was produced gives 0, not -5.
    monitor.setTotalConsumedEstimate(20);
    assertEquals(0, monitor.getNotYetConsumed());
    assertEquals(0f, monitor.getPercentageNotYetConsumed());
  }
}
