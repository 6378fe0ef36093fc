package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.Report;

/**
 * The Report service.
 */
public interface ReportService extends EntityServiceInterface<Report> {
}
