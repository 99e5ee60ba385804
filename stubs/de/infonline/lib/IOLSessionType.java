/* Stand-in for the INFOnline measurement library (not served): the kinds of session. */
package de.infonline.lib;

public enum IOLSessionType {
    OEWA
}
