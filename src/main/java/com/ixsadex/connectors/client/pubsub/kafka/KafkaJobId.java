package com.ixsadex.connectors.client.pubsub.kafka;

import java.util.Optional;

/**
 * Identifies a fetching job by its configId, optionally labelled with a runId.
 */

public class KafkaJobId {

  //identifies a build
  private final String configId;
  //identifies a revision
  private final String runIdLabel;

  public KafkaJobId(final String configId,
                    final String runIdLabel) {
    this.configId = configId;
    this.runIdLabel = runIdLabel;
  }

  public KafkaJobId(final String configId) {
    this(configId, null);
  }

  public String getConfigId() {
    return configId;
  }

  public Optional<String> getRunIdLabel() {
    return runIdLabel == null ? Optional.empty() : Optional.of(runIdLabel);
  }

  // The runId is not taken into account when computing hashCode and equals,
  // so job ids with the same configId are equal whatever their runId.

  @Override
  public int hashCode() {
    return configId.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof KafkaJobId)) {
      return false;
    }
    else {
      KafkaJobId otherObject = (KafkaJobId) o;
      return configId.equals(otherObject.getConfigId());
    }
  }

}
