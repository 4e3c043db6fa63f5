package unnamed;

import java.util.List;
import java.util.Map;

/**
 * Header fields of a reply.
 */
public class ResponseHeaders {

    public final Map<String, List<String>> fields;

    public ResponseHeaders(Map<String, List<String>> fields) {
        this.fields = fields;
    }
}
