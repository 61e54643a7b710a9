package com.ixsadex.flowcontrol.busclients;

/**
 * Helper class.
 * Monitor how much data was already consumed using cumulative method based on notification of consumption progress.
 * Input values:
 * 1) Total data consumed until now.
 * 2) Estimated total data produced to the topic.
 * <p>
 * Latest calculated values:
 * 1) Estimated number of messages not yet consumed.
 * 2) Estimated percentage not yet consumed.
 */
public class ConsumptionRateMonitor {
  private long totalProducedEstimate;
  private long totalConsumedEstimate;
  private long notYetConsumed;
  private float percentageNotYetConsumed;

  public ConsumptionRateMonitor() {
  }

  public synchronized long getTotalProducedEstimate() {
    return totalProducedEstimate;
  }

  public synchronized void setTotalProducedEstimate(long totalProducedEstimate) {
    this.totalProducedEstimate = totalProducedEstimate;
    calcStats();
  }

  public synchronized long getTotalConsumedEstimate() {
    return totalConsumedEstimate;
  }

  public synchronized void setTotalConsumedEstimate(long totalConsumedEstimate) {
    this.totalConsumedEstimate = totalConsumedEstimate;
    calcStats();
  }

  public long getNotYetConsumed() {
    return this.notYetConsumed;
  }

  public float getPercentageNotYetConsumed() {
    return this.percentageNotYetConsumed;
  }

  private void calcStats() {
    long notYetConsumed = this.totalProducedEstimate - this.totalConsumedEstimate;
    this.notYetConsumed = notYetConsumed > 0 ? notYetConsumed : 0;
    this.percentageNotYetConsumed = notYetConsumed > 0 ? Math.round((float) notYetConsumed / this.totalProducedEstimate * 100) : 0;
  }
}
