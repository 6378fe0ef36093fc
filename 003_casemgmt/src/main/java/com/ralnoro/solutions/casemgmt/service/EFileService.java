package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EFile;

/**
 * The E-File service.
 */
public interface EFileService extends EntityServiceInterface<EFile> {

	/**
	 * @return the e-file with that key, or null (also when checkPermissions and none of the user's
	 *         groups may see it)
	 */
	EFile getEFile(long key, boolean checkPermissions);

	/**
	 * @return the largest number of reports that an e-file of the form may hold;
	 *         {@link Long#MAX_VALUE} when the form sets no limit
	 */
	long getMaxReportCount(Long formConfigRk);

	/**
	 * Saves the fields of the e-file (columns of its live row and user-defined fields) that differ
	 * from the stored ones; other values set on it are left out.
	 * @throws IllegalArgumentException when there is no such e-file (or, with checkPermissions,
	 *         none the user may see)
	 */
	void saveEFile(EFile efile, boolean checkPermissions);
}
