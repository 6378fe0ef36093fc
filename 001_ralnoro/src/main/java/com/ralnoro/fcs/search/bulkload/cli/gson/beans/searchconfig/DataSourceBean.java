/*
 * Plain holder for one data source's settings; every value, flags included, is a string.
 */
package com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig;

public class DataSourceBean {

	public String fetcher_class;
	public String items_property;
	public String pull_url;
	public String append_cas_ticket;
	public String debug_disable_paging;

}
