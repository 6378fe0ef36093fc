/* Stand-in for the platform's information service: finds metadata objects by path or filter for a user. */
package com.ralnoro.services.information;

import java.rmi.RemoteException;
import java.util.List;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserContextInterface;

public interface InformationServiceInterface {

    /** The object at that path, or null. */
    MetadataInterface getObjectByPath(UserContextInterface user, PathUrl path) throws ServiceException, RemoteException;

    @SuppressWarnings("rawtypes")
    List search(UserContextInterface user, Filter filter) throws ServiceException, RemoteException;
}
