package com.ralnoro.fcs.search;

import java.util.List;

/** Interface defining the configuration needed as input to an instance of
 * the Search class.
 *
 */
public interface SearchConfig
{

  /**
   * Getter for config xml as string.
   *
   * @return config xml as string
   */
  public List<String> getConfigXmlAsString();

  /**
   * Getter for search engine type.
   *
   * @return search engine type
   */
  public String getSearchEngineType();

  /**
   * Getter for search engine url.
   *
   * @return search engine url
   */
  public String getSearchEngineUrl();

  /**
   * Getter for search engine collection.
   *
   * @return search engine collection
   */
  public String getSearchCollection();

  /**
   * Getter for the protocol we should use for "get" requests.
   *
   * @return search get protocol
   */
  public String getSearchGetProtocol();

}  // end interface SearchConfig
