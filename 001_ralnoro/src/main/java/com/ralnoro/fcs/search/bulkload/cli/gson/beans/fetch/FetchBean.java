package com.ralnoro.fcs.search.bulkload.cli.gson.beans.fetch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralnoro.fcs.search.bulkload.cli.components.BulkLoadUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Gson bean for fetch results
 * 
 */
public class FetchBean {
	
	public List<Map<String, Object>> items;
	public List<LinkBean> links;
	
	/**
	 * Parses fetch content. The groups arrays are collected per key/attachmentId first,
	 * replaced by placeholders before parsing and then put back on the matching items.
	 * 
	 * @param strContentToParse
	 * @return
	 */
	public static FetchBean getFetchBeanWorkAround(String strContentToParse) {
		// Groups lists keyed by the digits of "key" or "attachmentId", as text, so they can be
		// matched to items after parsing.
		Map<String, List<String>> mapParentGroups = new HashMap<String, List<String>>();
		// Drops every colon plus quoted string value first, so quoted text cannot hold a "}" or
		// "groups\":" that would throw off the split and the key search. Arrays begin with ":[",
		// so they survive.
		String strContentToParseCopy = strContentToParse.replaceAll("\\:\\\".*?\\\"", "");
		// Each chunk runs up to a closing brace, so one item's groups and its key are looked for
		// in the same chunk.
		String[] cTemp = strContentToParseCopy.split("}");
		for (String s : cTemp) {
			if (s.contains("groups\":")) {
				String strKey = null;
				if (s.contains("\"key\":")) {
					strKey = s.replaceAll(".*\"key\":(\\d+).*", "$1");
				} else if (s.contains("\"attachmentId\":")) {
					strKey = s.replaceAll(".*\"attachmentId\":(\\d+).*", "$1");
				}

				String strGroupsTemp = s.replaceAll(".*groups\":", "");
				strGroupsTemp = strGroupsTemp.replaceAll("\"\\].*", "\"]");
				strGroupsTemp = strGroupsTemp.replaceAll("\"", "");
				List<String> list = Arrays.asList(strGroupsTemp.split(","));
				// A chunk with groups but neither key nor attachmentId is skipped.
				if (strKey != null) {
					mapParentGroups.put(strKey, list);
				}
			}
		}
		
		// Both array kinds become placeholders before Gson sees them. The non-greedy match ends at
		// the first "]".
		String strContentToParseUpdated = strContentToParse.replaceAll("\"groups\":\\[.*?\\]", "\"_dummy_place_holder\":\"\""); 
		strContentToParseUpdated = strContentToParseUpdated.replaceAll("\"parent_groups\":\\[.*?\\]", "\"_dummy_place_holder\":\"\""); 

		// now continue with gson

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
		Gson gson = gsonBuilder.create();

		FetchBean fetchBeanReturn = gson.fromJson(BulkLoadUtility.getJsonObject(strContentToParseUpdated), FetchBean.class);

		// items must be present in the parsed content, or this loop throws.
		for (Map<String, Object> item : fetchBeanReturn.items) {
			for (String key : item.keySet()) {
				// A whole number within int range becomes an Integer. For example, 42.0 becomes
				// 42, while 1.5 and 3.0E10 stay Double. -2147483648 also stays Double, because its
				// absolute value exceeds Integer.MAX_VALUE. This must run before the lookups
				// below: a Double id prints as "123.0" and would not match the "123" key.
				if (item.get(key) instanceof Double && ((Double) item.get(key)) == Math.rint((Double) item.get(key))
						&& Math.abs((Double) item.get(key)) <= Integer.MAX_VALUE) {
					// by default gson converts numbers into doubles whether they are ints or long or real
					// have to convert any double that is really an int back into an int
					item.put(key, ((Double) item.get(key)).intValue());
				}
			}
			
			// Attachments get parent_groups, other items get groups. An id with no collected
			// groups stores null.
			if (item.containsKey("attachmentId")) {
				item.put("parent_groups", mapParentGroups.get(item.get("attachmentId").toString()));
			} else {
				// An item without attachmentId must have key, or toString throws.
				item.put("groups", mapParentGroups.get(item.get("key").toString()));
			}
		}
		
		return fetchBeanReturn;
	}
	
	/**
	 * First link whose rel matches ignoring case, or null. links must be non-null.
	 */
	public LinkBean getLinkBeanByRel(String rel) {
		for (LinkBean lb : links) {
			if (lb.rel.compareToIgnoreCase(rel) == 0) {
				return lb;
			}
		}

		return null;
	}


}
