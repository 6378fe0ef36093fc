package com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig;

import java.util.List;

public class SearchConfigBean {
	private static final long serialVersionUID = 1L;

    public SearchEngineBean search_engine;
    
    public List<DocumentTypeBean> document_types = null;
    
    /**
     * Returns the document type with the given name, ignoring case, or null.
     * 
     * @param strDocumentTypeName
     * @return
     */
    public DocumentTypeBean getDocumentTypeBeanByDocumentTypeName(String strDocumentTypeName) {
        // document_types must be set. With names that differ only in case, the first entry wins.
        for (DocumentTypeBean dtb : document_types) {
        	if (dtb.document_type_name.compareToIgnoreCase(strDocumentTypeName) == 0) {
        		return dtb;
        	}
        }
        
        return null;
    }

}
