/*
 * Reads and writes a collection's XML config files under a root directory through XmlUtils.
 */
package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.XmlUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.w3c.dom.Document;

/**
 * A collection's config files, kept as {@code root/collection/file}.
 */
public class ConfigSetManager {

  private final Path root;

  public ConfigSetManager(Path root) {
    this.root = root;
  }

  public Document getXmlConfig(String collection, String file) throws Exception {
    return XmlUtils.parseXmlDocument(Files.readAllBytes(root.resolve(collection).resolve(file)));
  }

  public void saveXmlConfig(String collection, String file, Document document) throws Exception {
    // Files.write replaces the whole file and creates it if absent, but the collection directory
    // must already exist.
    Files.write(root.resolve(collection).resolve(file), XmlUtils.serializeXmlDocument(document));
  }
}
