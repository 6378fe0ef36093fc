/* Stand-in for the platform's transformation bean: a session-held bean known by its id. */
package com.ralnoro.servlet.tbeans;

public interface TransformationInterface {

    String getId();
}
