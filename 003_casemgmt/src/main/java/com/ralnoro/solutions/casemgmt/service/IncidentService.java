package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.Incident;

/**
 * The Incident service.
 */
public interface IncidentService extends EntityServiceInterface<Incident> {
}
