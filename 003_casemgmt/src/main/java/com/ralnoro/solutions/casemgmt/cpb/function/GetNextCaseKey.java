/*
 * Supplies a CPB expression function that hands out the next case key; all the work is inherited
 * from AbstractGetNextEntityKey, which this class only configures.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

@FunctionDescription("Returns a new key for a case, from its sequence.")
@FunctionReturnType("Long")
@FunctionExamples(@FunctionExample(description = "Gives a new case its key before the first save.", code = "  <set name=\"TEMP.NEW_KEY\" value=\"GetNextCaseKey()\" />\n"))
public class GetNextCaseKey extends AbstractGetNextEntityKey {
	/**
	 * Binding EntityType.CASE here selects which entity's sequence the inherited code draws from.
	 */
	public GetNextCaseKey() {
		super(EntityType.CASE);
	}
}
