package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.Party;

/**
 * The Party service.
 */
public interface PartyService extends EntityServiceInterface<Party> {
}
