/* Stand-in for the platform's HTTP action provider: a named, session-cacheable provider of table actions. */
package com.ralnoro.actionprovider;

import java.io.Serializable;

public class HttpActionProvider implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public HttpActionProvider() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
