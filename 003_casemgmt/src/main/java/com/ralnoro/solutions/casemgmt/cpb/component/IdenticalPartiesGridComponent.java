/*
 * Lists the parties that the party service reports as identical to the party whose key is in the
 * context. The anonymous store's getEntities reads the key from DBField.PARTY_PARTY_RK, asks the
 * service for the identical keys and loads those parties. EntityGridDataStore.buildData then turns
 * each party into a row map of its qualified fields.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.service.PartyService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The IdenticalPartiesGrid component: the other parties with the same full name as the party, possibly the same person.
 */
public class IdenticalPartiesGridComponent extends AbstractECMGridComponent {

	public static final String COMPONENT_NAME = "IdenticalPartiesGrid";

	public IdenticalPartiesGridComponent() {
		super(COMPONENT_NAME, "sas-ecm/components/IdenticalPartiesGrid");
	}

	@Override
	protected DataStore createDataStore(DataGridRenderContext rc) throws EvaluationException {
		return new EntityGridDataStore(rc.getDataGrid(), rc.getScreen()) {
			@Override
			protected List<? extends BaseEntity> getEntities(UIContext uiContext) throws EvaluationException {
				// A party not saved yet has no key, so there is nothing to compare it with: the
				// grid stays empty and the service is not called with null.
				Long partyKey = EntityGridDataStore.getKey(uiContext, DBField.PARTY_PARTY_RK);
				PartyService partyService = ServiceLocator.getPartyService();
				return partyKey == null ? new ArrayList<BaseEntity>()
						: partyService.getEntities(partyService.getIdenticalPartyKeys(partyKey), true);
			}
		};
	}
}
