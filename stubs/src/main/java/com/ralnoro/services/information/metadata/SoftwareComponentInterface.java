/* Stand-in for the platform's software component: an installed application and its property sets. */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.List;

import com.ralnoro.services.ServiceException;

public interface SoftwareComponentInterface extends MetadataInterface {

    /** The property sets, as {@link PropertySetInterface} items. */
    @SuppressWarnings("rawtypes")
    List getPropertySets() throws ServiceException, RemoteException;
}
