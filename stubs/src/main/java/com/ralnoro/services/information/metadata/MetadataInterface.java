/* Stand-in for the platform's metadata object: the common type of the objects the metadata server holds. */
package com.ralnoro.services.information.metadata;

public interface MetadataInterface {
}
