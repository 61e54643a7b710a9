/*
 * Reads and edits a Solr schema kept as XML in a collection's config set: fields, dynamic fields,
 * copy fields, field types and the unique key. The schema file name comes from the SolrConfigAPI,
 * and the DOM is loaded and saved through the ConfigSetManager. Every read and every change loads
 * the document afresh, and each change saves the whole document back. Reads select nodes with an
 * XPath union over fixed parent paths, then bind each matched element to a model class with a
 * Jackson XmlMapper. Writes serialize a model the same way, reparse it and import the element into
 * the schema DOM.
 */
package com.ixsadex.apollo.solr.client;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.solr.XmlUtils;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;
import com.ixsadex.apollo.solr.client.models.UniqueKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlSchemaAPI implements SchemaAPI {
    private static final Logger LOG = LoggerFactory.getLogger(XmlSchemaAPI.class);

    private static final String SCHEMA_PATH = "/schema";
    private static final String FIELDS_PATH = "/schema/fields";
    private static final String TYPES_PATH = "/schema/types";

    private static final String FIELD_ELEMENT = "field";
    private static final String COPY_FIELD_ELEMENT = "copyField";
    private static final String DYNAMIC_FIELD_ELEMENT = "dynamicField";
    private static final String TYPE_ELEMENT = "fieldType";
    private static final String TYPE_ELEMENT_ALT_SPELLING = "fieldtype";
    private static final String UNIQUE_KEY_ELEMENT = "uniqueKey";

    /**
     * Parent paths searched: fields and dynamic fields may sit directly under /schema or inside
     * /schema/fields, and types under /schema or inside /schema/types.
     */
    private static final String[] FIELDS_PATHS = { SCHEMA_PATH, FIELDS_PATH };
    private static final String[] COPY_FIELDS_PATHS = { SCHEMA_PATH };
    private static final String[] TYPES_PATHS = { SCHEMA_PATH, TYPES_PATH };
    private static final String[] UNIQUE_KEY_PATH = { SCHEMA_PATH };

    /**
     * Used here only to resolve which schema file name to load and save.
     */
    private final SolrConfigAPI xmlSolrConfigAPI;
    private final ConfigSetManager configSetManager;

    public XmlSchemaAPI(SolrConfigAPI solrConfigAPI, ConfigSetManager configSetManager) {
        this.xmlSolrConfigAPI = solrConfigAPI;
        this.configSetManager = configSetManager;
    }

    @Override
    public List<SolrField> getFields(String collection) throws Exception {
        // The type map is read first so that each field can inherit missing flags from its type;
        // Maps.uniqueIndex throws IllegalArgumentException if two types share a key.
        Map<String, SolrFieldType> types = getFieldTypesAsMap(collection);

        List<SolrField> res = parseXmlElements(collection, SolrField.class, FIELDS_PATHS, new String[] { FIELD_ELEMENT });
        for (SolrField field : res) {
            // A flag still null after binding is taken from the field's type, and becomes false if
            // the type has none either. For example, a string field with stored="true" whose type
            // has indexed="true" ends up indexed=true, stored=true, multiValued=false.
            if (field.indexed == null) {
                if (types.get(field.type).indexed != null) {
                    field.indexed = types.get(field.type).indexed;
                } else {
                    field.indexed = false;
                }
            }
            if (field.stored == null) {
                if (types.get(field.type).stored != null) {
                    field.stored = types.get(field.type).stored;
                } else {
                    field.stored = false;
                }
            }
            if (field.multiValued == null) {
                if (types.get(field.type).multiValued != null) {
                    field.multiValued = types.get(field.type).multiValued;
                } else {
                    field.multiValued = false;
                }
            }
        }
        return res;
    }

    @Override
    public void addField(String collection, SolrField field) throws Exception {
        validateField(collection, field, false);
        addObject(collection, FIELD_ELEMENT, field);
    }

    @Override
    public void updateField(String collection, SolrField field) throws Exception {
        validateField(collection, field, true);
        // The existing element is matched by its name attribute among field elements under both
        // parent paths; findXmlElement throws unless exactly one matches.
        updateObject(collection, FIELDS_PATHS, FIELD_ELEMENT, field, Collections.singletonMap("name", field.name));
    }

    @Override
    public void deleteField(String collection, String fieldName) throws Exception {
        // Removal needs exactly one field element with this name, otherwise findXmlElement throws
        // before anything is saved.
        removeXmlElement(collection, FIELDS_PATHS, FIELD_ELEMENT, Collections.singletonMap("name", fieldName));
    }

    @Override
    public Map<String, SolrField> getFieldsAsMap(String collection) throws Exception {
        // uniqueIndex throws IllegalArgumentException if two fields produce the same key.
        return Maps.uniqueIndex(getFields(collection), SolrField.KEY_FUNCTION);
    }

    @Override
    public List<SolrCopyField> getCopyFields(String collection) throws Exception {
        // copyField elements are looked for only directly under /schema.
        return parseXmlElements(collection, SolrCopyField.class, COPY_FIELDS_PATHS, new String[] { COPY_FIELD_ELEMENT });
    }

    @Override
    public void addCopyField(String collection, SolrCopyField field) throws Exception {
        validateCopyField(collection, field);
        addObject(collection, COPY_FIELD_ELEMENT, field);
    }

    @Override
    public void deleteCopyField(String collection, SolrCopyField field) throws Exception {
        // A copy field is identified by both source and dest, so when one source is copied to
        // several destinations only the matching pair is removed.
        Map<String, String> attribs = new HashMap<>();
        attribs.put("source", field.source);
        attribs.put("dest", field.dest);
        removeXmlElement(collection, COPY_FIELDS_PATHS, COPY_FIELD_ELEMENT, attribs);
    }

    @Override
    public List<SolrDynamicField> getDynamicFields(String collection) throws Exception {
        Map<String, SolrFieldType> types = getFieldTypesAsMap(collection);

        // Same parent paths and the same flag inheritance from the type as getFields, applied to
        // dynamicField elements.
        List<SolrDynamicField> res = parseXmlElements(collection, SolrDynamicField.class, FIELDS_PATHS, new String[] { DYNAMIC_FIELD_ELEMENT });
        for (SolrDynamicField field : res) {
            if (field.indexed == null) {
                if (types.get(field.type).indexed != null) {
                    field.indexed = types.get(field.type).indexed;
                } else {
                    field.indexed = false;
                }
            }
            if (field.stored == null) {
                if (types.get(field.type).stored != null) {
                    field.stored = types.get(field.type).stored;
                } else {
                    field.stored = false;
                }
            }
            if (field.multiValued == null) {
                if (types.get(field.type).multiValued != null) {
                    field.multiValued = types.get(field.type).multiValued;
                } else {
                    field.multiValued = false;
                }
            }
        }
        return res;
    }

    @Override
    public void addDynamicField(String collection, SolrDynamicField field) throws Exception {
        validateField(collection, field, false);
        addObject(collection, DYNAMIC_FIELD_ELEMENT, field);
    }

    @Override
    public void updateDynamicField(String collection, SolrDynamicField field) throws Exception {
        validateField(collection, field, true);
        updateObject(collection, FIELDS_PATHS, DYNAMIC_FIELD_ELEMENT, field, Collections.singletonMap("name", field.name));
    }

    @Override
    public void deleteDynamicField(String collection, String fieldName) throws Exception {
        removeXmlElement(collection, FIELDS_PATHS, DYNAMIC_FIELD_ELEMENT, Collections.singletonMap("name", fieldName));
    }

    @Override
    public Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws Exception {
        return Maps.uniqueIndex(getDynamicFields(collection), SolrDynamicField.KEY_FUNCTION);
    }

    @Override
    public List<SolrFieldType> getFieldTypes(String collection) throws Exception {
        return parseXmlElements(collection, SolrFieldType.class, TYPES_PATHS, new String[] { TYPE_ELEMENT, TYPE_ELEMENT_ALT_SPELLING });
    }

    @Override
    public Map<String, SolrFieldType> getFieldTypesAsMap(String collection) throws Exception {
        return Maps.uniqueIndex(getFieldTypes(collection), SolrFieldType.KEY_FUNCTION);
    }

    @Override
    public String getUniqueKey(String collection) throws Exception {
        List<UniqueKey> uniqueKeys = parseXmlElements(collection, UniqueKey.class, UNIQUE_KEY_PATH, new String[] { UNIQUE_KEY_ELEMENT });
        if (uniqueKeys == null || uniqueKeys.size() == 0) {
            String errorStr = "Cannot read the unique key from the Solr schema. The configuration without unique key is not supported";
            LOG.warn(errorStr);
            throw new Exception(errorStr);
        }
        // With several uniqueKey elements, only the first match is used.
        return uniqueKeys.get(0).uniqueKey;
    }

    /**
     * Checks, in order, that the field has a name and a type, that the type exists in the schema,
     * and that the name is absent (add) or present (update). The type map is read before any
     * check, so an unreadable schema fails before the argument checks.
     */
    private void validateField(String collection, SolrField field, boolean update) throws Exception {
        Map<String, SolrFieldType> fieldTypes = getFieldTypesAsMap(collection);
        if (field.name == null) {
            throw new IllegalArgumentException("Field " + field + " should have a name");
        }
        if (field.type == null) {
            throw new IllegalArgumentException("Field " + field.name + " does not have type property");
        }
        if (!fieldTypes.containsKey(field.type)) {
            throw new IllegalArgumentException("Field " + field.name + " has invalid field type");
        }
        Set<String> currentFieldNames;
        // Dynamic and regular fields are checked against separate name sets, so a dynamic field
        // may share a name with a regular field.
        if (field instanceof SolrDynamicField) {
            currentFieldNames = new HashSet<>(getDynamicFieldsAsMap(collection).keySet());
        } else {
            currentFieldNames = new HashSet<>(getFieldsAsMap(collection).keySet());
        }
        if (update) {
            if (!currentFieldNames.contains(field.name)) {
                throw new IllegalArgumentException("Field " + field.name + " does not exist in the schema");
            }
        } else {
            if (currentFieldNames.contains(field.name)) {
                throw new IllegalArgumentException("Field " + field.name + " already exists in the schema");
            }
        }
    }

    /**
     * Only checks that source and dest are set; it does not check that the named fields exist.
     */
    private void validateCopyField(String collection, SolrCopyField copyField) throws Exception {
        if (copyField.source == null) {
            throw new IllegalArgumentException("Copy field " + copyField + " should have source property");
        }
        if (copyField.dest == null) {
            throw new IllegalArgumentException("Copy field " + copyField + " should have dest property");
        }
    }

    /**
     * Each matching element is serialized on its own to bytes and bound to the given class; the
     * returned list is never null and is empty when nothing matches.
     */
    private <T> List<T> parseXmlElements(String collection, Class<T> clazz, String[] paths, String[] elementNames) throws Exception {
        List<T> res = new ArrayList<>();
        XmlMapper xmlMapper = new XmlMapper(new WstxInputFactory(), new WstxOutputFactory());
        Document doc = configSetManager.getXmlConfig(collection, xmlSolrConfigAPI.getSchemaFile(collection));
        NodeList items = findXmlElements(doc, paths, elementNames);
        for (int i = 0; i < items.getLength(); i++) {
            Node node = items.item(i);
            // Only element nodes are bound; any other node kind in the result is skipped.
            if (node instanceof Element) {
                byte[] data = XmlUtils.serializeXmlDocument(node);
                T field = xmlMapper.readValue(data, clazz);
                res.add(field);
            }
        }
        return res;
    }

    private NodeList findXmlElements(Document doc, String[] paths, String[] elementNames) throws Exception {
        XPath xpath = XPathFactory.newInstance().newXPath();
        String expr = xpathExpression(paths, elementNames);
        return (NodeList) xpath.evaluate(expr, doc, XPathConstants.NODESET);
    }

    /**
     * Builds a union with one step per parent path. For paths {"/schema", "/schema/fields"} and
     * the single name field the result is "/schema/field | /schema/fields/field".
     */
    private String xpathExpression(String[] paths, String[] elementNames) {
        List<String> exprs = new ArrayList<String>();
        for (String path : paths) {
            String tagNameExpr;
            // One name can be a plain step; several names need a name() predicate on a wildcard,
            // because a step names a single element.
            if (elementNames.length == 1) {
                tagNameExpr = elementNames[0];
            } else {
                List<String> namePredicates = new ArrayList<>();
                for (String name : elementNames) {
                    namePredicates.add("name() = \"" + name + "\"");
                }
                tagNameExpr = "*[" + StringUtils.join(namePredicates, " or ") + "]";
            }
            exprs.add(path + "/" + tagNameExpr);
        }
        return StringUtils.join(exprs, " | ");
    }

    /**
     * The document is saved only after exactly one matching element was found and detached.
     */
    private void removeXmlElement(String collection, String[] paths, String elementName, Map<String, String> attributes) throws Exception {
        Document doc = configSetManager.getXmlConfig(collection, xmlSolrConfigAPI.getSchemaFile(collection));
        Node nodeToRemove = findXmlElement(doc, paths, elementName, attributes);
        nodeToRemove.getParentNode().removeChild(nodeToRemove);
        configSetManager.saveXmlConfig(collection, xmlSolrConfigAPI.getSchemaFile(collection), doc);
    }

    private Element findXmlElement(Document doc, String[] paths, String elementName, Map<String, String> attributes) throws Exception {
        String attrExpr = attributesExpression(attributes);
        List<String> exprs = new ArrayList<String>();
        for (String path : paths) {
            exprs.add(path + "/" + elementName + attrExpr);
        }
        String expr = StringUtils.join(exprs, " | ");
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList items = (NodeList) xpath.evaluate(expr, doc, XPathConstants.NODESET);
        if (items.getLength() == 0) {
            throw new IllegalArgumentException("Can't find XML node matching <" + expr + "> expression");
        }
        if (items.getLength() > 1) {
            throw new IllegalArgumentException("Found multiple XML node matching <" + expr + "> expression");
        }
        return (Element) items.item(0);
    }

    private String attributesExpression(Map<String, String> attributes) {
        // With no attributes the predicate is empty and every element of that name under the paths
        // matches.
        if (attributes == null || attributes.isEmpty()) {
            return "";
        }
        List<String> exprs = new ArrayList<>();
        // Values are quoted through xpathLiteral, while keys are inserted as they are. Entry order
        // follows the map, so for a HashMap the order of the "and" terms can vary, which does not
        // change the match.
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            exprs.add("@" + entry.getKey() + "=" + xpathLiteral(entry.getValue()));
        }
        return "[" + StringUtils.join(exprs, " and ") + "]";
    }

    // Quotes a value as an XPath string literal so that it cannot change the expression
    private static String xpathLiteral(String value) {
        // A null value becomes the text "null".
        String text = String.valueOf(value);
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        // Text with both quote kinds is split at each apostrophe, for example a'b"c becomes
        // concat('a', "'", 'b"c').
        return "concat('" + text.replace("'", "', \"'\", '") + "')";
    }

    /**
     * Places the new element right after the last existing element of the same name, so related
     * entries stay grouped; if none exists it is appended to the document root.
     */
    private void addObject(String collection, String elementName, Object object) throws Exception {
        Document doc = configSetManager.getXmlConfig(collection, xmlSolrConfigAPI.getSchemaFile(collection));
        Node nextChild = null;
        Node parent = doc.getDocumentElement();
        // The search uses the field parent paths for every element name, so for fieldType only
        // types placed directly under /schema are found; when none match, the new element goes to
        // the root.
        NodeList items = findXmlElements(doc, FIELDS_PATHS, new String[] { elementName });
        if (items.getLength() > 0) {
            Element lastFieldEl = (Element) items.item(items.getLength() - 1);
            parent = lastFieldEl.getParentNode();
            // The next sibling is often a whitespace text node; inserting before it keeps the new
            // element directly after the last same-named element.
            if (lastFieldEl.getNextSibling() != null) {
                nextChild = lastFieldEl.getNextSibling();
            }
        }
        XmlMapper xmlMapper = new XmlMapper(new WstxInputFactory(), new WstxOutputFactory());
        byte[] data = xmlMapper.writeValueAsBytes(object);
        // The serialized object is parsed into its own document and then deep-imported, since a
        // DOM node from another document cannot be inserted directly.
        Element el = (Element) doc.importNode(XmlUtils.parseXmlDocument(data).getDocumentElement(), true);
        if (nextChild != null) {
            nextChild.getParentNode().insertBefore(el, nextChild);
        } else {
            parent.appendChild(el);
        }
        configSetManager.saveXmlConfig(collection, xmlSolrConfigAPI.getSchemaFile(collection), doc);
    }

    /**
     * Replaces the matched element with a freshly serialized one at the same position, so the
     * element order in the schema is preserved.
     */
    private void updateObject(String collection, String[] paths, String elementName, Object object, Map<String, String> keys) throws Exception {
        Document doc = configSetManager.getXmlConfig(collection, xmlSolrConfigAPI.getSchemaFile(collection));
        Element existingElement = findXmlElement(doc, paths, elementName, keys);
        XmlMapper xmlMapper = new XmlMapper(new WstxInputFactory(), new WstxOutputFactory());
        byte[] data = xmlMapper.writeValueAsBytes(object);
        Element el = (Element) doc.importNode(XmlUtils.parseXmlDocument(data).getDocumentElement(), true);
        // The new element is inserted before the old one, and only then is the old one removed, so
        // the sibling position is kept.
        existingElement.getParentNode().insertBefore(el, existingElement);
        existingElement.getParentNode().removeChild(existingElement);
        configSetManager.saveXmlConfig(collection, xmlSolrConfigAPI.getSchemaFile(collection), doc);
    }

    @Override
    public void addFieldType(String collection, SolrFieldType fieldType) throws Exception {
        validateFieldType(collection, fieldType, false);
        // The new type is inserted after the last fieldType element found directly under /schema.
        addObject(collection, TYPE_ELEMENT, fieldType);
    }

    private void validateFieldType(String collection, SolrFieldType fieldType, boolean update) {
    }

    @Override
    public void updateFieldType(String collection, SolrFieldType fieldType) throws Exception {
        updateObject(collection, TYPES_PATHS, "*[name() = \"" + TYPE_ELEMENT + "\" or name() = \"" + TYPE_ELEMENT_ALT_SPELLING + "\"]",
                fieldType, Collections.singletonMap("name", fieldType.name));
    }
}
