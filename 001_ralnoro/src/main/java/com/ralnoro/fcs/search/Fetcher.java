package com.ralnoro.fcs.search;

import java.security.Principal;
import java.util.List;

/**
 * Base class for fetchers that get items from a REST
 * service or a similar source
 */
abstract class Fetcher {

    //this is simply slurped up by FetchAndIndexTask
    List itemList;
    
    //url of the next page of items; left null or empty when fetching should stop
    String nextUrl;

    /**
     * Specifics of interacting with the REST service resides in the subclass
     * which implements this method.
     * @param pullUrl url of the REST service.
     * @param appendCasTicket whether a CAS proxy ticket is appended to the REST service call.
     * @param items_property is the name of the top level property in the json returned 
     * from the REST call.  It houses all of the useful content of interest.
     * @param principal is a CAS principal which can be used with appendCasTicket.
     * @throws Exception if fetching or parsing fails.
     */
    abstract void fetch (String pullUrl,
                         boolean appendCasTicket,
                         String items_property,
                         Principal principal)
        throws Exception;
}
