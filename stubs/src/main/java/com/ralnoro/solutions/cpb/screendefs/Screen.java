/* Stand-in for the screen framework: a screen of a UI definition: its fields and data grids in order, initialisers and validations. */
package com.ralnoro.solutions.cpb.screendefs;

import java.util.ArrayList;
import java.util.List;

public class Screen {
	private final String id;
	private final List<Object> items = new ArrayList<Object>();
	private final List<String[]> initializers = new ArrayList<String[]>();
	private final List<String[]> validations = new ArrayList<String[]>();

	public Screen(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	/** Adds a Field or a DataGrid. */
	public void addField(Object fieldOrGrid) {
		items.add(fieldOrGrid);
	}

	/** The index the next added field would get, that is the number of fields and grids. */
	public int getNextFieldIndex() {
		return items.size();
	}

	/** The Field or DataGrid at the index, or null when there is none there. */
	public Object getFieldByIndex(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public List<Field> getFields() {
		List<Field> fields = new ArrayList<Field>();
		for (Object item : items) {
			if (item instanceof Field) {
				fields.add((Field) item);
			}
		}
		return fields;
	}

	public List<DataGrid> getDataGrids() {
		List<DataGrid> grids = new ArrayList<DataGrid>();
		for (Object item : items) {
			if (item instanceof DataGrid) {
				grids.add((DataGrid) item);
			}
		}
		return grids;
	}

	public DataGrid getDataGrid(String name) {
		for (DataGrid grid : getDataGrids()) {
			if (grid.getName().equals(name)) {
				return grid;
			}
		}
		return null;
	}

	/** Pairs {variable name, expression} set in order when the screen is initialised. */
	public List<String[]> getInitializers() {
		return initializers;
	}

	/** Pairs {test expression, message key}: the key is reported when the test is not true. */
	public List<String[]> getValidations() {
		return validations;
	}
}
