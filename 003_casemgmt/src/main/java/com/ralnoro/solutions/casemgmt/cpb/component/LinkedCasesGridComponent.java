/*
 * Builds a grid of the cases reachable from the case in two hops: from the case to each of its
 * parties, then from each party to every case that party is related to. The keys collect in an
 * ordered set, and the case service loads them as entities, which EntityGridDataStore turns into
 * rows.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The LinkedCasesGrid component: the other cases that share a party with the case.
 */
public class LinkedCasesGridComponent extends AbstractEntityRelationshipGridComponent {

	public static final String COMPONENT_NAME = "LinkedCasesGrid";

	public LinkedCasesGridComponent() {
		super(COMPONENT_NAME, "sas-ecm/components/LinkedCasesGrid");
	}

	@Override
	protected DataStore createDataStore(DataGridRenderContext rc) throws EvaluationException {
		return new EntityGridDataStore(rc.getDataGrid(), rc.getScreen()) {
			@Override
			protected List<? extends BaseEntity> getEntities(UIContext uiContext) throws EvaluationException {
				Long caseKey = EntityGridDataStore.getKey(uiContext, DBField.CASE_CASE_RK);
				// A LinkedHashSet drops a case reached through several parties and keeps the order
				// in which cases are first seen; for example, parties P1 and P2 both on case 9 add
				// 9 once.
				Set<Long> caseKeys = new LinkedHashSet<Long>();
				if (caseKey != null) {
					for (EntityRelationship party : ServiceLocator.getCaseService().getCasePartyRelationships(caseKey)) {
						for (EntityRelationship linkedCase : ServiceLocator.getPartyService().getCasePartyRelationships(party.getEntityKey())) {
							caseKeys.add(linkedCase.getEntityKey());
						}
					}
					// The walk can reach the case itself again through its own parties, so its key
					// is removed after the loops.
					caseKeys.remove(caseKey);
				}
				return ServiceLocator.getCaseService().getEntities(caseKeys, true);
			}
		};
	}
}
