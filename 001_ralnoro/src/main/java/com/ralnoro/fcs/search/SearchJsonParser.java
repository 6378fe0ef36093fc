package com.ralnoro.fcs.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** Util class for parsing json into List and Maps.
 *
 */
public final class SearchJsonParser
{
  private static final Logger LOGGER = Logger.getLogger(SearchJsonParser.class);

  /** for a util class no need for the constructor to ever be called */
  private SearchJsonParser()
  {
    // no need for the constructor to be called
  }


  /**
   * Parser for json arrays.
   * 
   * @param jsonArray  the input json array
   *
   * @return  a list of Map for each incoming json object.
   * 	Map values may be scalars (String, Number or Boolean), null or a list value.
   */
  public static final List<Map<String, Object>> jsonArrayToList(JsonArray jsonArray)
  {
    // values for all documents will be placed here
    List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>(jsonArray.size());

    // process all of the items in the incoming list
    // the jsonElement should be a JSON object...
    // ... the properties of the JSON object will form the fields of the solr doc
    for (JsonElement itemJsonElement : jsonArray)
    {
      // Every element must be a JSON object. Anything else makes getAsJsonObject throw an
      // IllegalStateException, and the whole array is rejected.
      JsonObject itemJsonObject = itemJsonElement.getAsJsonObject();

      // map for current document
      Map<String, Object> itemMap = new HashMap<String, Object>();

      for (Map.Entry<String, JsonElement> fieldNVPair : itemJsonObject.entrySet())
      {
        String key = fieldNVPair.getKey();
        JsonElement value = fieldNVPair.getValue();
        if (value == null)
        {
          continue;
        }

        // Nested objects are dropped silently, so their keys are absent from the map rather than
        // mapped to null.
        if (value.isJsonObject())
        {
          // nested json objects are not indexed
          LOGGER.debug("skipping json object with key " + key);
          continue;
        }

        if (value.isJsonPrimitive())
        {
          // single value
          itemMap.put(key, jsonPrimitiveToObject(value.getAsJsonPrimitive()));
          continue;
        }

        if (value.isJsonArray())
        {
          // value is an array of primitives
          JsonArray ja = value.getAsJsonArray();
          // Non-primitive elements are skipped, so an array made only of objects still produces an
          // empty list under the key.
          List<Object> valuesList = new ArrayList<Object>(ja.size());
          for (JsonElement je : ja)
          {
            if (je.isJsonPrimitive())
            {
              valuesList.add(jsonPrimitiveToObject(je.getAsJsonPrimitive()));
            }
            else
            {
              // only arrays of json primitives are handled
              LOGGER.debug("this array element was not a json primitive, skipping it: " + je);
            }
          }
          itemMap.put(key, valuesList);
          continue;
        }

        if (value.isJsonNull())
        {
          // An explicit JSON null keeps its key with a null value, which the Indexer treats as a
          // present but empty field.
          itemMap.put(key, null);
          continue;
        }
      }

      // add the completed map for current doc to our list
      itemList.add(itemMap);
    }

    return itemList;
  }

  /**
   * Convert the incoming JsonPrimitive to the appropriate java type.
   *
   * @param jsonPrimitive the JsonPrimitive to be converted
   *
   * @return  either a String, Number, Boolean or null
   */
  public static final Object jsonPrimitiveToObject(JsonPrimitive jsonPrimitive)
  {
    if (jsonPrimitive.isString())
    {
      return(jsonPrimitive.getAsString());
    }

    if (jsonPrimitive.isNumber())
    {
      // Gson returns a lazily parsed Number here. The Indexer converts it with longValue or
      // doubleValue according to the configured datatype, and under a string datatype it is
      // indexed through its toString text.
      return(jsonPrimitive.getAsNumber());
    }

    if (jsonPrimitive.isBoolean())
    {
      return(jsonPrimitive.getAsBoolean());
    }

    LOGGER.warn("found a JsonPrimitive that's not a String, Number, or Boolean, returning null");
    return(null);
  }

}  // end class SearchJsonParser
