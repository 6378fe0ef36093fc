package com.ralnoro.fcs.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralnoro.svcs.attachments.client.AttachmentServiceInterface;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.impl.NoOpResponseParser;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CommonParams;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The search engine: reads the search config xml files into the config map,
 * talks to the Solr collection, routes items to the indexer of their document
 * type and runs the bulk loads as background tasks.
 *
 */
@SuppressWarnings("unchecked")
public final class Search
{
  private static final Logger LOGGER = Logger.getLogger(Search.class);

  /** the system property naming the folder of the field synonyms files */
  public static final String FIELD_SYNONYMS_DIRECTORY_PROPERTY = "search.field.synonyms.directory";

  /** the tracking entries of the background tasks live in this sibling core of the collection */
  public static final String TRACKING_COLLECTION_SUFFIX = "_tracking";

  /** synonym json files, named <anything>.<field name_out>; null when there are none */
  static List<File> fieldSynonymsFiles = null;

  /** synonyms already looked up, keyed by file suffix and value; misses are kept as null */
  static Map<String, Object> fieldSynonymsCache = Collections.synchronizedMap(new HashMap<String, Object>());

  /** lower case extensions of attachments whose content Tika extracts, from <accepted_extensions> */
  static Collection<String> ALLOWED_EXTENSIONS = Collections.synchronizedSet(new HashSet<String>());

  /** one http client for every Search instance, since SearchBean makes a new one on each config load */
  private static final HttpClient SOLR_HTTP_CLIENT = HttpClientUtil.createClient(null);

  /** background fetch and index tasks outlive the Search instance that submitted them */
  private static final ExecutorService TASK_EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory()
  {
    @Override
    public Thread newThread(Runnable runnable)
    {
      Thread thread = new Thread(runnable, "search-fetch-and-index");
      // Daemon threads don't keep the JVM alive for a running bulk load. With two threads, at most
      // two tasks run at once and the rest wait in the pool's queue.
      thread.setDaemon(true);
      return thread;
    }
  });

  /** the submitted tasks and their futures, keyed by tracking id (document type and data source index) */
  private static final Map<String, FetchAndIndexTask> TRACKED_TASKS = Collections.synchronizedMap(new LinkedHashMap<String, FetchAndIndexTask>());
  /**
   * Entries are replaced when an id is submitted again and never removed, so there is one per
   * tracking id.
   */
  private static final Map<String, Future<?>> TASK_FUTURES = Collections.synchronizedMap(new HashMap<String, Future<?>>());
  /** The tracked tasks that reported their progress, i.e. that run. */
  private static final Set<String> RUNNING_TASKS = Collections.synchronizedSet(new HashSet<String>());

  /** elements of a document type that hold a list of entries */
  private static final List<String> LIST_ELEMENTS = Arrays.asList("data_sources", "fields", "accepted_extensions");

  /** the config map: "search_engine" and "document_types" */
  private final Map<String, Object> config = new LinkedHashMap<String, Object>();

  private final AttachmentServiceInterface attachmentService;
  private final CommentServiceInterface commentService;

  private final SolrServer solrServer;
  private final SolrServer trackingServer;
  private final SolrRequest.METHOD queryMethod;

  /**
   * Read the config and connect to the search engine.
   *
   * @param searchConfig  the search engine settings and the config xml files
   * @param attachmentService  passed on to the indexers, may be null
   * @param commentService  passed on to the indexers, may be null
   *
   * @throws Exception if the config can't be read or names another engine than solr
   */
  public Search(SearchConfig searchConfig, AttachmentServiceInterface attachmentService, CommentServiceInterface commentService) throws Exception
  {
    this.attachmentService = attachmentService;
    this.commentService = commentService;

    Map<String, String> searchEngine = new LinkedHashMap<String, String>();
    searchEngine.put("collection", searchConfig.getSearchCollection());
    searchEngine.put("url", searchConfig.getSearchEngineUrl());
    searchEngine.put("httpProtocol", searchConfig.getSearchGetProtocol());
    searchEngine.put("type", searchConfig.getSearchEngineType());
    config.put("search_engine", searchEngine);

    List<Map<String, Object>> documentTypes = new ArrayList<Map<String, Object>>();
    for (String xml : searchConfig.getConfigXmlAsString())
    {
      documentTypes.addAll(readDocumentTypes(xml));
    }
    config.put("document_types", documentTypes);

    // This is checked only after every config xml file has been parsed, so a broken file is
    // reported first even when the engine type is wrong.
    if (!"solr".equalsIgnoreCase(searchConfig.getSearchEngineType()))
    {
      throw new IllegalStateException("search engine type '" + searchConfig.getSearchEngineType() + "' is not supported, only 'solr' is");
    }
    // Trailing slashes are stripped before the collection is appended, so "…/solr//" and
    // collection "cases" give "…/solr/cases".
    String baseUrl = searchConfig.getSearchEngineUrl().replaceAll("/+$", "") + "/" + searchConfig.getSearchCollection();
    solrServer = new HttpSolrServer(baseUrl, SOLR_HTTP_CLIENT);
    // The tracking core is the collection name plus "_tracking", e.g. "cases_tracking".
    trackingServer = new HttpSolrServer(baseUrl + TRACKING_COLLECTION_SUFFIX, SOLR_HTTP_CLIENT);
    // Anything but "POST", in any case or null, queries with GET.
    queryMethod = "POST".equalsIgnoreCase(searchConfig.getSearchGetProtocol()) ? SolrRequest.METHOD.POST : SolrRequest.METHOD.GET;

    // attachments of these extensions get their content extracted
    Set<String> extensions = new HashSet<String>();
    for (Map<String, Object> documentType : documentTypes)
    {
      List<Map<String, String>> acceptedExtensions = (List<Map<String, String>>)documentType.get("accepted_extensions");
      if (acceptedExtensions != null)
      {
        for (Map<String, String> acceptedExtension : acceptedExtensions)
        {
          extensions.add(acceptedExtension.get("accepted_extension").toLowerCase());
        }
      }
    }
    // The set is static, so the last Search built decides the extensions for every instance. Clear
    // and refill under the set's lock, so a reader holding that lock never sees it half filled.
    synchronized (ALLOWED_EXTENSIONS)
    {
      ALLOWED_EXTENSIONS.clear();
      ALLOWED_EXTENSIONS.addAll(extensions);
    }

    // the synonyms files are read again, so the cache starts empty
    String synonymsDirectory = System.getProperty(FIELD_SYNONYMS_DIRECTORY_PROPERTY);
    // listFiles gives null when the path is not a readable directory, and fieldSynonymsFiles then
    // stays null.
    File[] synonymsFiles = synonymsDirectory == null ? null : new File(synonymsDirectory).listFiles();
    fieldSynonymsFiles = synonymsFiles == null ? null : Arrays.asList(synonymsFiles);
    // Cleared after the file list is replaced, since cached lookups came from the old files.
    fieldSynonymsCache.clear();
  }

  /**
   * Read the document types of one config xml file, with their defaults applied.
   */
  private List<Map<String, Object>> readDocumentTypes(String xml) throws Exception
  {
    SAXBuilder builder = new SAXBuilder();
    // A config xml with any DOCTYPE fails to parse, so no DTD or entity is ever resolved.
    builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document document = builder.build(new StringReader(xml));

    List<Map<String, Object>> documentTypes = new ArrayList<Map<String, Object>>();
    for (Element documentTypeElement : (List<Element>)document.getRootElement().getChildren("document_type"))
    {
      Map<String, Object> documentType = new LinkedHashMap<String, Object>();
      // Each list element starts as an empty list, so later loops over data_sources, fields and
      // accepted_extensions need no null check when the file lacks them.
      for (String listName : LIST_ELEMENTS)
      {
        documentType.put(listName, new ArrayList<Map<String, String>>());
      }
      for (Element child : (List<Element>)documentTypeElement.getChildren())
      {
        if (!LIST_ELEMENTS.contains(child.getName()))
        {
          // A non-list child becomes its trimmed text; an empty element gives "". When such a
          // child repeats, the last one wins.
          documentType.put(child.getName(), child.getTextTrim());
          continue;
        }
        // Repeated list elements, e.g. two <fields>, append to the same list.
        List<Map<String, String>> entries = (List<Map<String, String>>)documentType.get(child.getName());
        for (Element entryElement : (List<Element>)child.getChildren())
        {
          Map<String, String> entry = new LinkedHashMap<String, String>();
          // A leaf entry is keyed by its own name. An entry with children gets one key per child,
          // and a repeated child name keeps the last value.
          if (entryElement.getChildren().isEmpty())
          {
            // e.g. <accepted_extension>pdf</accepted_extension>
            entry.put(entryElement.getName(), entryElement.getTextTrim());
          }
          for (Element leaf : (List<Element>)entryElement.getChildren())
          {
            entry.put(leaf.getName(), leaf.getTextTrim());
          }
          entries.add(entry);
        }
      }
      if (documentType.get("document_type_name") == null)
      {
        throw new IllegalStateException("Error, a document type lacks a <document_type_name> element.");
      }
      if (documentType.get("indexer_class") == null)
      {
        // Without <indexer_class>, items of this type are indexed by GenericIndexer.
        documentType.put("indexer_class", GenericIndexer.class.getName());
      }
      for (Map<String, String> dataSource : (List<Map<String, String>>)documentType.get("data_sources"))
      {
        if (dataSource.get("pull_url") == null)
        {
          throw new IllegalStateException("Error, a data source of document type " + documentType.get("document_type_name") + " lacks a <pull_url> element.");
        }
        // putDefault treats "" like a missing key, so an empty <fetcher_class/> also gets the
        // default.
        putDefault(dataSource, "fetcher_class", HttpRestFetcher.class.getName());
        putDefault(dataSource, "items_property", "items");
        putDefault(dataSource, "append_cas_ticket", "true");
        putDefault(dataSource, "debug_disable_paging", "false");
      }
      for (Map<String, String> field : (List<Map<String, String>>)documentType.get("fields"))
      {
        // name_out falls back to name_in, so a field keeps its incoming name unless renamed.
        putDefault(field, "name_out", field.get("name_in"));
        putDefault(field, "datatype", "string");
      }
      documentTypes.add(documentType);
    }
    return documentTypes;
  }

  private static void putDefault(Map<String, String> map, String key, String value)
  {
    // Only null or empty values are replaced; any other value is kept.
    if (map.get(key) == null || map.get(key).length() == 0)
    {
      map.put(key, value);
    }
  }

  /**
   * Getter for the config map.
   *
   * @return "search_engine" (collection, url, httpProtocol, type) and
   * 	"document_types" (a list of document type maps)
   */
  public Map<String, Object> getConfig()
  {
    // This is the live map, not a copy. Changes made through it affect routing and sorting.
    return config;
  }

  private List<Map<String, Object>> getDocumentTypes()
  {
    return (List<Map<String, Object>>)config.get("document_types");
  }

  /**
   * The config of one document type.
   *
   * @param documentTypeName  the document type name, in any case
   *
   * @return  the document type map, or null if there is none of this name
   */
  public Map<String, Object> getDocumentTypeConfigByName(String documentTypeName)
  {
    for (Map<String, Object> documentType : getDocumentTypes())
    {
      // A null documentTypeName matches nothing, so null is returned.
      if (((String)documentType.get("document_type_name")).equalsIgnoreCase(documentTypeName))
      {
        return documentType;
      }
    }
    return null;
  }

  /**
   * Query the collection, limited to documents of the given groups.
   *
   * @param q  the solr query
   * @param groups  the caller's groups; none gives no documents
   * @param start  the first row
   * @param rows  the number of rows
   * @param sort  "field direction", a configured field's name_out is turned into its index
   * 	field; null sorts by relevance
   *
   * @return  the raw solr json response
   */
  public String query(String q, List<String> groups, int start, int rows, String sort)
  {
    SolrQuery query = new SolrQuery(q);
    query.setStart(start);
    query.setRows(rows);
    // "-*:*" matches no document, so a caller without groups sees nothing rather than everything.
    if (groups.isEmpty())
    {
      query.addFilterQuery("-*:*");
    }
    else
    {
      List<String> escapedGroups = new ArrayList<String>();
      for (String group : groups)
      {
        // Each group is escaped so spaces or colons stay inside one term: groups "a b" and "c"
        // give __groups:(a\ b OR c).
        escapedGroups.add(ClientUtils.escapeQueryChars(group));
      }
      query.addFilterQuery("__groups:(" + join(escapedGroups, " OR ") + ")");
    }
    if (sort != null)
    {
      query.set(CommonParams.SORT, toIndexSort(sort));
    }
    QueryRequest request = new QueryRequest(query, queryMethod);
    // The raw json body is returned under "response" instead of being parsed into a QueryResponse.
    request.setResponseParser(new NoOpResponseParser("json"));
    try
    {
      return (String)solrServer.request(request).get("response");
    }
    catch (Exception e)
    {
      throw new IllegalStateException("query '" + q + "' failed: " + e.getMessage(), e);
    }
  }

  /**
   * Turn "createDate desc" into "__date_createDate desc" when a configured field of
   * datatype date has the name_out createDate (in any case).
   */
  private String toIndexSort(String sort)
  {
    // The split limit is 2: "createDate desc" gives ["createDate", "desc"]. With "a asc, b desc",
    // only "a" is mapped and "asc, b desc" is kept as the direction.
    String[] fieldAndDirection = sort.trim().split("\\s+", 2);
    for (Map<String, Object> documentType : getDocumentTypes())
    {
      for (Map<String, String> field : (List<Map<String, String>>)documentType.get("fields"))
      {
        // The first matching field in config order wins, across all document types.
        if (field.get("name_out").equalsIgnoreCase(fieldAndDirection[0]))
        {
          String datatype = field.get("datatype");
          // String fields sort on name_out itself, other datatypes on "__<datatype>_<name_out>",
          // e.g. date createDate gives __date_createDate.
          String indexField = datatype.equals("string") ? field.get("name_out") : "__" + datatype + "_" + field.get("name_out");
          return indexField + (fieldAndDirection.length > 1 ? " " + fieldAndDirection[1] : "");
        }
      }
    }
    // A name that matches no configured field is passed to solr unchanged.
    return sort;
  }

  private static String join(List<String> values, String separator)
  {
    StringBuilder sb = new StringBuilder();
    for (String value : values)
    {
      if (sb.length() > 0)
      {
        sb.append(separator);
      }
      sb.append(value);
    }
    return sb.toString();
  }

  /**
   * The number of documents of each document type.
   *
   * @return  key == document type name, value == count (a Long)
   *
   * @throws Exception if the search engine can't be queried
   */
  public Map<String, Object> showIndexInfo() throws Exception
  {
    Map<String, Object> counts = new LinkedHashMap<String, Object>();
    for (Map<String, Object> documentType : getDocumentTypes())
    {
      SolrQuery query = new SolrQuery("*:*");
      // "" + makes a missing type_field_value the text "null", which is then escaped and filtered
      // like any value.
      query.addFilterQuery("__type:" + ClientUtils.escapeQueryChars("" + documentType.get("type_field_value")));
      // Only numFound is needed, so no rows are fetched.
      query.setRows(0);
      counts.put((String)documentType.get("document_type_name"), Long.valueOf(solrServer.query(query).getResults().getNumFound()));
    }
    return counts;
  }

  /**
   * Write a tracking entry for every task submitted in this program, and drop
   * the entries of tasks it doesn't know (left from an earlier run).
   */
  public void cleanupAndCreateTrackingEntries()
  {
    try
    {
      List<String> escapedIds = new ArrayList<String>();
      // Iterating a synchronized map needs its lock. Holding it also keeps submit from changing
      // the tasks mid-loop.
      synchronized (TRACKED_TASKS)
      {
        for (Map.Entry<String, FetchAndIndexTask> entry : TRACKED_TASKS.entrySet())
        {
          Future<?> future = TASK_FUTURES.get(entry.getKey());
          // A done future counts as finished whether the task completed, failed or was cancelled.
          // A task that reported progress is running, and any other is submitted.
          trackingServer.add(createTrackingDocument(entry.getValue(), future != null && future.isDone() ? "finished"
              : RUNNING_TASKS.contains(entry.getKey()) ? "running" : "submitted"));
          escapedIds.add(ClientUtils.escapeQueryChars(entry.getKey()));
        }
      }
      // With no tracked tasks, every entry goes. Otherwise only unknown ids go, e.g. "*:*
      // -id:(cases_0 OR cases_1)". The *:* is there because a purely negative query would match
      // nothing.
      trackingServer.deleteByQuery(escapedIds.isEmpty() ? "*:*" : "*:* -id:(" + join(escapedIds, " OR ") + ")");
      trackingServer.commit();
    }
    catch (Exception e)
    {
      // Failures are only logged, so the caller carries on without tracking.
      LOGGER.warn("tracking entries could not be refreshed", e);
    }
  }

  /**
   * The tracking entries of the background tasks.
   *
   * @return  one map per task, values as text; null when tracking is unavailable
   */
  public List<Map<String, String>> queryTrackingEntries()
  {
    try
    {
      SolrQuery query = new SolrQuery("*:*");
      // All entries come back in one page.
      query.setRows(Integer.MAX_VALUE);
      query.set(CommonParams.SORT, "submitted_date asc");
      List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
      for (SolrDocument document : trackingServer.query(query).getResults())
      {
        Map<String, String> entry = new LinkedHashMap<String, String>();
        for (String name : document.getFieldNames())
        {
          // Only the first value of a multi-valued field is kept, and every value becomes text.
          entry.put(name, String.valueOf(document.getFirstValue(name)));
        }
        entries.add(entry);
      }
      return entries;
    }
    catch (Exception e)
    {
      LOGGER.warn("tracking entries are not available", e);
      // null tells "tracking unavailable" apart from "no entries", which is an empty list.
      return null;
    }
  }

  /**
   * Add or replace the tracking entry of a running task.
   *
   * @param task  the task whose progress is recorded
   *
   * @throws Exception if the tracking core can't be written
   */
  public void addOrReplaceTrackingEntry(FetchAndIndexTask task) throws Exception
  {
    // The task is marked running before the write, so it counts as running even if the write
    // fails.
    RUNNING_TASKS.add(trackingId(task));
    // Solr commits within 1000 ms, so the entry becomes visible without an explicit commit.
    trackingServer.add(createTrackingDocument(task, "running"), 1000);
  }

  private static String trackingId(FetchAndIndexTask task)
  {
    // The id combines type name and data source index, e.g. "cases_2". Resubmitting that source
    // reuses the id and replaces its entry.
    return task.getDocumentTypeName() + "_" + task.getDataSourceIndex();
  }

  private static SolrInputDocument createTrackingDocument(FetchAndIndexTask task, String status)
  {
    SolrInputDocument document = new SolrInputDocument();
    document.setField("id", trackingId(task));
    document.setField("document_type_name", task.getDocumentTypeName());
    document.setField("data_source_index", "" + task.getDataSourceIndex());
    document.setField("pull_url", task.getPullUrl());
    // ISO 8601 text carrying the JVM's default time zone offset.
    document.setField("submitted_date", DatatypeConverter.printDateTime(toCalendar(task.getSubmittedDate())));
    document.setField("number_of_items_indexed_so_far", "" + task.getNumOfItemsIndexedSoFar());
    document.setField("status", status);
    return document;
  }

  private static java.util.Calendar toCalendar(Date date)
  {
    java.util.Calendar calendar = java.util.Calendar.getInstance();
    calendar.setTime(date);
    return calendar;
  }

  /**
   * Remove every document from the index.
   *
   * @throws Exception if the search engine refuses
   */
  public void clearIndex() throws Exception
  {
    // The commit makes the deletion visible at once.
    solrServer.deleteByQuery("*:*");
    solrServer.commit();
  }

  /**
   * Commit the pending changes of the index.
   *
   * @throws Exception if the search engine refuses
   */
  public void forceCommit() throws Exception
  {
    solrServer.commit();
  }

  /**
   * Whether the search engine answers a ping.
   *
   * @return  true if it does
   */
  public boolean isAvailable()
  {
    try
    {
      // A ping status of 0 means solr answered ok.
      return solrServer.ping().getStatus() == 0;
    }
    catch (Exception e)
    {
      LOGGER.warn("search engine is not available: " + e.getMessage());
      return false;
    }
  }

  /**
   * Fetch and index every data source of every document type in the
   * background; a data source shared by several document types is fetched once.
   *
   * @param request  the request whose principal the fetches use
   */
  public void bulkLoadAll(HttpServletRequest request)
  {
    // A bean equal to one already in the set makes add return false, so a data source shared by
    // several document types is submitted only for the first of them.
    Set<DataSourceBean> submitted = new HashSet<DataSourceBean>();
    for (Map<String, Object> documentType : getDocumentTypes())
    {
      List<Map<String, String>> dataSources = (List<Map<String, String>>)documentType.get("data_sources");
      for (int i = 0; i < dataSources.size(); i++)
      {
        Map<String, String> dataSource = dataSources.get(i);
        DataSourceBean dataSourceBean = new DataSourceBean(dataSource.get("fetcher_class"), dataSource.get("items_property"),
          dataSource.get("pull_url"), dataSource.get("append_cas_ticket"), dataSource.get("debug_disable_paging"));
        if (submitted.add(dataSourceBean))
        {
          // false: the task keeps items of every document type, because one fetch serves all types
          // that share the source.
          submit(new FetchAndIndexTask(this, (String)documentType.get("document_type_name"), i, request, false));
        }
      }
    }
  }

  /**
   * Fetch and index every data source of one document type in the background,
   * keeping only the items of that type.
   *
   * @param request  the request whose principal the fetches use
   * @param documentTypeName  the document type name
   */
  public void bulkLoad(HttpServletRequest request, String documentTypeName)
  {
    Map<String, Object> documentType = getDocumentTypeConfigByName(documentTypeName);
    if (documentType == null)
    {
      // An unknown name is rejected before any task is submitted.
      throw new IllegalArgumentException("there is no document type named '" + documentTypeName + "'");
    }
    List<Map<String, String>> dataSources = (List<Map<String, String>>)documentType.get("data_sources");
    for (int i = 0; i < dataSources.size(); i++)
    {
      // true: items of other document types in these sources are dropped.
      submit(new FetchAndIndexTask(this, (String)documentType.get("document_type_name"), i, request, true));
    }
  }

  private static void submit(FetchAndIndexTask task)
  {
    String id = trackingId(task);
    // Under one lock, so tracking sees a task together with its future. A resubmitted id replaces
    // the earlier task and future without cancelling the earlier one. It counts as submitted again
    // until it reports progress.
    synchronized (TRACKED_TASKS)
    {
      TRACKED_TASKS.put(id, task);
      RUNNING_TASKS.remove(id);
      TASK_FUTURES.put(id, TASK_EXECUTOR.submit(task));
    }
  }

  /**
   * Add or replace the message's items: a document with the same id is replaced, no other goes.
   *
   * @param jsonMessage  {"items":[...]}, an array of items or one item
   *
   * @return  the result map
   *
   * @throws Exception if indexing fails as a whole
   */
  public Map<String, Object> addReplace(String jsonMessage) throws Exception
  {
    // addReplace and addUpdate behave the same.
    return addUpdate(jsonMessage);
  }

  /**
   * Add or replace the items: a document with the same id is replaced, no other goes.
   *
   * @param itemList  the items
   *
   * @return  the result map
   *
   * @throws Exception if indexing fails as a whole
   */
  public Map<String, Object> addReplace(List<Map<String, Object>> itemList) throws Exception
  {
    return addUpdate(itemList);
  }

  /**
   * Add the message's items; a document with the same id is overwritten.
   *
   * @param jsonMessage  {"items":[...]}, an array of items or one item
   *
   * @return  the result map
   *
   * @throws Exception if indexing fails as a whole
   */
  public Map<String, Object> addUpdate(String jsonMessage) throws Exception
  {
    return index(toItems(jsonMessage), null);
  }

  /**
   * Add the items; a document with the same id is overwritten.
   *
   * @param itemList  the items
   *
   * @return  the result map
   *
   * @throws Exception if indexing fails as a whole
   */
  public Map<String, Object> addUpdate(List<Map<String, Object>> itemList) throws Exception
  {
    return index(itemList, null);
  }

  /**
   * Add the items; a document with the same id is overwritten.
   *
   * @param items  the items, maps of field name to value
   * @param keepOnlyDocTypeName  when not null, items of other document types are left out
   *
   * @return  the result map, "number of items indexed" is an Integer
   *
   * @throws Exception if indexing fails as a whole
   */
  public Map<String, Object> addUpdate(List items, String keepOnlyDocTypeName) throws Exception
  {
    return index(items, keepOnlyDocTypeName);
  }

  private static List<Map<String, Object>> toItems(String jsonMessage)
  {
    // An array, {"items":[...]} and any other object (taken as one item) are accepted. A primitive
    // root makes getAsJsonObject throw.
    JsonElement root = new JsonParser().parse(jsonMessage);
    JsonArray items = new JsonArray();
    if (root.isJsonArray())
    {
      items = root.getAsJsonArray();
    }
    else if (root.getAsJsonObject().has("items"))
    {
      items = root.getAsJsonObject().getAsJsonArray("items");
    }
    else
    {
      items.add(root);
    }
    return SearchJsonParser.jsonArrayToList(items);
  }

  /**
   * Route each item to its document type, by type_discriminator_field_name ==
   * type_discriminator_field_value, and index it with the type's indexer.
   */
  private Map<String, Object> index(List items, String keepOnlyDocTypeName) throws Exception
  {
    // Document types are grouped in the order they are first met.
    Map<Map<String, Object>, List<Object>> itemsByDocumentType = new LinkedHashMap<Map<String, Object>, List<Object>>();
    int numberOfItemsWithoutDocumentType = 0;
    // Each item must be a Map, or the cast throws.
    for (Object item : items)
    {
      Map<String, Object> documentType = findDocumentType((Map<String, Object>)item);
      // Items dropped by keepOnlyDocTypeName are counted with those that have no document type.
      if (documentType == null
        || (keepOnlyDocTypeName != null && !keepOnlyDocTypeName.equalsIgnoreCase((String)documentType.get("document_type_name"))))
      {
        numberOfItemsWithoutDocumentType++;
        continue;
      }
      if (!itemsByDocumentType.containsKey(documentType))
      {
        itemsByDocumentType.put(documentType, new ArrayList<Object>());
      }
      itemsByDocumentType.get(documentType).add(item);
    }

    int numberOfItemsIndexed = 0;
    List<String> failures = new ArrayList<String>();
    for (Map.Entry<Map<String, Object>, List<Object>> entry : itemsByDocumentType.entrySet())
    {
      Map<String, Object> documentType = entry.getKey();
      // A failing document type is logged and recorded while the rest are still indexed. Only
      // successful items are counted.
      try
      {
        numberOfItemsIndexed += createIndexer(documentType).index(entry.getValue(), solrServer);
      }
      catch (Exception e)
      {
        LOGGER.error(e, e);
        failures.add(documentType.get("document_type_name") + ": " + e);
      }
    }

    Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
    resultMap.put("number of items received", Integer.valueOf(items.size()));
    resultMap.put("number of items indexed", Integer.valueOf(numberOfItemsIndexed));
    resultMap.put("number of items without a matching document type", Integer.valueOf(numberOfItemsWithoutDocumentType));
    if (!failures.isEmpty())
    {
      resultMap.put("failures", failures);
    }
    return resultMap;
  }

  private Map<String, Object> findDocumentType(Map<String, Object> item)
  {
    for (Map<String, Object> documentType : getDocumentTypes())
    {
      Object value = item.get(documentType.get("type_discriminator_field_name"));
      // Values are compared as text, so a numeric 7 matches "7". The first matching type in config
      // order wins.
      if (value != null && value.toString().equals(documentType.get("type_discriminator_field_value")))
      {
        return documentType;
      }
    }
    return null;
  }

  /**
   * A new indexer of the document type's indexer_class, given a copy of the
   * config, since init appends the security field to the fields list.
   */
  private Indexer createIndexer(Map<String, Object> documentType) throws Exception
  {
    // A new indexer is made per call, so the class needs a public no-argument constructor.
    Indexer indexer = (Indexer)Class.forName((String)documentType.get("indexer_class")).newInstance();
    if (indexer instanceof AttachmentIndexer && attachmentService == null)
    {
      // without the attachment service (the bulk-load tool), the items already carry the
      // content extracted from the attachment, so they are indexed as they are
      indexer = new GenericIndexer();
    }
    // The copy is shallow except for fields and its maps; data_sources and the other lists stay
    // shared.
    Map<String, Object> documentTypeCopy = new LinkedHashMap<String, Object>(documentType);
    List<Map<String, String>> fieldsCopy = new ArrayList<Map<String, String>>();
    for (Map<String, String> field : (List<Map<String, String>>)documentType.get("fields"))
    {
      fieldsCopy.add(new HashMap<String, String>(field));
    }
    documentTypeCopy.put("fields", fieldsCopy);
    indexer.init(documentTypeCopy, attachmentService, commentService);
    return indexer;
  }

  /**
   * Remove an attachment's document from the index.
   *
   * @param attachmentId  the attachment id
   *
   * @throws Exception if the search engine refuses
   */
  public void deleteAttachment(long attachmentId) throws Exception
  {
    for (Map<String, Object> documentType : getDocumentTypes())
    {
      if (AttachmentIndexer.class.getName().equals(documentType.get("indexer_class")))
      {
        // The document id is unique_id_prefix followed by the attachment id, e.g. "att_" and 42
        // give "att_42". One commit follows all the deletes.
        solrServer.deleteById("" + documentType.get("unique_id_prefix") + attachmentId);
      }
    }
    solrServer.commit();
  }

}  // end class Search
