/* Stand-in for the platform's web session context: the marker of an object that holds a user's web session state. */
package com.ralnoro.fsd.shared.web;

public interface WebSessionContext {
}
