/*
 * Evaluates the user, group, role and capability functions and compares them with expectations
 * rebuilt from classpath property files. users.properties maps each user id to comma-separated
 * authorities, where group membership is an entry "GROUP_" plus the group name. Display names, a
 * group setting and the capabilities of each group come from the other files. Tests that depend on
 * specific authorities replace the signed-in authentication through signIn. Functions that return
 * user maps are compared by their keys as ordered lists, so they are expected to be sorted by user
 * id.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The user, security and licence functions, with the users and groups of the sign-in stand-in
 * (users.properties) and their display names (user-display-names.properties).
 */
public class UserSecurityFunctionsTest extends SignedInFunctionTestBase {

	/**
	 * Replaces the authentication in Spring Security's context holder with a token holding this
	 * user id, an empty password and exactly these authorities.
	 */
	private void signIn(String userId, String... authorities) {
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(userId, "",
				AuthorityUtils.createAuthorityList(authorities)));
	}

	/** The users of the sign-in stand-in in one of the groups, sorted. */
	private static List<String> membersOf(String... groups) throws Exception {
		// A user counts as a member when one comma-separated entry of its value equals "GROUP_"
		// plus the trimmed group name; trimming lets callers pass a setting such as "a, b" after
		// splitting it.
		Properties users = load("users.properties");
		// The TreeSet adds a user who is in two of the groups only once, and it sorts the result
		// the same way the functions are expected to.
		Set<String> members = new TreeSet<String>();
		for (String userId : users.stringPropertyNames()) {
			for (String group : groups) {
				if (Arrays.asList(users.getProperty(userId).split(",")).contains("GROUP_" + group.trim())) {
					members.add(userId);
				}
			}
		}
		return new ArrayList<String>(members);
	}

	/**
	 * Keeps the keys in the map's own iteration order, which is the order the assertions compare.
	 */
	private static List<Object> keys(Object labelValues) {
		return new ArrayList<Object>(((Map<?, ?>) labelValues).keySet());
	}

	@Test
	public void getUserIdIsTheSignedInUser() throws Exception {
		assertEquals(user, evaluate("GetUserId()"));
	}

	@Test
	public void getUserIdsListsTheUsersOfTheSignIn() throws Exception {
		// All user ids from users.properties, sorted.
		assertEquals(new ArrayList<String>(new TreeSet<String>(load("users.properties").stringPropertyNames())), evaluate("GetUserIds()"));
	}

	@Test
	public void getUsersShowsEachUserByDisplayName() throws Exception {
		Map<?, ?> users = (Map<?, ?>) evaluate("GetUsers()");

		// The map's keys are the same sorted ids as GetUserIds, and each value is the user's
		// display name.
		assertEquals(evaluate("GetUserIds()"), keys(users));
		assertEquals(load("user-display-names.properties").getProperty("caseuser"), users.get("caseuser"));
	}

	@Test
	public void getUsersByGroupOrRoleJoinsTheMembersOfEachGroup() throws Exception {
		// Both groups are passed in one comma-separated string; the expected result is the sorted
		// union of their members.
		assertEquals(membersOf("Ent Case Mgmt Users", "Other Users"), keys(evaluate("GetUsersByGroupOrRole('Ent Case Mgmt Users,Other Users')")));
	}

	@Test
	public void getUsersForConfigurationTakesTheGroupsFromTheSetting() throws Exception {
		// The groups come from the same setting that the function is given by name; membersOf
		// trims each split part.
		String groups = load("metadata.properties").getProperty("Reassign.Case.User.Group.Or.Role");

		assertEquals(membersOf(groups.split(",")), keys(evaluate("GetUsersForConfiguration('Reassign.Case.User.Group.Or.Role')")));
	}

	@Test
	public void getUsersForTypeCatSubcatAddsTheMembersOfTheGroupsGrantedIt() throws Exception {
		// Grants Other Users the ALERT type at every category and subcategory; TIP receives no
		// such grant.
		grant("Other Users", "INCIDENT", "ALERT", null, null);
		List<Object> tipUsers = keys(evaluate("GetUsersForTypeCatSubcat('INCIDENT', 'TIP', 'EXT', null)"));
		List<Object> alertUsers = keys(evaluate("GetUsersForTypeCatSubcat('INCIDENT', 'ALERT', 'EXT', null)"));

		Set<Object> expected = new TreeSet<Object>(tipUsers);
		expected.addAll(membersOf("Other Users"));
		// This shows that the TIP list does not already contain every Other Users member, so the
		// equality below proves that the grant added them.
		assertFalse(tipUsers.containsAll(membersOf("Other Users")));
		assertEquals(new ArrayList<Object>(expected), alertUsers);
	}

	@Test
	public void getUsersWithAccessToEntitiesKeepsTheMembersOfAGroupOfEach() throws Exception {
		// The first incident is visible to both groups, while the second is visible only to Other
		// Users.
		long first = insert("INCIDENT", "incident_id", user + "-1");
		long second = insert("INCIDENT", "incident_id", user + "-2");
		for (String groupName : new String[] { "Ent Case Mgmt Users", "Other Users" }) {
			jdbc.update("insert into casemgmt.INCIDENT_X_USER_GROUP values (?, ?)", first, groupName);
		}
		jdbc.update("insert into casemgmt.INCIDENT_X_USER_GROUP values (?, ?)", second, "Other Users");
		context.setValue("TEMP.KEYS", Arrays.asList(first, second));

		// With both keys only the users with access to each entity remain, here the Other Users
		// members; the single key passed as a string yields the members of both groups.
		assertEquals(membersOf("Other Users"), keys(evaluate("GetUsersWithAccessToEntities('INCIDENT', TEMP.KEYS)")));
		assertEquals(membersOf("Ent Case Mgmt Users", "Other Users"), keys(evaluate("GetUsersWithAccessToEntities('INCIDENT', '" + first + "')")));
	}

	@Test
	public void getCurrentUserGroupsListsTheGroupsSorted() throws Exception {
		// The "GROUP_" prefix is removed from the group authorities, ROLE_ADMIN is not a group,
		// and the sorted result puts "A " plus group first.
		signIn(user, "GROUP_" + group, "GROUP_A " + group, "ROLE_ADMIN");

		assertEquals(Arrays.asList("A " + group, group), evaluate("GetCurrentUserGroups()"));
	}

	@Test
	public void isUserInGroupChecksTheSignedInUsersGroups() throws Exception {
		// No signIn here, so the user comes from the base setup, which is in its own group but not
		// in Ent Case Mgmt Users.
		assertEquals(Boolean.TRUE, evaluate("IsUserInGroup('" + group + "')"));
		assertEquals(Boolean.FALSE, evaluate("IsUserInGroup('Ent Case Mgmt Users')"));
	}

	@Test
	public void isUserInRoleChecksTheRolesButNotTheGroups() throws Exception {
		signIn(user, "GROUP_" + group, "ROLE_ADMIN");

		assertEquals(Boolean.TRUE, evaluate("IsUserInRole('ROLE_ADMIN')"));
		// The user holds this group authority, yet IsUserInRole must not count it as a role.
		assertEquals(Boolean.FALSE, evaluate("IsUserInRole('GROUP_" + group + "')"));
	}

	/** The capabilities that capabilities.properties grants the group. */
	private static Set<String> grantedTo(String group) throws Exception {
		Set<String> capabilities = new HashSet<String>();
		// Splits the group's entry on commas and trims each capability name.
		for (String capability : load("capabilities.properties").getProperty("GROUP_" + group).split(",")) {
			capabilities.add(capability.trim());
		}
		return capabilities;
	}

	@Test
	public void isCapableChecksTheCapabilitiesOfTheUsersGroupsAndRefusesAnUnknownOne() throws Exception {
		signIn("caseuser", "GROUP_Ent Case Mgmt Users");
		Set<String> granted = grantedTo("Ent Case Mgmt Users");

		// Expectations are read from capabilities.properties, so the test holds whatever the file
		// grants; an unknown name must throw EvaluationException rather than return false.
		assertEquals(granted.contains("Create_Case"), evaluate("IsCapable('Create_Case')"));
		assertEquals(granted.contains("Reassign_Any_Case"), evaluate("IsCapable('Reassign_Any_Case')"));
		try {
			evaluate("IsCapable('Fly')");
			fail("an unknown capability was accepted");
		} catch (EvaluationException expected) {
		}
	}

	@Test
	public void hasCapabilitiesNeedsEveryOne() throws Exception {
		signIn("caseuser", "GROUP_Ent Case Mgmt Users");
		Set<String> granted = grantedTo("Ent Case Mgmt Users");

		// One list has a space after the comma and the other does not; both must parse, and the
		// result is true only when every capability is granted.
		assertEquals(granted.containsAll(Arrays.asList("Edit_Incident", "Add_Incident_To_Case")),
				evaluate("HasCapabilities('Edit_Incident, Add_Incident_To_Case')"));
		assertEquals(granted.containsAll(Arrays.asList("Create_Case", "Edit_Any_Closed_Case")),
				evaluate("HasCapabilities('Create_Case,Edit_Any_Closed_Case')"));
	}
}
