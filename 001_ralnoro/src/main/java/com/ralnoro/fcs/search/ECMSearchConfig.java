package com.ralnoro.fcs.search;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * The search configuration of the case management application: the search
 * engine settings and the config xml files that define the document types.
 *
 */
public final class ECMSearchConfig implements SearchConfig
{
  /**
   * The four engine settings are stored as given. Only isSearchable checks them; the Search
   * constructor checks only the type.
   */
  private final String searchEngineType;
  private final String searchEngineUrl;
  private final String searchCollection;
  private final String searchGetProtocol;

  /** the config xml files, when given as text */
  private final List<String> configXmlAsString;

  /** the location pattern of the config xml files, when they are read from files */
  private final String configXmlLocation;

  /**
   * Constructor for config xml files given as text, as the bulk-load tool gets
   * them from the index service.
   */
  public ECMSearchConfig(String searchEngineType, String searchEngineUrl, String searchCollection, String searchGetProtocol,
    List<String> configXmlAsString)
  {
    this.searchEngineType = searchEngineType;
    this.searchEngineUrl = searchEngineUrl;
    this.searchCollection = searchCollection;
    this.searchGetProtocol = searchGetProtocol;
    this.configXmlAsString = configXmlAsString;
    this.configXmlLocation = null;
  }

  /**
   * Constructor for config xml files read anew on every call of
   * getConfigXmlAsString(), e.g. "classpath*:search/*.xml".
   */
  public ECMSearchConfig(String searchEngineType, String searchEngineUrl, String searchCollection, String searchGetProtocol,
    String configXmlLocation)
  {
    this.searchEngineType = searchEngineType;
    this.searchEngineUrl = searchEngineUrl;
    this.searchCollection = searchCollection;
    this.searchGetProtocol = searchGetProtocol;
    this.configXmlAsString = null;
    this.configXmlLocation = configXmlLocation;
  }

  @Override
  public List<String> getConfigXmlAsString()
  {
    // Text mode returns the caller's list itself, not a copy. Location mode reads the files on
    // every call.
    if (configXmlLocation == null)
    {
      return configXmlAsString;
    }
    try
    {
      Resource[] resources = new PathMatchingResourcePatternResolver().getResources(configXmlLocation);
      // in the order of their names, so file_0, file_1... stay put
      Arrays.sort(resources, new Comparator<Resource>()
      {
        @Override
        public int compare(Resource a, Resource b)
        {
          // String.valueOf turns a null filename into "null", so the sort never throws. Names
          // compare as plain text, so file_10 sorts before file_2.
          return String.valueOf(a.getFilename()).compareTo(String.valueOf(b.getFilename()));
        }
      });
      List<String> xmlFiles = new ArrayList<String>();
      for (Resource resource : resources)
      {
        InputStream in = resource.getInputStream();
        try
        {
          // Read as UTF-8 whatever encoding the xml declaration names.
          xmlFiles.add(IOUtils.toString(in, "UTF-8"));
        }
        finally
        {
          // Closed in finally, so a failed read leaves no stream open.
          in.close();
        }
      }
      return xmlFiles;
    }
    catch (Exception e)
    {
      // Any read failure becomes unchecked, so callers see an exception rather than an empty or
      // partial list.
      throw new IllegalStateException("search config xml files at " + configXmlLocation + " can't be read", e);
    }
  }

  @Override
  public String getSearchEngineType()
  {
    return searchEngineType;
  }

  @Override
  public String getSearchEngineUrl()
  {
    return searchEngineUrl;
  }

  @Override
  public String getSearchCollection()
  {
    return searchCollection;
  }

  @Override
  public String getSearchGetProtocol()
  {
    return searchGetProtocol;
  }

  /**
   * Whether the search service can be used: a solr engine with url and
   * collection, and at least one config xml file.
   *
   * @return true if it can
   */
  public boolean isSearchable()
  {
    // && stops early, so the config files are read only when the engine settings pass. In location
    // mode each call reads them again.
    return "solr".equalsIgnoreCase(searchEngineType) && StringUtils.isNotBlank(searchEngineUrl)
      && StringUtils.isNotBlank(searchCollection) && !getConfigXmlAsString().isEmpty();
  }

}  // end class ECMSearchConfig
