/*
 * A stand-in for Solr, for tests and local runs: an HTTP server on 127.0.0.1 that serves, under /solr, only what
 * the Solr clients call, from the state that requests give it:
 *   GET  /admin/autoscaling?action=STATUS        the cluster policy and preferences POSTed to /admin/autoscaling
 *   POST /admin/autoscaling                      set-cluster-policy, set-cluster-preferences
 *   POST /{collection}/schema                    add-field, add-copy-field
 *   GET  /admin/collections?action=RELOAD&name=  counts the reloads of an existing collection
 *   GET  /{collection}/config/overlay            the user properties set through
 *   POST /{collection}/config                    set-user-property
 * The collections are the folders under a config-set root (root/collection/file, as ConfigSetManager keeps them);
 * a collection's schema starts as its schema file there (managed-schema, managed-schema.xml or schema.xml).
 * Errors are answered as Solr does, in its error JSON; unknown paths get a plain-text 404.
 */
package com.ixsadex.stubs.solr;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.solr.XmlUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SolrStandIn implements AutoCloseable {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final List<String> SCHEMA_FILES = List.of("managed-schema", "managed-schema.xml", "schema.xml");

  private final Path root;
  private final HttpServer server;
  private final Map<String, Object> autoscaling = new LinkedHashMap<>();
  private final Map<String, Set<String>> fields = new HashMap<>();
  private final Map<String, Set<String>> types = new HashMap<>();
  private final Map<String, Map<String, Object>> userProps = new HashMap<>();
  private final Map<String, Integer> reloads = new HashMap<>();

  /** Starts serving the collections under root; port 0 takes a free port. */
  public SolrStandIn(Path root, int port) throws IOException {
    this.root = root;
    autoscaling.put("cluster-preferences", List.of());
    autoscaling.put("cluster-policy", List.of());
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/solr/", this::handle);
    server.start();
  }

  /** Usage: SolrStandIn configSetRoot [port] */
  public static void main(String[] args) throws IOException {
    SolrStandIn solr = new SolrStandIn(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8983);
    System.out.println("Solr stand-in at " + solr.baseUri());
  }

  public String baseUri() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/solr";
  }

  public synchronized int reloads(String collection) {
    return reloads.getOrDefault(collection, 0);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  @SuppressWarnings("unchecked")
  private synchronized void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath().substring("/solr".length());
    String[] parts = path.split("/");
    String collection = parts.length > 1 ? parts[1] : "";
    boolean post = "POST".equals(ex.getRequestMethod());
    try {
      Map<String, Object> body = post ? MAPPER.readValue(ex.getRequestBody(), Map.class) : Map.of();
      Map<String, Object> resp = new LinkedHashMap<>();
      resp.put("responseHeader", Map.of("status", 0, "QTime", 0));
      if (path.equals("/admin/autoscaling") && post) {
        for (Map.Entry<String, Object> cmd : body.entrySet()) {
          if (!cmd.getKey().matches("set-cluster-(policy|preferences)")) {
            throw new SolrFault(400, "Unknown command '" + cmd.getKey() + "'");
          }
          autoscaling.put(cmd.getKey().substring(4), cmd.getValue());
        }
      } else if (path.equals("/admin/autoscaling")) {
        resp.putAll(autoscaling);
      } else if (path.equals("/admin/collections")) {
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        if (!"RELOAD".equals(params.get("action"))) {
          throw new SolrFault(400, "Unknown action: " + params.get("action"));
        }
        String name = params.get("name");
        if (name == null || !Files.isDirectory(root.resolve(name))) {
          throw new SolrFault(400, "Could not find collection : " + name);
        }
        // A reload only raises this counter, unlike Solr, which reloads the collection's cores.
        reloads.merge(name, 1, Integer::sum);
      } else if (!collection.isEmpty() && Files.isDirectory(root.resolve(collection))) {
        String handler = path.substring(collection.length() + 1);
        if (handler.equals("/schema") && post) {
          for (Map.Entry<String, Object> cmd : body.entrySet()) {
            // Each command value must be one object, and repeated command names collapse to the
            // last in this map; Solr also accepts an array of definitions and repeated names.
            schemaCommand(collection, cmd.getKey(), (Map<String, Object>) cmd.getValue());
          }
        } else if (handler.equals("/config") && post) {
          for (Map.Entry<String, Object> cmd : body.entrySet()) {
            if (!cmd.getKey().equals("set-user-property")) {
              throw new SolrFault(400, "Unknown operation '" + cmd.getKey() + "'");
            }
            // The properties live only in memory, unlike Solr, which persists them in the
            // collection's config overlay.
            userProps.computeIfAbsent(collection, c -> new LinkedHashMap<>()).putAll((Map<String, Object>) cmd.getValue());
          }
        } else if (handler.equals("/config/overlay") && !post) {
          resp.put("overlay", Map.of("userProps", userProps.getOrDefault(collection, Map.of())));
        } else {
          resp = null;
        }
      } else {
        resp = null;
      }
      if (resp == null) {
        send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
      } else {
        send(ex, 200, "application/json", MAPPER.writeValueAsBytes(resp));
      }
    } catch (SolrFault | IOException e) {
      int code = e instanceof SolrFault ? ((SolrFault) e).code : 400;
      Map<String, Object> resp = new LinkedHashMap<>();
      resp.put("responseHeader", Map.of("status", code, "QTime", 0));
      resp.put("error", Map.of("msg", String.valueOf(e.getMessage()), "code", code));
      send(ex, code, "application/json", MAPPER.writeValueAsBytes(resp));
    }
  }

  private void schemaCommand(String collection, String command, Map<String, Object> args) throws SolrFault, IOException {
    if (!fields.containsKey(collection)) {
      readSchema(collection);
    }
    Set<String> names = fields.get(collection);
    if (command.equals("add-field")) {
      Object name = args.get("name");
      if (names.contains(name)) {
        throw new SolrFault(400, "Field '" + name + "' already exists.");
      }
      if (!types.get(collection).contains(args.get("type"))) {
        throw new SolrFault(400, "Field '" + name + "': Field type '" + args.get("type") + "' not found.");
      }
      names.add((String) name);
    } else if (command.equals("add-copy-field")) {
      for (String end : List.of("source", "dest")) {
        // Only explicit names are accepted and no copy field is stored, unlike Solr, which also
        // accepts names matching a dynamic field and records the copy field in the managed schema.
        if (!names.contains(args.get(end))) {
          throw new SolrFault(400, "copyField " + end + " :'" + args.get(end) + "' is not an explicit field.");
        }
      }
    } else {
      throw new SolrFault(400, "Unknown command '" + command + "'");
    }
  }

  private void readSchema(String collection) throws IOException {
    Set<String> fieldNames = new HashSet<>();
    Set<String> typeNames = new HashSet<>();
    for (String file : SCHEMA_FILES) {
      Path schema = root.resolve(collection).resolve(file);
      if (Files.exists(schema)) {
        try {
          Document doc = XmlUtils.parseXmlDocument(Files.readAllBytes(schema));
          names(doc.getElementsByTagName("field"), fieldNames);
          names(doc.getElementsByTagName("fieldType"), typeNames);
          names(doc.getElementsByTagName("fieldtype"), typeNames);
        } catch (Exception e) {
          throw new IOException("Can't read " + schema + ": " + e.getMessage(), e);
        }
        break;
      }
    }
    fields.put(collection, fieldNames);
    types.put(collection, typeNames);
  }

  private static void names(NodeList elements, Set<String> into) {
    for (int i = 0; i < elements.getLength(); i++) {
      into.add(((Element) elements.item(i)).getAttribute("name"));
    }
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> params = new HashMap<>();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", contentType);
    ex.sendResponseHeaders(code, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  private static class SolrFault extends Exception {
    final int code;

    SolrFault(int code, String msg) {
      super(msg);
      this.code = code;
    }
  }
}
