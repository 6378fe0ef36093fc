package com.ralnoro.fcs.search;

import java.security.Principal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Task for one data source of a document type.
 * This class works with a Fetcher to get and
 * then index items from REST services
 */
public final class FetchAndIndexTask implements Runnable {

    private static final Logger LOGGER =
        Logger.getLogger (FetchAndIndexTask.class);

    private Search search;
    private String documentTypeName;
    private int dataSourceIndex; // 0 based index into data source array for the document type
    private Principal principal; // for CAS proxying
    private boolean indexOnlyOneType; // keep only items of this document type
    private int numOfItemsIndexedSoFar = 0; // track number of actual items added for each data source
    private Map<String, String> dataSource; // one data source of documentTypeConfig
    private Date submittedDate; // date this task was created

    public FetchAndIndexTask (Search search,
                              String documentTypeName,
                              int dataSourceIndex,
                              HttpServletRequest request,
                              boolean indexOnlyOneType) {

        this.search = search;
        this.documentTypeName = documentTypeName;
        this.dataSourceIndex = dataSourceIndex;
        // Only the principal is kept, because the request may no longer be valid once the task
        // runs on another thread.
        principal = request.getUserPrincipal();
        this.indexOnlyOneType = indexOnlyOneType;
        
        Map<String, Object> documentTypeConfig =
            search.getDocumentTypeConfigByName (this.documentTypeName);
        List<Map<String, String>> dataSourcesList =
            (List<Map<String, String>>) documentTypeConfig.get ("data_sources");
        // An index outside the configured data sources throws here, at construction, rather than
        // later in run().
        dataSource = dataSourcesList.get (dataSourceIndex);
        submittedDate = new Date();
    }

    /**
     * Simply calls the fetcher once, and then calls index.
     * Will repeat the fetch-index process until there are
     * no more items available on the REST service.
     */
    @Override
    public void run () {

        LOGGER.debug ("entering run()");

        String fetcherClassStr = dataSource.get ("fetcher_class");
        LOGGER.debug ("fetcher_class : " + fetcherClassStr);
        String itemsProperty = dataSource.get ("items_property");
        LOGGER.debug ("items_property : " + itemsProperty);
        String pullUrl = dataSource.get ("pull_url");
        LOGGER.debug ("pull_url : " + pullUrl);
        String appendCasTicket = dataSource.get ("append_cas_ticket");
        LOGGER.debug ("append_cas_ticket : " + appendCasTicket);
        // Boolean.valueOf is true only for "true" ignoring case; a missing setting gives false.
        boolean appendCasTicketBool = Boolean.valueOf (appendCasTicket);
        LOGGER.debug ("appendCasTicketBool : " + appendCasTicketBool);
        String debugDisablePaging = dataSource.get ("debug_disable_paging");
        LOGGER.debug ("debug_disable_paging : " + debugDisablePaging);
        boolean debugDisablePagingBool = Boolean.valueOf (debugDisablePaging);
        LOGGER.debug ("debugDisablePagingBool : " + debugDisablePagingBool);

        try {

            Class fetcherClass =
                Class.forName (fetcherClassStr);
            // Needs a public no-argument constructor; the type check after creation logs an error
            // and ends the task instead of throwing.
            Object fetcherObj = fetcherClass.newInstance();
            if (false == fetcherObj instanceof Fetcher) {
                LOGGER.error ("class " + fetcherClass + " not found or does not implement the Fetcher interface, exiting");
                return;
            }
            Fetcher fetcher = (Fetcher) fetcherObj;

            while (true) {
                
                //populates itemList in fetcher object
                fetcher.fetch (pullUrl,
                              appendCasTicketBool,
                              itemsProperty,
                              principal);

                // null means all document types are kept in the fetched items; a name restricts
                // indexing to that type.
                String keepOnlyDocTypeName = null;
                if (indexOnlyOneType) {
                    keepOnlyDocTypeName = documentTypeName;
                }
                
                // The fetcher clears nextUrl and itemList, so a page that has no items property
                // indexes nothing.
                if (null != fetcher.itemList) {

                    LOGGER.debug ("fetched " + fetcher.itemList.size() + " items");
                
                    //this is where the action takes place, adds the items to Solr
                    Map<String, Object> resultMap =
                        search.addUpdate (fetcher.itemList,
                                          keepOnlyDocTypeName);
                    
                    Object numItemsIndexedObj =
                        resultMap.get ("number of items indexed");
                    if (null!=numItemsIndexedObj && numItemsIndexedObj instanceof Integer) {
                        int numItemsIndexed = ((Integer) numItemsIndexedObj);
                        if (numItemsIndexed > 0) {
                            //track number of items indexed for some user feedback purposes
                            numOfItemsIndexedSoFar += numItemsIndexed;
                            // The tracking entry is refreshed only when items were actually added,
                            // so progress shows real counts.
                            search.addOrReplaceTrackingEntry (this);
                        }
                    }
                }
                
                // Each exit path commits before breaking so this data source's documents become
                // visible.
                if (debugDisablePagingBool) {
                    LOGGER.debug ("paging is disabled, will not attempt to fetch more pages from this service");
                    //commit any changes from this data source, after this the loop ends
                    search.forceCommit();
                    break;
                } else if (null==fetcher.nextUrl //no next link was found
                           || fetcher.nextUrl.length()<=0) {
                    LOGGER.debug ("nextUrl is null, no more items to fetch from this service");
                    //commit any changes from this data source, after this the loop ends
                    search.forceCommit();
                    break;
                } else {
                    LOGGER.debug ("nextUrl is populated, about to get more items from this service");                        
                    // Each loop reuses the same fetcher, so its state from earlier pages carries
                    // over.
                    pullUrl = fetcher.nextUrl;
                }
            }//while (true loop
            
        } catch (Exception e) {
            // Any exception ends paging for this data source without the final commit.
            LOGGER.error (e, e);
        }

        LOGGER.debug ("leaving run()");
    }

    /**
     * When displaying task information, this # represents the
     * number of actual items added for each data source.
     * @return counter that represents the number of items added.
     */
    public int getNumOfItemsIndexedSoFar () {
        return numOfItemsIndexedSoFar;
    }

    public String getDocumentTypeName () {
        return documentTypeName;
    }

    public int getDataSourceIndex () {
        return dataSourceIndex;
    }

    public String getPullUrl() {
        // Returns the configured first-page url, not the page currently being fetched.
        return dataSource.get("pull_url");
    }

    public Date getSubmittedDate () {
        // A copy is returned so callers cannot change the stored date.
        return new Date (submittedDate.getTime());
    }
}
