/* Stand-in for the platform's HTTP method enumeration: the method a base servlet request came in with. */
package com.ralnoro.fsd.shared.web.servlet;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
