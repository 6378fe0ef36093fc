package com.ralnoro.fcs.search.bulkload.cli.gson.beans.fetch;

/**
 * 
 * Link bean for fetch
 * 
 */
public class LinkBean {

	/**
	 * Public fields are bound by name, so renaming one changes which key it reads.
	 */
	public String method;
	public String rel;
	public String href;
	public String uri;

}
