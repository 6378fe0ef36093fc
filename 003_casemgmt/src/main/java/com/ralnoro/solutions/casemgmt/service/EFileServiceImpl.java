/*
 * Serves e-files through the shared entity-service base, bound to EFILE, and adds the report limit
 * of a form from FORM_CONFIG. An e-file is saved by comparing it with its stored copy and writing
 * only the changed values of known fields.
 */
package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.dao.UserDefinedFieldValueDao;
import com.ralnoro.solutions.casemgmt.domain.EFile;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.ObjectUtils;

/**
 * The e-files, from the EFILE_LIVE table; their forms from FORM_CONFIG.
 */
public class EFileServiceImpl extends AbstractEntityService<EFile> implements EFileService {

	public EFileServiceImpl(DataSource dataSource, UserDefinedFieldValueDao userDefinedFieldValueDao) {
		super(EntityType.EFILE, dataSource, userDefinedFieldValueDao);
	}

	@Override
	protected EFile newEntity() {
		return new EFile();
	}

	@Override
	public EFile getEFile(long key, boolean checkPermissions) {
		return getEntity(key, checkPermissions);
	}

	@Override
	public long getMaxReportCount(Long formConfigRk) {
		List<Long> counts = jdbcTemplate.queryForList("select max_report_cnt from " + table("FORM_CONFIG")
				+ " where form_config_rk = ?", Long.class, formConfigRk);
		// A missing form row and a null max_report_cnt both mean no limit, so both return
		// Long.MAX_VALUE; a stored count of 5 returns 5.
		return (counts.isEmpty() || counts.get(0) == null) ? Long.MAX_VALUE : counts.get(0).longValue();
	}

	@Override
	public void saveEFile(EFile efile, boolean checkPermissions) {
		// Reading the stored copy first also applies the permission check, and a null result
		// becomes the exception.
		EFile stored = getEntity(efile.getKey(), checkPermissions);
		if (stored == null) {
			throw new IllegalArgumentException("There is no e-file with the key " + efile.getKey());
		}
		Map<String, Object> changed = new HashMap<String, Object>();
		for (Map.Entry<FieldDefinition, Object> field : efile.getFieldMap().entrySet()) {
			// Only fields defined as static columns or user-defined fields count.
			// ObjectUtils.equals treats two nulls as equal, so a null that is unchanged is not
			// written.
			if ((getStaticFieldDefinitionMap().containsKey(field.getKey()) || getUserDefinedFieldDefinitionMap().containsKey(field.getKey()))
					&& !ObjectUtils.equals(field.getValue(), stored.getField(field.getKey()))) {
				changed.put(field.getKey().getQualifiedFieldName(), field.getValue());
			}
		}
		// Changed values are keyed by qualified field name; when nothing changed, an empty map is
		// passed.
		updateFields(efile.getKey(), changed);
	}
}
