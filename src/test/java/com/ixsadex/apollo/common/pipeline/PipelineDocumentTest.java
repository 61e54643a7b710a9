/*
 * Tests that pin down PipelineDocument through its public methods: adding and reading fields,
 * metadata and hints, renaming and copying fields, a Jackson JSON round trip, the command document
 * factories, addFieldIfDifferent, and copies and equality. Each test builds its own documents and
 * shares no state with the others.
 */
package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PipelineDocumentTest {

	@Test
	void buildsAndReadsBackADocument() {
		PipelineDocument doc = PipelineDocument.newDocument()
				.addField("id", "doc-1")
				.addField("title", new StringBuilder("Hello"))
				.addField("count", 3, "m1")
				.addMetadata("title", "from-parser")
				.addHints("title", "a", "b");
		doc.addFields("tags", Arrays.asList("x", "y"));
		doc.setUpdateModifier("tags", UpdateModifier.ADD);
		// The second modifier replaces the first; only the add-distinct hint is left on tags.
		doc.setUpdateModifier("tags", UpdateModifier.ADD_DISTINCT);
		doc.setContent(new byte[] {1, 2});

		assertEquals("doc-1", doc.getId());
		// The id is held apart from the fields: hasField is false for id and getFieldNames leaves
		// it out, yet getFieldValues("id") still gives the id as a one-item list.
		assertFalse(doc.hasField("id"));
		// assertEquals calls String.equals, which is false for a StringBuilder, so the value added
		// as a StringBuilder must come back as a String.
		assertEquals("Hello", doc.getFirstFieldValue("title"));
		assertEquals(Arrays.asList("x", "y"), doc.getFieldValues("tags"));
		assertEquals(Collections.singletonList("doc-1"), doc.getFieldValues("id"));
		assertEquals("from-parser", doc.getMetadata("title"));
		assertEquals(Set.of("a", "b"), doc.getHints("title"));
		assertEquals(Set.of("modifier_add-distinct"), doc.getHints("tags"));
		assertArrayEquals(new byte[] {1, 2}, doc.getContent());
		// Setting content also adds the raw content field with a type_binary hint; setting null
		// removes the content and that hint, as checked below.
		assertTrue(doc.hasHint(PipelineDocument.F_RAW_CONTENT, "type_binary"));
		assertEquals(Set.of("title", "count", "tags", PipelineDocument.F_RAW_CONTENT), doc.getFieldNames());

		doc.setField("count", 4);
		assertEquals(Collections.singletonList(4), doc.getFieldValues("count"));
		doc.setContent(null);
		assertNull(doc.getContent());
		assertNull(doc.getHints(PipelineDocument.F_RAW_CONTENT));
	}

	@Test
	void renamesAndCopiesFieldsWithMetadataAndHints() {
		PipelineDocument doc = new PipelineDocument("1").addField("a", "v1").addField("a", "v2")
				.addMetadata("a", "meta").addHint("a", "h");
		doc.addField("b", "old");

		// copyField appends the source values after b's own and copies metadata and hints; the
		// hint added to b must not show on a, so hint sets are not shared.
		doc.copyField("a", "b");
		assertEquals(Arrays.asList("old", "v1", "v2"), doc.getFieldValues("b"));
		assertEquals("meta", doc.getMetadata("b"));
		doc.addHint("b", "only-b");
		assertEquals(Set.of("h"), doc.getHints("a"));

		doc.renameField("a", "c");
		assertFalse(doc.hasField("a"));
		assertNull(doc.getMetadata("a"));
		assertNull(doc.getHints("a"));
		assertEquals(Arrays.asList("v1", "v2"), doc.getFieldValues("c"));
		assertEquals("meta", doc.getMetadata("c"));
		assertEquals(Set.of("h"), doc.getHints("c"));

		// Renaming onto id and renaming a missing field are both expected to do nothing: c
		// remains, no d appears and the id stays 1.
		doc.renameField("c", "id");
		doc.renameField("missing", "d");
		assertTrue(doc.hasField("c"));
		assertFalse(doc.hasField("d"));
		assertEquals("1", doc.getId());
	}

	@Test
	void survivesAJsonRoundTrip() throws Exception {
		PipelineDocument doc = new PipelineDocument("42")
				.addField("title", "T").addField("title", "U").addField("n", 7).addField("big", 5L)
				.addField("tagged", "v", Collections.singletonList(new Annotation("lang")))
				.addMetadata("title", "m").addHint("title", "h");
		doc.addCommand("commit", Map.of("commitWithin", "10"));
		doc.setContent("raw bytes".getBytes());

		ObjectMapper mapper = new ObjectMapper();
		// The asserts below require number types to survive the round trip, 5L as a Long and 7 as
		// an Integer, which the bare JSON numbers would not tell apart.
		PipelineDocument back = mapper.readValue(mapper.writeValueAsString(doc), PipelineDocument.class);

		assertEquals(doc, back);
		assertEquals(Arrays.asList("T", "U"), back.getFieldValues("title"));
		assertEquals(5L, back.getFirstFieldValue("big"));
		assertEquals(7, back.getFirstFieldValue("n"));
		assertArrayEquals("raw bytes".getBytes(), back.getContent());
		// Hints are compared on their own, since equals leaves them out.
		assertEquals(doc.getHints(), back.getHints());
		assertEquals(doc.getCommands(), back.getCommands());
	}

	@Test
	void makesCommandDocuments() {
		Command commitWithin = new Command("commit", Map.of("commitWithin", "500"));
		// A true commit flag adds a commit after the delete; a commitWithin of 500 adds a commit
		// carrying "500" as commitWithin, and 0 adds none.
		assertEquals(Arrays.asList(Command.COMMAND_DELETE, Command.COMMAND_COMMIT), PipelineDocument.newDelete("1", true).getCommands());
		assertEquals(Collections.singletonList(Command.COMMAND_DELETE), PipelineDocument.newDelete("1", false).getCommands());
		assertEquals(Arrays.asList(Command.COMMAND_DELETE, commitWithin), PipelineDocument.newDelete("1", 500).getCommands());
		assertEquals(Collections.singletonList(Command.COMMAND_DELETE), PipelineDocument.newDelete("1", 0).getCommands());

		Map<String, String> params = Map.of("query", "ignored", "p", "1");
		// The query argument replaces any "query" entry of params, and the caller's map is left
		// unchanged.
		assertEquals(new Command("delete_query", Map.of("query", "q:1", "p", "1")),
				PipelineDocument.newDeleteByQuery("q:1", params).getCommands().get(0));
		assertEquals("ignored", params.get("query"));
		assertEquals(Arrays.asList(new Command("delete_query", Map.of("query", "q")), Command.COMMAND_COMMIT),
				PipelineDocument.newDeleteByQuery("q", true).getCommands());

		PipelineDocument byId = PipelineDocument.newDeleteById("7", Map.of("p", "1"));
		assertEquals("7", byId.getId());
		assertEquals(new Command("delete", Map.of("p", "1")), byId.getCommands().get(0));
		assertEquals(Collections.singletonList(Command.COMMAND_COMMIT), PipelineDocument.newCommit().getCommands());
		assertEquals(commitWithin, PipelineDocument.newCommit(Map.of("commitWithin", "500")).getCommands().get(0));
		assertEquals(new Command("optimize", Map.of("maxSegments", "1")),
				PipelineDocument.newOptimize(Map.of("maxSegments", "1")).getCommands().get(0));

		assertEquals("_lw_index_status_a_b", PipelineDocument.metadataKey("index", "status", "a", "b"));
		assertEquals("_lw_index_status", PipelineDocument.metadataKey("index", "status"));
	}

	@Test
	void addFieldIfDifferentComparesValuesAsStrings() {
		// New values are compared as strings with those present: "1" matches the stored 1 and is
		// skipped, 2 is added, null is added both times, and a field with no values takes its
		// first one.
		PipelineDocument doc = new PipelineDocument().addField("n", 1);
		doc.addFieldIfDifferent("n", "1");
		doc.addFieldIfDifferent("n", 2);
		doc.addFieldIfDifferent("n", null);
		doc.addFieldIfDifferent("n", null);
		doc.addFieldIfDifferent("other", "1");
		assertEquals(Arrays.asList(1, 2, null, null), doc.getFieldValues("n"));
		assertEquals(Collections.singletonList("1"), doc.getFieldValues("other"));
	}

	@Test
	void copiesAreIndependentAndEqualityIgnoresHints() {
		PipelineDocument doc = new PipelineDocument("1").addField("a", "v").addMetadata("k", "m");
		PipelineDocument copy = doc.copyOf();
		assertEquals(doc, copy);
		assertEquals(doc.hashCode(), copy.hashCode());

		copy.addField("a", "w");
		copy.addMetadata("k", "changed");
		assertEquals(Collections.singletonList("v"), doc.getFieldValues("a"));
		assertEquals("m", doc.getMetadata("k"));

		PipelineDocument hinted = doc.copyOf().addHint("a", "h");
		// equals ignores hints, so this copy with an extra hint is still equal.
		assertEquals(doc, hinted);
		PipelineDocument hintedCopy = hinted.copyOf().addHint("a", "x");
		// Changing the hints of a copy of a copy leaves the hint set it came from alone.
		hintedCopy.removeHints("a", Collections.singleton("h"));
		assertEquals(Collections.singleton("h"), hinted.getHints("a"));
		assertEquals(Collections.singleton("x"), hintedCopy.getHints("a"));
		assertNotEquals(doc, doc.copyOf().addField("b", "x"));
	}
}
