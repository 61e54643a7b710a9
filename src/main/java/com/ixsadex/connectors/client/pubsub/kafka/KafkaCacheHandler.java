package com.ixsadex.connectors.client.pubsub.kafka;

import com.github.benmanes.caffeine.cache.LoadingCache;

/**
 * Lets a consumer or producer that ends remove itself from its cache, so that the next get makes a new one.
 */
public class KafkaCacheHandler<K> {
  private final LoadingCache<K, ?> cache;
  private final K key;

  public KafkaCacheHandler(LoadingCache<K, ?> cache, K key) {
    this.cache = cache;
    this.key = key;
  }

  /**
   * Removes the value from the cache, unless another one has already taken its place.
   */
  public void remove(Object value) {
    cache.asMap().remove(key, value);
  }
}
