package com.ralnoro.solutions.casemgmt.cpb.web.action;

import com.ralnoro.fsd.shared.web.util.PageIncludes;
import com.ralnoro.solutions.casemgmt.cpb.component.AbstractEntityRelationshipGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.CaseIncidentsGridDataStore;
import com.ralnoro.solutions.casemgmt.cpb.component.CasePartiesGridDataStore;
import com.ralnoro.solutions.casemgmt.cpb.component.relationship.RelationshipGridState;
import com.ralnoro.solutions.casemgmt.cpb.util.ComponentUtil;
import com.ralnoro.solutions.casemgmt.cpb.util.UIContextUtil;
import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.dao.util.ReferenceTableName;
import com.ralnoro.solutions.casemgmt.domain.AbstractTransactionsModel;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.FinancialItem;
import com.ralnoro.solutions.casemgmt.domain.FinancialTransactionsModel;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.domain.IncidentSearchGridSortInfo;
import com.ralnoro.solutions.casemgmt.domain.Party;
import com.ralnoro.solutions.casemgmt.domain.SearchField;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.search.SimpleSearchFilter;
import com.ralnoro.solutions.casemgmt.service.FinancialItemService;
import com.ralnoro.solutions.casemgmt.service.IncidentService;
import com.ralnoro.solutions.casemgmt.service.PartyService;
import com.ralnoro.solutions.casemgmt.service.ReferenceTableService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.Capability;
import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityActionModel;
import com.ralnoro.solutions.casemgmt.web.financialitems.FinancialItemsActionModel;
import com.ralnoro.solutions.casemgmt.web.incident.IncidentListActionModel;
import com.ralnoro.solutions.casemgmt.web.menu.MenuAction;
import com.ralnoro.solutions.casemgmt.web.search.AbstractSearchAction;
import com.ralnoro.solutions.casemgmt.web.search.ExcludeExistingRelationshipsSearchFilter;
import com.ralnoro.solutions.casemgmt.web.search.SearchContext;
import com.ralnoro.solutions.casemgmt.web.search.SearchForm;
import com.ralnoro.solutions.casemgmt.web.search.SearchModel;
import com.ralnoro.solutions.casemgmt.web.search.SelectableItemType;
import com.ralnoro.solutions.casemgmt.web.search.UnassignedIncidentsSearchFilter;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;
import com.ralnoro.solutions.cpb.button.Button;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfo;
import com.ralnoro.solutions.cpb.web.datagrid.store.AbstractCachingDataStore;
import com.ralnoro.solutions.cpb.web.services.WebCPBServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CaseIncidentsAction extends
		AbstractSearchAction<ActionForm, IncidentListActionModel> {

	/**
	 * Context key whose value, if present, names a reference table mapping incident-party
	 * relationship codes to case-party codes.
	 */
	private static final String INCIDENT_PARTY_TO_CASE_PARTY_MAP_NAME = "TEMP.INCIDENTTOCASEPARTY.REL.MAPPING";

	/** Logger */
	private static final Logger LOGGER = Logger
			.getLogger(CaseIncidentsAction.class);

	private IncidentService incidentService;

	public IncidentService getIncidentService() {
		return incidentService;
	}

	public void setIncidentService(IncidentService incidentService) {
		this.incidentService = incidentService;
	}

    @Override
    protected IncidentListActionModel createModel(ActionMapping mapping,
    		ActionForm form, 
			HttpServletRequest request,
			HttpServletResponse response) 
    {
        return new IncidentListActionModel();
    }

    @Override
	protected void storeRequestAttributes(HttpServletRequest request,
			HttpServletResponse response, SearchForm searchForm) {
		String gridName = request.getParameter("gridName");
		String uiContextId = request.getParameter("uiContextId");

		// The grid state supplies the reference tables used for the source-system and
		// incident-type combo boxes.
		UIContext uiContext = WebCPBServiceLocator.getCPBRuntimeService()
				.getUIContext(uiContextId, request);
		RelationshipGridState state = AbstractEntityRelationshipGridComponent
				.getState(uiContext, gridName);

		ReferenceTableService refService = ServiceLocator
				.getReferenceTableService();
		LinkedHashMap<String, String> incidentSrcSysVals = refService
				.getReferenceTableValues(
						state.getReferenceTable("sourceSystemCdTable"), false);

		LinkedHashMap<String, String> incidentTypeVals = refService
				.getReferenceTableValues(
						state.getReferenceTable("incidentTypeTable"), false);

		request.setAttribute("srcSystemModel",
				ComponentUtil.createComboBoxModel(incidentSrcSysVals));
		request.setAttribute("incidentTypeModel",
				ComponentUtil.createComboBoxModel(incidentTypeVals));
	    
	    SearchModel<?> searchModel = searchForm.getSearchModel();
	    SearchContext  searchContext = searchModel.getSearchContext();
	    Map<FieldDefinition,? extends SimpleSearchFilter> searchFields = searchContext.getCriteriaFilterMap();
	    // Each criteria filter value is exposed as a request attribute named by its field, so the
	    // form can redisplay it.
	    for (Map.Entry<FieldDefinition,? extends SimpleSearchFilter> field : searchFields.entrySet()) {
	        request.setAttribute(field.getKey().getFieldName(), field.getValue().getValue());
	    }
	    //store whether or not we support financial item migration	
	    boolean financialItemMigrationSupported = ServiceLocator.getMetadataRepositoryService().getFinancialItemMigrationSupported();
	    request.setAttribute("isFinancialItemMigrationSupported", financialItemMigrationSupported);
	    List<Button> submitButtons = new ArrayList<Button>(2);
        // The same id is passed to the submit script and the button, so the script can find the
        // button that submitted.
        String addButtonID = "addIncidentToCaseButton";
        String onClick = "Search.submitIncidentResults('" + addButtonID + "')";
        submitButtons.add(MenuAction.CASE_INCIDENT_ADD.createButtonWithID(addButtonID, onClick, request));
        submitButtons.add(MenuAction.CASE_INCIDENT_CANCEL.createButton(
                "window.top.CaseIncidentsGrid.closeWindow()", request));
        WebUtil.writeModalSubmitBarJson(request, submitButtons);

	}

	@Override
	protected GridSortInfo getDefaultSortInfo() {
		return new IncidentSearchGridSortInfo();
	}

	@Override
	protected Capability getSearchCapability() {
		return Capability.Add_Incident_To_Case;
	}

	@Override
	protected List<SearchField> getSearchCriteriaColumns() {
		// Positions 4 and 5 are temporary fields resolved by special filters in createSearchModel
		// rather than plain column matches.
		List<SearchField> fields = new ArrayList<SearchField>(5);
		fields.add(new SearchField(1, DBField.INCIDENT_INCIDENT_ID));
		fields.add(new SearchField(2, DBField.INCIDENT_SOURCE_SYSTEM_CD,
				ReferenceTableName.RT_SOURCE_SYSTEM.name()));
		fields.add(new SearchField(3, DBField.INCIDENT_INCIDENT_TYPE_CD,
				ReferenceTableName.RT_INCIDENT_TYPE.name()));
		fields.add(new SearchField(4, DBField.TEMP_UNASSIGNED_INCIDENT_FLG,
				true));
		fields.add(new SearchField(5,
				DBField.TEMP_EXCLUDE_EXISTING_RELATIONSHIP_IDS, true));
		fields.add(new SearchField(6, DBField.INCIDENT_INVESTIGATOR_USER_ID));
		return fields;
	}

	@Override
	protected List<SearchField> getSearchFilterColumns() {
		return searchService.getIncidentSearchFilterColumns();
	}

	@Override
	protected List<SearchField> getSearchResultColumns() {
		return searchService.getIncidentSearchResultColumns();
	}

	@Override
	protected ActionForward getActionForward(ActionMapping mapping,
			HttpServletRequest request) {
		return WindowLayout.getWindowLayout(request, WindowLayout.MODAL_DIALOG)
				.forwardToLayout(mapping, request);
	}

	@Override
	protected void setupMenus(HttpServletRequest request) {
	}

	/**
	 * Create a SearchModel that is associated with a search context for this
	 * search action controller. We check whether the "unassignedIncidents"
	 * check box was selected or not so that we know whether or not it pertains
	 * to this search.
	 */
	@Override
	protected SearchModel<? extends BaseEntity> createSearchModel(
			SearchContext context, SearchForm searchForm,
			HttpServletRequest request) {
		SimpleSearchFilter filter = context
				.getCriteriaFilter(DBField.TEMP_UNASSIGNED_INCIDENT_FLG);
		// The presence of the flag filter means the box was ticked; it is replaced by an active
		// filter that restricts results to unassigned incidents.
		if (filter != null) {
			UnassignedIncidentsSearchFilter unassignedIncidentsFilter = new UnassignedIncidentsSearchFilter(
					true);
			unassignedIncidentsFilter.makeActive();
			context.setCriteriaFilter(filter.getFieldDefinition(),
					unassignedIncidentsFilter);
		}
		filter = context
				.getCriteriaFilter(DBField.TEMP_EXCLUDE_EXISTING_RELATIONSHIP_IDS);
		// Replaced by a filter reading from the request which relationships already exist, so
		// those incidents are left out.
		if (filter != null) {
			ExcludeExistingRelationshipsSearchFilter searchFilter = new ExcludeExistingRelationshipsSearchFilter();
			searchFilter
					.populateFromRequest(searchForm, request, getCPBMessages(request));
			context.setCriteriaFilter(filter.getFieldDefinition(),
					searchFilter);
		}
		return new SearchModel<Incident>(context,
				SelectableItemType.CASE_INCIDENTS, incidentService);
	}

	@Override
	protected void addPageIncludes(PageIncludes pageIncludes) {
		super.addPageIncludes(pageIncludes);
	}
	
	
	/**
	 * Clone relationships of all incidents in incidentKeyList with all of the parties involved in the list. This is
	 * one time only operation when new incident party pairs are added to the grid; subsequent addition/removal of
	 * parties to the incidents do not trigger an automatic merging of relationships.
	 * @param incidentKeyList the keys of all of the incidents just given access to a Case and list of Parties in grid
	 * @param store the case Party Grid Data store that holds list of case Parties
	 * @param uiContext uicontext in which the case Parties are stored, also holds the Incidents
	 * @throws EvaluationException if there is problem accessing the UIContext of the Case data
	 */
	public static final void copyIncidentPartyRelationshipsToCase(List<Long> incidentKeyList, 
			CasePartiesGridDataStore store,
			UIContext uiContext) throws EvaluationException 
	{
		//get any pre-existing relationships between the incidents and the parties to copy.
		Map<Long,Map<String,String>> keyToNewRelCodeAndDescs = 
			getIncidentRelationshipInfo(incidentKeyList, uiContext);

		//now go through list of party row Records in the form and if party is already added 
		//then simply add the incident relationship info to the current relationship info
		RelationshipMerger visitor = new RelationshipMerger(keyToNewRelCodeAndDescs);
		// Existing rows are merged first, because visitRow removes matched codes from the map;
		// whatever is left afterwards becomes new rows.
		store.iterateRecords(uiContext, visitor);
		
		//ok now add any new entries.
		visitor.addRelationshipsToNewParties(store);
	}
	
	/**
	 * This method collects Incident's Party Relationship and also Incident's case Party 
	 * relationship info between case parties and incidents.
	 * We need Party's relationship and the incidents case Party relationship as well.
	 * A party key can map to multiple relationship code/description pairs  
	 * @param incidentKeyList
	 * @param uiContext
	 * @return
	 */
    private static Map<Long,Map<String,String>> getIncidentRelationshipInfo(List<Long> incidentKeyList, UIContext uiContext ) {
        IncidentService is = ServiceLocator.getIncidentService();
        Map<Long, Map<String,String>> keyToRelCodeAndDesc = new HashMap<Long, Map<String,String>>();
        String relationshipMappingTableName = null;
        Map<String, String> incidentToCasePartyRelTypeMap = null;
        ReferenceTableService referenceTableService = ServiceLocator.getReferenceTableService();
        // Without the mapping table name, incident relationship codes are used unchanged.
        if ( uiContext.containsKey(INCIDENT_PARTY_TO_CASE_PARTY_MAP_NAME) ) {
        	relationshipMappingTableName = uiContext.getValue(INCIDENT_PARTY_TO_CASE_PARTY_MAP_NAME).toString();
        }
        if (relationshipMappingTableName != null) {
        	incidentToCasePartyRelTypeMap = referenceTableService.getReferenceTableValues(relationshipMappingTableName,false);
        }
        
        for (Long incidentKey : incidentKeyList) {
            List<EntityRelationship> incidentPartyRelationships = is.getIncidentPartyRelationships(incidentKey); 
            for (EntityRelationship incidentPartyRel : incidentPartyRelationships) {
                Long partyKey = incidentPartyRel.getEntityKey();
                Map<String, String> relCodeToDesc = keyToRelCodeAndDesc.get(partyKey);
                String relCode = incidentPartyRel.getRelationshipTypeCode();
                String newRelDesc = incidentPartyRel.getRelationshipDescription();
                
                //now map the relationship code from incident party relationship to a case party relationship.
                String mappedRelCode = incidentToCasePartyRelTypeMap == null ? relCode
                		: (incidentToCasePartyRelTypeMap.containsKey(relCode) ? incidentToCasePartyRelTypeMap.get(relCode)
                				: relCode);
                // When the party was already seen, a non-empty description is appended to any
                // existing one for the same mapped code, e.g. "x" then "y" gives "x,y".
                if (relCodeToDesc != null) {
                	//just add in the new one if it is not empty.
                	if (!StringUtils.isEmpty(newRelDesc)) {
                    	String curDesc = relCodeToDesc.get(mappedRelCode);
                    	if (curDesc != null) newRelDesc = concatDescriptions(curDesc,newRelDesc);
                    	relCodeToDesc.put(mappedRelCode, newRelDesc);
                    }
                	else if (!relCodeToDesc.containsKey(mappedRelCode))
                		//just relationship code but no params
                		relCodeToDesc.put(mappedRelCode, null);
                }
                else {
                	relCodeToDesc = new HashMap<String,String>();
                    relCodeToDesc.put(mappedRelCode, newRelDesc);
                    keyToRelCodeAndDesc.put(partyKey, relCodeToDesc);
                }
            }
        }
        return keyToRelCodeAndDesc;
    }

	/**
	 * Concate the new Description with old one.
	 * @param desc1
	 * @param desc2
	 * @return
	 */
	private static final String concatDescriptions(String desc1, String desc2) {
		// Descriptions are joined with a comma and no space.
		return desc1 + ","+desc2;
	}

	/**
	 * @param incidents
	 * @param uiContext
	 */
	public static void copyIncidentFinancialItemsToCase(
			List<Incident> incidents, UIContext uiContext) {
		copyIncidentFinancialItemsToCase(incidents, uiContext, false);
	}

	public static void copyIncidentFinancialItemsToCase(
			List<Incident> incidents, UIContext uiContext,
			boolean updateFinancialSummary) {
		// The primary entity must be a Case, or this cast throws ClassCastException.
		Case parentEntity = (Case) UIContextUtil
				.getPrimaryEntityFromUIContext(uiContext);
		FinancialItemService itemService = ServiceLocator
				.getFinancialItemService();
		// A null or empty incident list adds nothing, but the summary can still be recalculated.
		if (incidents != null && incidents.size() > 0) {
			List<FinancialItem> newItems = new ArrayList<FinancialItem>();
			for (Incident incident : incidents) {
				List<FinancialItem> items = itemService
						.getFinancialItems(incident);
				newItems.addAll(itemService.copyFinancialItemsToCase(incident,
						parentEntity, items));
			}
			FinancialTransactionsModel transactionModel = FinancialItemsActionModel
					.getOrCreateTxnModel(uiContext);
			transactionModel.getModel().addAll(newItems);
			/* we need to add entities to adds */
			((HashSet<FinancialItem>) transactionModel
					.get(AbstractTransactionsModel.ADDS)).addAll(newItems);
		}
		if (updateFinancialSummary) {
			FinancialItemsActionModel.updateSummaryCalculations(parentEntity,
					uiContext);
		}
	}

	@Override
	protected IncidentListActionModel getModelFromRequest(HttpServletRequest request) {
		return IncidentListActionModel.getFromRequest(request);
	}
	
	/*
	 * Visitor to take a case Party grid data store and a set of incidents that belong to 
	 * the case. If subject party has a relationship with an incident and that incident
	 * is now part of the same case then add that relationship between them and add
	 * party to the grid if this is the only relationship between the party and the incidents
	 */
	private static class RelationshipMerger implements AbstractCachingDataStore.RecordIterator {
		private Map<Long, Map<String,String>> partyKeyToNewRelCodeAndDescs;
		private RelationshipMerger(Map<Long, Map<String,String>> partyKeyToNewRelCodeAndDescs) {
			this.partyKeyToNewRelCodeAndDescs = partyKeyToNewRelCodeAndDescs;
		}
		
		//adds a grid row for each remaining relationship code/description of each party
		public void addRelationshipsToNewParties(CasePartiesGridDataStore store) {
			PartyService ps = ServiceLocator.getPartyService();
			List<Map<String,Object>> newRecords = new ArrayList<Map<String,Object>>();
			for (Map.Entry<Long, Map<String,String>> entry : partyKeyToNewRelCodeAndDescs.entrySet()) {
				Long partyKey = entry.getKey();
				// One party lookup per key; each remaining code then gives its own grid row, so a
				// party with two codes gets two rows.
				Party party = ps.getParty(partyKey.longValue(),false); 
				for (Map.Entry<String,String> relCodeToDesc : entry.getValue().entrySet()) {
					String relCode = relCodeToDesc.getKey();
					String relDesc = relCodeToDesc.getValue();
					Map<String,Object> rowData = store.createRowData(party, relCode, relDesc);
					newRecords.add(rowData);
				}
			}
			store.addRecords(newRecords);
		}
		
		public boolean visitRow(Map<String, Object> rowData) {
			// Rows are matched to parties by the PARTY.PARTY_RK value, which must be a Long.
			Long key = (Long) rowData.get("PARTY.PARTY_RK");
			Map<String,String> newRelCodeToDesc = partyKeyToNewRelCodeAndDescs.get(key);
			if (newRelCodeToDesc != null) {
				//so add new relationship to the party...
				String curRelCode = (String) rowData.get("TEMP.PARTY.RELATIONSHIP");
				String curRelDesc = (String) rowData.get("TEMP.PARTY.RELATIONSHIP.DESCRIPTION");
				for (Iterator<Map.Entry<String,String>> i = newRelCodeToDesc.entrySet().iterator(); i.hasNext(); ) {
					Map.Entry<String,String> entry = i.next();
					String newRelCode = entry.getKey();
					String newRelDesc = entry.getValue();
					// A row holds a single relationship code; a matching code merges its
					// description into the row and is removed so it is not added again as a new
					// row.
					if (newRelCode.equals(curRelCode)) {
						//this party already has the relationship
						//just add in the new description params.
						if (!StringUtils.isEmpty(newRelDesc)) {
							// An empty current description is replaced rather than joined,
							// avoiding a leading comma.
							if (!StringUtils.isEmpty(curRelDesc))
								newRelDesc = concatDescriptions(curRelDesc, newRelDesc);
							rowData.put("TEMP.PARTY.RELATIONSHIP.DESCRIPTION", newRelDesc);
						}
						i.remove();
					}
				}
			}
			// Always returns false, presumably letting iteration continue over every row.
			return false;
		}
	}

	/**
	 * The add button: the incidents of the request's incidentKey values are added to the incidents
	 * grid of the editable case page uiContextId (where that grid was drawn), and join the case when
	 * it is saved (CaseActionModel), their parties to its parties grid; the dialog then searches again.
	 */
	public ActionForward add(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		UIContext uiContext = WebCPBServiceLocator.getCPBRuntimeService().getUIContext(
				request.getParameter("uiContextId"), request);
		String[] incidentKeys = request.getParameterValues("incidentKey");
		if (getSearchCapability().isCurrentUserCapable() && incidentKeys != null && uiContext != null
				&& AbstractEntityRelationshipGridComponent.getState(uiContext, request.getParameter("gridName")) != null
				&& !AbstractEntityActionModel.isReadOnly(uiContext)) {
			List<Long> keys = new ArrayList<Long>();
			for (String key : incidentKeys) {
				keys.add(Long.valueOf(key));
			}
			List<Incident> incidents = incidentService.getEntities(keys, true);
			Screen screen = uiContext.getUIDefinition().getScreenByID(uiContext.getScreenID());
			CaseIncidentsGridDataStore.getOrCreate(uiContext, screen, true).addRecordsForIncidents(incidents, uiContext);
			for (DataGrid grid : screen.getDataGrids()) {
				if (grid.getDataStore() instanceof CasePartiesGridDataStore) {
					copyIncidentPartyRelationshipsToCase(keys, (CasePartiesGridDataStore) grid.getDataStore(), uiContext);
				}
			}
			getCPBMessages(request).addInfo(AppProperties.getMessage("case.incidentsAdded.fmt.txt", incidents.size()));
		}
		return search(mapping, form, request, response);
	}

    @Override
    protected void resetPerformSearch(SearchForm searchForm)
    {
        searchForm.setPerformSearch(searchService.getSearchIncidentsAutomatically());
    }
}
