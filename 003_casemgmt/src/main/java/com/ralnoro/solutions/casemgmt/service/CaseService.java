package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.Case;

/**
 * The Case service.
 */
public interface CaseService extends EntityServiceInterface<Case> {
}
