/* Stand-in for the INFOnline measurement library (not served): an event of the app's own type. */
package de.infonline.lib;

import java.util.Map;

public class IOLCustomEvent extends IOLEvent {
    public IOLCustomEvent(String type, String name, String category, Map<String, String> parameters) {
        super(type, name, category, parameters);
    }
}
