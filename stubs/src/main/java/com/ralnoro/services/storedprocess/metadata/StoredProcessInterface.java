/* Stand-in for the platform's stored process metadata: a stored process registered in the metadata server, which makes the service objects that run it. */
package com.ralnoro.services.storedprocess.metadata;

import java.rmi.RemoteException;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;

public interface StoredProcessInterface extends MetadataInterface {

    /** A new service object ({@link com.ralnoro.services.storedprocess.StoredProcess2Interface}) for one run. */
    Object newServiceObject() throws ServiceException, RemoteException;
}
