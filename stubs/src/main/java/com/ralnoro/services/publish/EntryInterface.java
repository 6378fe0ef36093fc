/* Stand-in for the platform's result package entry: one item of the results a stored process published. */
package com.ralnoro.services.publish;

public interface EntryInterface {
}
