package com.ixsadex.apollo.pipeline.schema;

/**
 * Schema of an array: its items' schema and its size limits. A default that is not a collection stands for
 * a one-item array.
 */
public class ArrayType extends AnyType<Object> {
  private AnyType<?> items;
  private Integer minItems;
  private Integer maxItems;

  public AnyType<?> getItems() {
    return items;
  }

  public void setItems(AnyType<?> items) {
    this.items = items;
  }

  public Integer getMinItems() {
    return minItems;
  }

  public void setMinItems(Integer minItems) {
    this.minItems = minItems;
  }

  public Integer getMaxItems() {
    return maxItems;
  }

  public void setMaxItems(Integer maxItems) {
    this.maxItems = maxItems;
  }
}
