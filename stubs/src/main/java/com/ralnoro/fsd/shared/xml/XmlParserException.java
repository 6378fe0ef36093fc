/* Stand-in for the platform's XML parser exception: a checked error while reading an XML document. */
package com.ralnoro.fsd.shared.xml;

public class XmlParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlParserException(String message) {
        super(message);
    }

    public XmlParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public XmlParserException(Throwable cause) {
        super(cause);
    }
}
