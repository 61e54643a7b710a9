/*
 * Pairs an action string with a read-only map of string parameters, built by Jackson or directly,
 * and shares ready-made delete and commit commands. Equality and hashing cover both the action and
 * the parameters.
 */
package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An action, such as delete or commit, that a PipelineDocument carries to the index, with its parameters.
 */
public class Command implements Serializable {
	/**
	 * Map equality is by content, so this constant equals any Command built with action "delete"
	 * and an empty or null map.
	 */
	public static final Command COMMAND_DELETE = new Command("delete", Collections.emptyMap());

	public static final Command COMMAND_COMMIT = new Command("commit", Collections.emptyMap());

	@JsonProperty("action")
	private final String action;

	@JsonProperty("params")
	private final Map<String, String> params;

	@JsonCreator
	public Command(@JsonProperty("action") String action, @JsonProperty("params") Map<String, String> params) {
		this.action = action;
		// A null map becomes empty and any other map is copied before wrapping, so params is never
		// null, which equals relies on, and later changes to the caller's map do not reach the
		// command.
		this.params = params == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(params));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Command)) return false;
		Command that = (Command) o;
		return Objects.equals(action, that.action) && params.equals(that.params);
	}

	@Override
	public int hashCode() {
		return Objects.hash(action, params);
	}

	@Override
	public String toString() {
		return "Command [action=" + action + ", params=" + params + "]";
	}
}
