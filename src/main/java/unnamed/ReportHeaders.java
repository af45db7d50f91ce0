package unnamed;

import java.util.Collections;
import java.util.Map;

/**
 * Headers attached to outgoing reports; the map is immutable and holds a single entry.
 */
final class ReportHeaders {

    /** Sent with a report whose file is empty: the session was never written. */
    static final Map<String, String> EMPTY_FILE = Collections.singletonMap("X-Invalid-Session", "1");
}
