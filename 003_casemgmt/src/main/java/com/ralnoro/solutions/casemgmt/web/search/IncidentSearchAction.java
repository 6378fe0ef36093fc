/*
 * Reuses the whole request flow of the case search page for incidents, overriding only the hooks
 * that name the page, give its title, load its entities and build its model.
 */
package com.ralnoro.solutions.casemgmt.web.search;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.domain.IncidentSearchGridSortInfo;
import com.ralnoro.solutions.casemgmt.service.EntityServiceInterface;
import com.ralnoro.solutions.casemgmt.service.SearchService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.web.menu.PopupMenuType;

/**
 * The incident search page (IncidentSearch.do): the case search's page over the incidents, with the
 * columns of the case-incidents dialog and the incidents' popup menu.
 */
public class IncidentSearchAction extends CaseSearchAction {

	@Override
	protected String getName() {
		// Gives incidentSearchModel, incidentSearchForm and incidentSearchResults, so incident
		// search state is kept apart from the case search's in the same session.
		return "incidentSearch";
	}

	@Override
	protected String getTitleKey() {
		return "search.incidents.title.txt";
	}

	@Override
	protected EntityServiceInterface<? extends BaseEntity> getService() {
		return ServiceLocator.getIncidentService();
	}

	@Override
	protected SearchModel<? extends BaseEntity> createModel() {
		SearchService searchService = ServiceLocator.getSearchService();
		// Unlike the case page's fixed fields, the criteria and result columns come from the
		// search service's configuration; the model and getService use the same incident service.
		return new SearchModel<Incident>(new SearchContext(searchService.getIncidentSearchFilterColumns(),
				searchService.getIncidentSearchResultColumns(), new IncidentSearchGridSortInfo()), PopupMenuType.INCIDENT,
				ServiceLocator.getIncidentService());
	}
}
