/*
 * Expression function that tests whether the current user holds a role by walking the granted
 * authorities returned for the current security context. An AuthorizationHelper is built on each
 * call and asked for the roles of the context SecurityUtil supplies. The result is true when any
 * authority string equals the argument's text.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.svcs.authorization.client.AuthorizationHelper;

import org.apache.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;

@FunctionDescription("Tells whether the signed-in user holds the role.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "role", type = "String", description = "The name of the role.") })
@FunctionExamples(@FunctionExample(description = "Shows a field to administrators only.", code = "  <field name='CASE.X_AUDIT_TXT' enabled=\"IsUserInRole('ROLE_ADMIN')\" />\n"))
public class IsUserInRole extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsUserInRole.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly one argument is required; a null array or any other count throws.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("IsUserInRole requires 1 parameter, the name of the role");
		}
		boolean holder = false;
		// A new helper is created on each evaluation, with null as its constructor argument. The
		// roles come from the current security context, not from a list kept by this class.
		for (GrantedAuthority role : new AuthorizationHelper(null).getRolesForContext(SecurityUtil.getCurrentSecurityContext())) {
			// The compound OR keeps a found match true while the loop visits every remaining
			// authority. The comparison is exact String.equals, so 'role_admin' does not match
			// 'ROLE_ADMIN'.
			holder |= role.getAuthority().equals(String.valueOf(args[0]));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("in role %s: %s", args[0], holder));
		}
		return Boolean.valueOf(holder);
	}

	public int getArgumentCount() {
		return 1;
	}
}
