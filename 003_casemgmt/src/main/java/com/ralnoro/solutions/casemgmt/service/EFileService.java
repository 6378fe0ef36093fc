package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EFile;

/**
 * The EFile service.
 */
public interface EFileService extends EntityServiceInterface<EFile> {
}
