package com.ralnoro.solutions.casemgmt.cpb.web.datagrid.sorter;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.FieldParameters;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridColumnSorter;

import java.text.Collator;

/**
 * The sorter "refTableSorter": orders codes of the reference table given by the parameter
 * "referenceTable" by their display values (a code the table lacks by itself); empty cells first.
 */
public class ReferenceTableDataGridColumnSorter implements DataGridColumnSorter {

	private final String referenceTable;

	public ReferenceTableDataGridColumnSorter(FieldParameters params) {
		this.referenceTable = params.getStringValue("referenceTable", null);
	}

	public int compare(Object code1, Object code2) {
		String label1 = getDisplayValue(code1);
		String label2 = getDisplayValue(code2);
		if (label1 == null || label2 == null) {
			// A label is null only for a null code, so null cells sort before every code and two
			// of them compare equal.
			return label1 == null ? (label2 == null ? 0 : -1) : 1;
		}
		// The collator of the default locale orders by that locale's rules, not by char values.
		return Collator.getInstance().compare(label1, label2);
	}

	private String getDisplayValue(Object code) {
		if (code == null) {
			return null;
		}
		// Without the "referenceTable" parameter, every code sorts by its own text.
		String label = referenceTable == null ? null
				: ServiceLocator.getReferenceTableService().getReferenceTableValue(referenceTable, code.toString());
		return label != null ? label : code.toString();
	}
}
