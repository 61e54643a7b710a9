/*
 * Wraps another reflective object so it can be stored where an AccessibleObject is expected.
 * setAccessible is forwarded to the delegate, and ReflectionUtils unwraps the proxy to reach the
 * real field.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.AccessibleObject;

/**
 * An accessible object that stands for another one, its delegate.
 */
public class AccessibleObjectProxy extends AccessibleObject {
  private final AccessibleObject delegate;

  @SuppressWarnings("deprecation")
  public AccessibleObjectProxy(AccessibleObject delegate) {
    this.delegate = delegate;
  }

  public AccessibleObject getDelegate() {
    return delegate;
  }

  @Override
  public void setAccessible(boolean flag) {
    delegate.setAccessible(flag);
  }
}
