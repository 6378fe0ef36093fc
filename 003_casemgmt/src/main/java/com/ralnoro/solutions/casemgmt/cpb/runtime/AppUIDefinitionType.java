package com.ralnoro.solutions.casemgmt.cpb.runtime;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.service.EntityServiceInterface;
import com.ralnoro.solutions.cpb.ObjectVariableDefinition;
import com.ralnoro.solutions.cpb.runtime.UIDefinitionType;
import com.ralnoro.solutions.cpb.runtime.VariableDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A kind of UI definition of the application: the variables its screens may name (the fields of its
 * entity, static and user-defined, read from the entity's service) and the screen components its
 * screens may use.
 */
public abstract class AppUIDefinitionType extends UIDefinitionType {

	/** The framework's own components, which every screen may use. */
	private static final List<String> BUILT_IN_COMPONENTS = Arrays.asList("ButtonComponent", "IFrameComponent",
			"ImageComponent", "LabelComponent", "LinkToDirectiveComponent", "TypeAheadComponent");

	private final EntityType entityType;
	/**
	 * The set starts with the built-in components, so every kind allows them. A subclass can only
	 * add names, and a repeated name is harmless.
	 */
	private final Set<String> allowedComponents = new HashSet<String>(BUILT_IN_COMPONENTS);
	private boolean singleRow;

	/**
	 * @param entityType the entity whose fields the screens name, or null for none
	 * @param components the application's components the screens may use
	 */
	protected AppUIDefinitionType(EntityType entityType, String... components) {
		this.entityType = entityType;
		// With no components given, only the built-ins are allowed.
		allowedComponents.addAll(Arrays.asList(components));
	}

	/**
	 * In single-row mode (the dialog editing one row of a grid) each field is one value, and the
	 * values of the screen holding the grid are named with the prefix "PARENT.".
	 */
	public void setSingleRow(boolean singleRow) {
		// This is read on each call to getVariableDefinitions, so it applies from the next call
		// on.
		this.singleRow = singleRow;
	}

	public boolean isScreenComponentAllowed(String componentName) {
		// The match is on the exact, case-sensitive component name.
		return allowedComponents.contains(componentName);
	}

	/** The fields of the entity type, read when asked so that user-defined fields added since count. */
	@Override
	public Collection<VariableDefinition> getVariableDefinitions() {
		// With no entity type, the screens name no fields.
		if (entityType == null) {
			return Collections.emptyList();
		}
		EntityServiceInterface<?> service = entityType.getService();
		List<VariableDefinition> variables = new ArrayList<VariableDefinition>();
		// The values are copied into a new list, so adding the user-defined fields does not touch
		// the service's map. Static fields come first.
		List<FieldDefinition> fields = new ArrayList<FieldDefinition>(service.getStaticFieldDefinitionMap().values());
		fields.addAll(service.getUserDefinedFieldDefinitionMap().values());
		for (FieldDefinition field : fields) {
			variables.add(new ObjectVariableDefinition(field.getQualifiedFieldName()));
			// A field named X also yields PARENT.X, so single-row mode doubles the list.
			if (singleRow) {
				variables.add(new ObjectVariableDefinition("PARENT." + field.getQualifiedFieldName()));
			}
		}
		return variables;
	}
}
