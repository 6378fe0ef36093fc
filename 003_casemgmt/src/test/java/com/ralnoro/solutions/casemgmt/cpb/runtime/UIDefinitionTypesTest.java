package com.ralnoro.solutions.casemgmt.cpb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.VariableDefinition;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The UI definition types: the components they allow decide, with the licence stand-in refusing,
 * which of ECMRegistry's screen components are registered; the variables their screens may name.
 */
public class UIDefinitionTypesTest extends DataLayerTestBase {

	/** The names of the application's components that ECMRegistry instantiates. */
	private static final String[] COMPONENTS = { "EntityEventGrid", "CaseIncidentsGrid", "CasePartiesGrid", "EFileReportsGrid",
			"EFiling", "EFilingHistory", "FileEditor", "FinancialItemsGrid", "GenerateEFileButton", "GenericEntityGrid",
			"IdenticalPartiesGrid", "IncidentCaseLink", "IncidentPartiesGrid", "LinkedCasesGrid", "LinkedPartiesGrid",
			"LinkedPartyDropdown", "PartyEntitiesGrid", "PartyRelationshipSelector", "ReportEFileLink", "ReportParentLink",
			"ReportsGrid", "SARSuspect", "SelectableDataGrid", "ToDoListGrid", "WorkflowGrid", "EnhancedPartyRelationshipGrid" };

	@Test
	public void withoutTheLicenceOnlyComponentsOfFinancialItemEFileAndReportScreensAreRegistered() {
		AppUIDefinitionType[] types = { new FinancialItemUIDefinitionType(), new EFileUIDefinitionType(), new ReportUIDefinitionType() };
		Set<String> registered = new TreeSet<String>();
		for (String name : COMPONENTS) {
			boolean allowed = ServiceLocator.getLicense().includesCaseManagement();
			for (AppUIDefinitionType type : types) {
				allowed = allowed || type.isScreenComponentAllowed(name);
			}
			if (allowed) {
				registered.add(name);
			}
		}
		assertEquals(new TreeSet<String>(Arrays.asList("EFileReportsGrid", "EFiling", "EFilingHistory", "EntityEventGrid", "FileEditor",
				"GenerateEFileButton", "GenericEntityGrid", "ReportEFileLink", "ReportParentLink", "ReportsGrid", "SARSuspect",
				"SelectableDataGrid", "WorkflowGrid")), registered);
	}

	@Test
	public void eachTypeAllowsTheComponentsOfItsScreensAndTheFrameworksOwn() {
		assertTrue(new CaseUIDefinitionType().isScreenComponentAllowed("CasePartiesGrid"));
		assertFalse(new CaseUIDefinitionType().isScreenComponentAllowed("PartyEntitiesGrid"));
		assertTrue(new PartyUIDefinitionType().isScreenComponentAllowed("PartyEntitiesGrid"));
		assertTrue(new IncidentUIDefinitionType().isScreenComponentAllowed("IncidentCaseLink"));
		assertTrue(new GenericViewerUIDefinitionType().isScreenComponentAllowed("ToDoListGrid"));
		assertTrue(new GenericViewerUIDefinitionType().isScreenComponentAllowed("LabelComponent"));
	}

	@Test
	public void screensNameTheEntityFieldsAndARowDialogAlsoThoseOfItsParentScreen() {
		AppUIDefinitionType caseType = new CaseUIDefinitionType();
		AppUIDefinitionType rowType = (AppUIDefinitionType) caseType.clone();
		rowType.setSingleRow(true);

		Set<String> names = names(caseType);
		assertTrue(names.containsAll(Arrays.asList("CASE.CASE_ID", "CASE.CASE_RK", "CASE.X_REGION")));
		assertFalse(names.contains("PARENT.CASE.CASE_ID"));
		assertTrue(names(rowType).containsAll(Arrays.asList("CASE.X_REGION", "PARENT.CASE.X_REGION")));
		assertTrue(names(new GenericViewerUIDefinitionType()).isEmpty());
	}

	private static Set<String> names(AppUIDefinitionType type) {
		Set<String> names = new HashSet<String>();
		for (VariableDefinition variable : type.getVariableDefinitions()) {
			names.add(variable.getQualifiedName());
		}
		return names;
	}
}
