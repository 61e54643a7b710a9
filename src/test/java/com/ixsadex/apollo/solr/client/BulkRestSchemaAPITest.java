/*
 * Tests BulkRestSchemaAPI, which sends schema edits over HTTP. The first test runs against a
 * SolrStandIn with a copied schema and checks that valid adds pass, then checks the messages and
 * 400 codes for a duplicate field, an unknown type and a copy field from a missing source. The
 * second test uses a bare JDK HttpServer that returns a fixed 200 body whose header status is 0
 * but which lists errors, and checks that such errors still raise SolrAPIException.
 */
package com.ixsadex.apollo.solr.client;

import static com.ixsadex.apollo.solr.client.XmlSchemaAPITest.copy;
import static com.ixsadex.apollo.solr.client.XmlSchemaAPITest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.stubs.solr.SolrStandIn;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BulkRestSchemaAPITest {

  @TempDir
  Path root;

  @Test
  void sendsSchemaCommands() throws Exception {
    XmlSchemaAPITest.copySchema(root.resolve("c/managed-schema"));
    Client client = ClientBuilder.newClient();
    try (SolrStandIn solr = new SolrStandIn(root, 0)) {
      BulkRestSchemaAPI api = new BulkRestSchemaAPI(client, new MetricRegistry(), solr.baseUri());
      api.addField("c", field(new SolrField(), "title", "string"));
      // body comes from the copied schema and title was just added, so both ends of the copy field
      // exist.
      api.addCopyField("c", copy("title", "body"));

      // Re-adding title fails even with a different type, so the name clash alone is enough.
      SolrAPIException e = assertThrows(SolrAPIException.class, () -> api.addField("c", field(new SolrField(), "title", "text")));
      assertEquals("Field 'title' already exists.", e.getMessage());
      assertEquals(400, e.getError().code);
      e = assertThrows(SolrAPIException.class, () -> api.addField("c", field(new SolrField(), "x", "nope")));
      assertEquals("Field 'x': Field type 'nope' not found.", e.getMessage());
      // x was never added, so a copy field from it is rejected with 400.
      e = assertThrows(SolrAPIException.class, () -> api.addCopyField("c", copy("x", "body")));
      assertEquals(400, e.getError().code);
    } finally {
      client.close();
    }
  }

  @Test
  void reportsTheErrorsListedInAnAcceptedResponse() throws Exception {
    byte[] body = "{\"responseHeader\":{\"status\":0},\"errors\":[{\"errorMessages\":[\"dest is not a field\"]}]}"
            .getBytes(StandardCharsets.UTF_8);
    // Port 0 lets the OS pick a free port, which is read back when building the base URI.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path gets the same answer, so whatever URL the API builds under /solr reaches this
    // handler.
    server.createContext("/", exchange -> {
      // The declared length must equal the body length, or the exchange is cut short.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    Client client = ClientBuilder.newClient();
    try {
      BulkRestSchemaAPI api = new BulkRestSchemaAPI(client, new MetricRegistry(), "http://127.0.0.1:" + server.getAddress().getPort() + "/solr");
      SolrAPIException e = assertThrows(SolrAPIException.class, () -> api.addCopyField("c", copy("title", "x")));
      // The errorMessages list nested in the errors list gives one pair of brackets per level.
      assertEquals("[[dest is not a field]]", e.getMessage());
    } finally {
      client.close();
      // stop(0) shuts the server down without waiting for open exchanges.
      server.stop(0);
    }
  }
}
