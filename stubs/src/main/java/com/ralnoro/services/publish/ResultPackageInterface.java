/* Stand-in for the platform's result package: the entries a stored process published. */
package com.ralnoro.services.publish;

public interface ResultPackageInterface {

    Iterable<EntryInterface> getEntries();
}
