/*
 * Converts between XML bytes and DOM documents using the JDK's default factories; ConfigSetManager
 * uses the two methods to read and write config files.
 */
package com.ixsadex.apollo.solr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class XmlUtils {

  private XmlUtils() {
  }

  public static Document parseXmlDocument(byte[] data) throws ParserConfigurationException, SAXException, IOException {
    // A new factory and builder are made on each call, so nothing is shared between calls;
    // malformed XML surfaces as SAXException.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
  }

  public static byte[] serializeXmlDocument(Node node) throws TransformerException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A transformer made without a stylesheet copies the node as it is; encoding and indentation
    // are the transformer's defaults.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
    return out.toByteArray();
  }
}
