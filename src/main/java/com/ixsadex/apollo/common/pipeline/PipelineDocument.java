package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.common.Copyable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Runtime document that flows through pipelines. It carries an id, fields, metadata, hints and commands
 * and is serialized to and from JSON.
 *
 * Internal fields start with a _lw_ prefix.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility
		.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PipelineDocument implements Aggregatable, Serializable, Copyable<PipelineDocument> {
	/**
	 * Field that holds raw content.
	 */
	public static final String F_RAW_CONTENT = "_raw_content_";

	/**
	 * All fields starting with this prefix are reserved internal fields.
	 */
	public static final String F_RESERVED_PREFIX = "_lw_";

	/**
	 * getReservedFieldNames matches all of these, while getFieldNames excludes only
	 * F_RESERVED_PREFIX, so acl_ and acls_ fields still count as ordinary field names.
	 */
	public static final String[] ALL_RESERVED_PREFIXES = {F_RESERVED_PREFIX, "acl_", "acls_"};

	/**
	 * All other metadata use this pattern: _lw_ prefix, then a kind prefix followed by an underscore and an
	 * arbitrary name with all remaining parts separated by further underscores.
	 */
	public static final String F_SEPARATOR = "_";

	/**
	 * Auto-detection is off, so only members and getters annotated with JsonProperty take part in
	 * JSON; unknown properties are ignored when reading.
	 */
	@JsonProperty("id")
	private String id;

	/**
	 * Each name maps to its values in insertion order. The add and set methods route the name "id"
	 * to setId rather than storing it here.
	 */
	private Map<String, List<PipelineField>> fields = new HashMap<>(5);

	@JsonProperty("metadata")
	private Map<String, String> metadata;

	@JsonProperty("hints")
	private Map<String, Set<String>> hints = new HashMap<>();

	@JsonProperty("commands")
	private List<Command> commands;

	public PipelineDocument() {
	}

	public PipelineDocument(String id) {
		this.id = id;
	}

	@JsonCreator
	public PipelineDocument(@JsonProperty("id") String id,
	                        @JsonProperty("fields") List<PipelineField> fields,
	                        @JsonProperty("metadata") Map<String, String> metadata,
	                        @JsonProperty("commands") List<Command> commands,
	                        @JsonProperty("hints") Map<String, Set<String>> hints) {
		// Fields are grouped by name in arrival order. Each field is copied through
		// newFieldFromExisting, which a subclass may override. This path stores a field named "id"
		// in the field map instead of calling setId.
		this(id, Collections.emptyMap(), metadata, commands, hints);
		if (fields != null) {
			for (PipelineField field : fields) {
				List<PipelineField> list = this.fields.get(field.getName());
				if (list == null) {
					list = new ArrayList<>(2);
					this.fields.put(field.getName(), list);
				}
				list.add(newFieldFromExisting(field));
			}
		}
	}

	/**
	 * An empty metadata map or command list leaves the member null, which equals treats as
	 * different from an empty collection.
	 */
	private PipelineDocument(String id, Map<String, List<PipelineField>> fields, Map<String, String> metadata, List<Command> commands, Map<String, Set<String>> hints) {
		this.id = id;
		if (fields != null) {
			for (Map.Entry<String, List<PipelineField>> entry: fields.entrySet()) {
				// Each list and each field is rebuilt through the PipelineField copy constructor,
				// so the copy does not share field lists with the source.
				this.fields.put(entry.getKey(), entry.getValue().stream().map(PipelineField::new).collect(Collectors.toList()));
			}
		}
		if (metadata != null && !metadata.isEmpty()) {
			this.metadata = new HashMap<>(metadata);
		}
		if (commands != null && !commands.isEmpty()) {
			this.commands = new ArrayList<>(commands);
		}
		if (hints != null && !hints.isEmpty()) {
			// Each tag set is copied too, so hints added to or removed from the copy leave the source alone.
			hints.forEach((name, tags) -> this.hints.put(name, tags != null ? new HashSet<>(tags) : null));
		}
	}

	public PipelineDocument(PipelineDocument other) {
		this(other.id, other.fields, other.metadata, other.commands, other.hints);
	}

	@Override
	public PipelineDocument copyOf() {
		return new PipelineDocument(this);
	}

	/**
	 * @return The ID of this document
	 */
	public String getId() {
		return id;
	}


	/**
	 * Get the raw metadata for this document
	 *
	 * @return A map of metadata. Will return a non-null, potentially immutable map.
	 */
	public Map<String, String> getMetadata() {
		if (metadata == null) {
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(metadata);
	}

	/**
	 * Get an attached metadata by name
	 *
	 * @param name The name of a metadata
	 * @return The value attached to the metadata field, null if it does not exist
	 */
	public String getMetadata(String name) {
		if (metadata == null) {
			return null;
		}
		return metadata.get(name);
	}

	/**
	 * Check if a given metadata name exists
	 *
	 * @return True if the metadata exists, false otherwise
	 */
	public boolean hasMetadata(String name) {
		if (metadata == null) {
			return false;
		}
		return metadata.containsKey(name);
	}

	/**
	 * @return A Set of names in this metadata. May be immutable.
	 */
	@JsonIgnore
	public Set<String> getMetadataNames() {
		if (metadata == null) {
			return Collections.emptySet();
		}
		return metadata.keySet();
	}

	/**
	 * Set the entire metadata
	 *
	 * @param metadata All metadata to be added to this document.
	 */
	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata != null && !metadata.isEmpty() ? new HashMap<>(metadata) : null;
	}

	/**
	 * Add a new metadata
	 *
	 * @param name Name of the metadata
	 * @param value Value of the metadata
	 * @return A reference to this document for chaining
	 */
	public synchronized PipelineDocument addMetadata(String name, String value) {
		if (metadata == null) {
			metadata = new HashMap<>();
		}
		metadata.put(name, value);
		return this;
	}

	/**
	 * Remove a single metadata
	 *
	 * @param name Single metadata to remove
	 * @return A reference to this document for chaining
	 */
	public PipelineDocument removeMetadata(String name) {
		if (metadata != null) {
			metadata.remove(name);
		}
		return this;
	}

	/**
	 * Adds a single tag hint. A tag hint is a metadata about a metadata; each field can have
	 * many hints.
	 *
	 * Example:
	 * <pre>
	 *     doc.addHint("date", "input_format_date");
	 *     doc.addHint("date", "input_format_datetime");
	 *     doc.addHint("date", "input_timestamp_iso");
	 * </pre>
	 *
	 * @param name Hint to attach
	 * @param tag Tag to attach
	 * @return A reference to this document for chaining
	 */
	public PipelineDocument addHint(String name, String tag) {
		return addHints(name, tag);
	}

	/**
	 * Add multiple tag hints to a single metadata
	 *
	 * @param name Name of the metadata
	 * @param tags A Collection of tags to add
	 */
	public synchronized PipelineDocument addHints(String name, Collection<String> tags) {
		// An empty tag collection still creates an entry for the name with an empty set.
		Set<String> hintTags = hints.get(name);
		if (hintTags == null) {
			hintTags = new HashSet<>();
			hints.put(name, hintTags);
		}
		hintTags.addAll(tags);
		return this;
	}

	/**
	 * Add multiple tag hints to a single metadata via varargs
	 *
	 * Example:
	 * <pre>
	 *     doc.addHints("date", "input_format_date", "input_format_datetime", "input_timestamp_iso");
	 * </pre>
	 *
	 * @param name Name of the metadata
	 * @param tags Tags to add
	 * @return A reference to this document for chaining
	 */
	public PipelineDocument addHints(String name, String... tags) {
		return addHints(name, Arrays.asList(tags));
	}

	/**
	 * Removes all hints for a given field and adds all specified ones
	 */
	public PipelineDocument setHints(String name, Collection<String> tags) {
		removeAllHints(name);
		addHints(name, tags);
		return this;
	}

	/**
	 * Removes all hints for a given field and adds all specified ones
	 */
	public PipelineDocument setHints(String name, String... tags) {
		return setHints(name, Arrays.asList(tags));
	}

	/**
	 * Get a Set of all tag hints for a given name
	 *
	 * @param name Name of the tag hint
	 * @return A Set of all values for the given tag hint, or null
	 */
	public synchronized Set<String> getHints(String name) {
		return this.hints.get(name);
	}

	/**
	 * Checking for hint existence
	 */
	public boolean hasHint(String name, String tag) {
		return hints.get(name) != null && hints.get(name).contains(tag);
	}

	/**
	 * Get all hints
	 *
	 * @return A Map of all hints on all metadata
	 */
	public Map<String, Set<String>> getHints() {
		// Returns the live map; changes made through it affect this document.
		return hints;
	}

	/**
	 * Remove a specific hint
	 *
	 * @param name Name of the hint
	 * @param tag Value of the tag
	 * @return True if the tag was removed, false otherwise
	 */
	public boolean removeHint(String name, String tag) {
		return removeHints(name, tag);
	}

	/**
	 * Remove a set of hint tags
	 *
	 * @param name Name of the hint
	 * @param tags Set of tags to remove
	 * @return True if the size of the underlying hint changed
	 */
	public boolean removeHints(String name, String... tags) {
		return removeHints(name, Arrays.asList(tags));
	}

	/**
	 * Remove a set of hint tags
	 *
	 * @param name Name of the hint
	 * @param tags Set of tags to remove
	 * @return True if the size of the underlying hint changed
	 */
	public synchronized boolean removeHints(String name, Collection<String> tags) {
		Set<String> hintTags = hints.get(name);
		return hintTags != null && hintTags.removeAll(tags);
	}

	/**
	 * Remove all hints for a name.
	 *
	 * Example:
	 * <pre>
	 *     doc.removeAllHints("date");
	 * </pre>
	 *
	 * @param name A name of a metadata
	 * @return A set of hints that were removed or null if the name was not found
	 */
	public synchronized Set<String> removeAllHints(String name) {
		return hints.remove(name);
	}

	/**
	 * Sets a field modifier (see UpdateModifier)
	 *
	 * @param name The field name to update
	 * @param updateModifier An update modifier or null to unset. If null, then just remove modifier hints.
	 * @return This document for chaining
	 */
	public synchronized PipelineDocument setUpdateModifier(String name, UpdateModifier updateModifier) {
		// Remove all existing modifier hints
		Set<String> fieldHints = hints.get(name);
		if (fieldHints != null) {
			fieldHints.removeIf(h -> StringUtils.startsWith(h, "modifier_"));
		}
		return updateModifier != null ? this.addHint(name, updateModifier.getHint()) : this;
	}

	/**
	 * Changes a field name, including all metadata and hints, no-op if field does not exist
	 *
	 * @param src Field name to change
	 * @param dest New field name
	 */
	public synchronized void renameField(String src, String dest) {
		// Fields are moved by value only through addFields, so per-field annotations are not
		// carried over and CharSequence values arrive as String. Values, hints and metadata are
		// appended to any that dest already has. "id" is refused on either side because it is held
		// in the id member rather than in the field map.
		if (!"id".equals(src) && !"id".equals(dest) && fields.containsKey(src)) {
			// copy everything to the new field name
			addFields(dest, getFieldValues(src));

			String metadata = getMetadata(src);
			if (metadata != null && metadata.length() != 0) {
				addMetadata(dest, metadata);
			}

			// Dest gets a hints entry even when src has none, so hasHint and getHints see the name
			// after the rename.
			Set<String> fieldHints = getHints(src);
			if(CollectionUtils.isEmpty(fieldHints)) {
				// push empty set if src field doesn't have any
				addHints(dest, new HashSet<>());
			} else {
				addHints(dest, getHints(src));
			}

			// remove old field
			removeFields(src);
			removeMetadata(src);
			removeAllHints(src);
		}
	}

	/**
	 * Like renameField, only values move and dest keeps its existing values and hints. The hints
	 * are copied into a new set, so later hint changes on either name stay separate.
	 */
	public synchronized void copyField(String src, String dest) {
		if (!"id".equals(dest) && fields.containsKey(src)) {

			// copy everything to the new field name
			addFields(dest, getFieldValues(src));

			String metadata = getMetadata(src);
			if (metadata != null && metadata.length() != 0) {
				addMetadata(dest, metadata);
			}

			// copy hints without removing existing
			Set<String> fieldHints = getHints(src);
			addHints(dest, fieldHints == null ? new HashSet<>() : new HashSet<>(fieldHints));
		}
	}

	// Aggregatable Methods

	@Override
	public Aggregatable clear() {
		id = null;
		fields.clear();
		metadata = null;
		commands = null;
		return this;
	}

	/**
	 * The map is read-only, but the lists inside are the document's own and can be changed.
	 */
	public Map<String, List<PipelineField>> getFields() {
		return Collections.unmodifiableMap(fields);
	}

	/**
	 * Live key set of the field map, including reserved names.
	 */
	public Set<String> getAllFieldNames() {
		return fields.keySet();
	}

	@Override
	public Set<String> getFieldNames() {
		return getFilteredFieldNames(F_RESERVED_PREFIX);
	}

	private static final class ExcludePredicate implements Predicate<String> {
		private final String[] prefixes;

		ExcludePredicate(String[] prefixes) {
			this.prefixes = prefixes;
		}

		@Override
		public boolean apply(String input) {
			if (input == null) {
				return false;
			}
			for (String s : prefixes) {
				if (input.startsWith(s)) {
					return false; // Skip all fields starting with one of the passed prefixes.
				}
			}

			return true;
		}
	}

	/**
	 * Gets all field names starting with one of the pre-configured prefixes of all reserved values.
	 *
	 * @return All reserved field names, maybe empty.
	 */
	public Set<String> getReservedFieldNames() {
		return Sets.filter(this.fields.keySet(), input -> {
			if (input != null) {
				for (String prefix : ALL_RESERVED_PREFIXES) {
					if (input.startsWith(prefix)) {
						return true; // Only include fields starting with one of the reserved prefixes.
					}
				}
			}

			return false;
		});
	}

	/**
	 * Gets all field names not starting with one of the given prefixes. Without prefixes all field
	 * names are returned.
	 *
	 * @param excludePrefixes A list of prefixes to exclude from the resulting set.
	 *
	 * @return All field names not starting with one of the given prefixes
	 */
	public Set<String> getFilteredFieldNames(String... excludePrefixes) {
		// With no prefixes the live key set itself is returned, and removing from it removes
		// fields.
		if (excludePrefixes == null || excludePrefixes.length == 0) {
			return fields.keySet();
		}

		// Filter by underlying keyset and return result.
		ExcludePredicate exp = new ExcludePredicate(excludePrefixes);
		// The view is live, and a null name is always excluded by ExcludePredicate.
		return Sets.filter(fields.keySet(), exp);
	}

	public boolean hasField(String name) {
		return fields.containsKey(name);
	}

	/**
	 * Replaces all fields with copies of the given ones
	 *
	 * @param fields A Map of all those fields to add. All fields currently contained will be removed.
	 */
	public void setFields(Map<String, List<PipelineField>> fields) {
		if (fields != null) {
			this.fields.clear();
			for (Map.Entry<String, List<PipelineField>> entry : fields.entrySet()) {
				this.fields.put(entry.getKey(), entry.getValue().stream().map(PipelineField::new).collect(Collectors.toList()));
			}
		}
	}

	/**
	 * A CharSequence such as a StringBuilder is stored as a String snapshot. For "id",
	 * String.valueOf turns a null value into the four-character string "null".
	 */
	@Override
	public PipelineDocument addField(String name, Object value) {
		if ("id".equals(name)) {
			setId(String.valueOf(value));
		} else {
			if (value != null && value instanceof CharSequence) {
				value = value.toString();
			}
			addField(name, value, Collections.emptyList());
		}
		return this;
	}

	/**
	 * For "id" only the first value is used and the rest are ignored; an empty or null collection
	 * changes nothing.
	 */
	@Override
	public Aggregatable addFields(String field, Collection<?> values) {
		if (values == null || values.isEmpty()) {
			return this;
		}

		if ("id".equals(field)) {
			setId(String.valueOf(values.iterator().next()));
		} else {
			for (Object o : values) {
				addField(field, o);
			}
		}

		return this;
	}

	public PipelineDocument addField(String name, Object value, String... meta) {
		PipelineField fld = new PipelineField(name, value, meta);
		addField(fld, false);
		return this;
	}

	public PipelineDocument addField(String name, Object value, List<Annotation> annotations) {
		PipelineField fld = new PipelineField(name, value, annotations);
		addField(fld, false);
		return this;
	}

	/**
	 * Add a field
	 *
	 * @param fld Field to add
	 * @return A reference to this document for chaining
	 */
	public PipelineDocument addField(PipelineField fld) {
		// Only a field whose class is exactly PipelineField is copied. A subclass instance is
		// stored by reference, so later changes to it show in this document.
		return addField(fld, PipelineField.class.equals(fld.getClass()));
	}

	private PipelineDocument addField(PipelineField fld, boolean newInstance) {
		if ("id".equals(fld.getName())) {
			setId(String.valueOf(fld.getValue()));
		} else {
			List<PipelineField> ff = fields.get(fld.getName());
			if (ff == null) {
				ff = new ArrayList<>(2);
				fields.put(fld.getName(), ff);
			}
			ff.add(newInstance ? newFieldFromExisting(fld) : fld);
		}
		return this;
	}

	public PipelineDocument addFieldIfDifferent (String name, Object value, String... meta) {
		PipelineField fld = new PipelineField(name, value, meta);
		addFieldIfDifferent(fld, false);
		return this;
	}

	public PipelineDocument addFieldIfDifferent(String name, Object value, List<Annotation> annotations) {
		PipelineField fld = new PipelineField(name, value, annotations);
		addFieldIfDifferent(fld, false);
		return this;
	}

	/**
	 * Can be overridden in subclasses to create a new instance from an existing PipelineField.
	 *
	 * @param fld The field to copy from
	 * @return A new instance of the field
	 */
	protected PipelineField newFieldFromExisting(PipelineField fld) {
		return new PipelineField(fld);
	}

	/**
	 * Add a field if one with the same name and same string-value does not already exist
	 *
	 * @param fld Field to add
	 * @return A reference to this document for chaining
	 */
	public PipelineDocument addFieldIfDifferent(PipelineField fld) {
		// Unlike addField(PipelineField), this always stores a copy made by newFieldFromExisting,
		// whatever the runtime class of the argument.
		return addFieldIfDifferent(fld, true);
	}

	/**
	 * Duplicates are judged by the toString of the values, so Integer 1 and String "1" count as
	 * the same value. A null value never matches, so null values are always appended. Only fields
	 * under the same name are compared.
	 */
	private PipelineDocument addFieldIfDifferent(PipelineField fld, boolean newInstance) {
		if ("id".equals(fld.getName())) {
			setId(String.valueOf(fld.getValue()));
		} else {
			PipelineField fldToSave = newInstance ? newFieldFromExisting(fld) : fld;

			List<PipelineField> ff = fields.get(fld.getName());
			if (ff != null) {
				boolean present = false;
				for (PipelineField compare : ff) {
					if ((compare.getValue() != null) && (fld.getValue() != null)
							&& (compare.getValue().toString().equals(fld.getValue().toString()))) {
						present = true;
						break;
					}
				}
				if (!present) {
					ff.add(fldToSave);
				}
				return this;
			} else {
				ff = new ArrayList<>(2);
				fields.put(fld.getName(), ff);
				ff.add(fldToSave);
			}
		}
		return this;
	}

	/**
	 * Add fields from a list of fields
	 *
	 * @param fields Fields to add
	 * @return A reference to this document for chaining
	 */
	public PipelineDocument addFields(Collection<PipelineField> fields) {
		for (PipelineField fld : fields) {
			addField(fld);
		}
		return this;
	}

	/**
	 * Remove all fields with this name
	 *
	 * @param name Field name
	 * @return This document for chaining
	 */
	@Override
	public PipelineDocument removeFields(String name) {
		fields.remove(name);
		removeAllHints(name);
		return this;
	}

	/**
	 * Sets a field
	 *
	 * @param name  Name of the field
	 * @param value Value of the field
	 * @return This document for chaining
	 */
	@Override
	public PipelineDocument setField(String name, Object value) {
		if ("id".equals(name)) {
			setId(String.valueOf(value));
		} else {
			if (value != null && value instanceof CharSequence) {
				value = value.toString();
			}
			setField(name, value, Collections.emptyList());
		}
		return this;
	}

	@Override
	public Aggregatable setFields(String field, Collection<?> values) {
		if (values == null || values.isEmpty()) {
			return this;
		}
		if ("id".equals(field)) {
			setId(String.valueOf(values.iterator().next()));
		} else {

			// clear out all existing fields for the field
			fields.remove(field);

			for (Object o : values) {
				addField(field, o);
			}
		}
		return this;
	}

	/**
	 * Sets a field, with metadata. This clears out all fields that currently
	 * exist with the given name and then adds a new one.
	 *
	 * @param name  Name of the field
	 * @param value Value of the field
	 * @param meta  Instance metadata to store on the field.
	 * @return A reference to this document for chaining
	 */
	public PipelineDocument setField(String name, Object value, String... meta) {
		if ("id".equals(name)) {
			setId(String.valueOf(value));
			return this;
		}

		List<PipelineField> ff = fields.get(name);
		if (ff != null) {
			ff.clear();
		}
		return addField(name, value, meta);
	}

	public PipelineDocument setField(String name, Object value, List<Annotation> annotations) {
		if ("id".equals(name)) {
			setId(String.valueOf(value));
			return this;
		}

		List<PipelineField> ff = fields.get(name);
		if (ff != null) {
			ff.clear();
		}
		return addField(name, value, annotations);
	}

	/**
	 * Get a list of all fields
	 *
	 * @param name Name of the field
	 * @return A list of all fields which may be mutable. Or an empty list.
	 */
	public List<PipelineField> getFields(String name) {
		if ("id".equals(name)) {
			return Collections.singletonList(new PipelineField("id", getId()));
		}
		List<PipelineField> res = fields.get(name);
		if (res != null) {
			return res;
		}
		return Collections.emptyList();
	}

	/**
	 * Gets raw field values with the given name.
	 *
	 * @param name The field name to fetch all values for
	 * @return All values as a list, may be empty
	 */
	@Override
	public List<Object> getFieldValues(String name) {
		if ("id".equals(name)) {
			String candidateId = getId();
			if (StringUtils.isNotEmpty(candidateId)) {
				return Collections.singletonList(candidateId);
			}
			return Collections.emptyList();
		}
		List<PipelineField> ff = fields.get(name);
		if (ff != null) {
			List<Object> res = new ArrayList<>(ff.size());
			for (PipelineField f : ff) {
				res.add(f.getValue());
			}
			return res;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Get the first field for a given name
	 *
	 * @param name Name of the field
	 * @return A single PipelineField or null if not found.
	 */
	public PipelineField getFirstField(String name) {
		if ("id".equals(name)) {
			return new PipelineField("id", getId());
		}
		List<PipelineField> ff = fields.get(name);
		if (ff != null && !ff.isEmpty()) {
			return ff.get(0);
		}
		return null;
	}

	/**
	 * Gets the raw value of the first field with the given name
	 *
	 * @param name Name of the field
	 * @return The raw value or null if the field does not exist
	 */
	@Override
	public Object getFirstFieldValue(String name) {
		if ("id".equals(name)) {
			return getId();
		}

		PipelineField f = getFirstField(name);
		if (f != null) {
			return f.getValue();
		} else {
			return null;
		}
	}

	/**
	 * Get the last field in the list for a given name
	 *
	 * @param name Name of the field
	 * @return A single PipelineField or null if not found.
	 */
	public PipelineField getLastField(String name) {
		if ("id".equals(name)) {
			return new PipelineField("id", getId());
		}
		List<PipelineField> ff = fields.get(name);
		if (ff != null && !ff.isEmpty()) {
			return ff.get(ff.size() - 1);
		}
		return null;
	}

	/**
	 * This is the only serialized form of the fields. Names come in hash-map order, while order
	 * within a name is kept. The JsonCreator constructor regroups them by name on the way back in.
	 */
	@JsonProperty("fields")
	public List<PipelineField> getFlattenedFields() {
		List<PipelineField> list = new ArrayList<>(fields.size());
		for (List<PipelineField> val : fields.values()) {
			list.addAll(val);
		}
		return list;
	}


	public PipelineDocument setId(String id) {
		this.id = id;
		return this;
	}

	/**
	 * Get the internal binary content of this document or null if not available.
	 *
	 * @return Raw bytes of the document or null.
	 */
	public byte[] getContent() {
		PipelineField pf = getFirstField(F_RAW_CONTENT);
		if (pf == null) {
			return null;
		}
		Object o = pf.getValue();
		if (o == null) {
			return null;
		}
		if (!(o instanceof byte[])) {
			return null;
		}
		return (byte[]) o;
	}

	/**
	 * Set the content of this document or remove a content if null is provided.
	 *
	 * @param data Content to set or null to remove.
	 */
	public void setContent(byte[] data) {
		// removeFields already drops the hints, so the second call only repeats it. A non-null
		// array goes through setField, which replaces any earlier content.
		if (data == null) {
			removeFields(F_RAW_CONTENT);
			removeAllHints(F_RAW_CONTENT);
			removeMetadata(F_RAW_CONTENT);
		} else {
			setField(F_RAW_CONTENT, data);
			addHint(F_RAW_CONTENT, "type_binary");
		}
	}

	// Commands
	public List<Command> getCommands() {
		if (commands == null) {
			return Collections.emptyList();
		}
		return commands;
	}

	/**
	 * Add multiple commands at once.
	 *
	 * @param commands A List of commands
	 */
	public void addCommands(List<Command> commands) {
		// The first batch is copied into a new list, so the caller's list is not appended to
		// later.
		if (commands != null && !commands.isEmpty()) {
			if (this.commands == null) {
				this.commands = new ArrayList<>(commands);
			} else {
				this.commands.addAll(commands);
			}
		}
	}

	/**
	 * Create a new command with the given action and parameters and add it to this document
	 *
	 * @param action A command name
	 * @param params A Map of String,String parameters.
	 * @return A reference to this document for chaining
	 */
	public PipelineDocument addCommand(String action, Map<String, String> params) {
		Command c = new Command(action, params);
		addCommand(c);
		return this;
	}

	/**
	 * Adds a command to the end of the list of commands for this document
	 *
	 * @param c A command to add
	 * @return A reference to this document for chaining
	 */
	public synchronized PipelineDocument addCommand(Command c) {
		if (commands == null) {
			commands = new ArrayList<>(2);
		}
		commands.add(c);
		return this;
	}

	/**
	 * Remove all commands from this document
	 *
	 * @return A reference to this document for chaining
	 */
	public PipelineDocument removeCommands() {
		// Leaves an empty list rather than null, which equals treats as different from a document
		// that never had commands.
		if (commands != null) {
			commands.clear();
		}
		return this;
	}

	/**
	 * Create a new delete command
	 *
	 * @param id     ID of the document to delete
	 * @param commit Whether to add a commit command after the delete
	 * @return A new PipelineDocument that represents a deletion order.
	 */
	public static PipelineDocument newDelete(String id, boolean commit) {
		PipelineDocument doc = new PipelineDocument(id);
		doc.addCommand(Command.COMMAND_DELETE);
		if (commit) {
			doc.addCommand(Command.COMMAND_COMMIT);
		}
		return doc;
	}

	/**
	 * Repeat of the method above, but to commit within some timeout
	 * @param id ID of the document to delete
	 * @param commitWithin Commit within this value. A value of zero or less adds no commit.
	 * @return A new PipelineDocument that represents a deletion order.
	 */
	public static PipelineDocument newDelete(String id, int commitWithin) {
		PipelineDocument doc = new PipelineDocument(id);
		doc.addCommand(Command.COMMAND_DELETE);
		if (commitWithin > 0) {
			doc.addCommand("commit", Collections.singletonMap("commitWithin", String.valueOf(commitWithin)));
		}
		return doc;
	}

	// Static Methods

	/**
	 * Create a new PipelineDocument
	 *
	 * @return A new instance of this class
	 */
	public static PipelineDocument newDocument() {
		return new PipelineDocument();
	}

	/**
	 * Create a new PipelineDocument with the given id
	 *
	 * @param id ID of the document
	 * @return A new instance of this class
	 */
	public static PipelineDocument newDocument(String id) {
		return new PipelineDocument(id);
	}

	/**
	 * Create a pipeline document that includes a query deletion command
	 *
	 * @param query        Query to delete
	 * @param inputParams Input params for the deletion action
	 * @return A new instance of this class
	 */
	public static PipelineDocument newDeleteByQuery(String query, Map<String, String> inputParams) {
		// The caller's map is copied, so it stays unchanged. A "query" key in it is overwritten by
		// the query argument, and a null map makes the HashMap constructor throw
		// NullPointerException.
		Map<String,String> params = new HashMap<>(inputParams);
		params.put("query", query);

		PipelineDocument doc = new PipelineDocument();
		doc.addCommand("delete_query", params);
		return doc;
	}

	public static PipelineDocument newDeleteById(String id, Map<String, String> inputParams) {
		// The caller's map is copied and must not be null. The id is carried by the document, not
		// by the params.
		Map<String, String> params = new HashMap<>(inputParams);
		PipelineDocument doc = new PipelineDocument(id);
		doc.addCommand("delete", params);
		return doc;
	}

	/**
	 * Create a pipeline document that includes a query deletion command
	 *
	 * @param query        Query to delete
	 * @param addCommit    Whether to add a commit command
	 * @return A new instance of this class
	 */
	public static PipelineDocument newDeleteByQuery(String query, boolean addCommit) {
		PipelineDocument doc = new PipelineDocument();
		doc.addCommand("delete_query", Collections.singletonMap("query", query));
		if (addCommit) {
			doc.addCommand(Command.COMMAND_COMMIT);
		}
		return doc;
	}

	/**
	 * Creates a pipeline document that is just a commit command
	 *
	 * @return A new instance of commit
	 */
	public static PipelineDocument newCommit() {
		PipelineDocument doc = new PipelineDocument();
		doc.addCommand(Command.COMMAND_COMMIT);
		return doc;
	}

	/**
	 * Commit command with parameters
	 *
	 * @param params Parameters for this commit
	 * @return A new instance of PipelineDocument with a commit command
	 */
	public static PipelineDocument newCommit(Map<String, String> params) {
		PipelineDocument doc = new PipelineDocument();
		doc.addCommand("commit", params);
		return doc;
	}

	public static PipelineDocument newOptimize(Map<String, String> params) {
		PipelineDocument doc = new PipelineDocument();
		doc.addCommand("optimize", params);
		return doc;
	}

	/**
	 * Returns a key to be used when setting metadata on a PipelineDocument.
	 * @param namespace Namespace for the metadata.
	 * @param action Action that categorizes the metadata
	 * @param extra Further name parts appended with separators
	 * @return The metadata key
	 */
	public static String metadataKey(String namespace, String action, String... extra) {
		// For example, metadataKey("index", "status", "a", "b") gives "_lw_index_status_a_b", and
		// without extra parts "_lw_index_status". Passing null for extra throws
		// NullPointerException.
		String prefixedName = F_RESERVED_PREFIX + namespace + F_SEPARATOR + action;
		if (extra.length > 0) {
			prefixedName += F_SEPARATOR + String.join(F_SEPARATOR, extra);
		}
		return prefixedName;
	}

	@Override
	public String toString() {
		// The output includes every field value, including raw content bytes.
		return "PipelineDocument [id=" + id + ", fields=" + fields + ", metadata=" + metadata + ", commands=" + commands + ", hints=" + hints + "]";
	}

	@Override
	public boolean equals(Object o) {
		// Hints take no part in equality. A null member and an empty collection compare unequal.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PipelineDocument that = (PipelineDocument) o;

		if (commands != null ? !commands.equals(that.commands) : that.commands != null) return false;
		if (fields != null ? !fields.equals(that.fields) : that.fields != null) return false;
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		if (metadata != null ? !metadata.equals(that.metadata) : that.metadata != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Built from the same four members as equals, so it also ignores hints.
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (fields != null ? fields.hashCode() : 0);
		result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
		result = 31 * result + (commands != null ? commands.hashCode() : 0);
		return result;
	}

}
