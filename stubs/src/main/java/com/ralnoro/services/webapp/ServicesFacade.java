/* Stand-in for the platform's services facade: hands out the information service that the web application set up at start. */
package com.ralnoro.services.webapp;

import com.ralnoro.services.InitializationException;
import com.ralnoro.services.information.InformationServiceInterface;

public final class ServicesFacade {

    private static volatile InformationServiceInterface informationService;

    private ServicesFacade() {
    }

    public static void setInformationService(InformationServiceInterface service) {
        informationService = service;
    }

    /** The information service; fails when none has been set up. */
    public static InformationServiceInterface getInformationService() throws InitializationException {
        InformationServiceInterface service = informationService;
        if (service == null) {
            throw new InitializationException("The information service has not been set up");
        }
        return service;
    }
}
