package com.ralnoro.fcs.search;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnoro.svcs.attachments.client.AttachmentServiceInterface;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;

/**
 * Abstract parent class used for document type indexers, provides
 * methods and shared vars used across indexer implementations.
 *
 */
@SuppressWarnings("unchecked")
public abstract class Indexer
{
  private static final Logger LOGGER = Logger.getLogger(Indexer.class);

  /**
   * Regex pattern that looks for the last four characters in a timezone
   * string without a colon separator.
   * For example in the time string '2014-10-10T16:30:22.374-0400' the regex
   * would capture '-0400'.
   */
  private final Pattern timezoneWithoutSeparatorPattern = Pattern.compile("([+-]\\d\\d)(\\d\\d)$");

  /** the configuration for a specific document type. */
  Map<String, Object> documentTypeConfig = null;

  /** the index configuration keyed by field name found in the input data. */
  Map<String, Map<String, String>> fieldNameInToFieldConfigMap = null;

  AttachmentServiceInterface attachmentService = null;
  CommentServiceInterface commentService = null;

  private int numOfItemsIndexed = 0;

  /**
   * Implemented by subclasses.  Index the specified list of items into the
   * specified solr instance.
   *
   * @param items  a list of items, each item being a Map where keys are
   * 	property names and values are property values.
   *
   * @param solrServer  an instance of SolrServer representing our search index
   *
   * @return the number of documents that were successfully indexed
   *
   * @throws Exception if catastrophic failure occurs
   */
  public abstract int index(List items, SolrServer solrServer) throws Exception;

  /**
   * Convert the config for a single document type into a
   * fieldNameInToFieldConfig map.
   *
   * @param documentTypeConfig  the config used to create the result map
   *
   * @return  the mapping between inbound field names and configuration pairs
   * 	extracted from the input config
   */
  public Map<String, Map<String, String>> createFieldNameInToFieldConfigMap(Map<String, Object> documentTypeConfig)
  {
    Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
    // The "fields" list is required: a config without it fails with a NullPointerException in the
    // loop below. Because the security entry is appended to this same list, the caller's config is
    // changed in place, and calling this twice on one config appends a second security entry.
    List<Map<String, String>> fieldsList = (List<Map<String, String>>)documentTypeConfig.get("fields");
    // process the special case security field
    String securityFieldName = (String)documentTypeConfig.get("security_field");
    // The synthetic security entry maps the configured security field onto the "__groups" Solr
    // field as a string, so it needs no entry in the configured fields.
    if (securityFieldName != null)
    {
      Map<String, String> securityMap = new HashMap<String, String>(2);
      securityMap.put("name_in", securityFieldName);
      securityMap.put("name_out", "__groups");
      securityMap.put("datatype", "string");
      fieldsList.add(securityMap);
    }
    // process the regular, configured fields
    for (Map<String, String> fieldMap : fieldsList)
    {
      String nameIn = fieldMap.get("name_in");
      if (nameIn == null)
      {
        throw new IllegalStateException("Error, a field definition lacks a <name_in> element.  Exiting.");
      }
      // A later definition with the same name_in replaces an earlier one. A configured field that
      // shares the security field's name_in is therefore overridden by the synthetic entry only if
      // it comes before it in the list, which never happens here because the synthetic entry is
      // appended last.
      result.put(nameIn, fieldMap);
    }  // end for(Map<String, String> fieldMap : fieldsList)
    return(result);
  }

  /**
   * Enables non-constructor initialization via the abstract, generic type.
   *
   * @param documentTypeConfig  the configuration for the given document type
   * @param attachmentService  the attachment service
   * @param commentService  the comment service
   */
  public void init(Map<String, Object> documentTypeConfig,
    AttachmentServiceInterface attachmentService,
    CommentServiceInterface commentService)
  {
    this.documentTypeConfig = documentTypeConfig;
    // The field map is built from the config passed here, so init must run before indexImpl, and
    // both fields must be reassigned together if the config changes.
    this.fieldNameInToFieldConfigMap = createFieldNameInToFieldConfigMap(documentTypeConfig);
    this.attachmentService = attachmentService;
    this.commentService = commentService;
  }

  /**
   * Getter for numOfItemsIndexed.
   *
   * @return the numOfItemsIndexed
   */
  public int getNumOfItemsIndexed() {
	return numOfItemsIndexed;
  }

  /**
   * Setter for numOfItemsIndexed.
   *
   * @param numOfItemsIndexed the numOfItemsIndexed to set
   */
  public void setNumOfItemsIndexed(int numOfItemsIndexed) {
	this.numOfItemsIndexed = numOfItemsIndexed;
  }

  /**
   * Generic index method implementation shared by all indexers.
   *
   * @param items  a list of items, each item being a Map where keys are
   * 	property names and values are property values.
   *
   * @param solrServer  an instance of SolrServer representing our search index
   *
   * @return the number of documents that were successfully indexed
   *
   * @throws Exception if catastrophic failure occurs
   */
  public int indexImpl(List items, SolrServer solrServer) throws Exception
  {
    // Every item is converted first, and all documents are then sent in a single add call. One
    // non-Map item or one bad datatype throws before anything is sent, so the whole batch is lost.
    LOGGER.debug("entering indexImpl(), about to process this many items: " + items.size());

    final List<SolrInputDocument> solrDocList = new ArrayList<SolrInputDocument>();

    // process each map in the incoming items list
    String securityFieldName = (String)documentTypeConfig.get("security_field");
    for (Object itemObj : items)
    {
      if (!(itemObj instanceof Map<?, ?>))
      {
        throw new IllegalStateException("'items' list contains one or more objects that are not of type Map");
      }
      SolrInputDocument solrDoc = new SolrInputDocument();
      Map<String, Object> itemMap = (Map<String, Object>)itemObj;

      // when the security field itself is present, it takes precedence over the '__groups' entry
      if (itemMap.containsKey("__groups") && itemMap.containsKey(securityFieldName)) {
        // This removes the entry from the caller's map, so the item is changed for any later use.
        // Keeping both entries would index two groups values for one document.
        itemMap.remove("__groups");
      }

      for (Map.Entry<String, Object> fieldNVPair : itemMap.entrySet())
      {
        String key = fieldNVPair.getKey();
        // Keys beginning with "__" are reserved. "__id" and "__type" are computed below, so
        // inbound copies are ignored rather than allowed to override them.
        if (key.startsWith("__"))
        {
          // skip the 2 fields we add
          if ((key.equals("__id")) || (key.equals("__type")))
	  {
            continue;
          }
          // the security field is special, name maps to __groups
          if (key.equals("__groups"))
	  {
            // "__groups" is renamed to the security field so that it looks up the synthetic config
            // entry built in createFieldNameInToFieldConfigMap. With a null securityFieldName the
            // key becomes null, and the field is skipped below.
            key = securityFieldName;
          }
        }
        // just skip fields that aren't in the configuration for this item's data type
        if ((key == null) || ((!fieldNameInToFieldConfigMap.containsKey(key)) && (!key.equals(securityFieldName))))
	{
	  continue;
	}
        Object value = fieldNVPair.getValue();
        // value may be a single value or a list...
        // ... if it's not a list, place it into a list so we just...
        // ... have one code path to deal with
        List<Object> valuesList = new ArrayList<Object>();
        if (value instanceof List<?>) {
          valuesList.addAll((List<Object>)value);
        } else {
          valuesList.add(value);
        }

        Map<String, String> fieldConfig = fieldNameInToFieldConfigMap.get(key);
        // process all values for this field, single value should be ok
        for (Object valueAsObject : valuesList)
        {
          // classify the value as one of the types below
          String valueAsString = null;
          Boolean valueAsBoolean = null;
          Number valueAsNumber = null;
          Date valueAsDate = null;
          if (valueAsObject instanceof String)
          {
            valueAsString = ((String)valueAsObject).trim();
          }
          else if (valueAsObject instanceof Boolean)
          {
            valueAsBoolean = (Boolean)valueAsObject;
          }
          else if (valueAsObject instanceof Number)
          {
            valueAsNumber = (Number)valueAsObject;
          }
          else if (valueAsObject instanceof Date)
          {
            valueAsDate = (Date)valueAsObject;
          }

          // A datatype other than the five handled below throws and aborts the whole batch. A
          // config entry without a datatype throws a NullPointerException here.
          String nameOut = fieldConfig.get("name_out");
          String declaredDatatype = fieldConfig.get("datatype");
          if (declaredDatatype.equals("string"))
          {
            /** Find any field synonym matches for the current action. */
            File sFile = null;
            if (Search.fieldSynonymsFiles != null)
            {
              for (File f : Search.fieldSynonymsFiles)
	      {
                // Everything up to the last dot is removed from both names before comparing. For
                // example, "syn.title" becomes "title", and the name_out "doc.title" also becomes
                // "title". The match uses endsWith, so "subtitle" would also match "title". The
                // first file that matches wins.
                String sFilename = f.getName().replaceAll(".*\\.","");
                String fieldName = nameOut.replaceAll(".*\\.","");
                if (sFilename.endsWith(fieldName))
                {
                  /** The field synonyms definition file has been found, set that variable. */
                  sFile = f;
		  break;
                }
              }
            }
            if (sFile != null) {
              /** The file was found, now check to see if the unique key
                (based on the current field) for the JSON has been analyzed yet. */
              String cacheCompositeKey = null;
              String cacheSimpleKey = null;
              if (valueAsString != null) {
                // The file suffix is part of the cache key so that the same value in two synonym
                // files does not share one entry. For example, "title:abc" and "desc:abc" stay
                // separate. A null result is cached too, so a missing key is never looked up in
                // the file again.
                cacheCompositeKey = sFile.getName().replaceAll(".*\\.","") + ":" + valueAsString;
                cacheSimpleKey = valueAsString;
              } else if (valueAsObject != null) {
                cacheCompositeKey = sFile.getName().replaceAll(".*\\.","") + ":" + valueAsObject.toString();
                cacheSimpleKey = valueAsObject.toString();
              }

              String synonyms = null;
              /** Check the cache to see if the value has already been synonymed. */
              if (cacheCompositeKey != null) {
                if (Search.fieldSynonymsCache.containsKey(cacheCompositeKey)) {
                  synonyms = (String)Search.fieldSynonymsCache.get(cacheCompositeKey);
                } else {
                  /** Not yet analyzed, go ahead and do it and put it in the cache. */
                  synonyms = getSynonymsFromJson(cacheSimpleKey, sFile);
                  Search.fieldSynonymsCache.put(cacheCompositeKey, synonyms);
                }
              }
              /** Add any synonyms found to the index. */
              if (synonyms != null) {
                if (valueAsString != null) {
                  // Quotes are stripped because the synonyms are the raw JSON text of the entry,
                  // for example ["a","b"], which becomes [a,b]. The "__synonyms_" prefix lets
                  // these fields into __text below.
                  solrDoc.addField("__synonyms_" + nameOut, synonyms.replaceAll("\"",""));
                } else if (valueAsObject != null) {
                  solrDoc.addField("__synonyms_" + nameOut, synonyms.replaceAll("\"",""));
                }
              }
            }
            if (valueAsString != null)
            {
              solrDoc.addField(nameOut, valueAsString);
            }
            else if (valueAsObject != null)
            {
              solrDoc.addField(nameOut, valueAsObject.toString());
            }
            else
            {
              // A null value is still added under the field name rather than skipped, so string
              // fields keep a placeholder entry.
              solrDoc.addField(nameOut, null);
            }
          }
          else if (declaredDatatype.equals("boolean"))
          {
            if (valueAsBoolean != null)
            {
              solrDoc.addField("__boolean_" + nameOut, valueAsBoolean);
            }
            else if (valueAsString != null)
            {
              // Boolean.parseBoolean never fails. Any string other than a case-insensitive "true",
              // including "yes" or "1", is indexed as false.
              solrDoc.addField("__boolean_" + nameOut, Boolean.parseBoolean(valueAsString));
            }
            else
            {
              LOGGER.warn("could not parse field named " + key + " with value " + valueAsObject + " into a boolean, skipping");
            }
          }  // end else if boolean
          else if (declaredDatatype.equals("date"))
          {
            Date date = null;
            if (valueAsDate != null)
            {
              date = valueAsDate;
            }
            else if (valueAsString != null)
            {
              date = convert(valueAsString);
            }
            if (date != null)
            {
              solrDoc.addField("__date_" + nameOut, date);
            }
            else
            {
              LOGGER.warn("could not parse field named " + key + " with value " + valueAsObject + " into a date, skipping");
            }
          }  // end else if date
          else if (declaredDatatype.equals("long"))
          {
            if (valueAsNumber != null)
            {
              // Fractional numbers are truncated, so 2.9 is indexed as 2. A Number never reaches
              // the string parse below.
              Long valueAsLong = valueAsNumber.longValue();
              solrDoc.addField("__long_" + nameOut, valueAsLong);
            }
            else if (valueAsString != null)
            {
              try
              {
                Long valueAsLong = Long.parseLong(valueAsString);
                solrDoc.addField("__long_" + nameOut, valueAsLong);
              }
              catch (NumberFormatException nfe)
              {
                LOGGER.warn("could not parse field named " + key + " with value " + valueAsObject + " into a long, skipping");
              }
            }
            else
            {
              LOGGER.warn("could not parse field named " + key + " with value " + valueAsObject + " into a long, skipping");
            }
          }  // end else if long
          else if (declaredDatatype.equals("double"))
          {
            if (valueAsNumber != null)
            {
              Double valueAsDouble = valueAsNumber.doubleValue();
              solrDoc.addField("__double_" + nameOut, valueAsDouble);
            }
            else if (valueAsString != null)
            {
              try
              {
                Double valueAsDouble = Double.parseDouble(valueAsString);
                solrDoc.addField("__double_" + nameOut, valueAsDouble);
              }
              catch (NumberFormatException nfe)
              {
                LOGGER.warn("could not parse field named " + key + " with value " + valueAsObject + " into a double, skipping");
              }
            }
            else
            {
              LOGGER.warn("could not parse field named " + key + " with value " + valueAsObject + " into a double, skipping");
            }
          }   // end else if double
          else
          {
            throw new IllegalStateException("datatype '" + declaredDatatype + "' declared in search config xml is not a valid datatype");
          }
          // if this field was the unique_id_field, compute and set the...
          // ... concatenation of unique_id_prefix with the field's value
          if (key.equals(documentTypeConfig.get("unique_id_field")))
          {
            // The __id is set once per value, so for a multi-valued unique field the last value
            // wins. A null prefix or value appears as "null" in the id, for example "null42".
            solrDoc.setField("__id", "" + documentTypeConfig.get("unique_id_prefix") + valueAsObject);
          }
        }  // end for (Object valueAsObject : valuesList)
      }  // end for (Map.Entry<String, Object> fieldNVPair : itemMap.entrySet())
      // set the document type
      solrDoc.setField("__type", documentTypeConfig.get("type_field_value"));
      // set the contents of the __text field
      List<Object> theTextList = new ArrayList<Object>();
      // __text collects every visible field and synonym field so that free-text search covers
      // them. It must be built after all fields and __type are set, and reserved "__" fields stay
      // out of it.
      for (SolrInputField sif : solrDoc.values())
      {
        // exclude fields that begin with "__", except the synonym fields
        if ((!sif.getName().startsWith("__")) || (sif.getName().startsWith("__synonyms_")))
        {
          if (sif.getValueCount() == 1)
          {
            // if there's only 1 value, then just add it
            theTextList.add(sif.getValue());
          }
          else if (sif.getValueCount() > 1)
          {
            // if there's more than 1 value, add all individual children
            theTextList.addAll(sif.getValues());
          }
        }
      }
      solrDoc.setField("__text", theTextList);
      solrDocList.add(solrDoc);
    }  // end for (Object itemObj : items)

    if (solrDocList.size() > 0)
    {
      // Small batches ask Solr to commit within 15000 ms so that single edits become searchable
      // quickly. Larger batches leave the timing to the server's own commit settings.
      if (solrDocList.size() <= 5)
      {
        // tack on "commitwithin" of 15 seconds
        UpdateResponse ur = solrServer.add(solrDocList, 15000);
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug("add (commitwithin) response: " + ur);
        }
      }
      else
      {
        // rely on auto-commit settings to save us
        UpdateResponse ur = solrServer.add(solrDocList);
        LOGGER.debug("add response: " + ur);
      }
      // The running total is kept across calls, while the return value counts only this batch. An
      // empty batch sends nothing and leaves the total unchanged.
      setNumOfItemsIndexed(getNumOfItemsIndexed() + solrDocList.size());
    }
    return solrDocList.size();
  }  // end indexImpl()

  /**
   * Convert the incoming string representation of a date into a java Date
   * object.
   *
   * @param string  the input string date
   *
   * @return  a java Date object
   */
  public Date convert(String string)
  {
    if (string == null || string.trim().length() == 0)
    {
      return null;
    }
    Calendar cal;
    try
    {
      // try to tack a colon into the appropriate location in the string
      // ... this is necessary for DatatypeConverter.parseDateTime("2014-10-10T16:30:22.374-0400")
      string = timezoneWithoutSeparatorPattern.matcher(string).replaceFirst("$1:$2");    // parse 2011-01-01T14:00:00.000-04:00 into Date object
      cal = DatatypeConverter.parseDateTime(string);
    }
    catch (Exception e)
    {
      // Any parse failure is logged and turned into null, so the caller skips the field instead of
      // failing the batch.
      LOGGER.warn("String " + string + " could not be parsed into an ISO 8601 date, returning null");
      return null;
    }
    return cal.getTime();
  }

  /** Parse the provided json file into to find a synonym array
   *  for the provided key.  The key is expected to be the value
   *  of an object in the field to be analyzed.
   *
   * @param key  The unique key that we are looking for to map to a synonym
   *             array stored in the json file.
   * @param jsonFile  The File object that describes the data that we
   *                  are searching for a synonym array.
   * @return  json string that represents a synonym array for the given key
   *          or null if one does not exist. 
   */
  public String getSynonymsFromJson(String key, File jsonFile)
  {
    String syn = null;
    try {
      // The file is read and parsed again on every cache miss. Callers rely on the cache to avoid
      // this cost for repeated values.
      String myJson = FileUtils.readFileToString(jsonFile);
      JsonParser parser = new JsonParser();
      JsonObject json = parser.parse(myJson).getAsJsonObject();
      // A missing key makes json.get return null, and calling toString on it throws. The catch
      // below turns that, and any read or parse error, into null. A JSON null entry yields the
      // text "null", which is not filtered out.
      syn = json.get(key).toString();
      if (syn == null || syn.equalsIgnoreCase("")) {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
    return syn;
  }

}  // end class Indexer
