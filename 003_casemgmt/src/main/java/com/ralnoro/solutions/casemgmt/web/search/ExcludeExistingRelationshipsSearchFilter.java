package com.ralnoro.solutions.casemgmt.web.search;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.search.KeyListSearchFilter;
import com.ralnoro.solutions.cpb.messages.Messages;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Leaves out the entities already related (TEMP.EXCLUDE_EXISTING_RELATIONSHIP_IDS): their keys,
 * comma-separated, in the request parameter of that name.
 */
public class ExcludeExistingRelationshipsSearchFilter extends KeyListSearchFilter {

	public ExcludeExistingRelationshipsSearchFilter() {
		super(DBField.TEMP_EXCLUDE_EXISTING_RELATIONSHIP_IDS, new ArrayList<Long>(), false);
	}

	/** Takes the keys of the request; a key that is no number is told in the messages and left out. */
	public void populateFromRequest(SearchForm searchForm, HttpServletRequest request, Messages messages) {
		List<Object> keys = new ArrayList<Object>();
		// A missing parameter yields no keys. Commas and spaces both separate, and a run of them
		// counts as one: "1, 2,,3" gives 1, 2 and 3.
		for (String key : StringUtils.split(StringUtils.defaultString(request.getParameter(getFieldDefinition()
				.getQualifiedFieldName())), ", ")) {
			try {
				keys.add(Long.valueOf(key));
			} catch (NumberFormatException e) {
				messages.addError(AppProperties.getMessage("search.invalidKey.fmt.txt", new Object[] { key }));
			}
		}
		// This always replaces the values, keeping only the valid keys, possibly none.
		setValues(keys);
	}

	/** The keys as one text, as the request gave them. */
	@Override
	public Object getValue() {
		// Keys are joined by commas without spaces: 1, 2 and 3 give "1,2,3".
		return StringUtils.join(getValues(), ',');
	}
}
