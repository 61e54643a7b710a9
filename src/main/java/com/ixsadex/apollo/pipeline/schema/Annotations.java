package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations that describe a stage's configuration schema.
 */
public final class Annotations {
  private Annotations() {
  }

  /**
   * Marks a stage configuration class; its type matches the class's {@code @JsonTypeName}.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface Schema {
    String type();
  }

  /**
   * Names and constrains a configuration field. Empty strings and negative sizes leave a constraint unset;
   * numbers and defaults are parsed to the field's schema type.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.METHOD})
  public @interface SchemaProperty {
    String name() default "";

    boolean required() default false;

    String defaultValue() default "";

    String format() default "";

    String[] allowedValues() default {};

    int minLength() default -1;

    int maxLength() default -1;

    String pattern() default "";

    String minimum() default "";

    String maximum() default "";

    boolean exclusiveMinimum() default false;

    boolean exclusiveMaximum() default false;

    String multipleOf() default "";

    int minItems() default -1;

    int maxItems() default -1;

    int minProperties() default -1;

    int maxProperties() default -1;
  }
}
