/*
 * Builds one row for each relationship that another party has to a case it shares with the party.
 * buildData walks from the party to its cases through the party service, then to each case's party
 * relationships through the case service. It loads each other party and hands it, with the
 * relationship's type code and description, to createRowData of the CasePartiesGridDataStore,
 * which is set up with EntityType.CASE.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Party;
import com.ralnoro.solutions.casemgmt.service.PartyService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The LinkedPartiesGrid component: the parties linked to the party through a case they share, one
 * row per relationship of such a party to the shared case.
 */
public class LinkedPartiesGridComponent extends AbstractPartyRelationshipGridComponent {

	public static final String COMPONENT_NAME = "LinkedPartiesGrid";

	public LinkedPartiesGridComponent() {
		super(COMPONENT_NAME, "sas-ecm/components/LinkedPartiesGrid");
	}

	@Override
	protected EntityType getParentType(UIContext uiContext) {
		// The parent is the party whose key buildData reads, while the rows come from the
		// relationships of that party's cases.
		return EntityType.PARTY;
	}

	@Override
	protected DataStore createDataStore(DataGridRenderContext rc) {
		return new CasePartiesGridDataStore(rc, EntityType.CASE) {
			@Override
			protected List<Map<String, Object>> buildData(UIContext uiContext) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				Long partyKey = EntityGridDataStore.getKey(uiContext, DBField.PARTY_PARTY_RK);
				// Without a saved party key there are no cases to walk, so the grid is empty.
				if (partyKey == null) {
					return rows;
				}
				PartyService partyService = ServiceLocator.getPartyService();
				for (EntityRelationship caseRelationship : partyService.getCasePartyRelationships(partyKey)) {
					for (EntityRelationship relationship : ServiceLocator.getCaseService()
							.getCasePartyRelationships(caseRelationship.getEntityKey())) {
						// The party's own relationships are skipped. A party linked through two
						// shared cases, or related twice to one case, gives a row each time.
						Party party = partyKey.equals(relationship.getEntityKey()) ? null
								: partyService.getParty(relationship.getEntityKey().longValue(), true);
						if (party != null) {
							rows.add(createRowData(party, relationship.getRelationshipTypeCode(),
									relationship.getRelationshipDescription()));
						}
					}
				}
				return rows;
			}
		};
	}
}
