/* Stand-in for the metadata server's software component (a named component with its property sets); no member is called yet. */
package com.ralnoro.services.information.metadata;

public interface SoftwareComponentInterface {
}
