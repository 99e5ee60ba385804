/* Stand-in for the INFOnline measurement library (not served): a measured event, with its type,
 * name, category (or rate) and parameters. */
package de.infonline.lib;

import java.util.Map;

public abstract class IOLEvent {
    private final String type;
    private final String name;
    private final String category;
    private final Map<String, String> parameters;

    IOLEvent(String type, String name, String category, Map<String, String> parameters) {
        this.type = type;
        this.name = name;
        this.category = category;
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return type + " " + name + " " + category + " " + parameters;
    }
}
