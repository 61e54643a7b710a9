package com.ixsadex.apollo.common.pipeline;

/**
 * The atomic update operations of the index. PipelineDocument.setUpdateModifier stores one as a field hint.
 */
public enum UpdateModifier {
	SET("set"),
	ADD("add"),
	ADD_DISTINCT("add-distinct"),
	REMOVE("remove"),
	REMOVEREGEX("removeregex"),
	INC("inc");

	private final String name;

	UpdateModifier(String name) {
		this.name = name;
	}

	/**
	 * @return The field hint that marks this modifier: "modifier_" followed by its name.
	 */
	public String getHint() {
		return "modifier_" + name;
	}
}
