/* Stand-in for the INFOnline measurement library (not served): a page view. */
package de.infonline.lib;

import java.util.Map;

public class IOLViewEvent extends IOLEvent {
    public enum IOLViewEventType {
        Appeared, Refreshed, Disappeared
    }

    public IOLViewEvent(IOLViewEventType type, String name, String rate, Map<String, String> parameters) {
        super("view " + type, name, rate, parameters);
    }
}
