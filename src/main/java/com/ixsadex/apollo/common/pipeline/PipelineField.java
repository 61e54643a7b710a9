/*
 * Holds a named value with a list of metadata strings and a list of annotations. Every
 * constructor, and Jackson, goes through the private constructor, which copies both lists so the
 * field never shares them with a caller or with the field it was copied from. Equality compares
 * values deeply, so two byte arrays with the same content are equal.
 */
package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A single named value of a PipelineDocument, with its instance metadata and annotations.
 */
public class PipelineField implements Serializable {
	@JsonProperty("name")
	private final String name;

	/**
	 * JSON reads String, Integer, Double and Boolean back as they are; a Long or a byte[] carries its
	 * type in "valueType", so that it is not read back as an Integer or a base64 String.
	 */
	@JsonProperty("value")
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "valueType",
			defaultImpl = Object.class)
	@JsonSubTypes({@JsonSubTypes.Type(value = Long.class, name = "long"),
			@JsonSubTypes.Type(value = byte[].class, name = "bytes")})
	private final Object value;

	@JsonProperty("metadata")
	private final List<String> metadata;

	@JsonProperty("annotations")
	private final List<Annotation> annotations;

	@JsonCreator
	private PipelineField(@JsonProperty("name") String name,
	                      @JsonProperty("value") Object value,
	                      @JsonProperty("metadata") List<String> metadata,
	                      @JsonProperty("annotations") List<Annotation> annotations) {
		this.name = name;
		this.value = value;
		// Null lists become empty ones, so equals and hashCode can call methods on them without
		// null checks.
		this.metadata = metadata == null ? new ArrayList<>() : new ArrayList<>(metadata);
		this.annotations = annotations == null ? new ArrayList<>() : new ArrayList<>(annotations);
	}

	public PipelineField(String name, Object value) {
		this(name, value, null, null);
	}

	public PipelineField(String name, Object value, String... meta) {
		// A null varargs array gives an empty metadata list, the same as passing no metadata at
		// all.
		this(name, value, meta == null ? null : Arrays.asList(meta), null);
	}

	public PipelineField(String name, Object value, List<Annotation> annotations) {
		this(name, value, null, annotations);
	}

	public PipelineField(PipelineField other) {
		// Only the lists are copied; the value itself is shared, so a mutable value such as a byte
		// array is the same object in both fields.
		this(other.name, other.value, other.metadata, other.annotations);
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PipelineField that = (PipelineField) o;
		return Objects.equals(name, that.name) && Objects.deepEquals(value, that.value)
				&& metadata.equals(that.metadata) && annotations.equals(that.annotations);
	}

	@Override
	public int hashCode() {
		// deepHashCode hashes a byte array by its content, matching deepEquals in equals; for
		// example two fields holding new byte[]{1, 2} get the same hash.
		return Arrays.deepHashCode(new Object[] {name, value, metadata, annotations});
	}

	@Override
	public String toString() {
		return "PipelineField [name=" + name + ", value=" + value + ", metadata=" + metadata
				+ ", annotations=" + annotations + "]";
	}
}
