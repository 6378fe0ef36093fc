/*
 * Exposes index administration and search operations as Spring MVC GET and POST endpoints, and the
 * handlers pass their work to the injected SearchBean and return its result. Most handlers are
 * plain pass-throughs. The query handler does the real work here: it turns the Range and Sort
 * headers into a start row, a row count and an optional descending sort. It then reads numFound
 * and start back out of the response text to set a Content-Range header. The update endpoints log
 * failures and rethrow them, and isAvailable copes with a missing SearchBean.
 */
package com.ralnoro.siw.wkb.servlet.rest;

import com.ralnoro.fcs.search.SearchBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class IndexRestService implements IndexRestServiceInterface {

	private static final Logger LOGGER = Logger.getLogger(IndexRestService.class);

	/**
	 * Captures numFound and start from response text such as "response":{"numFound":42,"start":40,
	 * where each group lazily takes everything up to the next comma. The match therefore needs
	 * both keys to appear right after "response":{ and in this order.
	 */
	private final Pattern responseNumFoundAndStartPattern = Pattern.compile("\\\"response\\\":\\{\\\"numFound\\\":(.*?),\\\"start\\\":(.*?),");

	/**
	 * Filled in by Spring; the setter below lets it be supplied by hand as well.
	 */
	@Autowired
	private SearchBean searchBean = null;

	public void setSearchBean(SearchBean searchBean) {
		this.searchBean = searchBean;
	}

	@Override
	@RequestMapping(method = RequestMethod.GET, value = { "/indexService/loadconfig", "/indexService/config" })
	public Map<String, Object> loadConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return searchBean.loadConfig();
	}

	@Override
	@RequestMapping(method = RequestMethod.GET, value = "/indexService/configxml")
	public Map<String, Object> loadConfigXml(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Each XML file's text is returned under the key file_0, file_1 and so on, in list order;
		// an empty list yields an empty map.
		List<String> xmlFiles = searchBean.getSearchConfig().getConfigXmlAsString();
		Map<String,Object> map = new HashMap<String,Object>();
		for(int i=0; i<xmlFiles.size(); i++){
			map.put("file_" + i, xmlFiles.get(i));
		}
		return map;
	}

	@Override
	@RequestMapping(method = RequestMethod.GET, value = "/indexService/showindexinfo")
	public List<Object> showIndexInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return searchBean.showIndexInfo();
	}

	@Override
	@RequestMapping(method = RequestMethod.GET, value = "/indexService/clearindex")
	public List<Object> clearIndex(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return searchBean.clearIndex();
	}

	@Override
	@RequestMapping(method = RequestMethod.GET, value = "/indexService/bulkloadall")
	public List<Object> bulkLoadAll(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The servlet request itself is handed to SearchBean here and in bulkLoad, unlike the
		// other admin endpoints.
		return searchBean.bulkLoadAll(request);
	}

	@Override
	@RequestMapping(method = RequestMethod.GET, value = "/indexService/{documentTypeName}/bulkload")
	public List<Object> bulkLoad(@PathVariable("documentTypeName") String documentTypeName, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The {documentTypeName} path segment is bound to documentTypeName and passed on together
		// with the request.
		return searchBean.bulkLoad(request, documentTypeName);
	}

	// Note range header is inclusive, like "0-0" means fetch 1 row
    @Override
    @RequestMapping(method = RequestMethod.GET, value = "/indexService/query")
    @ResponseBody
    public String query(
    		@RequestParam("q") String q,
    		@RequestHeader(value="Range", defaultValue="items=0-9") String rangeHeader,
    		@RequestHeader(value="Sort", defaultValue="relevance") String sortHeader,
    		HttpServletRequest request, 
    		HttpServletResponse response) {
    	
    	LOGGER.debug("entering query() with param q=" + q);
    	
    	LOGGER.debug("rangeHeader=" + rangeHeader);
    	LOGGER.debug("sortHeader=" + sortHeader);

    	// parse out rows requested (start/end) rows from rangeHeader
    	// this can throw a runtime exception, but that's ok, it will give the client an HTTP 500 error that indicates a bad request
    	// expecting value like "items=0-9" (inclusive)
    	if (!rangeHeader.toLowerCase().startsWith("items=")) {
        	LOGGER.warn("Warning, http request header \"Range\" has value \"" + rangeHeader + "\" which is not in the expected format.  Defaulting to \"items=0-9\".");
        	// Only headers lacking the prefix are replaced. One such as "items=a-b" keeps its
        	// value and fails in parseInt below.
        	rangeHeader = "items=0-9";
    	}
    	// Offset 6 skips the six-character "items=" prefix. For "items=0-9" the hyphen is at index
    	// 7, so start is "0", end is "9", and requestedRows is 9 - 0 + 1 = 10. A header without a
    	// hyphen makes indexOf return -1, and substring then throws.
    	int indexOfHyphen = rangeHeader.indexOf('-');
    	String startNumString = rangeHeader.substring(6, indexOfHyphen);
    	String endNumString = rangeHeader.substring(indexOfHyphen + 1);
    	int requestedStart = Integer.parseInt(startNumString);
    	int requestedEnd = Integer.parseInt(endNumString);
    	int requestedRows = requestedEnd - requestedStart + 1;  // inclusive
    	
    	LOGGER.debug("requestedStart/requestedEnd/requestedRows = " + requestedStart + "/" + requestedEnd + "/" + requestedRows);
    	
    	// The check ignores case, but the original header text is what gets passed on, so
    	// "createDate" becomes the sort "createDate desc".
    	String sortHeaderLowercase = sortHeader.toLowerCase();
    	if (!sortHeaderLowercase.equals("relevance")   &&   !sortHeaderLowercase.equals("createdate")) {
        	LOGGER.warn("Warning, http request header \"Sort\" has value \"" + sortHeader + "\" which is not one of the valid values (\"relevance\", \"createDate\").  Defaulting to \"relevance\".");
        	sortHeader = "relevance";
    	}
    	
    	String responseString = null;
    	
    	// anything other than "relevance" is sorted descending by the given field
    	if (sortHeader.equalsIgnoreCase("relevance")) {
    		// Relevance calls the three-argument overload with no sort string.
    		responseString = searchBean.query(q, requestedStart, requestedRows);
    	} else {
        	responseString = searchBean.query(q, requestedStart, requestedRows, sortHeader + " desc");
    	}
    	
    	// grab the numFound and start from the response to build the content range

    	int responseNumFound = 0;
    	// Both values stay 0 when the pattern finds nothing, which produces the header "items
    	// 0-0/0". Captured text that is not an integer makes parseInt throw.
    	int responseStart = 0;
    	Matcher matcher = responseNumFoundAndStartPattern.matcher(responseString);
    	boolean matchFound = matcher.find();
    	if (matchFound) {
        	int groupCount = matcher.groupCount();
        	
        	if (groupCount == 2) {
        		String numFoundString = matcher.group(1);
            	String startString = matcher.group(2);
            	responseNumFound = Integer.parseInt(numFoundString);
            	responseStart = Integer.parseInt(startString);        		
        	} else {
            	LOGGER.error("regex did not extract numFound and requestedStart values");
        	}
    	}
    	
    	// End is the last row actually returned. With start 40, 10 rows requested and numFound 42,
    	// min(50, 42) - 1 = 41, giving "items 40-41/42". With no hits, min(10, 0) - 1 = -1, which
    	// the next lines raise to the start.
    	int responseEnd = Math.min(responseStart + requestedRows, responseNumFound) - 1;  // inclusive
    	if (responseEnd < responseStart) {
    		responseEnd = responseStart;  // handle zero result edge case
    	}
    	
    	String contentRangeString = "items " + responseStart + "-" + responseEnd + "/" + responseNumFound;
    	LOGGER.debug("contentRangeString = " + contentRangeString);
    	
    	// The header is set before the body is returned, so it goes out alongside the raw response
    	// text.
    	response.setHeader("Content-Range", contentRangeString);

    	return responseString;
    }

	// add or replace documents from the json payload
	@Override
	@RequestMapping(method = RequestMethod.POST, value = "/indexService/addreplace")
	public List<Object> addReplace(@RequestBody String jsonMessage, HttpServletRequest request, HttpServletResponse response) throws Exception {
		LOGGER.debug("entering addReplace() with param jsonMessage length=" + jsonMessage.length());
		// The exception is logged with its stack trace and then rethrown unchanged, so the caller
		// still sees the failure.
		try {
			return searchBean.addReplace(jsonMessage);
		} catch (Exception e) {
			LOGGER.error(e, e);
			LOGGER.error("rethrowing exception...");
			throw e;
		}
	}

	@Override
	@RequestMapping(method = RequestMethod.POST, value = "/indexService/addupdate")
	public List<Object> addUpdate(@RequestBody String jsonMessage, HttpServletRequest request, HttpServletResponse response) throws Exception {
		LOGGER.debug("entering addUpdate() with param jsonMessage length=" + jsonMessage.length());
		// Same log-and-rethrow handling as addReplace.
		try {
			return searchBean.addUpdate(jsonMessage);
		} catch (Exception e) {
			LOGGER.error(e, e);
			LOGGER.error("rethrowing exception...");
			throw e;
		}
	}

	// returns true if searchBean is ready to perform queries and updates
	@Override
    @RequestMapping(method = RequestMethod.GET, value = "/indexService/isavailable")
    @ResponseBody
    public String isAvailable(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	LOGGER.debug("entering isAvailable()");
    	
    	// Reports "false" instead of calling through a null SearchBean, for example when none was
    	// injected.
    	if (searchBean == null) {
    		return Boolean.toString(false);
    	}
    	
    	// The boolean goes back as the text "true" or "false".
    	boolean available = searchBean.isAvailable();
    	return Boolean.toString(available);
	}

	@Override
	@RequestMapping(method = RequestMethod.GET, value = "/indexService/forcecommit")
	public List<Object> forceCommit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return searchBean.forceCommit();
	}

}
