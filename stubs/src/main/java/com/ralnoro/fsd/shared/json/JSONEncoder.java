/* Stand-in for the platform's JSON encoder: writes a bean (its getter properties), map, collection or plain value as JSON. */
package com.ralnoro.fsd.shared.json;

import java.io.IOException;
import java.io.Writer;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public final class JSONEncoder {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
    }

    private JSONEncoder() {
    }

    /** Writes the value as JSON; the writer is left open. */
    public static void encode(Object value, Writer out) throws IOException {
        out.write(MAPPER.writeValueAsString(value));
    }
}
