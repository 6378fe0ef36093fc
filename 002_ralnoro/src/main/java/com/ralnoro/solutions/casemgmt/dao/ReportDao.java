package com.ralnoro.solutions.casemgmt.dao;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ralnoro.solutions.casemgmt.dao.util.DBUtil;
import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.domain.EntityReference;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.NaturalKey;
import com.ralnoro.solutions.casemgmt.domain.RelatedEntitySource;
import com.ralnoro.solutions.casemgmt.domain.Report;
import com.ralnoro.solutions.casemgmt.exception.OptimisticLockException;
import com.ralnoro.solutions.casemgmt.exception.UniqueConstraintException;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.springframework.util.StringUtils;

/**
 * Report data access.
 */
public class ReportDao extends BaseDao 
{
	private EntityVersionDao entityVersionDao;
	private UserDefinedFieldValueDao udfValueDao;
	private EntityUserGroupDao userGroupDao;
	private EntityPartyRelationshipDao partyRelationshipDao;
	private EntityEventDao eventDao;
	private TemporaryTableDao tempTableDao;


	/**
	 * Instantiate ReportDao
	 */
	public ReportDao(EntityVersionDao entityVersionDao, UserDefinedFieldValueDao udfValueDao,
	        EntityUserGroupDao userGroupDao, EntityPartyRelationshipDao partyRelationshipDao, 
	        TemporaryTableDao tempTableDao) 
	{
		this.entityVersionDao = entityVersionDao;
		this.udfValueDao = udfValueDao;
		this.userGroupDao = userGroupDao;
		this.partyRelationshipDao = partyRelationshipDao;
		this.tempTableDao = tempTableDao;
	}
	
	
	public EntityEventDao getEventDao() {
		return eventDao;
	}

	
	/**
	 * Sets the {@link EntityEventDao} used to store events
	 * @param eventDao
	 */
	public void setEventDao(final EntityEventDao eventDao) {
		this.eventDao = eventDao;
	}
	
	
	/**
	 * Retrieve a report by surrogate key
     *
     * @param key the reportRk of the Report to be retrieved
     * @param checkPermissions true if row-level permissions for the current user 
     * should be enforced; false otherwise.
     * @return Report with specified reportRk
	 */
	public Report getReport(final long key, final boolean checkPermissions) 
	{
		try{
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
		    paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
	        paramMap.put("key", new Long(key));
	        // Lock-user parameters are added for the report entity type in every read that
	        // follows; the query uses them for lock state.
	        DBUtil.addLockUserParameters(paramMap, EntityType.RR);
	        // With checkPermissions false, row-level permission filtering for the current user is
	        // skipped.
	        DBUtil.addPermissionCheck(paramMap, checkPermissions);
	        
			Report reportObj = (Report)getSqlMapClient()
				.queryForObject(getStatementId("getReport"), paramMap);
			// A null result means no row matched or the user cannot see it; UDF values are loaded
			// only for a found report.
			if(reportObj != null){
				udfValueDao.getUDFValues(reportObj);
			}
			return reportObj;
		}catch(SQLException ex){
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
	 * Retrieve a historical version of a report
     *
     * @param key the key of the report
     * @param version the version to be retrieved
     * @param checkPermissions true if row-level permissions for the current user 
     * should be enforced; false otherwise.
     * @return the given version of the report
	 */
	public Report getHistoricalReport(final long key, final long version, final boolean checkPermissions) 
	{
		try{
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
		    paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
	        paramMap.put("key", new Long(key));
	        paramMap.put("version", new Long(version));
	        DBUtil.addLockUserParameters(paramMap, EntityType.RR);
	        DBUtil.addPermissionCheck(paramMap, checkPermissions);
	        
			Report reportObj = (Report)getSqlMapClient()
				.queryForObject(getStatementId("getHistoricalReport"), paramMap);
			if(reportObj != null){
				udfValueDao.getUDFValues(reportObj);
			}
			return reportObj;
		}catch(SQLException ex){
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
	 * Retrieve a report by business key
     * @param sourceSystemCode 
     * @param id 
     * @param checkPermissions true if row-level permissions for the current user 
     * should be enforced; false otherwise.
     *
     * @return The Report with the given business key
	 */
	public Report getReport(final String sourceSystemCode, final String id, final boolean checkPermissions) 
	{
		try{
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
		    paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
	        paramMap.put("sourceSystemCode", sourceSystemCode);
	        paramMap.put("id", id);
	        DBUtil.addLockUserParameters(paramMap, EntityType.RR);
	        DBUtil.addPermissionCheck(paramMap, checkPermissions);
	        
			Report reportObj = (Report)getSqlMapClient()
				.queryForObject(getStatementId("getReportByNaturalKey"), paramMap);
			if(reportObj != null){
				udfValueDao.getUDFValues(reportObj);
			}
			return reportObj;
		}catch(SQLException ex){
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
	 * Retrieve all reports.
	 * @param checkPermissions true if row-level permissions for the current user 
	 * should be enforced; false otherwise.
     *
	 * @return the list of reports
	 */
	@SuppressWarnings("unchecked")
	public List<Report> getReports(boolean checkPermissions) {
        try {
    		HashMap<String, Object> paramMap = new HashMap<String, Object>();
    	    paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
    	    DBUtil.addLockUserParameters(paramMap, EntityType.RR);
    	    DBUtil.addPermissionCheck(paramMap, checkPermissions);
    	    
	        List<Report> reports = getSqlMapClient().queryForList(
    				getStatementId("getAllReports"), paramMap);
	        // UDF values are loaded for the whole list in one call rather than once per report.
	        udfValueDao.getUDFValues(reports);
	        return reports;
        } catch (SQLException ex) {
	         throw new RuntimeException(ex);
	    }
	}


	/**
	 * Get reports matching the keys supplied.
	 * @param keys the keys of the reports to be fetched
     * @param checkPermissions true if row-level permissions for the current user 
     * should be enforced; false otherwise
     * @return the reports whose keys appear in the input collection
	 */
	@SuppressWarnings("unchecked")
	public List<Report> getReports(Collection<Long> keys, boolean checkPermissions) 
	{
		// Returning early avoids filling the temporary table and running the query when there is
		// nothing to look up; the result is a new, modifiable empty list.
		if (keys.isEmpty()) {
			return new ArrayList<Report>(0);
		}
			
		try{
		    HashMap<String, Object> paramMap = new HashMap<String, Object>();
		    paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
		    paramMap.put("tempTableName", TemporaryTableDao.getTempTableName(getDatabaseProduct()));
		    DBUtil.addLockUserParameters(paramMap, EntityType.RR);
		    DBUtil.addPermissionCheck(paramMap, checkPermissions);
		    
		    // The keys must be in the temporary table before the query runs, because getReports
		    // reads them back through the tempTableName parameter.
		    tempTableDao.insertKeys(keys);
		    List<Report> reports = getSqlMapClient().queryForList(getStatementId("getReports"), paramMap);
		    udfValueDao.getUDFValues(reports);
		    return reports;
		}catch(SQLException ex){
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
	 * Method to return the last report in the correction chain.
	 * If this method is passed the root report key, it will return the current
	 * correction.  If passed the correction report key, it should return the 
	 * same.
	 * @param rootReportKey The root of the correction chain
	 * @return The current correction in the chain
	 */
	public Report getLastReportInCorrectionChain(long rootReportKey) {
		try {
	        HashMap<String, Object> paramMap = new HashMap<String, Object>();
	        paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
	        paramMap.put("rootKey", new Long(rootReportKey));
	        // No permission check is added, so the chain is read without row-level filtering.
	        DBUtil.addLockUserParameters(paramMap, EntityType.RR);
	        
	        Report lastCorrection = (Report)getSqlMapClient()
	        	.queryForObject(getStatementId("getLastReportInCorrectionChain"), paramMap);
	        // Null when no report matches the root key.
	        if (lastCorrection != null) {
				udfValueDao.getUDFValues(lastCorrection);
	        }
	        return lastCorrection;
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
	 * Get the reports related to the parent specified by key.
	 * @param pointerTag
	 * @param entityKey
	 */
	@SuppressWarnings("unchecked")
	public List<Report> getReports(String pointerTag, long entityKey) 
	{
		try {
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
	        paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
	        paramMap.put("pointerTag", pointerTag);
	        paramMap.put("key", new Long(entityKey));
	        DBUtil.addLockUserParameters(paramMap, EntityType.RR);
	        
    		List<Report> items = getSqlMapClient().queryForList(
    				getStatementId("getReportsForParent"), paramMap);
    		for (Report item : items) {
    			udfValueDao.getUDFValues(item);
    		}
    		return items;
		} catch(SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
	

	/**
	 * Get reports with the natural keys supplied.
	 * @param keys the natural keys of the reports to be fetched
     * @param checkPermissions true if row-level permissions for the current user 
     * should be enforced; false otherwise
     * @return the reports whose keys appear in the input collection
	 */
	@SuppressWarnings("unchecked")
	public List<Report> getReportsByNaturalKey(Collection<? extends NaturalKey> keys, boolean checkPermissions) 
	{
		// Same early return as for surrogate keys: an empty input gives an empty list with no
		// database work.
		if (keys.isEmpty()) {
			return new ArrayList<Report>(0);
		}
			
		try{
		    HashMap<String, Object> paramMap = new HashMap<String, Object>();
		    paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
		    paramMap.put("tempTableName", TemporaryTableDao.getTempTableName(getDatabaseProduct()));
		    DBUtil.addLockUserParameters(paramMap, EntityType.RR);
		    DBUtil.addPermissionCheck(paramMap, checkPermissions);
		    
		    // The natural keys are staged in the temporary table that the query joins through
		    // tempTableName, so this must come before queryForList.
		    tempTableDao.insertNaturalKeys(keys);
		    List<Report> reports = getSqlMapClient().queryForList(getStatementId("getReportsByNaturalKey"), paramMap);
		    udfValueDao.getUDFValues(reports);
		    return reports;
		}catch(SQLException ex){
			throw new RuntimeException(ex);
		}
	}


	/**
	 * Return the reports with the given ID (may be from multiple source systems).
	 */
	@SuppressWarnings("unchecked")
	public List<Report> getReports(String id, boolean checkPermissions) 
	{
		try {
	        HashMap<String, Object> paramMap = new HashMap<String, Object>();
	        paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
	        paramMap.put("id", id);
	        DBUtil.addLockUserParameters(paramMap, EntityType.RR);
	        DBUtil.addPermissionCheck(paramMap, checkPermissions);
	        
			List<Report> reports = getSqlMapClient()
				.queryForList(getStatementId("getReportsById"), paramMap);
			for (Report reportObj : reports) {
				udfValueDao.getUDFValues(reportObj);
			}
			return reports;
		} catch(SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
			
	
	/**
	 * Get references to reports with the given surrogate keys.
	 * @param keys the surrogate keys of reports to be fetched
     * @return the references to the reports matching the surrogate keys provided
	 */
	public Map<Long, EntityReference> getReferences(List<Long> keys) 
	{
		return getReferencesUsingQuery("getReportReferences", keys);
	} 
    
    
    /**
     * Return the reports linked to the one with the specified key.
     * @param reportKey The key of the report to be retrieved
     * @param checkPermissions true if row-level permissions for the current user 
     * should be enforced, false otherwise
     * @return the List of linked reports
     */
	@SuppressWarnings("unchecked")
	public List<Report> getLinkedReports(long reportKey, boolean checkPermissions) 
	{
		try {
	        HashMap<String, Object> paramMap = new HashMap<String, Object>();
	        paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
	        paramMap.put("key", reportKey);
	        DBUtil.addLockUserParameters(paramMap, EntityType.RR);
	        DBUtil.addPermissionCheck(paramMap, checkPermissions);
	        
			// These reports are returned without their UDF values loaded.
			return getSqlMapClient().queryForList(getStatementId("getLinkedReports"), paramMap);
		} catch(SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
     * Return the reports associated with the specified E-file
     * @param efileKey
     * @param checkPermissions true if row-level permissions for the current user 
     * should be enforced, false otherwise
     * @return the List of matching reports
	 */
	@SuppressWarnings("unchecked")
	public List<Report> getEFileReports(long efileKey, boolean checkPermissions) 
	{
		try {
	        HashMap<String, Object> paramMap = new HashMap<String, Object>();
	        paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
	        paramMap.put("efileKey", efileKey);
	        DBUtil.addLockUserParameters(paramMap, EntityType.RR);
	        DBUtil.addPermissionCheck(paramMap, checkPermissions);

			List<Report> reports = getSqlMapClient()
				.queryForList(getStatementId("getEFileReports"), paramMap);
			for (Report reportObj : reports) {
				udfValueDao.getUDFValues(reportObj);
			}
			return reports;
		} catch(SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
     * Return the handles of reports associated with the specified E-file
     * @param efileKey
     * @param checkPermissions true if row-level permissions for the current user 
     * should be enforced, false otherwise
     * @return the List of handles
	 */
	@SuppressWarnings("unchecked")
	public List<EntityHandle> getEFileReportHandles(long efileKey, boolean checkPermissions) 
	{
		try {
	        HashMap<String, Object> paramMap = new HashMap<String, Object>();
	        paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
	        paramMap.put("efileKey", efileKey);
	        DBUtil.addLockUserParameters(paramMap, EntityType.RR);
	        DBUtil.addPermissionCheck(paramMap, checkPermissions);
	        
			// Handles are light references; no UDF values are attached.
			return getSqlMapClient().queryForList(getStatementId("getEFileReportHandles"), paramMap);
		} catch(SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
	
    
    /**
     * Return the keys of reports linked to the report(s) given as a comma-delimited list of keys
     * @param keys the keys of the reports to be retrieved
     * @return the keys of linked reports
     * @see #updateLinkedReports(Long, Collection, Collection)
     */
    @SuppressWarnings("unchecked")
    private List<Long> getLinkedReportKeys(Collection<Long> keys) 
    {
    	try {
            HashMap<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
			// The keys are passed as a single comma-delimited string, for example 5,9,12, rather
			// than as a bound list.
			paramMap.put("keys", StringUtils.collectionToCommaDelimitedString(keys));
			
			return getSqlMapClient().queryForList(getStatementId("getLinkedReportKeys"), paramMap);
        } catch(SQLException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    
    /**
     * Method to retrieve a list of reports with the given report type,
     * category and subcategory.
     * @param type Report type
     * @param category
     * @param subCategory
     * @return List of reports
     */
    @SuppressWarnings("unchecked")
	public List<Report> getReportsByType(String type, String category, String subCategory) {
    	try {
    		HashMap<String, Object> paramMap = new HashMap<String, Object>();
    		paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
    		paramMap.put("typeCode", type);
    		paramMap.put("categoryCode", category);
    		paramMap.put("subcategoryCode", subCategory);
    		DBUtil.addLockUserParameters(paramMap, EntityType.RR);
    		
    		// Returned without UDF values and with no permission check.
    		return getSqlMapClient().queryForList(getStatementId("getReportsByTypeCatSubcat"), paramMap);
    	} catch(SQLException ex) {
    		throw new RuntimeException(ex);
    	}
    }
    
    
    /**
     * Method to retrieve a list of questionnaires with the given 
     * report type, category, subcategory and ready code
     * @param type Questionnaire type
     * @param category
     * @param subCategory
     * @param readyCode
     * @return List of questionnaires
     */
    @SuppressWarnings("unchecked")
	public List<Report> getReportsByTypeAndReadyCode(String type, String category, 
    		String subCategory, String readyCode) {
    	try {
    		HashMap<String, Object> paramMap = new HashMap<String, Object>();
    		paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
    		paramMap.put("typeCode", type);
    		paramMap.put("categoryCode", category);
    		paramMap.put("subcategoryCode", subCategory);
    		paramMap.put("readyCode", readyCode);
    		DBUtil.addLockUserParameters(paramMap, EntityType.RR);
    		
    		return getSqlMapClient().queryForList(getStatementId("getReportsByTypeCatSubcatReadyCode"), paramMap);
    	} catch(SQLException ex) {
    		throw new RuntimeException(ex);
    	}
    }
    
    /**
     * Method to retrieve a list of questionnaires with the given form classifier key  
     * and ready code
     * @param formConfigRk The primary key of form classifier.
     * @param readyCode
     * @return List of reports/questionnaires
     */
    @SuppressWarnings("unchecked")
	public List<Report> getReportsByFormAndReadyCode(Long formConfigRk, String readyCode) {
    	try {
    		HashMap<String, Object> paramMap = new HashMap<String, Object>();
    		paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
    		paramMap.put("formConfigRk", formConfigRk);
    		paramMap.put("readyCode", readyCode);
    		DBUtil.addLockUserParameters(paramMap, EntityType.RR);
    		
    		return getSqlMapClient().queryForList(getStatementId("getReportsByFormAndReadyCode"), paramMap);
    	} catch(SQLException ex) {
    		throw new RuntimeException(ex);
    	}
    }
    
	/**
	 * Retrieves the surrogate key of the form classifier for a report for 
	 * the report type/category/subcategory provided.
	 * @param type
	 * @param category
	 * @param subCategory
	 */
	public Long getFormConfigRk(String type, 
			String category, String subCategory)
	{
	    try{
	        HashMap<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
	        paramMap.put("typeCode", type);
	        paramMap.put("categoryCode", category);
	        paramMap.put("subcategoryCode", subCategory);
	        
	        // Null when no form classifier matches the type, category and subcategory.
	        return (Long)getSqlMapClient().queryForObject
	        	(getStatementId("getReportFormConfigRk"), paramMap);
	    }catch(SQLException ex){
	    	throw new RuntimeException(ex);
	    }
	}

	/**
	 * Fetches references to Cases associated with reports with the given keys
	 * @param keys
	 */
	public List<RelatedEntitySource> fetchCaseReferences(Collection<Long> keys, boolean checkPermissions) {
        // Shared reference lookup, driven through the temporary table with the given keys.
        return fetchReferencesUsingQuery("getReportCaseReferences", tempTableDao, keys, checkPermissions);
	}

	/**
	 * Fetches references to Incidents associated with reports with the given keys
	 * @param keys
	 */
	public List<RelatedEntitySource> fetchIncidentReferences(Collection<Long> keys, boolean checkPermissions) {
        return fetchReferencesUsingQuery("getReportIncidentReferences", tempTableDao, keys, checkPermissions);
	}

	/**
	 * Fetches references to E-files associated with reports with the given keys
	 * @param keys
	 */
	public List<RelatedEntitySource> fetchEFileReferences(Collection<Long> keys, boolean checkPermissions) {
        return fetchReferencesUsingQuery("getReportEFileReferences", tempTableDao, keys, checkPermissions);
	}

    
	/**
	 * Insert a new Report.
	 */
	public void insertReport(Report reportObj) 
	    throws UniqueConstraintException 
	{
		try {
			// The insert is followed by the first version-history row and the UDF values; a SQL
			// error is passed to handleSQLException, which may report a uniqueness violation.
			getSqlMapClient().insert(getStatementId("insertReport"), reportObj);
			entityVersionDao.insertEntityVersion(reportObj);
			udfValueDao.insertUDFValues(reportObj);
		} catch (SQLException ex) {
			handleSQLException(ex);
		}
	}
	
	
	/**
	 * Update a Report with a new version.
	 * For this operation to succeed, the report's key and version number must 
	 * match those returned by a query for that report.
	 */
	public void updateReport(Report reportObj) 
	    throws UniqueConstraintException, OptimisticLockException 
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Updating report with rk == " + reportObj.getReportRk() 
					+ " and version_num == " + reportObj.getVersionNumber());
		}
		try{
			// Update the Report row with the matching version_num
			int count = getSqlMapClient().update(getStatementId("updateReport"), reportObj);
			
			// A count of zero is the only signal of a conflicting concurrent update; no exception
			// comes from the database in this case.
			if (count == 0) {
				// Nothing was updated, so this optimistic lock failed
				throw new OptimisticLockException();
			}
			// The in-memory version is bumped only after the row update succeeds, so the history
			// row and UDF values written next carry the new version number.
			reportObj.setVersionNumber(reportObj.getVersionNumber() + 1);
			entityVersionDao.insertEntityVersion(reportObj);
			udfValueDao.insertUDFValues(reportObj);
		}catch(SQLException ex){
			handleSQLException(ex);
		}
	}
    
    
	/**
	 * Update the status of a report.  
	 * @param key The primary key of the report to be updated
	 * @param statusCode 
	 * @return {@code true} if an update was performed, {@code false} otherwise
	 */
	public boolean updateReportStatus(long key, String statusCode) {
		try {
		    HashMap<String, Object> hashMap = new HashMap<String, Object>(4);
		    hashMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
		    hashMap.put("key", new Long(key));
		    hashMap.put("statusCode", statusCode);

		    int count = getSqlMapClient().update(getStatementId("updateReportStatus"), hashMap);
		    
			  // False when no report has the given key.
			  return count > 0;
		} catch (SQLException ex) {
            throw new RuntimeException(ex);
		}
    }
	
	
	/**
	 * Update the owner user ID on a report.
	 * @param key
	 * @param ownerUserId
	 * @return {@code true} if an update was performed, {@code false} otherwise
	 */
	public boolean updateOwnerUserId(long key, String ownerUserId) 
	{
        // Now update the report's owner user ID
        try {
            HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
            hashMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
            hashMap.put("key", key);
            hashMap.put("ownerUserId", ownerUserId);
        
            final int updateCnt = getSqlMapClient().update(getStatementId("updateOwnerUserId"), hashMap);
            // False when no report has the given key; the report version is not changed here.
            return (updateCnt > 0);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
	}
	
	
    /**
     * Method to update linked reports.  This is done by setting the report link key
     * 
     * @param reportKey The key of the report being updated
     * @param addedLinkedReportKeys The keys of linked reports being added
     * @param removedLinkedReportKeys The keys of linked reports being removed.
     */
    public void updateLinkedReports(Long reportKey, 
    		Collection<Long> addedLinkedReportKeys, Collection<Long> removedLinkedReportKeys) 
	{
    	// Update report link key for all linked reports
    	List<Long> keys = new ArrayList<Long>(addedLinkedReportKeys.size() + 1);
    	keys.add(reportKey);
    	keys.addAll(addedLinkedReportKeys);
    	// The impact set is every report currently linked to the report or to any newly added
    	// report, plus all three input groups, so a whole existing link group moves onto the new
    	// link key together instead of being split.
    	TreeSet<Long> impactKeySet = new TreeSet<Long>(getLinkedReportKeys(keys));
    	impactKeySet.add(reportKey);
    	impactKeySet.addAll(addedLinkedReportKeys);
    	impactKeySet.addAll(removedLinkedReportKeys);
    	
    	// Held as a HashSet because contains is called once per impacted key inside the batch
    	// loop.
    	HashSet<Long> removedKeySet = new HashSet<Long>(removedLinkedReportKeys);
    	
    	/*
    	 * All reports impacted by this operation will have the report_link_rk set
    	 * to a new value unless it is in the group being removed, in which case
    	 * it should be null.
    	 */
    	long reportLinkKey = ServiceLocator.getSurrogateKeyService().getNextLinkKey();

        try {
            SqlMapClient sqlMapClient = getSqlMapClient();
            String statementId = getStatementId("updateReportLinkKey");
            sqlMapClient.startBatch();
            // The same map is reused for every batched update; key and reportLinkKey are
            // overwritten on each pass, and schema stays the same throughout.
            HashMap<String, Object> paramMap = new HashMap<String, Object>(3);
            paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
            for (Long key : impactKeySet) {
                paramMap.put("key", key);
                paramMap.put("reportLinkKey", removedKeySet.contains(key) ? null : reportLinkKey);
                sqlMapClient.update(statementId, paramMap);
            }
            // The updates are sent only here; a failure surfaces as a RuntimeException and no
            // boolean or count is returned to the caller.
            sqlMapClient.executeBatch();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
	}
    
    
	/**
	 * Deletes the given report along with its dependent data.
	 */
	public void destroyReport(Report reportObj) 
	{
		try{
			// UDF values
			udfValueDao.deleteUDFValues(reportObj);
			// Version history
			entityVersionDao.destroyEntityHistory(reportObj);
			// User groups
			userGroupDao.deleteUserGroups(reportObj);
			// Party relationships
			partyRelationshipDao.deleteEntityPartyRelationships(EntityType.RR, reportObj.getKey());
			// Events
			eventDao.deleteEntityEvents(EntityType.RR, reportObj.getKey());
			// Nuke it
			getSqlMapClient().delete(getStatementId("deleteReport"), reportObj);
		}catch(SQLException ex){
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
	 * Get reports with the given status for the user with 
	 * the given user ID.
     * @param statusCode 
     * @param userId 
     *
     * @return the list of matching Reports
	 */
	@SuppressWarnings("unchecked")
	public List<Report> getReports(String statusCode, String userId) 
	{
		try {
		    HashMap<String, Object> paramMap = new HashMap<String, Object>();
		    paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
		    paramMap.put("statusCd", statusCode);
		    paramMap.put("userId", userId);
		    DBUtil.addLockUserParameters(paramMap, EntityType.RR);
		    
			List<Report> reports = getSqlMapClient()
				.queryForList(getStatementId("getReportsByStatusAndUserId"), paramMap);
			for (Report reportObj : reports) {
				udfValueDao.getUDFValues(reportObj);
			}
			return reports;
		} catch(SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
}
