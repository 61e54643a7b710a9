/*
 * Holds one annotation name for a pipeline field, which Jackson reads and writes as a single
 * "name" property. Two annotations are equal when their names are equal, with null equal to null,
 * and the hash follows that name, so annotations work as set or map keys.
 */
package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named annotation carried by a single PipelineField.
 */
public class Annotation implements Serializable {
	@JsonProperty("name")
	private final String name;

	@JsonCreator
	public Annotation(@JsonProperty("name") String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Annotation && Objects.equals(name, ((Annotation) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return "Annotation [name=" + name + "]";
	}
}
