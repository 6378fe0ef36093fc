package com.ralnoro.siw.wkb.servlet.rest;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every call receives the raw request and response. query and isAvailable return text bodies,
 * while the rest return maps or lists. In IndexRestService, query reads inclusive
 * "items=start-end" paging from Range, so "items=0-9" asks for ten rows, and it reports the served
 * window in a Content-Range header.
 */
public interface IndexRestServiceInterface {
	
	/**
	 * Return configuration
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	Map<String, Object> loadConfig(HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * Return configuration xml files
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	Map<String, Object> loadConfigXml(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * Return index info
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	List<Object> showIndexInfo(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * Clear index
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	List<Object> clearIndex(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * Bulk load all
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	List<Object> bulkLoadAll(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * Bulk load
	 * 
	 * @param documentTypeName
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	List<Object> bulkLoad(String documentTypeName, HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * Query
	 * 
	 * @param q
	 * @param rangeHeader
	 * @param sortHeader
	 * @param request
	 * @param response
	 * @return
	 */
	String query(String q, String rangeHeader, String sortHeader, HttpServletRequest request, HttpServletResponse response);

	/**
	 * Add and/or replace
	 * 
	 * @param jsonMessage
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	List<Object> addReplace(String jsonMessage, HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * Add and/or update
	 * 
	 * @param jsonMessage
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	List<Object> addUpdate(String jsonMessage, HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * Return true if search engine is available
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	String isAvailable(HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * Commit pending transactions
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	List<Object> forceCommit(HttpServletRequest request, HttpServletResponse response) throws Exception;

}
