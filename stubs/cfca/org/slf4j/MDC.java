/*
 * Stand-in (stubs/) for the MDC of the maker's own logging library, which cannot be had here.
 * Only the members this project calls; the work is handed on to slf4j's BasicMDCAdapter.
 */
package cfca.org.slf4j;

import org.slf4j.helpers.BasicMDCAdapter;
import org.slf4j.spi.MDCAdapter;

public class MDC {

    private static final MDCAdapter adapter = new BasicMDCAdapter();

    public static void put(String key, String val) {
        adapter.put(key, val);
    }

    public static void remove(String key) {
        adapter.remove(key);
    }
}
