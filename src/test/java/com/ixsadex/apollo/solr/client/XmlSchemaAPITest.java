/*
 * Tests XmlSchemaAPI, which reads and edits a schema XML file in a config set directory on disk,
 * with no running Solr. Before each test the schema resource is copied to c/schema.xml, and a
 * solrconfig.xml naming ClassicIndexSchemaFactory is written beside it, because classic config
 * sets use schema.xml (as XmlSolrConfigAPITest checks). The static helpers copySchema, field and
 * copy are also used by BulkRestSchemaAPITest. The tests cover reading every schema part, a run of
 * edits whose effects build on each other, and rejected edits identified by message fragments.
 */
package com.ixsadex.apollo.solr.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class XmlSchemaAPITest {

  @TempDir
  Path root;
  private XmlSchemaAPI api;

  /**
   * The parent directories are created first because Files.copy does not create them. It also
   * throws if the target already exists, since no REPLACE_EXISTING option is given. The resource
   * is looked up relative to this class's package.
   */
  static void copySchema(Path to) throws Exception {
    Files.createDirectories(to.getParent());
    Files.copy(XmlSchemaAPITest.class.getResourceAsStream("schema.xml"), to);
  }

  /**
   * Generic, so it serves SolrField and SolrDynamicField alike and returns the same object,
   * letting callers set more properties before use.
   */
  static <F extends SolrField> F field(F field, String name, String type) {
    field.name = name;
    field.type = type;
    return field;
  }

  static SolrCopyField copy(String source, String dest) {
    SolrCopyField copy = new SolrCopyField();
    copy.source = source;
    copy.dest = dest;
    return copy;
  }

  /**
   * Flags in the order indexed, stored, multiValued. List.of throws on a null element, so each
   * assertion also requires all three flags to have a value.
   */
  private static List<Boolean> props(SolrField f) {
    return List.of(f.indexed, f.stored, f.multiValued);
  }

  @BeforeEach
  void setUp() throws Exception {
    copySchema(root.resolve("c/schema.xml"));
    Files.writeString(root.resolve("c/solrconfig.xml"), "<config><schemaFactory class=\"ClassicIndexSchemaFactory\"/></config>");
    ConfigSetManager configSets = new ConfigSetManager(root);
    // Both APIs share one ConfigSetManager over root, so they see the same c directory.
    api = new XmlSchemaAPI(new XmlSolrConfigAPI(configSets, null, null), configSets);
  }

  @Test
  void readsTheSchema() throws Exception {
    Map<String, SolrField> fields = api.getFieldsAsMap("c");
    assertEquals(Set.of("id", "body"), fields.keySet());
    assertEquals(List.of(true, true, false), props(fields.get("id")));
    assertEquals(List.of(false, false, true), props(fields.get("body")));
    assertEquals(List.of(true, false, false), props(api.getDynamicFieldsAsMap("c").get("*_s")));
    Map<String, SolrFieldType> types = api.getFieldTypesAsMap("c");
    assertEquals(Set.of("string", "text", "long"), types.keySet());
    assertEquals("solr.TextField", types.get("text").className);
    SolrCopyField copy = api.getCopyFields("c").get(0);
    assertEquals(List.of("id", "body"), List.of(copy.source, copy.dest));
    assertEquals("id", api.getUniqueKey("c"));
  }

  @Test
  void editsTheSchemaFile() throws Exception {
    // title is added as string and then updated to text with stored set. The later definition is
    // what the flag check below sees.
    api.addField("c", field(new SolrField(), "title", "string"));
    SolrField title = field(new SolrField(), "title", "text");
    title.stored = true;
    api.updateField("c", title);
    api.deleteField("c", "body");
    Map<String, SolrField> fields = api.getFieldsAsMap("c");
    assertEquals(Set.of("id", "title"), fields.keySet());
    assertEquals(List.of(false, true, true), props(fields.get("title")));

    // One SolrFieldType object is renamed and sent again, so each call uses its fields as they are
    // at that moment.
    SolrFieldType type = new SolrFieldType();
    type.name = "long";
    type.className = "solr.LongPointField";
    type.multiValued = true;
    api.updateFieldType("c", type);
    type.name = "text";
    // Updating text with the long settings gives text the LongPointField class.
    api.updateFieldType("c", type);
    assertEquals("solr.LongPointField", api.getFieldTypesAsMap("c").get("text").className);
    type.name = "int";
    type.className = "solr.IntPointField";
    api.addFieldType("c", type);
    assertEquals("solr.IntPointField", api.getFieldTypesAsMap("c").get("int").className);

    api.addDynamicField("c", field(new SolrDynamicField(), "*_l", "long"));
    api.updateDynamicField("c", field(new SolrDynamicField(), "*_s", "int"));
    Map<String, SolrDynamicField> dynamic = api.getDynamicFieldsAsMap("c");
    assertEquals(List.of(false, false, true), props(dynamic.get("*_l")));
    assertEquals("int", dynamic.get("*_s").type);
    api.deleteDynamicField("c", "*_l");
    assertEquals(Set.of("*_s"), api.getDynamicFieldsAsMap("c").keySet());

    api.addCopyField("c", copy("id", "title"));
    // Removes the schema's original id to body copy, leaving id to title as the only entry at
    // index 0.
    api.deleteCopyField("c", copy("id", "body"));
    SolrCopyField copy = api.getCopyFields("c").get(0);
    assertEquals(List.of("id", "title"), List.of(copy.source, copy.dest));
    // Reads the file itself to check the edit was written; the serializer puts dest before source.
    assertTrue(Files.readString(root.resolve("c/schema.xml")).contains("<copyField dest=\"title\" source=\"id\"/>"));
  }

  /**
   * Accepts any exception type whose message contains the fragment. The fragment also serves as
   * the failure text.
   */
  private static void fails(String message, Executable edit) {
    assertTrue(assertThrows(Exception.class, edit).getMessage().contains(message), message);
  }

  @Test
  void rejectsInvalidEdits() throws Exception {
    fails("should have a name", () -> api.addField("c", field(new SolrField(), null, "string")));
    fails("does not have type", () -> api.addField("c", field(new SolrField(), "x", null)));
    fails("invalid field type", () -> api.addField("c", field(new SolrField(), "x", "nope")));
    fails("already exists", () -> api.addField("c", field(new SolrField(), "id", "text")));
    fails("already exists", () -> api.addDynamicField("c", field(new SolrDynamicField(), "*_s", "text")));
    // A dynamic field name is not found among the plain fields, so the update reports it missing.
    fails("does not exist", () -> api.updateField("c", field(new SolrField(), "*_s", "text")));
    fails("Can't find XML node", () -> api.deleteField("c", "x"));
    fails("should have source", () -> api.addCopyField("c", copy(null, "id")));
    fails("should have dest", () -> api.addCopyField("c", copy("id", null)));
    // Overwriting the schema with an empty root element leaves no unique key to read.
    Files.writeString(root.resolve("c/schema.xml"), "<schema/>");
    fails("without unique key", () -> api.getUniqueKey("c"));
  }
}
