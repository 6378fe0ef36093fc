/*
 * Checks what the Spring context's start registered: the runtime service, seven UI definition
 * types under their keys, the screen components and component definitions, and every concrete
 * function class. The component list is compared with a fixed set, so the assertion names which
 * ones the start lets through and which it leaves out. A second test lists the qualified variable
 * names that a case screen exposes, and those that a single-row dialog adds for its parent screen.
 */
package com.ralnoro.solutions.casemgmt.cpb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solutions.casemgmt.cpb.function.GetLabel;
import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.CPBRuntimeService;
import com.ralnoro.solutions.cpb.runtime.VariableDefinition;
import com.ralnoro.solutions.cpb.runtime.component.ComponentDefinition;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponentRegistry;
import com.ralnoro.solutions.cpb.services.CPBServiceLocator;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The start's registration (ECMRegistry): the UI definition types, the screen components that the
 * financial-item, e-file and report types let through with the licence stand-in refusing, the component
 * definitions and the functions; the variables the types' screens may name.
 */
public class UIDefinitionTypesTest extends DataLayerTestBase {

	/** The names of the screen components that ECMRegistry instantiates, and of the component definitions. */
	private static final String[] COMPONENTS = { "EntityEventGrid", "CaseIncidentsGrid", "CasePartiesGrid", "EFileReportsGrid",
			"EFiling", "EFilingHistory", "FileEditor", "FinancialItemsGrid", "GenerateEFileButton", "GenericEntityGrid",
			"IdenticalPartiesGrid", "IFrameComponent", "ImageComponent", "IncidentCaseLink", "IncidentPartiesGrid", "LabelComponent",
			"LinkedCasesGrid", "LinkedPartiesGrid", "LinkedPartyDropdown", "LinkToDirectiveComponent", "PartyEntitiesGrid",
			"PartyRelationshipSelector", "ReportEFileLink", "ReportParentLink", "ReportsGrid", "SARSuspect", "SelectableDataGrid",
			"ToDoListGrid", "TypeAheadComponent", "WorkflowAdminComponent", "WorkflowGrid", "Comments", "EnhancedPartyRelationshipGrid",
			"ButtonComponent" }, DEFINITIONS = { "IFrameComponent", "CasePartiesGrid", "IncidentPartiesGrid", "LinkedPartiesGrid",
			"EnhancedPartyRelationshipGrid", "SelectableDataGrid", "WorkflowGrid" };

	/** The start of the Spring context registered the types, the components the refusing licence lets through, the definitions and the functions. */
	@Test
	public void theStartRegistersTheTypesTheComponentsOfFinancialItemEFileAndReportScreensTheDefinitionsAndTheFunctions() throws Exception {
		CPBRuntimeService runtime = CPBServiceLocator.getCPBRuntimeService();
		// The runtime must be the application's own service type.
		assertTrue(runtime instanceof AppCPBRuntimeService);
		// keys and types are parallel arrays: the type at index i is expected under the key at
		// index i.
		String[] keys = { "case", "incident", "party", "financialItem", "report", "efile", "viewer" };
		Class<?>[] types = { CaseUIDefinitionType.class, IncidentUIDefinitionType.class, PartyUIDefinitionType.class,
				FinancialItemUIDefinitionType.class, ReportUIDefinitionType.class, EFileUIDefinitionType.class, GenericViewerUIDefinitionType.class };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], types[i], runtime.getUIDefinitionType(keys[i]).getClass());
		}
		// Only the names from COMPONENTS that the registry returns are collected, so names outside
		// that array are never checked.
		Set<String> registered = new TreeSet<String>();
		for (String name : COMPONENTS) {
			if (ScreenComponentRegistry.getComponent(name) != null) {
				registered.add(name);
			}
		}
		// Twenty-one of the thirty-four names are expected; the other thirteen, including the
		// party, incident and financial-item grids, must be absent.
		assertEquals(new TreeSet<String>(Arrays.asList("ButtonComponent", "Comments", "EFileReportsGrid", "EFiling", "EFilingHistory",
				"EntityEventGrid", "FileEditor", "GenerateEFileButton", "GenericEntityGrid", "IFrameComponent", "ImageComponent", "LabelComponent",
				"LinkToDirectiveComponent", "ReportEFileLink", "ReportParentLink", "ReportsGrid", "SARSuspect", "SelectableDataGrid",
				"TypeAheadComponent", "WorkflowAdminComponent", "WorkflowGrid")), registered);
		for (String name : DEFINITIONS) {
			// Each definition is registered under its own component name.
			assertEquals(name, ComponentDefinition.get(name).getComponentName());
		}
		// every function class of the application, each registered under its name
		File folder = new File(GetLabel.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		for (File file : FileUtils.listFiles(new File(folder, "com/ralnoro/solutions/casemgmt/cpb/function"), new String[] { "class" }, true)) {
			// Turns a path relative to that folder into a class name, for example
			// com/ralnoro/.../GetLabel.class into com.ralnoro....GetLabel.
			String name = file.getPath().substring(folder.getPath().length() + 1).replace(".class", "").replace(File.separatorChar, '.');
			Class<?> type = Class.forName(name);
			// Abstract classes and nested classes, whose file names contain "$", are skipped;
			// every other Function class must be registered under its simple name as exactly that
			// class.
			if (Function.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers()) && !name.contains("$")) {
				assertEquals(name, type, Function.getFunction(type.getSimpleName()).getClass());
			}
		}
	}

	@Test
	public void screensNameTheEntityFieldsAndARowDialogAlsoThoseOfItsParentScreen() {
		AppUIDefinitionType caseType = new CaseUIDefinitionType();
		// A clone set to single row stands for the dialog of a grid row, while the original stays
		// a whole screen.
		AppUIDefinitionType rowType = (AppUIDefinitionType) caseType.clone();
		rowType.setSingleRow(true);

		Set<String> names = names(caseType);
		assertTrue(names.containsAll(Arrays.asList("CASE.CASE_ID", "CASE.CASE_RK", "CASE.X_REGION")));
		// A whole screen exposes no PARENT names; the row dialog adds them for the parent screen's
		// fields.
		assertFalse(names.contains("PARENT.CASE.CASE_ID"));
		assertTrue(names(rowType).containsAll(Arrays.asList("CASE.X_REGION", "PARENT.CASE.X_REGION")));
		// The generic viewer type defines no variables at all.
		assertTrue(names(new GenericViewerUIDefinitionType()).isEmpty());
	}

	/**
	 * Collects the qualified names of a type's variables; a HashSet is enough because the
	 * assertions only test membership.
	 */
	private static Set<String> names(AppUIDefinitionType type) {
		Set<String> names = new HashSet<String>();
		for (VariableDefinition variable : type.getVariableDefinitions()) {
			names.add(variable.getQualifiedName());
		}
		return names;
	}
}
