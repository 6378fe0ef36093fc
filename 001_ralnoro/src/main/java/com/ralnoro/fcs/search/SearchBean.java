package com.ralnoro.fcs.search;

import com.ralnoro.svcs.attachments.client.AttachmentServiceInterface;
import com.ralnoro.svcs.authorization.client.AuthorizationHelper;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Bean wrapper around the Search class.
 * Usage of this class delegates to an instance of the Search class.
 * Also handles authorization lookups.
 *
 */
public final class SearchBean
{
  private static final Logger LOGGER = Logger.getLogger(SearchBean.class);

  /** this class is a bean wrapper around this instance */
  private Search search;

  /** the configuration to pass down to the Search instance */
  private SearchConfig searchConfig;

  /** a reference to the attachments service and comments service, needed in cases
   * where indexers request loading of attachment content or comments */
  private AttachmentServiceInterface attachmentService;
  private CommentServiceInterface commentService;


  /**
   * Constructor, instantiate a Search instance using the specified params.
   *
   * @param searchConfig the search engine configuration, primarily url and collection name
   *
   * @param attachmentService this instance can be used to retrieve attachment content
   * @param commentService this instance can be used to retrieve comments
   */
  public SearchBean(SearchConfig searchConfig, AttachmentServiceInterface attachmentService, CommentServiceInterface commentService)
  {
    // The commentService argument is not included in this debug line.
    LOGGER.debug("entering constructor SearchBean() with params searchConfig=" + searchConfig + ", attachmentService=" + attachmentService);
    // search engine configuration
    this.searchConfig = searchConfig;
    this.attachmentService = attachmentService;
    this.commentService = commentService;

    // instantiate the Search instance
    try
    {
      // A failure here is only logged, so search stays null. Most methods then throw a
      // NullPointerException, isAvailable reports false, and loadConfig retries the construction.
      search = new Search(searchConfig, attachmentService, commentService);
    }
    catch (Exception e)
    {
      LOGGER.error(e, e);
    }
  }


  ////////////////////////////////////////////////////////////////
  // getters/setters
  ////////////////////////////////////////////////////////////////

  /**
   * Getter for searchConfig.
   *
   * @return  a SearchConfig instance
   */
  public SearchConfig getSearchConfig()
  {
    return searchConfig;
  }

  ////////////////////////////////////////////////////////////////
  // delegating search methods
  ////////////////////////////////////////////////////////////////

  /**
   * Issue commands directly to search engine via Search Requests.
   *
   * @param q  the solr query parameter
   * @param start  the start parameter
   * @param rows  the rows parameter
   *
   * @return  the raw solr response
   *
   * @deprecated use {@link #query(String, int, int)}
   */
  @Deprecated
  public String submitquery(String q, int start, int rows)
  {
    // this is the deprecated version that used 'submit'
    return query(q, start, rows, null);
  }

  /**
   * Issue commands directly to search engine via Search Requests.
   *
   * @param q  the solr query parameter
   * @param start  the start parameter
   * @param rows  the rows parameter
   *
   * @return  the raw solr response
   */
  public String query(String q, int start, int rows)
  {
    return query(q, start, rows, null);
  }

  /**
   * Issue commands directly to search engine via Search Requests.
   *
   * @param q  the solr query parameter
   * @param start  the start parameter
   * @param rows  the rows parameter
   * @param sort  the sort parameter
   *
   * @return  the raw solr response
   *
   * @deprecated use {@link #query(String, int, int, String)}
   */
  @Deprecated
  public String submitquery(String q, int start, int rows, String sort)
  {
    // this is the deprecated version that used 'submit'
    return query(q, start, rows, sort);
  }

  /**
   * Issue commands directly to search engine via Search Requests,
   * restricted to the groups of the current security context.
   *
   * @param q  the solr query parameter
   * @param start  the start parameter
   * @param rows  the rows parameter
   * @param sort  the sort parameter
   *
   * @return  the raw solr response
   */
  public String query(String q, int start, int rows, String sort)
  {
    LOGGER.debug("entering query() with params q=" + q + "  start=" + start + "  rows=" + rows + "  sort=" + sort);
    final SecurityContext securityContext = SecurityContextHolder.getContext();

    // Only the authorities of the current thread's security context determine which groups the
    // query is limited to. An empty context gives an empty group list, and how that list is
    // applied is left to Search.query.
    AuthorizationHelper helper = new AuthorizationHelper(null);

    List<String> groupList = new ArrayList<String>();
    for (GrantedAuthority group : helper.getGroupsForContext(securityContext))
    {
      if (null == group.getAuthority())
      {
        // null authorities are skipped
      }
      else
      {
        String groupname = null;
        // Authorities beginning with "GROUP_" lose that six-character prefix, so "GROUP_admins"
        // becomes "admins". The bare name is what is compared with the indexed __groups values.
        if (group.getAuthority().startsWith("GROUP_"))
        {
          // strip the "GROUP_" prefix
          groupname = group.getAuthority().substring(6);
        }
        else
        {
          groupname = group.getAuthority();
        }
        groupList.add(groupname);
      }
    }
    return search.query(q, groupList, start, rows, sort);
  }


  ////////////////////////////////////////////////////////////////
  // wrapper methods around the  Search class
  ////////////////////////////////////////////////////////////////

  /**
   * Load the config into memory and return the result.  No caching is done.
   *
   * @return  a map of HashMaps, the same ones used internally by Search
   *
   * @throws Exception if catastrophic failure occurs trying to read or parse
   * 	config
   *
   * @deprecated use {@link #loadConfig()}
   */
  @Deprecated
  public Map<String, Object> loadconfig() throws Exception
  {
    // this is the deprecated version that didn't camelCase
    return loadConfig();
  }

  /**
   * Load the config into memory and return the result.  No caching is done.
   *
   * @return  a map of HashMaps, the same ones used internally by Search
   *
   * @throws Exception if catastrophic failure occurs trying to read or parse
   * 	config
   */
  public Map<String, Object> loadConfig() throws Exception
  {
    // Each call replaces the Search instance, so config changes are picked up. Any state held by
    // the previous instance is dropped. Unlike the constructor, this lets construction errors
    // propagate.
    search = new Search(searchConfig, attachmentService, commentService);
    // result is a map...
    // ... key == data type, value == data type configuration
    return(search.getConfig());
  }

  /**
   * Retrieve info about the state of the Solr index.
   *
   * @return a 2-element list where...
   * 	element 0 == config, a map of HashMaps, same as Search.config
   * 	element 1 == index info, the current document statistics, not config
   *
   * @throws Exception if catastrophic failure occurs trying to read or parse
   * 	config
   *
   * @deprecated use {@link #showIndexInfo()}
   */
  @Deprecated
  public List<Object> showindexinfo() throws Exception
  {
    // this is the deprecated version that didn't camelCase
    return showIndexInfo();
  }

  /**
   * Retrieve info about the state of the Solr index.
   *
   * @return a 2-element list where...
   * 	element 0 == config, a map of HashMaps, same as Search.config
   * 	element 1 == index info, the current document statistics, not config
   *
   * @throws Exception if catastrophic failure occurs trying to read or parse
   * 	config
   */
  public List<Object> showIndexInfo() throws Exception
  {
    Map<String, Object> resultMap = new LinkedHashMap<String, Object>();

    // get the document counts and stick it into the appropriate map
    Map<String, Object> documentCountByTypeMap = new LinkedHashMap<String, Object>();

    try
    {
      // Search failures are logged and rethrown, so the caller sees the original exception. A
      // Search left null by the constructor surfaces here as a NullPointerException.
      documentCountByTypeMap.putAll(search.showIndexInfo());  // this is a map, key==document type, value==count
    }
    catch (Exception e)
    {
      LOGGER.error(e, e);
      LOGGER.info("Re-throwing Exception...");
      throw(e);
    }

    long total = 0;
    for (Object value : documentCountByTypeMap.values())
    {
      // Only Long counts add to the total. Counts of any other numeric type are left out of the
      // sum silently.
      if (value instanceof Long)
      {
        total = total + (Long)value;
      }
    }

    if (documentCountByTypeMap.size() > 0)
    {
      // document counts by type
      resultMap.put("document counts by type", documentCountByTypeMap);
    }

    // document count (total, for all data types)
    resultMap.put("document count", total);

    // background task info, only do this if we have the info
    search.cleanupAndCreateTrackingEntries();
    List<Map<String, String>> trackingEntries = search.queryTrackingEntries();

    boolean taskInfoAvailable = false;

    // A null result means tracking is unavailable, which is different from an empty list meaning
    // no tasks. The result map reports these two cases separately.
    if (trackingEntries != null)
    {
      taskInfoAvailable = true;
    }

    resultMap.put("background task information available", taskInfoAvailable);

    if (trackingEntries != null)
    {
      // task info was available
      resultMap.put("background tasks count", trackingEntries.size());
      if (trackingEntries.size() > 0)
      {
        // remove the id and _version_ fields
        for (Map<String, String> trackingEntry : trackingEntries)
        {
          // This removes entries from the maps Search returned, which are the same objects being
          // reported.
          trackingEntry.remove("id");
          trackingEntry.remove("_version_");
        }
        resultMap.put("background tasks", trackingEntries);
      }
    }

    List<Object> resultList = new ArrayList<Object>();

    // The config is reloaded after the counts are taken, so the Search instance used for the
    // counts is replaced once the call finishes.
    resultList.add(loadConfig());
    resultList.add(resultMap);

    return(resultList);
  }

  /**
   * Clear all records from the index.
   *
   * @return a 2-element list where...
   * 	element 0 == config, a map of HashMaps, same as Search.config
   * 	element 1 == result map holding the success flag
   *
   * @throws Exception if catastrophic failure occurs
   *
   * @deprecated use {@link #clearIndex()}
   */
  @Deprecated
  public List<Object> clearindex() throws Exception
  {
    // this is the deprecated version that didn't camelCase
    return clearIndex();
  }

  /**
   * Clear all records from the index.
   *
   * @return a 2-element list where...
   * 	element 0 == config, a map of HashMaps, same as Search.config
   * 	element 1 == result map holding the success flag
   *
   * @throws Exception if catastrophic failure occurs
   */
  public List<Object> clearIndex() throws Exception
  {
    Map<String, Object> resultMap = new LinkedHashMap<String, Object>();

    boolean success = false;

    try
    {
      // If clearing fails the exception is rethrown, so a result of false is never actually
      // returned.
      search.clearIndex();
      success = true;
    }
    catch(Exception e)
    {
      LOGGER.error(e, e);
      LOGGER.info("Re-throwing Exception...");
      throw(e);
    }

    resultMap.put("clearIndex success", success);

    List<Object> resultList = new ArrayList<Object>();

    resultList.add(loadConfig());
    resultList.add(resultMap);

    return(resultList);
  }

  /**
   * Force a commit on the search index.
   *
   * @return a 1-element list where the element is a result map
   *
   * @throws Exception if catastrophic failure occurs
   */
  public List<Object> forceCommit() throws Exception
  {
    Map<String, Object> resultMap = new LinkedHashMap<String, Object>();

    boolean success = false;

    try
    {
      search.forceCommit();
      success = true;
    }
    catch(Exception e)
    {
      LOGGER.error(e, e);
      LOGGER.info("Re-throwing Exception...");
      throw(e);
    }

    resultMap.put("forceCommit success", success);

    List<Object> resultList = new ArrayList<Object>();

    resultList.add(resultMap);

    return(resultList);
  }

  /**
   * Bulk load all document types.
   *
   * @param request  the incoming request
   *
   * @return a 2-element list where...
   * 	element 0 == config, a map of HashMaps, same as Search.config
   * 	element 1 == result map holding the success flag
   *
   * @throws Exception if catastrophic failure occurs
   *
   * @deprecated use {@link #bulkLoadAll(HttpServletRequest)}
   */
  @Deprecated
  public List<Object> bulkloadall(HttpServletRequest request) throws Exception
  {
    // this is the deprecated version that didn't camelCase
    return bulkLoadAll(request);
  }

  /**
   * Bulk load all document types.
   *
   * @param request  the incoming request
   *
   * @return a 2-element list where...
   * 	element 0 == config, a map of HashMaps, same as Search.config
   * 	element 1 == result map holding the success flag
   *
   * @throws Exception if catastrophic failure occurs
   */
  public List<Object> bulkLoadAll(HttpServletRequest request) throws Exception
  {
    // reload the config up-front
    loadConfig();

    Map<String, Object> resultMap = new LinkedHashMap<String, Object>();

    boolean success = false;

    try
    {
      search.bulkLoadAll(request);
      success = true;
    }
    catch(Exception e)
    {
      LOGGER.error(e, e);
      LOGGER.info("Re-throwing Exception...");
      throw(e);
    }

    resultMap.put("bulkLoadAll success", success);

    List<Object> resultList = new ArrayList<Object>();

    resultList.add(search.getConfig());
    resultList.add(resultMap);

    return(resultList);
  }

  /**
   * Bulk load the collection for the specified document type.
   *
   * @param documentTypeName  the incoming path variable
   * @param request  the incoming request
   *
   * @return a 2-element list where...
   * 	element 0 == config, a map of HashMaps, same as Search.config
   * 	element 1 == result map holding whether the task was submitted
   *
   * @throws Exception if catastrophic failure occurs
   *
   * @deprecated use {@link #bulkLoad(HttpServletRequest, String)}
   */
  @Deprecated
  public List<Object> bulkload(HttpServletRequest request, String documentTypeName) throws Exception
  {
    // this is the deprecated version that didn't camelCase
    return bulkLoad(request, documentTypeName);
  }

  /**
   * Bulk load the collection for the specified document type.
   *
   * @param documentTypeName  the incoming path variable
   * @param request  the incoming request
   *
   * @return a 2-element list where...
   * 	element 0 == config, a map of HashMaps, same as Search.config
   * 	element 1 == result map holding whether the task was submitted
   *
   * @throws Exception if catastrophic failure occurs
   */
  public List<Object> bulkLoad(HttpServletRequest request, String documentTypeName) throws Exception
  {
    LOGGER.debug("entering bulkLoad() with path variable documentTypeName=" + documentTypeName);

    loadConfig();

    boolean success = false;

    try
    {
      search.bulkLoad(request, documentTypeName);
      success = true;
    }
    catch(Exception e)
    {
      LOGGER.error(e, e);
      LOGGER.info("Re-throwing Exception...");
      throw(e);
    }

    Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
    resultMap.put("bulk load task submitted", success);

    List<Object> resultList = new ArrayList<Object>();

    // search.getConfig is used rather than loadConfig so that the Search instance running the
    // submitted task is not replaced.
    resultList.add(search.getConfig());
    resultList.add(resultMap);

    return(resultList);
  }

  /**
   * Add or replace records into the index.
   *
   * @param jsonMessage  the outer layer of the incoming message
   *
   * @return resultMap, the number of docs processed, info on any failures
   *
   * @throws NullPointerException if jsonMessage parm is null
   *
   * @throws Exception if catastrophic failure occurs
   */
  public List<Object> addReplace(String jsonMessage) throws Exception
  {
    if (jsonMessage == null)
    {
      throw new NullPointerException("parameter 'jsonMessage' may not be null");
    }

    LOGGER.debug("entering addReplace() with param jsonMessage length=" + jsonMessage.length());

    Map<String, Object> resultMap = search.addReplace(jsonMessage);

    List<Object> resultList = new ArrayList<Object>();

    resultList.add(resultMap);

    return(resultList);
  }

  /**
   * Add or replace records into the index.
   *
   * @param itemList a list of documents, each document is a map of keys/values
   *
   * @return resultMap, the number of docs processed, info on any failures
   *
   * @throws NullPointerException if itemList parm is null
   *
   * @throws Exception if catastrophic failure occurs
   */
  public List<Object> addReplace(List<Map<String, Object>> itemList) throws Exception
  {
    if (itemList == null)
    {
      throw new NullPointerException("parameter 'itemList' may not be null");
    }

    LOGGER.debug("entering addReplace() with param itemList size=" + itemList.size());

    Map<String, Object> resultMap = search.addReplace(itemList);

    List<Object> resultList = new ArrayList<Object>();

    resultList.add(resultMap);

    return(resultList);
  }

  /**
   * Add or update records into the index.
   *
   * @param jsonMessage the outer layer of the incoming message
   *
   * @return resultMap, the number of docs processed, info on any failures
   *
   * @throws NullPointerException if jsonMessage parm is null
   *
   * @throws Exception if catastrophic failure occurs
   */
  public List<Object> addUpdate(String jsonMessage) throws Exception
  {
    if (jsonMessage == null)
    {
      throw new NullPointerException("parameter 'jsonMessage' may not be null");
    }

    LOGGER.debug("entering addUpdate() with param jsonMessage length=" + jsonMessage.length());

    Map<String, Object> resultMap = search.addUpdate(jsonMessage);

    List<Object> resultList = new ArrayList<Object>();

    resultList.add(resultMap);

    return(resultList);
  }

  /**
   * Add or update records into the index.
   *
   * @param itemList a list of documents, each document is a map of keys/values
   *
   * @return resultMap, the number of docs processed, info on any failures
   *
   * @throws NullPointerException if itemList parm is null
   *
   * @throws Exception if catastrophic failure occurs
   */
  public List<Object> addUpdate(List<Map<String, Object>> itemList) throws Exception
  {
    if (itemList == null)
    {
      throw new NullPointerException("parameter 'itemList' may not be null");
    }

    LOGGER.debug("entering addUpdate() with param itemList size=" + itemList.size());

    Map<String, Object> resultMap = search.addUpdate(itemList);

    List<Object> resultList = new ArrayList<Object>();

    resultList.add(resultMap);

    return(resultList);
  }

  /**
   * Is this instance sufficiently connected to the storage layer to where its
   * operations can be considered available.
   *
   * @return true if operations are available and false otherwise
   *
   * @throws Exception if catastrophic failure occurs
   *
   * @deprecated use {@link #isAvailable()}
   */
  @Deprecated
  public boolean isavailable() throws Exception
  {
    // this is the deprecated version that didn't camelCase
    return(isAvailable());
  }

  /**
   * Is this instance sufficiently connected to the storage layer to where its
   * operations can be considered available.
   *
   * @return true if operations are available and false otherwise
   *
   * @throws Exception if catastrophic failure occurs
   */
  public boolean isAvailable() throws Exception
  {
    if (search == null)
    {
      return(false);
    }
    return(search.isAvailable());
  }

  public void deleteAttachment(long attachmentId) throws Exception {
    // Unlike the other methods, this has no null check, so a failed construction gives a
    // NullPointerException here.
    search.deleteAttachment(attachmentId);
  }  
  
}  // end class SearchBean
