package com.ixsadex.apollo.common;

/**
 * An object that makes an independent copy of itself.
 */
public interface Copyable<T> {

	T copyOf();
}
