/*
 * Gets one page of JSON with a single HTTP GET, optionally with a CAS proxy ticket added to the
 * query string, and fills the inherited itemList and nextUrl fields from it. itemList is built
 * from the array named by items_property, and nextUrl is taken from a "next" entry in a top-level
 * "links" array. Errors during the HTTP call are only logged, while a body that is not valid JSON
 * becomes an exception whose message notes any redirect. FetchAndIndexTask reads both fields after
 * each call and keeps fetching while nextUrl is non-empty.
 */
package com.ralnoro.fcs.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.URLEncoder;
import java.security.Principal;

import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.springframework.security.cas.authentication.CasAuthenticationToken;

/**
 * This class makes a single REST get call per page with no
 * back and forth communication.
 */
public final class HttpRestFetcher extends Fetcher {

    private static final Logger LOGGER =
        Logger.getLogger (HttpRestFetcher.class);

    /**
     * See the javadoc in Fetcher for the contract of this method.
     *
     * @param url
     * @param appendCasTicket
     * @param items_property
     * @param principal
     * @throws Exception
     */
    @Override
    public void fetch (String url,
                       boolean appendCasTicket,
                       String items_property,
                       Principal principal)
        throws Exception {

        LOGGER.debug ("entering fetch() with param url=" + url);

        // Reset on every call so a page with no "next" link stops the paging loop, and a page
        // without the items property adds no items.
        nextUrl = null;
        itemList = null;
        
        String amendedUrl = url;
        
        String ultimateUrl = null; // calculated for purpose of error messages
        
        if (appendCasTicket) {
            
            // With appendCasTicket set, the principal must be a CasAuthenticationToken; any other
            // type fails here with a ClassCastException that leaves fetch.
            CasAuthenticationToken token =
                (CasAuthenticationToken) principal;
            // The ticket is requested for the url as passed in, before the ticket parameter is
            // added to it.
            String proxyTicket =
                token.getAssertion().getPrincipal ().getProxyTicketFor (url);

            URI uri = new URI (url);
            String query = uri.getQuery(); // used to tell whether parameters already exist
            
            String separator = "?";
            if (null != query) {
                separator = "&";
            }
            
            amendedUrl += separator + "ticket="
                + URLEncoder.encode (proxyTicket, "UTF-8");
            LOGGER.debug ("appended CAS ticket, effective url is now "
                          + amendedUrl);
        }

        String httpResponseString = null;
        // A new client is built for every page, and its connection manager is shut down in the
        // finally block whether or not the request succeeds.
        HttpClient httpclient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();

        try {

            HttpGet httpget = new HttpGet (amendedUrl);

            LOGGER.debug ("executing http get of " + httpget.getURI ());

            // Create a response handler
            ResponseHandler<String> responseHandler =
                new BasicResponseHandler();

            // BasicResponseHandler returns the body as a string and throws for status codes of 300
            // or above. The catch below only logs that, so httpResponseString stays null.
            httpResponseString = httpclient.execute (httpget,
                                                     responseHandler,
                                                     localContext);
            LOGGER.debug ("got response of length "
                          + httpResponseString.length ());
            // After the client has executed the request, the context's "http.request" attribute
            // holds the request that was actually sent. Its original URI shows where any redirects
            // ended, and it is used only to build the error message below.
            HttpRequest httpRequest =
                (HttpRequest) localContext.getAttribute ("http.request");
            if ( httpRequest instanceof RequestWrapper ) {
                RequestWrapper requestWrapper = (RequestWrapper) httpRequest;
                HttpRequest original = requestWrapper.getOriginal ();
                if (original instanceof HttpRequestBase) {
                    HttpRequestBase httpRequestBase = (HttpRequestBase) original;
                    ultimateUrl = httpRequestBase.getURI ().toString();
                }
            }
            
        } catch (Exception e) {
            //log exception and continue with whatever response was received
            LOGGER.warn ("problem with url [" + amendedUrl + "].  Maybe malformed or service endpoint is not running.", e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        JsonElement rootElement = null;
        
        try {

            rootElement = new JsonParser().parse (httpResponseString);
            
        } catch (JsonParseException jpe ) {

            String errorMessage = "";
            
            //this is most likely from a 302 redirect (to a logon page)
            if (null != ultimateUrl
                && !ultimateUrl.equals (url)
                && !ultimateUrl.equals (amendedUrl)) {
                
                errorMessage += "The fetched page did not return valid JSON.  Note: the request to " + url + " was redirected to " + ultimateUrl + ".  This redirection may be to a logon page.  Please check that the <pull_url> is correct in the search config xml file(s).  " +
                    "For SAS resources, ensure that <append_cas_ticket> is set to true or is missing (defaults to true).";
            } else {
              errorMessage += "The fetched page at " + url + " did not return valid JSON."; 
            }
            // This exception leaves fetch, and FetchAndIndexTask's run loop catches it, logs it
            // and stops paging for that data source.
            throw new Exception (errorMessage, jpe);
        }
        
        // A top-level array with exactly one element is unwrapped, so [{"items":[…]}] is read like
        // {"items":[…]}. An array of any other size stays an array, and getAsJsonObject then
        // throws.
        if (rootElement.isJsonArray ()) {
            JsonArray ja = rootElement.getAsJsonArray ();
            if (1 == ja.size ()) {
                rootElement = ja.get (0);
            }
        }

        JsonObject jsonObject = rootElement.getAsJsonObject ();

        //get top level items array
        if (jsonObject.has (items_property)) {
            JsonArray itemsJsonArray = jsonObject.getAsJsonArray (items_property);
            itemList = SearchJsonParser.jsonArrayToList (itemsJsonArray);
        } else {
            LOGGER.warn ("The JSON response did not contain the property specified by <items_property> in the search config xml file.  The expected property is named \"" + items_property + "\".");
        }

        //look for next link
        if (jsonObject.has ("links") && jsonObject.get ("links").isJsonArray()) {
            JsonArray linksArray = jsonObject.getAsJsonArray ("links");
            // The loop does not break on a match, so if several entries have rel "next", the href
            // of the last one wins. Entries whose rel or href is missing or not a string are
            // skipped.
            for (JsonElement linkElement : linksArray) {
                if (!linkElement.isJsonObject ()) {
                    continue;
                }
                JsonObject linkObject = linkElement.getAsJsonObject ();
                if (null==linkObject) {
                    continue;
                }
                JsonPrimitive relPrimitive = linkObject.getAsJsonPrimitive ("rel");
                if(null==relPrimitive || !relPrimitive.isString()) {
                    continue;
                }
                String rel = relPrimitive.getAsString ();
                if (!rel.equals ("next")) {
                    continue;
                }
                JsonPrimitive hrefPrimitive = linkObject.getAsJsonPrimitive ("href");
                if(null==hrefPrimitive || !hrefPrimitive.isString()) {
                    continue;
                }
                nextUrl = hrefPrimitive.getAsString ();
            }//for JsonElement
        }//if links array
        
        // nextUrl is still null here when there is no links array or no usable "next" entry, which
        // makes the caller commit and end its loop.
        LOGGER.debug ("nextUrl=" + nextUrl);
    }
}
