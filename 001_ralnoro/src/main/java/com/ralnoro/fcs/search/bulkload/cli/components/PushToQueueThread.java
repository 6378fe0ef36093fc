/*
 * Pages through the data sources of each selected document type, reshapes every fetched item into
 * a flat map that pairs each value with a datatype tag, and writes the results as JSON files into
 * the unprocessed folder of a shared queue. The constructor logs on and stores its arguments in
 * static fields, which every instance reads, so a later construction replaces the values for all
 * instances. run() goes to pushToSharedQueue, then processDocumentTypeToSharedQueue, which fetches
 * pages, builds maps through handleDocumentType or handleAttachmentsDocumentType and
 * massageFeildsInItems, and hands each batch to saveFilteredItemsToQueue. A failed logon ends the
 * JVM with status 1.
 */
package com.ralnoro.fcs.search.bulkload.cli.components;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.fetch.FetchBean;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.fetch.NaturalDeserializer;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig.DataSourceBean;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig.DocumentTypeBean;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig.FieldBean;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig.SearchConfigBean;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClientHolder;
import com.ralnoro.svcs.security.authentication.client.LogonFailureException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class PushToQueueThread implements Runnable {

    private static final Logger logger = Logger.getLogger(PushToQueueThread.class);

    private static List<String> selectedDocumentTypes = null;

    private static SearchConfigBean searchConfigBean = null;

    private static AuthenticationClient authenticationClient = null;

    private static HttpClient httpClient = null;

    /**
     * Maps a folder key to its directory; only the Constants.FOLDER_UNPROCESSED entry is read, as
     * the target folder for queue files.
     */
    private static Map<String, File> sharedQueueFileMap = null;

    private static String logonUrl = null;

    private static String username = null;

    private static String password = null;

    public PushToQueueThread(List<String> selectedDocumentTypes, SearchConfigBean searchConfigBean,
            Map<String, File> sharedQueueFileMap, String logonUrl, String username, String password) {

        PushToQueueThread.selectedDocumentTypes = selectedDocumentTypes;
        PushToQueueThread.searchConfigBean = searchConfigBean;
        PushToQueueThread.sharedQueueFileMap = sharedQueueFileMap;

        // Each construction creates a new client and replaces the one shared by every instance.
        httpClient = new DefaultHttpClient();

        // The logon happens before run() can fetch anything, so every fetch uses an authenticated
        // client, which is also registered with AuthenticationClientHolder.
        try {
            authenticationClient = new AuthenticationClient(logonUrl);
            authenticationClient.logon(username, password);
            AuthenticationClientHolder.set(authenticationClient);
        } catch (LogonFailureException e) {
            logger.fatal("Unable to logon user [" + username + "] with the provided password to site [" + logonUrl + "].  Exiting.", e);
            // Exiting stops the whole load rather than letting any thread fetch without a session.
            System.exit(1);
        }

    }

    @Override
    public void run() {

        pushToSharedQueue();

    }

    private void pushToSharedQueue() {
        logger.debug("pushToSharedQueue()");
        DocumentTypeBean dtb;

        for (String selectedDocumentType : selectedDocumentTypes) {

            logger.info("selectedDocumentType=" + selectedDocumentType);
            dtb = searchConfigBean.getDocumentTypeBeanByDocumentTypeName(selectedDocumentType);
            processDocumentTypeToSharedQueue(dtb);

        }

    }

    private void processDocumentTypeToSharedQueue(DocumentTypeBean dtb) {

        logger.debug("processDocumentTypeToSharedQueue(DocumentTypeBean dtb)");

        // A document type with no data sources produces no queue files.
        if (dtb.data_sources == null) {
            return;
        }

        for (DataSourceBean dsb : dtb.data_sources) {

            boolean fetching = true;
            // Each data source starts at its pull_url and then follows the "next" links, one page
            // per loop pass.
            String fetchUrl = dsb.pull_url;

            while (fetching) {

                long fetchStartTime = System.currentTimeMillis();

                // Uses the logged-on authentication client and the shared HTTP client.
                String content = BulkLoadUtility.getContent(authenticationClient, fetchUrl, httpClient);

                long fetchDuration = System.currentTimeMillis() - fetchStartTime;

                logger.info("Fetch of [" + fetchUrl + "] took " + fetchDuration + " milliseconds.");

                logger.debug("pull_url content=" + content);

                new GsonBuilder().registerTypeAdapter(Object.class, new NaturalDeserializer()).create();
                // The parsed page exposes items as a list of maps and its links by rel.
                FetchBean fetchBean = FetchBean.getFetchBeanWorkAround(content);

                logger.debug("items=" + fetchBean.items);
                logger.debug("items size=" + fetchBean.items.size());

                List<Map<String, Object>> filteredListOfItemMaps = null;

                // The match ignores case, so "Attachments" or "ATTACHMENTS" also takes this
                // branch.
                if (dtb.document_type_name.compareToIgnoreCase("attachments") == 0) {
                    // This is the 'attachments' document type. Indexing attachments is a little different than indexing every
                    // other document.

                    filteredListOfItemMaps = handleAttachmentsDocumentType(fetchBean, dtb);

                    // Each attachment map is saved alone. For example, a page of 3 attachments
                    // gives 3 queue files, while a page of another type gives a single file.
                    for (int i = 0; i < filteredListOfItemMaps.size(); i++) {
                        Map<String, Object> am = filteredListOfItemMaps.get(i);
                        List<Map<String, Object>> amList = new ArrayList<Map<String, Object>>();
                        amList.add(am);

                        // Write the information in the maps to individual files instead of one file for all of the attachments
                        // and their related fields from a particular entity.
                        saveFilteredItemsToQueue(amList);
                    }

                } else {
                    // This is a document type that is not 'attachments'.

                    filteredListOfItemMaps = handleDocumentType(fetchBean, dtb);

                    saveFilteredItemsToQueue(filteredListOfItemMaps);

                }

                // If there is a 'next' link, update fetchUrl so we can continue to fetch the data. Otherwise
                // we are done and can stop fetching.
                if ((fetchBean.getLinkBeanByRel("next") != null) && fetchBean.getLinkBeanByRel("next").href.compareToIgnoreCase("") != 0) {
                    // The loop continues only while the page has a "next" link with a non-empty
                    // href; a missing link or an empty href ends this data source.
                    fetchUrl = fetchBean.getLinkBeanByRel("next").href;
                } else {
                    fetching = false;
                }
            }
        }

    }

    /**
     * Turns each fetched item into one map built by massageFeildsInItems, plus the type
     * discriminator; the order of the pages' items is kept.
     */
    private List<Map<String, Object>> handleDocumentType(FetchBean fetchBean, DocumentTypeBean dtb) {

        List<Map<String, Object>> filteredListOfItemMaps = new ArrayList<Map<String, Object>>();

        for (Map<String, Object> itemMap : fetchBean.items) {

            Map<String, Object> filteredItems = new HashMap<String, Object>();

            logger.debug("fields size=" + dtb.fields.size());

            massageFeildsInItems(dtb, itemMap, filteredItems);

            // Put after the field copying, so the configured discriminator value replaces any item
            // value under the same key.
            filteredItems.put(dtb.type_discriminator_field_name, dtb.type_discriminator_field_value);

            filteredListOfItemMaps.add(filteredItems);

            logger.debug("filtered items=" + filteredItems);
            logger.debug("filtered items size=" + filteredItems.size());

        }

        return filteredListOfItemMaps;

    }

    /**
     * Builds maps the same way as handleDocumentType; attachments differ only in how the caller
     * saves them, one file per map.
     */
    private List<Map<String, Object>> handleAttachmentsDocumentType(FetchBean fetchBean, DocumentTypeBean dtb) {

        List<Map<String, Object>> filteredListOfItemMaps = new ArrayList<Map<String, Object>>();

        for (Map<String, Object> itemMap : fetchBean.items) {

            Map<String, Object> filteredItems = new HashMap<String, Object>();

            massageFeildsInItems(dtb, itemMap, filteredItems);

            filteredItems.put(dtb.type_discriminator_field_name, dtb.type_discriminator_field_value);

            filteredListOfItemMaps.add(filteredItems);

            logger.debug("items size=" + filteredListOfItemMaps.size());
        }

        return filteredListOfItemMaps;

    }

    private void saveFilteredItemsToQueue(List<Map<String, Object>> filteredListOfItemMaps) {

        // A page with no items writes no file.
        if ((filteredListOfItemMaps == null) || (filteredListOfItemMaps.size() == 0)) {
            return;
        }

        // This loop is for detecting and flagging special types of single element and multi-valued fields.

        for (int i = 0; i < filteredListOfItemMaps.size(); i++) {
            // Values are replaced only under keys that already exist, which changes no HashMap
            // structure, so iterating keySet while calling put is allowed.
            for (String key : filteredListOfItemMaps.get(i).keySet()) {

                Object obj = filteredListOfItemMaps.get(i).get(key);

                // An array becomes one string: the array prefix followed by the elements joined
                // with commas. Commas and double quotes inside an element are replaced first, so
                // only the joining commas remain; ["a,b", "c"] becomes ESCAPE_TYPE_OBJECT_ARRAY +
                // "a" + ESCAPE_COMMA + "b,c". StringUtils.join writes a null element as an empty
                // string.
                if (obj instanceof Object[]) {

                    List<String> strList = new ArrayList<String>();

                    for (int k = 0; k < ((Object[]) obj).length; k++) {

                        if (((Object[]) obj)[k] == null) {
                            strList.add(null);
                            continue;
                        }

                        String val = ((Object[]) obj)[k].toString();
                        val = val.replace(",", Constants.ESCAPE_COMMA);
                        val = val.replace("\"", Constants.ESCAPE_DQUOTE);
                        strList.add(val);

                    }

                    filteredListOfItemMaps.get(i).put(key, Constants.ESCAPE_TYPE_OBJECT_ARRAY.concat(StringUtils.join(strList, ",")));
                }

                // Lists follow the same encoding as arrays but use the list prefix.
                if (obj instanceof List) {

                    List<String> strList = new ArrayList<String>();

                    for (int k = 0; k < ((List<?>) obj).size(); k++) {

                        if (((List<?>) obj).get(k) == null) {
                            strList.add(null);
                            continue;
                        }

                        String val = ((List<?>) obj).get(k).toString();
                        val = val.replace(",", Constants.ESCAPE_COMMA);
                        val = val.replace("\"", Constants.ESCAPE_DQUOTE);
                        strList.add(val);

                    }

                    filteredListOfItemMaps.get(i).put(key, Constants.ESCAPE_TYPE_OBJECT_LIST.concat(StringUtils.join(strList, ",")));
                }

            }
        }

        // The whole batch is written as one pretty-printed JSON array of maps.
        Gson g = new GsonBuilder().registerTypeAdapter(Object.class, new NaturalDeserializer()).setPrettyPrinting().create();
        String filteredItemsJson = g.toJson(filteredListOfItemMaps);

        logger.debug("queue=" + filteredItemsJson);

        long timestamp = System.currentTimeMillis();
        UUID uuid = UUID.randomUUID();

        // The millisecond timestamp plus a random UUID gives each file its own name, even when
        // threads write in the same millisecond.
        File qFileTemp = new File(sharedQueueFileMap.get(Constants.FOLDER_UNPROCESSED).getAbsolutePath() + System.getProperty("file.separator")
                + "search_q_item_" + timestamp + "_" + uuid + ".json.tmp");
        File qFile = new File(sharedQueueFileMap.get(Constants.FOLDER_UNPROCESSED).getAbsolutePath() + System.getProperty("file.separator")
                + "search_q_item_" + timestamp + "_" + uuid + ".json");

        try {
            
            // The content is written under the .json.tmp name and then moved, so the .json name
            // appears only once the full content is in place.
            FileUtils.writeStringToFile(qFileTemp, filteredItemsJson, "UTF-8");
            FileUtils.moveFile(qFileTemp, qFile);
            logger.info("Saving file [" + qFile.getAbsolutePath() + "].");
            
        } catch (IOException e) {
            // On an I/O failure this batch is logged and skipped, and fetching goes on with the
            // next page.
            logger.error("Problem creating search queue file.", e);
        }

    }

    /**
     * Copies the value unchanged. The tag written under key + SUFFIX_FIELDBEANDATATYPE is "long"
     * for key, entityTypeID, version and attachmentId, matched ignoring case, and "string" for all
     * other keys.
     */
    private void massageFeildsInItemsKeyHandler(String key, Map<String, Object> itemMap, Map<String, Object> filteredItems) {

        if ((key.compareToIgnoreCase("key") == 0) || (key.compareToIgnoreCase("entityTypeID") == 0)
                || (key.compareToIgnoreCase("version") == 0) || (key.compareToIgnoreCase("attachmentId") == 0)) {

            filteredItems.put(key, itemMap.get(key));
            filteredItems.put(key.concat(Constants.SUFFIX_FIELDBEANDATATYPE), "long");

        } else {

            filteredItems.put(key, itemMap.get(key));
            filteredItems.put(key.concat(Constants.SUFFIX_FIELDBEANDATATYPE), "string");

        }

    }

    private void massageFeildsInItems(DocumentTypeBean dtb, Map<String, Object> itemMap, Map<String, Object> filteredItems) {

        for (String key : itemMap.keySet()) {

            if (!dtb.fields.contains(key)) {
                // Keys that are not configured as fields are passed through as well.
                massageFeildsInItemsKeyHandler(key, itemMap, filteredItems);

            }

        }

        // Configured fields are handled after the pass-through keys, so an entry under a field's
        // name_out replaces a pass-through entry of the same name. A field whose name_in is absent
        // from the item writes nothing.
        for (FieldBean fb : dtb.fields) {

            if (itemMap.containsKey(fb.name_in)) {

                // A null or empty name_out is set to name_in on the shared FieldBean itself, so
                // the default stays in place for later items and pages.
                if (fb.name_out == null) {
                    fb.name_out = fb.name_in;
                }

                if (fb.name_out.compareToIgnoreCase("") == 0) {
                    fb.name_out = fb.name_in;
                }

                Object o = itemMap.get(fb.name_in);

                // A null value is stored as the string "null" and tagged "null".
                if (o == null) {
                    filteredItems.put(fb.name_out, "null");
                    filteredItems.put(fb.name_out.concat(Constants.SUFFIX_FIELDBEANDATATYPE), "null");
                    continue;
                }

                // With no datatype configured, the value is kept as it is and tagged "string".
                if (fb.datatype == null) {
                    filteredItems.put(fb.name_out, o);
                    filteredItems.put(fb.name_out.concat(Constants.SUFFIX_FIELDBEANDATATYPE), "string");
                    continue;
                }

                if (fb.datatype.compareToIgnoreCase("long") == 0) {
                    // A "long" field is stored as a long; a value that is no number is kept as it is.
                    filteredItems.put(fb.name_out, o instanceof Number ? ((Number) o).longValue() : o);
                    filteredItems.put(fb.name_out.concat(Constants.SUFFIX_FIELDBEANDATATYPE), "long");
                    continue;
                }

                // An Integer 3 is stored as the double 3.0, and a Double is stored as it is.
                if (fb.datatype.compareToIgnoreCase("double") == 0) {

                    if (o instanceof java.lang.Integer) {
                        int i = ((Integer) o).intValue();
                        filteredItems.put(fb.name_out, (double) i);
                    }

                    if (o instanceof java.lang.Double) {
                        filteredItems.put(fb.name_out, ((Double) o).doubleValue());
                    }

                    filteredItems.put(fb.name_out.concat(Constants.SUFFIX_FIELDBEANDATATYPE), "double");
                    continue;
                }

                // Any other datatype name falls back to storing the raw value with the "string"
                // tag.
                filteredItems.put(fb.name_out, o);
                filteredItems.put(fb.name_out.concat(Constants.SUFFIX_FIELDBEANDATATYPE), "string");

            }

        }

    }

}
