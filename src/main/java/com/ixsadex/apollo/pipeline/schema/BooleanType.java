package com.ixsadex.apollo.pipeline.schema;

/**
 * Schema of a boolean value.
 */
public class BooleanType extends AnyType<Boolean> {
}
