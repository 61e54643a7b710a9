/*
 * Reads or writes the value a bean holds for a schema property by resolving the property's
 * accessible object to a Field, unwrapping an AccessibleObjectProxy first. Access failures become
 * IllegalStateException, so callers need not handle checked exceptions.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

/**
 * Reads and writes a bean's property through its {@link AccessibleProperty}.
 */
public final class ReflectionUtils {
  private ReflectionUtils() {
  }

  /**
   * The name argument appears only in the error message; the field is found through the property,
   * not by name.
   */
  public static Object getValueForProperty(Object bean, AccessibleProperty property, String name) {
    try {
      return field(property).get(bean);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("Cannot read property " + name, e);
    }
  }

  public static void setValueForProperty(Object bean, AccessibleProperty property, String name, Object value) {
    try {
      field(property).set(bean, value);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("Cannot write property " + name, e);
    }
  }

  private static Field field(AccessibleProperty property) {
    AccessibleObject object = property.getAccessibleObject();
    // A proxy holds the real field as its delegate, and casting the proxy itself to Field would
    // throw ClassCastException.
    if (object instanceof AccessibleObjectProxy) {
      object = ((AccessibleObjectProxy) object).getDelegate();
    }
    return (Field) object;
  }
}
