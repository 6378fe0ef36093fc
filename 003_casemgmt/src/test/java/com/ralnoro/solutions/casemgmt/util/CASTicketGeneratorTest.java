/*
 * Checks proxy tickets obtained through a TicketManager built on CASTicketGenerator. A CAS sign-in
 * is faked with a principal whose ticket source records each service and returns a numbered
 * ticket. The tests check caching, forced regeneration and how SecurityUtil appends a ticket to a
 * URL. A plain sign-in is checked to get no ticket and leave URLs unchanged.
 */
package com.ralnoro.solutions.casemgmt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.After;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.cas.authentication.CasAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

/**
 * Proxy tickets of the signed-in user, through a ticket manager as the HTTP data loaders keep one.
 */
public class CASTicketGeneratorTest {

	/**
	 * Services asked for a ticket, in order. JUnit makes a new instance per test, so the numbering
	 * starts at 1 each time.
	 */
	private final List<String> requested = new ArrayList<String>();

	private final TicketManager manager = new TicketManager(new CASTicketGenerator());

	@After
	public void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	public void aCasUserGetsOneProxyTicketPerServiceFromItsGrantingTicket() {
		signInThroughCas("caseuser", "PGT-42");

		String first = manager.getTicketFor("https://sso.example:8443/Workflow/rest/tasks?id=3");
		// The test expects this second URL on the same host and port to reuse the cached ticket
		// without a new request.
		String again = manager.getTicketFor("https://sso.example:8443/Workflow/other");
		// Forcing generation asks the principal again, so this is the second request and yields
		// PT2.
		String forced = manager.generateTicketFor("https://sso.example:8443/Workflow/other");

		assertEquals("PT1|PGT-42|https://sso.example:8443/Workflow/rest/tasks?id=3", first);
		assertEquals(first, again);
		assertEquals("PT2|PGT-42|https://sso.example:8443/Workflow/other", forced);
		assertEquals(2, requested.size());
		// The ticket goes into a ticket query parameter, URL-encoded: "|" as %7C, ":" as %3A and
		// "/" as %2F.
		assertEquals("https://sso.example:8443/Workflow/other?ticket=PT2%7CPGT-42%7Chttps%3A%2F%2Fsso.example%3A8443%2FWorkflow%2Fother",
				SecurityUtil.appendProxyTicketTo("https://sso.example:8443/Workflow/other", forced));
	}

	@Test
	public void aUserSignedInWithoutSingleSignOnGetsNoTicketAndUrlsStayAsTheyAre() {
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("caseuser", "",
				AuthorityUtils.createAuthorityList("GROUP_Ent Case Mgmt Users")));

		// A sign-in without a CAS token is expected to give a null ticket.
		String ticket = manager.getTicketFor("http://localhost:8080/SASEntCaseManagement/data?a=1");

		assertNull(ticket);
		// A null ticket leaves the URL exactly as given.
		assertEquals("http://localhost:8080/x?a=1", SecurityUtil.appendProxyTicketTo("http://localhost:8080/x?a=1", ticket));
	}

	private void signInThroughCas(String userId, String grantingTicket) {
		// The ticket source numbers its answers by the count of services requested so far and
		// echoes the granting ticket and service.
		AttributePrincipalImpl principal = new AttributePrincipalImpl(userId, grantingTicket, (pgt, service) -> {
			requested.add(service);
			return "PT" + requested.size() + "|" + pgt + "|" + service;
		});
		User details = new User(userId, "", AuthorityUtils.createAuthorityList("GROUP_Ent Case Mgmt Users"));
		// The CAS token carries the principal through its assertion, which is where the generator
		// gets the proxy tickets.
		SecurityContextHolder.getContext().setAuthentication(new CasAuthenticationToken("key", details, "ST-1",
				details.getAuthorities(), details, new AssertionImpl(principal)));
	}
}
