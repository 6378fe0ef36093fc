package com.ralnoro.fcs.search;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrServer;

/**
 * This class is the simplest Indexer of them all.
 * It makes no modifications to the default set of items.
 * Other Indexer sub-classes in contrast may filter, add, or modify the
 * items data structure before passing it up to the
 * indexImpl() method in the base class.
 */
public final class GenericIndexer extends Indexer {

    private static final Logger LOGGER =
        Logger.getLogger (GenericIndexer.class);
    
    @SuppressWarnings({"unchecked", "null"})
    @Override
    public int index (List items,
                      SolrServer solrServer)
        throws Exception {

        LOGGER.debug ("entering index(), about to process this many items: " + items.size());
        
        // Items are passed on unchanged; filtering and fields are left to indexImpl.
        return indexImpl (items,
                          solrServer);
    }
}
