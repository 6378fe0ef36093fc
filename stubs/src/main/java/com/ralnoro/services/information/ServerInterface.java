/* Stand-in for the platform's metadata server connection: searches the metadata objects of the installation. */
package com.ralnoro.services.information;

import java.rmi.RemoteException;
import java.util.List;

import com.ralnoro.services.ServiceException;

public interface ServerInterface {

    /** The objects that pass the filter, in the order the server holds them. */
    @SuppressWarnings("rawtypes")
    List search(Filter filter) throws ServiceException, RemoteException;

    /** Drops what the server has cached and reads the objects again. */
    void refreshAllData() throws ServiceException, RemoteException;
}
