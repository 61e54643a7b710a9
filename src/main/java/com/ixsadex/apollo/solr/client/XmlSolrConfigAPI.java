/*
 * Reads and edits solrconfig.xml in a collection's config set to answer schema questions and to
 * change cache settings. getSchemaFile and isSchemaApiEnabled inspect the schemaFactory element.
 * isDataDriven combines the schema API check, the update chains named in initParams and the config
 * overlay. The cache methods edit the DOM, save it through the ConfigSetManager, then reload the
 * collection through the CollectionsAPI.
 */
package com.ixsadex.apollo.solr.client;

import java.util.HashSet;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlSolrConfigAPI implements SolrConfigAPI {
    private static final Logger LOG = LoggerFactory.getLogger(XmlSolrConfigAPI.class);

    private static final String SOLRCONFIG = "solrconfig.xml";
    private static final String MANAGED_SCHEMA = "managed-schema.xml";
    private static final String SCHEMA = "schema.xml";
    private static final String CLASSIC_INDEX_SCHEMA_FACTORY = "ClassicIndexSchemaFactory";
    private static final String MANAGED_INDEX_SCHEMA_FACTORY = "ManagedIndexSchemaFactory";
    private static final String DEFAULT_MANAGED_SCHEMA_RESOURCE_NAME = "managed-schema";
    private static final String SCHEMALESS_MARKER_UPF = "solr.AddSchemaFieldsUpdateProcessorFactory";

    private final ConfigSetManager configSetManager;
    private final CollectionsAPI collectionsAPI;
    private final ConfigOverlayAPI configOverlayAPI;

    public XmlSolrConfigAPI(ConfigSetManager configSetManager, CollectionsAPI collectionsAPI, ConfigOverlayAPI configOverlayAPI) {
        this.configSetManager = configSetManager;
        this.collectionsAPI = collectionsAPI;
        this.configOverlayAPI = configOverlayAPI;
    }

    @Override
    public boolean isSchemaApiEnabled(String collection) throws Exception {
        Document doc = configSetManager.getXmlConfig(collection, SOLRCONFIG);
        XPath xpath = XPathFactory.newInstance().newXPath();

        Element sf = (Element) xpath.evaluate("/config/schemaFactory", doc, XPathConstants.NODE);
        // No schemaFactory element counts as enabled.
        if (sf == null)
            return true;
        // An explicit mutable flag on a ManagedIndexSchemaFactory decides, parsed with default
        // false; without one, only a managed factory class counts as enabled.
        String mutable = (String) xpath.evaluate("/config/schemaFactory[@class='" + MANAGED_INDEX_SCHEMA_FACTORY + "']/bool[@name='mutable']/text()", doc, XPathConstants.STRING);
        if (!mutable.isEmpty())
            return parseBoolInSolrWay(mutable, false);
        else
            return MANAGED_INDEX_SCHEMA_FACTORY.equals(sf.getAttribute("class"));
    }

    /**
     * Values starting with true, on or yes give true; values starting with false or off, or
     * exactly no, give false; null and anything else give the default.
     */
    private static boolean parseBoolInSolrWay(String s, boolean def) {
        if (s != null) {
            if (s.startsWith("true") || s.startsWith("on") || s.startsWith("yes"))
                return true;
            if (s.startsWith("false") || s.startsWith("off") || s.equals("no"))
                return false;
        }
        return def;
    }

    @Override
    public String getSchemaFile(String collection) throws Exception {
        Document doc = configSetManager.getXmlConfig(collection, SOLRCONFIG);
        XPath xpath = XPathFactory.newInstance().newXPath();

        Element sf = (Element) xpath.evaluate("/config/schemaFactory", doc, XPathConstants.NODE);
        if (sf != null) {
            if (CLASSIC_INDEX_SCHEMA_FACTORY.equals(sf.getAttribute("class"))) {
                return SCHEMA;
            } else if (MANAGED_INDEX_SCHEMA_FACTORY.equals(sf.getAttribute("class"))) {
                // Evaluated relative to the schemaFactory element, so only its direct str child is
                // considered.
                Element el = (Element) xpath.evaluate("str[@name='managedSchemaResourceName']", sf, XPathConstants.NODE);
                if (el != null) {
                    return el.getTextContent();
                } else {
                    return DEFAULT_MANAGED_SCHEMA_RESOURCE_NAME;
                }
            }
        }
        //schemaFactory section not found. That probably means we are using default settings. So return the default, i.e. managed schema
        return DEFAULT_MANAGED_SCHEMA_RESOURCE_NAME;
    }

    @Override
    public void disableDocumentCache(String collection) throws Exception {
        disableCache(collection, "documentCache");
        // The collection is reloaded even when no documentCache element was present.
        collectionsAPI.reloadCollection(collection, true);
    }

    @Override
    public void enableGlobalStatsCache(String collection) throws Exception {

        Document doc = configSetManager.getXmlConfig(collection, SOLRCONFIG);
        // Searches the whole document for a statsCache element; if one exists anywhere, nothing is
        // saved and no reload happens.
        if (doc.getDocumentElement().getElementsByTagName("statsCache").getLength() == 0) {
            Element statsCacheElement = doc.createElement("statsCache");
            statsCacheElement.setAttribute("class", "org.apache.solr.search.stats.LRUStatsCache");

            Node node = doc.getDocumentElement().appendChild(statsCacheElement);
            LOG.debug("Adding node {} to SolrConfig", node);
            configSetManager.saveXmlConfig(collection, SOLRCONFIG, doc);
            collectionsAPI.reloadCollection(collection, true);
        }
    }

    private void disableCache(String collection, String cacheName) throws Exception {
        Document doc = configSetManager.getXmlConfig(collection, SOLRCONFIG);
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Only a cache element directly under /config/query is removed.
        Element el = (Element) xpath.evaluate("/config/query/" + cacheName, doc, XPathConstants.NODE);
        if (el != null)
            el.getParentNode().removeChild(el);
        // The document is saved whether or not an element was removed.
        configSetManager.saveXmlConfig(collection, SOLRCONFIG, doc);
    }
    
    @Override
    public boolean isDataDriven(String collection) throws Exception {
        if (!isSchemaApiEnabled(collection)) {
            return false;
        }
        Document doc = configSetManager.getXmlConfig(collection, SOLRCONFIG);
        Set<String> updateChains = getUpdateChains(doc);
        // Without update chains in initParams, the config overlay's auto-create setting decides.
        if (updateChains.isEmpty()) {
            return configOverlayAPI.isAutoCreateFields(collection);
        } else {
            XPath xpath = XPathFactory.newInstance().newXPath();
            // Every chain must contain the AddSchemaFieldsUpdateProcessorFactory processor; one
            // chain without it makes the result false.
            for (String updateChain : updateChains) {
                Element el = (Element) xpath.evaluate("/config/updateRequestProcessorChain[@name='" + updateChain + "']/processor[@class='" + SCHEMALESS_MARKER_UPF + "']", doc, XPathConstants.NODE);
                if (el == null) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Collects the text of update.chain entries in initParams whose path contains /update; the set
     * removes duplicate chain names, and only text nodes are added.
     */
    private Set<String> getUpdateChains(Document doc) throws XPathExpressionException {
        Set<String> res = new HashSet<>();
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList items = (NodeList) xpath.evaluate("/config/initParams[contains(@path, '/update')]/lst/str[@name='update.chain']/text()", doc, XPathConstants.NODESET);
        for (int i = 0; i < items.getLength(); i++) {
            Node node = items.item(i);
            if (node instanceof Text) {
                res.add(((Text) node).getData());
            }
        }
        return res;

    }
}
