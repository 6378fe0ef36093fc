/*
 * Plain holder for search engine settings: collection, url, protocol and type strings.
 */
package com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig;

public class SearchEngineBean {

	public String collection;
	public String url;
	public String httpProtocol;
	public String type;

}
