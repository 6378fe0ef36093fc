/* Stand-in for the platform's information service: answers from one metadata server; every user sees all its objects. */
package com.ralnoro.services.information;

import java.util.List;

import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.MetadataObject;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserContextInterface;

public class InformationService implements InformationServiceInterface {

    private final MetadataServer server;

    public InformationService(MetadataServer server) {
        this.server = server;
    }

    @Override
    public MetadataInterface getObjectByPath(UserContextInterface user, PathUrl path) {
        return server.getObjectByPath(path);
    }

    @Override
    public List<MetadataObject> search(UserContextInterface user, Filter filter) {
        return server.search(filter);
    }
}
