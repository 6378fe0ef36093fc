/* Stand-in for the platform's data set entry: a published table of results. */
package com.ralnoro.services.publish;

public interface DatasetEntryInterface extends EntryInterface {
}
