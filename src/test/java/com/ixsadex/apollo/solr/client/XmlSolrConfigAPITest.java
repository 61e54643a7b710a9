/*
 * Tests XmlSolrConfigAPI, which reads schema settings from solrconfig.xml files and edits cache
 * settings. A SolrStandIn serves the same root, so edits can trigger collection reloads and config
 * endpoint changes can be read back. Setup writes four config sets, each with a different mix of
 * schema factory and update chain. The first test checks schema file names, whether the schema API
 * is enabled, and data-driven mode, including a user property set through the config endpoint. The
 * second test checks the file edits, the reload counts, and that enabling the stats cache twice
 * has the effect of enabling it once.
 */
package com.ixsadex.apollo.solr.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.stubs.solr.SolrStandIn;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlSolrConfigAPITest {

  /**
   * Left without its closing tag so the managed entry can close it itself.
   */
  private static final String MANAGED = "<schemaFactory class=\"ManagedIndexSchemaFactory\"><bool name=\"mutable\">true</bool>";
  /**
   * Map.of has no fixed order, which does not matter here because each entry gets its own
   * directory.
   */
  private static final Map<String, String> CONFIGS = Map.of(
          "classic", "<config><schemaFactory class=\"ClassicIndexSchemaFactory\"/>"
                  + "<query><filterCache size=\"8\"/><documentCache size=\"8\"/></query></config>",
          "named", "<config><schemaFactory class=\"ManagedIndexSchemaFactory\"><str name=\"managedSchemaResourceName\">my-schema</str></schemaFactory>"
                  + chain("/update/**", "auto", "solr.AddSchemaFieldsUpdateProcessorFactory") + "</config>",
          "managed", "<config>" + MANAGED + "</schemaFactory>" + chain("/update", "plain", "solr.LogUpdateProcessorFactory") + "</config>",
          "none", "<config/>");

  /**
   * Sets name as the default update.chain for requests on path and defines that chain with one
   * processor. For example, chain("/update", "plain", ...) makes plain the default chain for
   * /update.
   */
  private static String chain(String path, String name, String processor) {
    return "<initParams path=\"" + path + "\"><lst name=\"defaults\"><str name=\"update.chain\">" + name + "</str></lst></initParams>"
            + "<updateRequestProcessorChain name=\"" + name + "\"><processor class=\"" + processor + "\"/></updateRequestProcessorChain>";
  }

  @TempDir
  Path root;
  private SolrStandIn solr;
  private Client client;
  private CollectionsAPI collections;
  private XmlSolrConfigAPI api;

  @BeforeEach
  void setUp() throws Exception {
    for (Map.Entry<String, String> config : CONFIGS.entrySet()) {
      Files.createDirectories(root.resolve(config.getKey()));
      Files.writeString(root.resolve(config.getKey()).resolve("solrconfig.xml"), config.getValue());
    }
    solr = new SolrStandIn(root, 0);
    client = ClientBuilder.newClient();
    MetricRegistry metrics = new MetricRegistry();
    collections = new CollectionsAPI(client, metrics, solr.baseUri());
    // The same CollectionsAPI is kept in a field so the test can call reloadCollection on it
    // directly.
    api = new XmlSolrConfigAPI(new ConfigSetManager(root), collections, new ConfigOverlayAPI(client, metrics, solr.baseUri()));
  }

  @AfterEach
  void tearDown() {
    client.close();
    solr.close();
  }

  @Test
  void readsTheSchemaSettings() throws Exception {
    assertEquals("schema.xml", api.getSchemaFile("classic"));
    assertEquals("my-schema", api.getSchemaFile("named"));
    assertEquals("managed-schema", api.getSchemaFile("managed"));
    // With no schemaFactory at all, none falls back to managed-schema with the schema API enabled.
    assertEquals("managed-schema", api.getSchemaFile("none"));
    assertFalse(api.isSchemaApiEnabled("classic"));
    assertTrue(api.isSchemaApiEnabled("managed"));
    assertTrue(api.isSchemaApiEnabled("named"));
    assertTrue(api.isSchemaApiEnabled("none"));

    assertFalse(api.isDataDriven("classic"));
    assertTrue(api.isDataDriven("named"));
    assertFalse(api.isDataDriven("managed"));
    assertTrue(api.isDataDriven("none"));
    client.target(solr.baseUri() + "/none/config").request()
            .post(Entity.json(Map.of("set-user-property", Map.of("update.autoCreateFields", "false")))).close();
    assertFalse(api.isDataDriven("none"));
  }

  @Test
  void savesCacheSettingsAndReloads() throws Exception {
    api.disableDocumentCache("classic");
    String config = Files.readString(root.resolve("classic/solrconfig.xml"));
    assertTrue(config.contains("filterCache") && !config.contains("documentCache"), config);
    // Disabling the document cache keeps the filterCache and reloads the collection once.
    assertEquals(1, solr.reloads("classic"));

    api.enableGlobalStatsCache("classic");
    api.enableGlobalStatsCache("classic");
    config = Files.readString(root.resolve("classic/solrconfig.xml"));
    // Counts occurrences: split gives one more piece than there are matches, e.g. one tag gives 2
    // pieces and 2 - 1 = 1. The reload count rising only to 2 shows the second enable caused no
    // reload.
    assertEquals(1, config.split("<statsCache class=\"org.apache.solr.search.stats.LRUStatsCache\"/>").length - 1, config);
    assertEquals(2, solr.reloads("classic"));

    SolrAPIException e = assertThrows(SolrAPIException.class, () -> collections.reloadCollection("nope", true));
    assertEquals("Could not find collection : nope", e.getMessage());
  }
}
