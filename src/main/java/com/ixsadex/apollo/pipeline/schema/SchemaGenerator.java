/*
 * Turns a Java class into an ObjectType by walking its fields and those of every superclass. Each
 * field's generic type is mapped to a schema node, and the bounds from its SchemaProperty
 * annotation are applied. processObject and processType call each other, so nested bean classes,
 * collection item types and map value types get their own nodes. Each property records the field
 * it came from, which ReflectionUtils later uses to read and write the bean's value.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Generates the schema of a class from its fields and their {@link SchemaProperty} annotations.
 */
public final class SchemaGenerator {
  private SchemaGenerator() {
  }

  /**
   * Builds the schema of a class: one property for each field of the class and its superclasses.
   *
   * @param clazz the class
   * @return the class's schema
   */
  public static ObjectType processObject(Class<?> clazz) {
    ObjectType schema = new ObjectType();
    List<String> required = new ArrayList<>();
    // Walks from the class up toward Object, so a subclass field is seen first, and a superclass
    // field with the same schema name is skipped by the containsKey check.
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        SchemaProperty sp = field.getAnnotation(SchemaProperty.class);
        // A non-empty annotation name overrides the Java field name; the empty default keeps the
        // field name.
        String name = (sp == null || sp.name().isEmpty()) ? field.getName() : sp.name();
        // Static fields and compiler-made synthetic fields, such as an inner class's reference to
        // its outer instance, do not become properties.
        if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || schema.getProperties().containsKey(name)) {
          continue;
        }
        AnyType<?> property = processType(field.getGenericType());
        if (sp != null) {
          constrain(property, sp);
          if (sp.required()) {
            required.add(name);
          }
        }
        property.setAccessibleProperty(accessibleProperty(name, field));
        schema.getProperties().put(name, property);
      }
    }
    // Required names come only from annotated fields, and the list is set only when non-empty, so
    // a class with no required fields has null, not an empty list.
    if (!required.isEmpty()) {
      schema.setRequired(required);
    }
    return schema;
  }

  /**
   * Finds the field of that name on the class, else on the superclass.
   *
   * @return the field's property, or null if neither class declares it
   */
  public static AccessibleProperty createSchemaFromBaseField(String fieldName, Class<?> clazz, Class<?> superclass) {
    // The third argument forces access, so private fields are found too; only fields declared
    // directly on the given class are searched, not inherited ones.
    Field field = FieldUtils.getDeclaredField(clazz, fieldName, true);
    if ((field == null) && (superclass != null)) {
      field = FieldUtils.getDeclaredField(superclass, fieldName, true);
    }
    return (field == null) ? null : accessibleProperty(fieldName, field);
  }

  // A primitive field is recorded as its wrapper class, so the validator returns a value that can be written back
  private static AccessibleProperty accessibleProperty(String name, Field field) {
    Type type = field.getType().isPrimitive() ? ClassUtils.primitiveToWrapper(field.getType()) : field.getGenericType();
    return new AccessibleProperty(name, type, field);
  }

  private static AnyType<?> processType(Type type) {
    // Only a parameterized type has type arguments; a raw List, for example, gets no item schema
    // because args stays empty.
    Type[] args = (type instanceof ParameterizedType) ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
    // Types that are neither classes nor parameterized, such as type variables or wildcards, stay
    // Object and fall through to processObject(Object.class), which yields an object schema with
    // no properties.
    Class<?> clazz = Object.class;
    if (type instanceof Class) {
      // Primitives are widened to their wrappers so an int field matches Integer.class below.
      clazz = ClassUtils.primitiveToWrapper((Class<?>) type);
    } else if (type instanceof ParameterizedType) {
      clazz = (Class<?>) ((ParameterizedType) type).getRawType();
    }
    // Enums are described as plain strings; their constants are not added as allowed values here.
    if ((clazz == String.class) || clazz.isEnum()) {
      return new StringType();
    } else if (Date.class.isAssignableFrom(clazz) || (clazz == Pattern.class)) {
      StringType schema = new StringType();
      schema.setFormat((clazz == Pattern.class) ? "regex" : "date-time");
      return schema;
    } else if ((clazz == Integer.class) || (clazz == Long.class) || (clazz == Short.class) || (clazz == Byte.class)) {
      return new IntegerType();
    } else if ((clazz == Float.class) || (clazz == Double.class)) {
      return new NumberType();
    } else if (clazz == Boolean.class) {
      return new BooleanType();
    } else if (Collection.class.isAssignableFrom(clazz)) {
      ArrayType schema = new ArrayType();
      // For example, List<String> gives an array whose items are a StringType.
      if (args.length == 1) {
        schema.setItems(processType(args[0]));
      }
      return schema;
    } else if (Map.class.isAssignableFrom(clazz)) {
      ObjectType schema = new ObjectType();
      // For Map<String, Integer> the value type, argument index 1, becomes an IntegerType for
      // additionalProperties; the key type is not used.
      if (args.length == 2) {
        schema.setAdditionalProperties(processType(args[1]));
      }
      return schema;
    }
    // Any other type, including arrays and other bean classes, is expanded as a nested object
    // field by field.
    return processObject(clazz);
  }

  /**
   * Applies only the annotation attributes that fit the schema kind; for example, minLength on an
   * integer field is ignored.
   */
  private static void constrain(AnyType<?> schema, SchemaProperty sp) {
    if (schema instanceof StringType s) {
      if (!sp.format().isEmpty()) {
        s.setFormat(sp.format());
      }
      // An empty defaultValue or pattern becomes null, so the constraint stays unset rather than
      // set to an empty string.
      s.setDefaultValue(value(sp.defaultValue(), String::valueOf));
      s.setAllowedValues(values(sp.allowedValues(), String::valueOf));
      s.setMinLength(size(sp.minLength()));
      s.setMaxLength(size(sp.maxLength()));
      s.setPattern(value(sp.pattern(), String::valueOf));
    } else if (schema instanceof IntegerType i) {
      // Parse errors are not caught here: minimum = "abc" on a long field throws
      // NumberFormatException out of processObject.
      i.setDefaultValue(value(sp.defaultValue(), Long::valueOf));
      i.setAllowedValues(values(sp.allowedValues(), Long::valueOf));
      i.setMinimum(value(sp.minimum(), Long::valueOf));
      i.setMaximum(value(sp.maximum(), Long::valueOf));
      i.setExclusiveMinimum(sp.exclusiveMinimum());
      i.setExclusiveMaximum(sp.exclusiveMaximum());
      i.setMultipleOf(value(sp.multipleOf(), Long::valueOf));
    } else if (schema instanceof NumberType n) {
      n.setDefaultValue(value(sp.defaultValue(), Double::valueOf));
      n.setAllowedValues(values(sp.allowedValues(), Double::valueOf));
      n.setMinimum(value(sp.minimum(), Double::valueOf));
      n.setMaximum(value(sp.maximum(), Double::valueOf));
      n.setExclusiveMinimum(sp.exclusiveMinimum());
      n.setExclusiveMaximum(sp.exclusiveMaximum());
      n.setMultipleOf(value(sp.multipleOf(), Double::valueOf));
    } else if (schema instanceof BooleanType b) {
      b.setDefaultValue(value(sp.defaultValue(), Boolean::valueOf));
    } else if (schema instanceof ArrayType a) {
      // An array default is kept as the raw annotation text, so "a,b" stays one string and is not
      // split into items.
      a.setDefaultValue(value(sp.defaultValue(), String::valueOf));
      a.setMinItems(size(sp.minItems()));
      a.setMaxItems(size(sp.maxItems()));
    } else if (schema instanceof ObjectType o) {
      o.setMinProperties(size(sp.minProperties()));
      o.setMaxProperties(size(sp.maxProperties()));
    }
  }

  private static <T> T value(String text, Function<String, T> parse) {
    return text.isEmpty() ? null : parse.apply(text);
  }

  private static <T> List<T> values(String[] texts, Function<String, T> parse) {
    // An empty array gives null rather than an empty list; toList returns an unmodifiable list.
    return (texts.length == 0) ? null : Arrays.stream(texts).map(parse).toList();
  }

  private static Integer size(int size) {
    // Negative sizes, such as the annotation default of -1, mean unset; zero is kept as a real
    // bound.
    return (size < 0) ? null : size;
  }
}
