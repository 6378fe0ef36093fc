package com.ralnoro.fcs.search;

import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.dav.client.ContentDTO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

/**
 * This class knows how to build documents for Solr to index.
 * It looks up attachments through the attachment service
 * (including attachments on comments), and extracts text and
 * metadata from the attachment content.  In addition to the full
 * text of attachments, this "indexer" also includes the attachment's
 * metadata as extracted by Tika and provided by the attachment
 * service (such as creator, date created, etc).
 */
public final class AttachmentIndexer extends Indexer {

    private static final Logger LOGGER =
        Logger.getLogger (AttachmentIndexer.class);
    
    /**
     * Each item must be a Map holding numeric "attachmentId", "parent_entityTypeID" and
     * "parent_key"; a missing key makes the unboxing below throw a NullPointerException and aborts
     * the whole batch, not just the item. The same Map objects are enriched in place and passed on
     * to Solr.
     */
    @SuppressWarnings({"unchecked", "null"})
    @Override
    public int index (List itemsIn,
                      SolrServer solrServer)
        throws Exception {

        LOGGER.debug ("entering index(), about to process this many items: " + itemsIn.size());
        
        int numItemsIndexedThisInvocation = 0;
        List<Map<String, Object>>  itemsOut = new ArrayList();
        
        for (Object itemObj : itemsIn) {
            
            // One non-Map item fails the whole call before anything is sent to Solr, even if
            // earlier items were valid.
            if (false == itemObj instanceof Map) {
                throw new IllegalStateException("'itemsIn' list contains one or more objects that are not of type Map");
            }
            
            Map<String, Object> itemMap = (Map<String, Object>) itemObj;
            Number attachmentIdAsNumber = (Number) itemMap.get ("attachmentId");
            long attachmentId = attachmentIdAsNumber.longValue();
            LOGGER.debug ("attachmentId = " + attachmentId);
            Number entityTypeIdAsNumber = (Number) itemMap.get ("parent_entityTypeID");
            long entityTypeId = entityTypeIdAsNumber.longValue();
            LOGGER.debug ("entityTypeId = " + entityTypeId);
            Number parentKeyAsNumber = (Number) itemMap.get ("parent_key");
            long parentKey = parentKeyAsNumber.longValue();
            LOGGER.debug ("parentKey = " + parentKey);
            
            List<Attachment> list = attachmentService.find (entityTypeId,
                                                            Long.toString(parentKey));
            // Attachments on comments are looked up under entity type 6 with the comment id as
            // key, then merged into the parent's list so the id match below can find them.
            List<Comment> comments = commentService
                .find(entityTypeId, Long.toString(parentKey));
            //also collect attachments made on comments of the parent (entity type 6)
            for (Comment c : comments) {
                List<Attachment> attachmentsFromComment = attachmentService
                    .find(6L, Long.toString(c.getId()));
                if (attachmentsFromComment!=null && attachmentsFromComment
                    .size() > 0) {
                    for (Attachment a : attachmentsFromComment) {
                        // Only comment attachments whose type equals the parent's entity type are
                        // kept; others attached to the same comment are ignored.
                        if (Long.valueOf(a.getType()) == entityTypeId) {
                            list.add(a);
                        }
                    }
                }
            }
            
            // The null check comes after the comment loop has already called add on the list, so
            // it only guards the empty case in practice.
            if (null==list || list.size()==0) {
                LOGGER.warn("No attachments found in attachment service for entityTypeId=" + entityTypeId + ", parentKey=" + parentKey);
                continue;
            }
            Attachment attachment = null;
            for (Attachment a : list) {
                // Ids are compared with ==, so this assumes getId() returns a primitive; a boxed
                // Long would compare references.
                if (a.getId() == attachmentId) {
                    attachment = a;
                    break;
                }
            }
            LOGGER.debug ("attachment = " + attachment);
            
            if (null==attachment) {
                LOGGER.warn("Attachment Id " + attachmentId + " not found in attachment service for entityTypeId=" + entityTypeId + ", parentKey=" + parentKey);
                continue;
            }
            
            String filename = attachment.getName();
            itemMap.put ("attachment_filename", filename);
            // An extension-less name gives an empty string, which is lowercased so the
            // ALLOWED_EXTENSIONS lookup is case-insensitive, e.g. "Report.PDF" gives "pdf".
            String fileExtension = FilenameUtils.getExtension (filename).toLowerCase();
            itemMap.put ("attachment_extension", fileExtension);
            String description = attachment.getDescription ();
            if (StringUtils.isNotBlank (description)) {
                itemMap.put ("attachment_description", description);
            }
            String creator = attachment.getCreator ();
            if (StringUtils.isNotBlank (creator)) {
                itemMap.put ("attachment_creator", creator);
            }
            Date createdDttm = attachment.getCreatedOn ();
            if (null != createdDttm) {
                itemMap.put ("attachment_created_dttm", createdDttm);
            }            
                        
            // Only listed extensions are downloaded and parsed; all other attachments are still
            // indexed, but with service metadata only.
            if (Search.ALLOWED_EXTENSIONS.contains (fileExtension)) {

                //check for content before including file in the index
                Attachment attachmentWithContent = attachmentService.getById (attachmentId);
                // A missing record, null contents and zero-length contents all skip the item
                // entirely, so it is not indexed even with metadata.
                if (null==attachmentWithContent) {                
                    LOGGER.warn("attachment id " + attachmentId + 
                                " with filename " + filename + " has no content, skipping.");
                    continue;
                }
                ContentDTO content = attachmentWithContent.getContentItem ();
                if (null==content || null==content.getContents()) {
                    LOGGER.warn("attachment id " + attachmentId + 
                                " with filename " + filename + " has no content, skipping.");
                    continue;
                } else if (0 == content.getContents().length) {
                    LOGGER.warn("attachment id " + attachmentId + 
                                " with filename " + filename + " has content of length 0, it will not be indexed.");
                    continue;
                }

                //convert input stream to a temp file for Tika parsing
                InputStream is = content.getInputStream ();
                // Tika parses from a file here, so the stream is copied to disk first;
                // deleteOnExit is a fallback if the delete below is never reached.
                File tempFile = File.createTempFile ("att", null);
                LOGGER.debug ("tempFile = " + tempFile);
                tempFile.deleteOnExit ();
                OutputStream os = new FileOutputStream (tempFile);
                // An exception from copy propagates out of index() with both streams closed.
                try {
                    IOUtils.copy (is, os);
                } finally {
                    os.close();
                    is.close();
                }
                
                //size of temp file is the same as the attachment size
                itemMap.put ("attachment_size", tempFile.length());
                
                //process the content of the attachment.  Extract full text plus metadata
                Map<String, Object> extractedContentAndMetadata =
                    extractTika (tempFile);
                
                // The "content" entry is skipped so debug logs do not hold the full extracted
                // text.
                if (LOGGER.isDebugEnabled()) {
                    for (Map.Entry<String, Object> fieldNVPair : extractedContentAndMetadata.entrySet()) {

                        String key = fieldNVPair.getKey ();
                        
                        //do not write out complete file contents
                        if (key.equals("content")) {
                            continue;
                        }
                        Object value = fieldNVPair.getValue ();
                        LOGGER.debug (key + " : " + value);
                    }                    
                }
                
                //combine metadata with itemMap for other fields that were previously put there.
                for (Map.Entry<String, Object> entry : extractedContentAndMetadata.entrySet()) {

                    String key = entry.getKey();
                    // Values already in the item, such as the attachment_* fields set above, win
                    // over Tika's keys with the same name.
                    if (!itemMap.containsKey (key)) {
                        itemMap.put (key, entry.getValue());
                    }
                }
                
                //finished with temp file, okay to delete
                boolean deleteSuccess = tempFile.delete();

                if (!deleteSuccess) {
                    LOGGER.warn ("Delete failed for file ["
                                 + tempFile.getAbsolutePath ()
                                 + "]");
                }
                
            } else {
                //not making an attempt to parse with Tika, just let attachment
                //service provide metadata which was already placed into itemMap
                LOGGER.debug ("this file extension not approved for content extraction, will index only metadata provided by attachment service");
            }
            
            //add this attachment to the list of
            //attachments that should be indexed
            itemsOut.add (itemMap);

            LOGGER.debug("done with an item");
        }

        // Solr is called only when at least one item survived, so an all-skipped batch returns 0.
        if (itemsOut.size() > 0) {
            //this call actually sends items out to solr for indexing
            numItemsIndexedThisInvocation = indexImpl (itemsOut,
                                                       solrServer);
        }

        LOGGER.debug ("finished AttachmentIndexer.index(), numItemsIndexedThisInvocation=" + numItemsIndexedThisInvocation);
        
        return numItemsIndexedThisInvocation;
    }

    /**
     * Use Tika to extract metadata and convert the file to textual content.
     *
     * @param file the file to parse
     * @return map of attribute names and values representing fields to index
     */
    @SuppressWarnings({"unchecked", "null"})
    public Map<String, Object> extractTika (File file) {

        // Any failure is logged and whatever was gathered is returned, possibly an empty map, so
        // one bad file never stops the batch.
        Map<String, Object> itemMap = new HashMap<String, Object>();

        InputStream is = null;
        try {
            
            is = new FileInputStream(file);
            // Integer.MAX_VALUE lifts the handler's write limit so large documents are not cut
            // off.
            BodyContentHandler handler  = new BodyContentHandler(Integer.MAX_VALUE);
            Metadata metadata = new Metadata ();
            AutoDetectParser parser = new AutoDetectParser ();
            String mimeType = new Tika().detect (file);
            // The detected type is given to the parser as a hint before auto-detection runs.
            metadata.set ("Content-Type", mimeType);
            parser.parse (is,
                          handler,
                          metadata,
                          new ParseContext());
            is.close ();
            for (String key : metadata.names()) {
                String label = key;
                // Both renames are case-insensitive, e.g. "content-type" also maps to
                // "attachment_content_type".
                if (key.compareToIgnoreCase ("Content-type") == 0) {
                    label = "attachment_content_type";
                }
                if (key.compareToIgnoreCase ("Author") == 0) {
                    label = "author";
                }
                itemMap.put (label, metadata.get (key));
            }
            itemMap.put ("content", handler.toString ());
            
        } catch (Throwable e) {
            LOGGER.warn ("Issue with extracting fields from file ["
                         + file.getAbsolutePath ()
                         + "]", e);
            IOUtils.closeQuietly (is);
        }

        return itemMap;
    }    
}
