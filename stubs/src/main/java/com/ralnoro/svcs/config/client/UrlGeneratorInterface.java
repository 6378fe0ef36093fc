/* Stand-in for the platform's URL generator client: builds the URLs of the applications of the installation. */
package com.ralnoro.svcs.config.client;

public interface UrlGeneratorInterface {

    String generateUrl(String application, String path, String query);

    String generateExternalUrl(String application, String path, String query);

    String getRootExternalUrl(String application);
}
