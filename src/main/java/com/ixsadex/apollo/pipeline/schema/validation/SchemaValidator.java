package com.ixsadex.apollo.pipeline.schema.validation;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.pipeline.schema.AccessibleObjectProxy;
import com.ixsadex.apollo.pipeline.schema.AccessibleProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.NumberType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.ReflectionUtils;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaValidator {
    private static final Logger log = LoggerFactory.getLogger(SchemaValidator.class);

    private final ObjectMapper mapper;

    /**
     * Injectable constructor.
     *
     * @param mapper the Jackson parser
     */
    @Inject
    public SchemaValidator(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Alternative constructor; the encryptor is not used.
     *
     * @param mapper    the Jackson parser
     * @param encryptor string encryptor (unused)
     */
    public SchemaValidator(ObjectMapper mapper, StringEncryptor encryptor) {
        this.mapper = mapper;
    }

    /**
     * Validates a Reflection based instance against the schema generated from its class.
     *
     * @param instance instance to check
     * @return the validation result
     */
    @SuppressWarnings("unchecked")
    public ValidationResult validate(Object instance) throws IllegalAccessException, NoSuchFieldException {
        // instance must not be null. The schema is generated from its class on every call.
        Class<?> clazz = instance.getClass();
        ObjectType schema = SchemaGenerator.processObject(clazz);
        return validate(instance, schema);
    }

    public ValidationResult validate(Object instance, ObjectType schema) {
        List<ValidationError> errors = new ArrayList<>();
        // The top level has no name, so errors for top-level properties use the bare property
        // name.
        Object newInstance = validateObject(Optional.<String>absent(), instance, schema, errors);
        return new ValidationResult(newInstance, errors);
    }

    @SuppressWarnings("unchecked")
    public ValidationResult validate(Map<String, Object> instanceAsMap, ObjectType schema)
            throws NoSuchFieldException, IllegalAccessException {
        List<ValidationError> errors = new ArrayList<>();
        Map<String, Object> validatedProperties =
                (Map<String, Object>) validateObject(Optional.<String>absent(), instanceAsMap, schema, errors);

        return new ValidationResult(validatedProperties, errors);
    }

    /**
     * Provides a default configuration for a Pipeline Stage instance.
     *
     * <p>If there is validation errors, this method will throw an exception.</p>
     *
     * @param clazz      the Pipeline Stage class
     * @param properties additional properties for the Stage instance
     * @param <T>        class type for generic
     * @return Pipeline Stage instance
     * @throws IOException              if there is problems deserializing JSON to Stage instance
     * @throws NoSuchFieldException     if illegal field name has been used
     * @throws IllegalAccessException   if illegal access happens on a field
     */
    public <T> T newDefaultStageConfig(Class<T> clazz, Map<String, Object> properties)
            throws IOException, NoSuchFieldException, IllegalAccessException {
        JsonTypeName jsonTypeName = clazz.getAnnotation(JsonTypeName.class);
        Annotations.Schema schema = clazz.getAnnotation(Annotations.Schema.class);
        // This check runs only with assertions enabled (-ea). Both annotations must be present on
        // clazz for it to be evaluated.
        assert (jsonTypeName.value().equals(schema.type()));

        String json;
        // The caller's map is changed: a "type" entry is added or overwritten. An empty map skips
        // that put. This matters because the one-argument overload passes Collections.emptyMap(),
        // which rejects put.
        if (properties.size() > 0) {
            properties.put("type", jsonTypeName.value());
            json = mapper.writeValueAsString(properties);
        } else {
            json = "{\"type\": \"" + jsonTypeName.value() + "\"}";
        }
        // Properties absent from the JSON keep whatever the class's constructor and field
        // initialisers give them. The result must then pass validation, or an IOException is
        // thrown.
        T stageConfig = mapper.readValue(json, clazz);

        ValidationResult result = validate(stageConfig);
        if (result.isValid()) {
            return stageConfig;
        } else {
            throw new IOException("Could not create default instance for class " + clazz.getName() +
                    ". Had validation errors: " + result.getErrors());
        }
    }

    public <T> T newDefaultStageConfig(Class<T> clazz)
            throws IOException, NoSuchFieldException, IllegalAccessException {
        return newDefaultStageConfig(clazz, Collections.<String, Object>emptyMap());
    }

    /**
     * Validates a stage configuration instance against the schema generated from its class.
     *
     * @param instance instance to verify
     * @return the validation result
     * @throws ComponentError if the instance is invalid or a problem occurred
     */
    public ValidationResult validateStageConfig(Object instance) throws ComponentError {
        Class<?> clazz = instance.getClass();
        ObjectType schema = SchemaGenerator.processObject(clazz);

        try {
            ValidationResult result = validate(instance, schema);
            if (!result.isValid()) {
                // This exception is thrown inside the try, so the catch below wraps it. An invalid
                // instance therefore reaches the caller as a ComponentError with status 500, and
                // its cause holds the validation errors. This method only ever returns a valid
                // result.
                throw new RESTValidationError(result.getErrors());
            }
            return result;
        } catch (Exception e) {
            throw new ComponentError(Errors.General, e).
                    applyRecommendedHttpStatus(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    public void validateField(AccessibleProperty field, Object parent, Optional<String> parentName, AnyType schema,
                              List<ValidationError> errors) {
        // Validate from class definition values
        field.getAccessibleObject().setAccessible(true);
        // Names are dotted paths from the root and are used both for the property lookup and in
        // error reports.
        String name = resolveName(parentName, field.getName());
        Object value = ReflectionUtils.getValueForProperty(parent, field, name);
        value = validateField1(name, value, field.getGenericType(), schema, errors);
        // Write back for plain fields, for schema defaults, and for proxies that wrap a field
        if ((field.getAccessibleObject() instanceof Field) || (schema.getDefaultValue() != null) || ((field.getAccessibleObject() instanceof AccessibleObjectProxy) && (((AccessibleObjectProxy) field.getAccessibleObject()).getDelegate() instanceof Field))) {
            ReflectionUtils.setValueForProperty(parent, field, name, value);
        }
    }

    public Object validateField1(String name, Object value, Type type, AnyType schema, List<ValidationError> errors) {
        // Branches are tested in this order and the first matching schema class wins. A value of
        // the wrong Java type throws ClassCastException at the cast; that is recorded as an error
        // and the original value is returned unchanged.
        if (schema instanceof StringType) {
            try {
                StringType stringSchema = (StringType) schema;
                String format = stringSchema.getFormat();
                if (format != null) {
                    // The format is checked before the declared type. date-time and regex go to
                    // their own parsers, and an enum is only recognised when no format is set.
                    if (format.equalsIgnoreCase("date-time")) {
                        value = validateDate(name, value, stringSchema, errors);
                    } else if (format.equalsIgnoreCase("regex")) {
                        value = validateRegex(name, (Pattern) value, stringSchema, errors);
                    } else {
                        value = validateString(name, (String) value, stringSchema, errors);
                    }
                } else if (type instanceof Class) {
                    if (Enum.class.isAssignableFrom((Class) type)) {
                        value = validateEnum(name, (Enum) value, type, stringSchema, errors);
                    } else {
                        value = validateString(name, (String) value, stringSchema, errors);
                    }
                } else {
                    value = validateString(name, (String) value, stringSchema, errors);
                }
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.string"));
            }
        } else if (schema instanceof IntegerType) {
            try {
                value = validateInteger(name, (Number) value, type, (IntegerType) schema, errors);
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.integer"));
            }
        } else if (schema instanceof NumberType) {
            try {
                value = validateNumber(name, (Number) value, type, (NumberType) schema, errors);
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.number"));
            }
            // TODO: Need check to make sure is exact match, but that both Integer and floating point allowed
        } else if (schema instanceof ArrayType) {
            try {
                value = validateArray(name, (Collection<?>) value, type, (ArrayType) schema, errors);
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.array"));
            }
        } else if (schema instanceof ObjectType) {
            // A schema with a schema-typed additionalProperties is treated as a free-form
            // String-keyed map. Every other object schema is validated as a bean or a
            // fixed-property map.
            if (((ObjectType) schema).getAdditionalProperties() instanceof AnyType) {
                try {
                    value = validateMap(name, (Map<String, ?>) value, type, (ObjectType) schema, errors);
                } catch (ClassCastException e) {
                    errors.add(new ValidationError(name, value, "value.not.map"));
                }
            } else {
                boolean isAbstractObject = false;
                // Only a plain Class can be tested for abstractness; parameterized types count as
                // concrete.
                if (type instanceof Class) {
                    isAbstractObject = Modifier.isAbstract(((Class) type).getModifiers());
                }
                if ((isAbstractObject) && (value != null)) {
                    // The declared type is an abstract superclass type, so need to get the
                    // actual bean type, then get the schema for that object
                    // if value is null, can't figure out actual bean type, ignore
                    AnyType concreteSchema = SchemaGenerator.processObject(value.getClass());
                    value = validateObject(Optional.of(name), value, (ObjectType) concreteSchema, errors);
                } else {
                    value = validateObject(Optional.of(name), value, (ObjectType) schema, errors);
                }
            }
        } else if (schema instanceof BooleanType) {
            try {
                value = validateBoolean(name, (Boolean) value, (BooleanType) schema, errors);
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.boolean"));
            }
        }
        return value;
    }

    // This is to handle the case of getting a config JSON POJO Map that may
    // be deserialized to a ObjectType.

    // TODO: Right now assume that the reflected name is same as the JSON name (this does not support
    // hand-coded POJO beans right now).

    // How to handle this?
    // application.controllerService.assetServer.application.controllerManager.blobStoreService.properties.bucketName
    // application.controllerManager.blobStoreService.properties.bucketName
    public Object validateObject(Optional<String> name, Object value, ObjectType schema, List<ValidationError> errors) {
        if (value == null) {
            // Note: Not sure we can if there's a default value without actually calling setValueForProperty.
            // For now, just return the null value as don't set this to schema default value.
            return value;
        }

        @SuppressWarnings("rawtypes")
        final Class<?> clazz = value.getClass();
        // Maps, such as those bound from JSON, are checked by key; anything else is checked by
        // reflection on the bean.
        if (Map.class.isAssignableFrom(clazz)) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            final Map<String, Object> asMap = (Map) value;
            value = validateObjectMap(name, asMap, schema, errors);
        } else {
            value = validateObjectReflect(name, value, schema, errors);
        }

        return value;
    }

    public Map<String, Object> validateObjectMap(Optional<String> parent, Map<String, Object> value,
                                                 ObjectType schema, List<ValidationError> errors) {
        if (value == null) {
            // TODO: Ensure null and setting to schema default value works. Return for now.
            return null;
        }

        // The result is a new HashMap: the input map is not modified and key order is not kept.
        final Map<String, Object> validatedProperties = new HashMap<>();

        // Get the value's properties (properties defined)
        // -check value's properties (keys)
        // -check ObjectType's required property to see everything needed is there

        // Iterate over value's properties to ensure valid against ObjectType's properties:
        // - Handle LinkType (config).
        validatedProperties.putAll(value);
        // The copy is made before the loop so keys not named in the schema survive unchanged into
        // the result. Schema properties then overwrite their own entries.
        for (String name : schema.getProperties().keySet()) {
            String resolvedName = resolveName(parent, name);

            // TODO: actually need some sort of reflection support and setValueForProperty
            // which requires stuff to equal reflected AccessibleProperty.getName().

            // Get the value for this name
            Object property = value.get(name);
            // A missing or null property is stored as an explicit null key and is not validated,
            // so no schema default is filled in on this path. If the property is required, the
            // check below reports value.required.
            if (property == null) {
                validatedProperties.put(name, null);
                continue;
            }

            // TODO: ObjectType generation does not (currently?) support beans as fields objects...

            AnyType propertySchema = schema.getProperties().get(name);
            Object validatedProperty;

            // The property's object type will not be 'reflected', so don't try using reflection
            if (propertySchema instanceof ObjectType && property instanceof Map<?, ?>) {
                validatedProperty = validateObjectMap(
                        Optional.of(resolvedName),
                        (Map<String, Object>) property,
                        (ObjectType) propertySchema,
                        errors
                );
            } else {
                // Non-map values get the generic superclass of their runtime class as the declared
                // type. For an ArrayList that is AbstractList<E>, so items are validated against
                // the type variable E, not a concrete class.
                validatedProperty = validateField1(
                        resolvedName,
                        property,
                        property.getClass().getGenericSuperclass(),
                        propertySchema,
                        errors
                );
            }
            validatedProperties.put(name, validatedProperty);
        }

        // See if everything required is there
        if (schema.getRequired() != null) {
            for (String fieldName : schema.getRequired()) {
                Object fieldValue = validatedProperties.get(fieldName);
                if (fieldValue == null) {
                    errors.add(
                            new ValidationError(resolveName(parent, fieldName), fieldValue, "value.required")
                    );
                }
            }
        }
        return validatedProperties;
    }

    // Use reflection, as best we can
    public Object validateObjectReflect(Optional<String> name, Object value, ObjectType schema, List<ValidationError> errors) {
        if (value == null) {
            return null;
        }

        // Validate from bean instance's values
        Class<?> clazz = value.getClass();
        for (String fieldName : schema.getProperties().keySet()) {
            AnyType fieldSchema = schema.getProperties().get(fieldName);
            AccessibleProperty property = fieldSchema.getAccessibleProperty();
            if (property == null) {
                // When the schema carries no accessible property, the field is looked up by name
                // on the class and its superclass. If that also fails, the name is reported as
                // field.not.allowed and skipped rather than thrown.
                property = SchemaGenerator.createSchemaFromBaseField(fieldName, clazz, clazz.getSuperclass());
                if (property == null) {
                    errors.add(
                            new ValidationError(resolveName(name, fieldName), null, "field.not.allowed")
                    );
                    continue;
                }
                validateField(property, value, name, fieldSchema, errors);
            } else {
                validateField(property, value, name, fieldSchema, errors);
            }
        }

        // Now check for required values from bean instance values
        if (schema.getRequired() != null) {
            for (String fieldName : schema.getRequired()) {
                AccessibleProperty field = schema.getProperties().get(fieldName).getAccessibleProperty();
                if (field == null) {
                    field = SchemaGenerator.createSchemaFromBaseField(fieldName, clazz, clazz.getSuperclass());
                    if (field == null) {
                        // Unlike the loop above, a required field that cannot be resolved aborts
                        // validation with a RuntimeException instead of adding an error.
                        throw new RuntimeException("Class " + clazz.getName() + " does not have required field " + fieldName);
                    }
                }
                field.getAccessibleObject().setAccessible(true);
                Object fieldValue = ReflectionUtils.getValueForProperty(value, field, fieldName);
                if (fieldValue == null) {
                    errors.add(
                            new ValidationError(resolveName(name, fieldName), null, "value.required")
                    );
                }
            }
        }
        // The same instance is returned. Defaults and conversions were written into it in place by
        // validateField.
        return value;
    }

    /**
     * Try to find the field by name among the declared fields: first by its own name, then by the name of its
     * {@link Annotations.SchemaProperty} annotation, then (for dashed names) by the camel case form of the name.
     * Falls back to standard reflection, and finally searches the superclass.
     *
     * @param clazz     class to find the field
     * @param fieldName standard name of the field
     * @return the field being looked for
     * @throws NoSuchFieldException if not field could be found
     */
    private Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        try {
            Field[] fields = clazz.getDeclaredFields();
            String camelCaseFieldName = null;
            if (fieldName.contains("-")) {
                camelCaseFieldName = camelCase(fieldName);
            }

            // The checks form an else-if chain. A field carrying @SchemaProperty is matched only
            // by its own name or the annotation name, never by the camel-case form.
            for (Field field : fields) {
                if (field.getName().equals(fieldName)) {
                    return field;
                } else if (field.isAnnotationPresent(Annotations.SchemaProperty.class)) {
                    Annotations.SchemaProperty sp = field.getAnnotation(Annotations.SchemaProperty.class);
                    if (sp.name() != null && sp.name().equals(fieldName)) {
                        return field;
                    }
                } else if (camelCaseFieldName != null) {
                    if (field.getName().equals(camelCaseFieldName)) {
                        return field;
                    }
                }
            }

            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (method.isAnnotationPresent(Annotations.SchemaProperty.class)) {
                    // TODO: Use the methods that have schema annotations?
                }
            }

            // TODO: Need to follow 'getters' and check for the annotations, then the flag
            // JsonProperty?

            // if we did not find a match among the @SchemaProperty annotations, do a basic name comparison
            return clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            // If this class does not have the field, check with the super if there is one
            if (clazz.getSuperclass() != null) {
                // Recursion climbs to Object, whose superclass is null, so the
                // NoSuchFieldException from the last getDeclaredField is rethrown.
                return getField(clazz.getSuperclass(), fieldName);
            } else {
                throw e;
            }
        }
    }

    private static final Pattern DASH_PATTERN = Pattern.compile("-");


    /**
     * Converts a {@code kebab-case} string to its {@code camelCase} equivalent.
     *
     * @param fieldName string to convert
     * @return string in camel case
     */
    public static String camelCase(final String fieldName) {
        if (fieldName == null) {
            return null;
        }
        StringBuilder ret = new StringBuilder(fieldName.length());
        boolean first = true;
        // Example: "max-doc-count" becomes "maxDocCount". Empty segments from leading, repeated or
        // trailing dashes are dropped, so "-foo" gives "foo", "a--b" gives "aB", and a string of
        // only dashes gives "".
        for (String word : DASH_PATTERN.split(fieldName)) {
            if (!word.isEmpty()) {
                if (first) {
                    first = false;
                    ret.append(word);
                } else {
                    ret.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
            }
        }
        return ret.toString();
    }

    public Map<String, ?> validateMap(String name, Map<String, ?> value, Type type, ObjectType schema,
                                      List<ValidationError> errors) {
        if (value == null) {
            // Note: Not sure we can if there's a default value without actually calling setValueForProperty.
            // For now, just return the null value as don't set this to schema default value.
            return value;
        }

        // Size limits add errors but validation continues into the entries. Each error carries a
        // read-only view of the map.
        if ((schema.getMinProperties() != null) && (value.size() < schema.getMinProperties())) {
            errors.add(new ValidationError(name, Collections.unmodifiableMap(value), "map.too.small"));
        }

        if ((schema.getMaxProperties() != null) && (value.size() > schema.getMaxProperties())) {
            errors.add(new ValidationError(name, Collections.unmodifiableMap(value), "map.too.large"));
        }

        // TODO : Note, if the schema is ValueType, then no validation need be done
        Map<String, Object> newValue = new LinkedHashMap<>(value.size());

        // validateField1 only calls this method with a schema-typed additionalProperties. Any
        // other caller gets the UnsupportedOperationException below.
        if (schema.getAdditionalProperties() instanceof AnyType) {
            AnyType valueSchema = (AnyType) schema.getAdditionalProperties();

            // TODO: Do we handle errors when we have a null value here? Or is the schema type
            // validation enough and default value still set?

            Type valueType = getMapValueType(type);
            // The value type comes from the declared Map<String, V>. A raw or non-String-keyed map
            // type throws IllegalArgumentException, which the ClassCastException handler in
            // validateField1 does not catch. Each entry is named parent.key, and the LinkedHashMap
            // keeps input order.
            for (Map.Entry<String, ?> entry : value.entrySet()) {
                newValue.put(entry.getKey(), validateField1(
                        resolveName(Optional.of(name), entry.getKey()),
                        entry.getValue(),
                        valueType,
                        valueSchema,
                        errors
                ));
            }
            return newValue;
        }

        throw new UnsupportedOperationException("Only schema values are allowed for \"additionalProperties\"");
    }

    public Collection<?> validateArray(String name, Collection<?> value, Type type, ArrayType schema, List<ValidationError> errors) {
        // A default that is not a Collection is wrapped as a one-element set, so "x" becomes [x].
        // The size limits below then apply to the default as well.
        if ((value == null) && (schema.getDefaultValue() != null)) {
            if (schema.getDefaultValue() instanceof Collection) {
                value = (Collection<?>) schema.getDefaultValue();
            } else {
                value = Collections.singleton(schema.getDefaultValue());
            }
        }
        if (value == null) {
            return null;
        }
        if ((schema.getMinItems() != null) && (value.size() < schema.getMinItems())) {
            errors.add(new ValidationError(name, Collections.unmodifiableCollection(value), "array.too.small"));
        }

        if ((schema.getMaxItems() != null) && (value.size() > schema.getMaxItems())) {
            errors.add(new ValidationError(name, Collections.unmodifiableCollection(value), "array.too.large"));
        }
        // TODO : Note, if the schema is arrays of values, then no validation need be done
        Collection<Object> newValue = new ArrayList<>(value.size());

        // TODO: Need to check if unique values
        Type itemType = getArrayItemType(type);
        // itemType comes from the declared Collection<T>; a type that is not parameterized throws
        // IllegalArgumentException. For an abstract item class, each non-null item is validated
        // against the schema of its own runtime class.
        boolean isAbstractObject = false;
        if (itemType instanceof Class) {
            isAbstractObject = Modifier.isAbstract(((Class) itemType).getModifiers());
        }
        int i = 0;
        for (Object item : value) {
            // Items are named by position from zero, so the third element of "stages" is reported
            // as "stages[2]".
            String itemName = name + "[" + i++ + "]";
            if (isAbstractObject && item != null) {
                AnyType itemSchema = SchemaGenerator.processObject(item.getClass());
                newValue.add(validateField1(itemName, item, itemType, itemSchema, errors));
            } else {
                newValue.add(validateField1(itemName, item, itemType, schema.getItems(), errors));
            }
        }
        return newValue;
    }

    public Object validateDate(String name, Object value, StringType schema, List<ValidationError> errors) {
        // A missing date takes the schema default, parsed the same way as a supplied string. A
        // default that fails to parse adds invalid.date and leaves the value null.
        if (value == null) {
            if (schema.getDefaultValue() != null) {
                try {
                    return parseDate(name, schema.getDefaultValue(), mapper);
                } catch (RESTValidationError restValidationError) {
                    errors.addAll(restValidationError.getValidationErrors());
                    return value;
                }
            } else {
                return null;
            }
        }

        if (value instanceof Date) {
            return value;
        } else {
            try {
                // Non-Date values are parsed from their toString(). On failure the error is
                // recorded and the unparsed value is returned unchanged.
                return parseDate(name, value.toString(), mapper);
            } catch (RESTValidationError restValidationError) {
                errors.addAll(restValidationError.getValidationErrors());
                return value;
            }
        }
    }

    public static Date parseDate(String name, String value, ObjectMapper mapper) throws RESTValidationError {
        try {
            // Quote the value as a JSON string so it cannot alter the document structure
            String json = "{\"date\": " + mapper.writeValueAsString(value) + "}";
            // Parsing goes through the mapper, so the accepted date formats are whatever its Date
            // deserialisation accepts. The holder's field is public so the mapper binds it without
            // a setter.
            DateHolder holder = mapper.readValue(json, DateHolder.class);
            return holder.date;
        } catch (IOException e) {
            throw new RESTValidationError(new ValidationError(name, value, "invalid.date", e));
        }
    }

    public Pattern validateRegex(String name, Pattern value, StringType schema, List<ValidationError> errors) {
        // Only a missing value is touched: a default pattern is compiled. An already compiled
        // Pattern passes through unchecked.
        if ((value == null) && (schema.getDefaultValue() != null)) {
            try {
                value = parseRegex(name, schema.getDefaultValue());
            } catch (RESTValidationError restValidationError) {
                errors.addAll(restValidationError.getValidationErrors());
            }
        }
        return value;
    }

    public static Pattern parseRegex(String name, String value) throws RESTValidationError {
        try {
            return Pattern.compile(value);
        } catch (PatternSyntaxException e) {
            throw new RESTValidationError(new ValidationError(name, value, "invalid.regex", e));
        }
    }

    private static class DateHolder {
        public Date date;
    }

    public Object validateEnum(String name, Enum value, Type type, StringType schema, List<ValidationError> errors) {
        if ((value == null) && (schema.getDefaultValue() != null)) {
            // The default name is upper-cased before lookup, so a default of "fast" selects
            // constant FAST. A name with no matching constant throws IllegalArgumentException out
            // of validation.
            value = Enum.valueOf((Class) type, schema.getDefaultValue().toUpperCase());
        }
        return value;
    }

    public String validateString(String name, String value, StringType schema, List<ValidationError> errors) {
        if ((value == null) && (schema.getDefaultValue() != null)) {
            value = schema.getDefaultValue();
        }
        if (value == null) {
            return value;
        }

        // Each check below is independent, so one value can collect several errors.
        if ((schema.getAllowedValues() != null) && (schema.getAllowedValues().contains(value) == false)) {
            errors.add(new ValidationError(name, value, "value.not.allowed"));
        }

        if ((schema.getMinLength() != null) && (value.length() < schema.getMinLength())) {
            errors.add(new ValidationError(name, value, "string.too.short"));
        }

        if ((schema.getMaxLength() != null) && (value.length() > schema.getMaxLength())) {
            errors.add(new ValidationError(name, value, "string.too.long"));
        }

        // TODO: Might need to be a Matcher if allow sub-matches
        if ((schema.getPattern() != null) && (Pattern.matches(schema.getPattern(), value) == false)) {
            // Pattern.matches needs the whole string to match, so pattern "[a-z]+" rejects "abc1".
            errors.add(new ValidationError(name, value, "string.no.match"));
        }

        if (schema.getFormat() != null) {
            // email, hostname, ipv4 and ipv6 formats are not checked; otherwise handle generic formats
            if (!(schema.getFormat().equalsIgnoreCase("email") ||
                    schema.getFormat().equalsIgnoreCase("hostname") ||
                    schema.getFormat().equalsIgnoreCase("ipv4") ||
                    schema.getFormat().equalsIgnoreCase("ipv6"))) {
                // Is it a url?
                if (schema.getFormat().equalsIgnoreCase("url")) {
                    try {
                        // URL needs a protocol the JVM knows, so a string with no scheme such as
                        // "files/a" fails. The URI check below only enforces syntax, so a relative
                        // "a/b" passes.
                        new URL(value);
                    } catch (MalformedURLException e) {
                        errors.add(new ValidationError(name, value, "invalid.url", e));
                    }
                } else if (schema.getFormat().equalsIgnoreCase("uri")) {
                    try {
                        new URI(value);
                    } catch (URISyntaxException e) {
                        errors.add(new ValidationError(name, value, "invalid.uri", e));
                    }
                }
            }
        }

        if (schema.getReference() != null) {
            // JSON References are not handled yet
        }
        return value;
    }

    public Number validateInteger(String name, Number value, Type type, IntegerType schema, List<ValidationError> errors) {
        if ((value == null) && (schema.getDefaultValue() != null)) {

            // Note: Need to wrap the default value with correct int or long Number as returned from schema

            value = schema.getDefaultValue();
        }
        if (value == null) {
            return value;
        }

        Class<?> valueType = value.getClass();
        // longValue() truncates fractional input, so 3.9 is checked and returned as 3.
        long longValue = value.longValue();

        if ((schema.getAllowedValues() != null) && (schema.getAllowedValues().contains(longValue) == false)) {
            errors.add(new ValidationError(name, longValue, "value.not.allowed"));
        }

        // Exclusive bounds reject the bound itself. With minimum 0, the exclusive form rejects 0
        // and the inclusive form accepts it.
        if ((schema.getMinimum() != null) &&
                ((schema.getExclusiveMinimum() && (longValue <= schema.getMinimum())) ||
                        ((schema.getExclusiveMinimum() == false) && (longValue < schema.getMinimum())))) {
            errors.add(new ValidationError(name, longValue, "number.too.small"));
        }

        if ((schema.getMaximum() != null) &&
                ((schema.getExclusiveMaximum() && (longValue >= schema.getMaximum())) ||
                        ((schema.getExclusiveMaximum() == false) && (longValue > schema.getMaximum())))) {
            errors.add(new ValidationError(name, longValue, "number.too.large"));
        }

        if ((schema.getMultipleOf() != null) && ((longValue % schema.getMultipleOf()) != 0)) {
            errors.add(new ValidationError(name, longValue, "number.not.multiple"));
        }

        // Get the field's int or long type to convert value; fall back to the value's own type
        if (type instanceof Class) {
            // The result type follows the declared class: Integer (or a subtype) gives Integer,
            // and any other Class gives Long. Narrowing to int wraps values outside the int range,
            // so 2147483648 becomes -2147483648.
            if (Integer.class.isAssignableFrom((Class) type)) {
                return new Integer((int) longValue);
            } else {
                return new Long(longValue);
            }
        } else {
            if (Integer.class.isAssignableFrom(valueType)) {
                return new Integer((int) longValue);
            } else {
                return new Long(longValue);
            }
        }
    }

    public Number validateNumber(String name, Number value, Type type, NumberType schema, List<ValidationError> errors) {
        if ((value == null) && (schema.getDefaultValue() != null)) {

            // Note: Need to wrap the default value with correct float or double Number as returned from schema

            value = schema.getDefaultValue();
        }
        if (value == null) {
            return value;
        }

        Class<?> valueType = value.getClass();
        double doubleValue = value.doubleValue();

        if ((schema.getAllowedValues() != null) && (schema.getAllowedValues().contains(doubleValue) == false)) {
            errors.add(new ValidationError(name, doubleValue, "value.not.allowed"));
        }

        if ((schema.getMinimum() != null) &&
                ((schema.getExclusiveMinimum() && (doubleValue <= schema.getMinimum())) ||
                        ((schema.getExclusiveMinimum() == false) && (doubleValue < schema.getMinimum())))) {
            errors.add(new ValidationError(name, doubleValue, "number.too.small"));
        }

        if ((schema.getMaximum() != null) &&
                ((schema.getExclusiveMaximum() && (doubleValue >= schema.getMaximum())) ||
                        ((schema.getExclusiveMaximum() == false) && (doubleValue > schema.getMaximum())))) {
            errors.add(new ValidationError(name, doubleValue, "number.too.large"));
        }

        if ((schema.getMultipleOf() != null) && ((doubleValue % schema.getMultipleOf()) != 0)) {
            errors.add(new ValidationError(name, doubleValue, "number.not.multiple"));
        }

        // Get the field's float or double type to convert value; fall back to the value's own type
        if (type instanceof Class) {
            // A Float declared type narrows the result to the nearest float. Any other class,
            // including Number itself, gives Double.
            if (Float.class.isAssignableFrom((Class) type)) {
                return new Float((float) doubleValue);
            } else {
                return new Double(doubleValue);
            }
        } else {
            if (Float.class.isAssignableFrom(valueType)) {
                return new Float((float) doubleValue);
            } else {
                return new Double(doubleValue);
            }
        }

    }

    public Boolean validateBoolean(String name, Boolean value, BooleanType schema, List<ValidationError> errors) {
        if ((value == null) && (schema.getDefaultValue() != null)) {
            value = schema.getDefaultValue();
        }
        return value;
    }

    // If parentName present, return parentName + "." + name, else return name
    public static String resolveName(Optional<String> parentName, String childName) {
        // For parent "stage" and child "name" this gives "stage.name"; nested calls build longer
        // paths such as "a.b.c".
        if (parentName.isPresent()) {
            return parentName.get() + "." + childName;
        } else {
            return childName;
        }
    }

    /**
     * Special handling for ArrayType field validation to figure out array item type from the array type's
     * parameterised type.
     *
     * @param type Type to check
     * @return the item's type
     */
    public static Type getArrayItemType(final Type type) {
        if (type instanceof ParameterizedType) {
            final ParameterizedType pt = (ParameterizedType) type;
            final Type raw = pt.getRawType();
            // Only the raw type is checked against Collection. Example: List<String> gives String,
            // and Set<Foo> gives Foo.
            if (Collection.class.isAssignableFrom((Class) raw)) {
                final Type[] typeParams = pt.getActualTypeArguments();
                if (typeParams.length == 1) {
                    return typeParams[0];
                } else {
                    throw new IllegalArgumentException("Only expected one type argument for a Collection type");
                }
            } else {
                throw new IllegalArgumentException("Expected a Type for a Collection class");
            }
        } else {
            throw new IllegalArgumentException("Expected a ParameterizedType for a Collection's type arguments");
        }
    }

    /**
     * Special handling for MapType field validation to figure out the map value's type from the field's
     * parameterised type.
     *
     * @param type the property's type
     * @return item type for map field value
     */
    public static Type getMapValueType(final Type type) {
        // Example: Map<String, Integer> gives Integer. The key type must be a String class.
        if (type instanceof ParameterizedType) {
            if (Map.class.isAssignableFrom((Class) ((ParameterizedType) type).getRawType())) {
                final Type[] typeParams = ((ParameterizedType) type).getActualTypeArguments();
                if (typeParams.length == 2) {
                    if (String.class.isAssignableFrom((Class) typeParams[0])) {
                        return typeParams[1];
                    } else {
                        throw new IllegalArgumentException("Expected first type argument to be a String for Map type");
                    }
                } else {
                    throw new IllegalArgumentException("Only expected two type arguments for a Map type");
                }
            } else {
                throw new IllegalArgumentException("Expected a Type for a Map class");
            }
        } else {
            throw new IllegalArgumentException("Expected a ParameterizedType for a Map's type arguments");
        }
    }
}
