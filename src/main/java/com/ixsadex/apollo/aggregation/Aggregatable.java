package com.ixsadex.apollo.aggregation;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A record whose named fields can be read and changed, each name holding a list of values.
 */
public interface Aggregatable {

	Aggregatable clear();

	Set<String> getFieldNames();

	Aggregatable addField(String name, Object value);

	Aggregatable addFields(String name, Collection<?> values);

	Aggregatable removeFields(String name);

	Aggregatable setField(String name, Object value);

	Aggregatable setFields(String name, Collection<?> values);

	List<Object> getFieldValues(String name);

	Object getFirstFieldValue(String name);
}
