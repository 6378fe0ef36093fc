/*
 * Loads a named report configuration stored as an attachment and turns its XML into nested ordered
 * maps. getReportConfigData is the entry point. getConfigXmlAsString finds the attachment by name
 * and returns its text, loadConfig parses it, and loadSubjectConfig and loadInstitutionConfig read
 * the two optional sections. Scalar settings become one-entry maps and repeated field elements
 * become a list of maps of their child texts. A subject field's value_map becomes a
 * ReportValueMap.
 */
package com.ralnoro.solutions.casemgmt.rest.service;

import com.ralnoro.solutions.casemgmt.service.AttachmentService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.svcs.attachments.client.Attachment;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ReportRestUtils {

    private static final Logger logger = Logger.getLogger(ReportRestUtils.class);

    /**
     * Returns a map with a subject_data entry, an institution_data entry, or both, in that order;
     * it is empty when the XML has neither section. Throws when no attachment has the given name
     * or its content could not be read, since both leave the text null, and also when the text is
     * empty. Parse errors from loadConfig propagate as they are.
     */
    public static Map getReportConfigData(String fileName) throws Exception {
        Map configData = new LinkedHashMap();
        String configString = getConfigXmlAsString(fileName);

        if (configString == null || configString.length() == 0) {
            throw new Exception("No report configuration was found.");
        } else {
            configData = loadConfig(configString);
        }

        return configData;
    }

    /**
     * Parse errors are logged and rethrown unchanged, so callers see the original JDOMException or
     * IOException.
     */
    private static Map loadConfig(String s) throws Exception {
        Document document = null;
        try {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = builder.build(new StringReader(s));
        } catch (JDOMException jdomEx) {
            logger.error(jdomEx, jdomEx);
            throw jdomEx;
        } catch (IOException ioEx) {
            logger.error(ioEx, ioEx);
            throw ioEx;
        }

        // Only direct children of the root are read, and getChild returns the first child with a
        // given name, so any later repeat of a section is ignored.
        Element rootNode = document.getRootElement();

        LinkedHashMap<String, Object> configList = new LinkedHashMap<String, Object>();
        Element configNode;

        configNode = rootNode.getChild("subject_data");
        if (configNode != null) {
            configList.put("subject_data", loadSubjectConfig(configNode));
        }

        configNode = rootNode.getChild("institution_data");
        if (configNode != null) {
            configList.put("institution_data", loadInstitutionConfig(configNode));
        }

        return configList;
    }

    /**
     * Each scalar setting is stored under its own name as a map holding that same name and its
     * value; e.g. <main_RK_table><value>T</value></main_RK_table> gives "main_RK_table" ->
     * {"main_RK_table": "T"}. A present element without a value child still yields an entry,
     * holding an empty map, and an absent element yields no entry.
     */
    private static LinkedHashMap<String, Object> loadSubjectConfig(Element configNode) {
        LinkedHashMap<String, Object> fieldsList = new LinkedHashMap<String, Object>();
        Element subjectNode;

        subjectNode = configNode.getChild("data_source");
        if (subjectNode != null) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            // getChildText returns the text as written, without trimming, and null only when there
            // is no value child.
            String propertyValue = subjectNode.getChildText("value");
            if (propertyValue != null) {
                item.put("data_source", propertyValue);
            }
            fieldsList.put("data_source", item);
        }

        subjectNode = configNode.getChild("main_RK_table");
        if (subjectNode != null) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            String propertyValue = subjectNode.getChildText("value");
            if (propertyValue != null) {
                item.put("main_RK_table", propertyValue);
            }
            fieldsList.put("main_RK_table", item);
        }

        subjectNode = configNode.getChild("main_RK_field");
        if (subjectNode != null) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            String propertyValue = subjectNode.getChildText("value");
            if (propertyValue != null) {
                item.put("main_RK_field", propertyValue);
            }
            fieldsList.put("main_RK_field", item);
        }

        subjectNode = configNode.getChild("suspect_relationship");
        if (subjectNode != null) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            String propertyValue = subjectNode.getChildText("value");
            if (propertyValue != null) {
                item.put("suspect_relationship", propertyValue);
            }
            fieldsList.put("suspect_relationship", item);
        }

        subjectNode = configNode.getChild("global_data_depth");
        if (subjectNode != null) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            String propertyValue = subjectNode.getChildText("value");
            if (propertyValue != null) {
                item.put("global_data_depth", propertyValue);
            }
            fieldsList.put("global_data_depth", item);
        }

        // account_data carries no value of its own: its presence alone records "true".
        // institution_tin is read only inside account_data but is stored at the top level beside
        // it.
        subjectNode = configNode.getChild("account_data");
        if (subjectNode != null) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("account_data", "true");
            fieldsList.put("account_data", item);
            Element institutionTinNode = subjectNode.getChild("institution_tin");
            if (institutionTinNode != null) {
                Map<String, Object> tin = new LinkedHashMap<String, Object>();
                String propertyValue = institutionTinNode.getChildText("value");
                if (propertyValue != null) {
                    tin.put("institution_tin", propertyValue);
                }
                fieldsList.put("institution_tin", tin);
            }
        }

        // Each field element becomes a map of only the child elements it has. The "fields" entry
        // is always added and holds an empty list when there are no fields.
        List fields = new ArrayList();
        for (Object obj : configNode.getChildren("field")) {
            Map<String, Object> fieldConfig = new LinkedHashMap<String, Object>();
            Element fieldElement = (Element) obj;
            putInMapIfPresent(fieldConfig, fieldElement, "source_table");
            putInMapIfPresent(fieldConfig, fieldElement, "source_field");
            putInMapIfPresent(fieldConfig, fieldElement, "secondary_source_field");
            putInMapIfPresent(fieldConfig, fieldElement, "alt_source_table");
            putInMapIfPresent(fieldConfig, fieldElement, "alt_source_field");
            putInMapIfPresent(fieldConfig, fieldElement, "target_table");
            putInMapIfPresent(fieldConfig, fieldElement, "target_field");
            putInMapIfPresent(fieldConfig, fieldElement, "unknown_value");
            putInMapIfPresent(fieldConfig, fieldElement, "boolean_reverse");
            putInMapIfPresent(fieldConfig, fieldElement, "set_field");
            putInMapIfPresent(fieldConfig, fieldElement, "set_value");
            putInMapIfPresent(fieldConfig, fieldElement, "target_value");
            putInMapIfPresent(fieldConfig, fieldElement, "date_format");
            // Called after the plain properties so that its debug message can show the
            // source_field, target_table and target_field already stored in fieldConfig.
            putValueMapInMapIfPresent(fieldConfig, fieldElement, ReportValueMap.VALUE_MAP);
            fields.add(fieldConfig);
        }
        fieldsList.put("fields", fields);

        return fieldsList;
    }

    /**
     * Reads the same shape as the subject section, but the only settings are data_source and
     * institution_RK. Its field maps hold strings only, with no value_map and no secondary or
     * alternative source.
     */
    private static LinkedHashMap<String, Object> loadInstitutionConfig(Element configNode) {
        LinkedHashMap<String, Object> fieldsList = new LinkedHashMap<String, Object>();
        Element institutionNode;

        institutionNode = configNode.getChild("data_source");
        if (institutionNode != null) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            String propertyValue = institutionNode.getChildText("value");
            if (propertyValue != null) {
                item.put("data_source", propertyValue);
            }
            fieldsList.put("data_source", item);
        }

        institutionNode = configNode.getChild("institution_RK");
        if (institutionNode != null) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            String propertyValue = institutionNode.getChildText("value");
            if (propertyValue != null) {
                item.put("institution_RK", propertyValue);
            }
            fieldsList.put("institution_RK", item);
        }

        List fields = new ArrayList();
        for (Object obj : configNode.getChildren("field")) {
            Map<String, String> fieldConfig = new LinkedHashMap<String, String>();
            Element fieldElement = (Element) obj;
            putInMapIfPresent(fieldConfig, fieldElement, "source_table");
            putInMapIfPresent(fieldConfig, fieldElement, "source_field");
            putInMapIfPresent(fieldConfig, fieldElement, "target_table");
            putInMapIfPresent(fieldConfig, fieldElement, "target_field");
            putInMapIfPresent(fieldConfig, fieldElement, "unknown_value");
            putInMapIfPresent(fieldConfig, fieldElement, "boolean_reverse");
            putInMapIfPresent(fieldConfig, fieldElement, "set_field");
            putInMapIfPresent(fieldConfig, fieldElement, "set_value");
            putInMapIfPresent(fieldConfig, fieldElement, "target_value");
            putInMapIfPresent(fieldConfig, fieldElement, "date_format");
            fields.add(fieldConfig);
        }
        fieldsList.put("fields", fields);

        return fieldsList;
    }

    /**
     * Stores a ReportValueMap under childPropertyName only when the element has that child;
     * otherwise the map is left unchanged.
     */
    private static void putValueMapInMapIfPresent(Map<String, Object> map, Element element, String childPropertyName) {

        Element valueMapElement = element.getChild(childPropertyName);

        if (null != valueMapElement) {

            map.put(childPropertyName, ReportValueMap.buildValueMap(valueMapElement));

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Loaded mappings for field %s -> %s.%s: {%s}", map.get("source_field"),
                        map.get("target_table"), map.get("target_field"), map.get(childPropertyName)));
            }
        }
    }

    /**
     * A child with empty text still counts as present and stores "". The default is used only when
     * the child is missing, and a null default adds nothing.
     */
    private static void putInMapIfPresent(Map map, Element element, String childPropertyName, String defaultValue) {

        String propertyValue = element.getChildText(childPropertyName);
        if (propertyValue != null) {
            map.put(childPropertyName, propertyValue);
        } else if (defaultValue != null) {
            map.put(childPropertyName, defaultValue);
        }
    }

    private static void putInMapIfPresent(Map map, Element element, String childPropertyName) {
        // With no default, a missing child leaves the map without that key.
        putInMapIfPresent(map, element, childPropertyName, null);
    }

    /**
     * Scans every report config attachment and reads the content of each one whose name equals
     * fileName exactly; if several match, the last one read wins. Any exception is logged at debug
     * level and swallowed, so both failure and absence return null.
     */
    public static String getConfigXmlAsString(String fileName) {
        AttachmentService attachmentService = ServiceLocator.getAttachmentService();
        String config = null;
        try {

            List<Attachment> attachments = attachmentService.getReportConfigs();
            if (attachments != null) {
                for (Attachment proxy : attachments) {

                    if (proxy.getName().equals(fileName)) {
                        // The list entries are used only for their name and id; the full
                        // attachment with its content is fetched separately.
                        Attachment attachment = attachmentService.getAttachment(proxy.getId());
                        logger.debug("reading configuration file " + attachment.getName());
                        InputStream in = attachment.getContentItem().getInputStream();
                        try {
                            config = IOUtils.toString(in);
                        } finally {
                            in.close();
                        }
                    }
                }
            } else {
                logger.debug("No search configuration found.");
            }
        } catch (Exception e) {
            logger.debug("There was a problem loading the search configuration.", e);
        }
        return config;
    }

}
