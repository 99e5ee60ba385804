/*
 * Holds string constants naming the app's own custom permissions, grouped under a nested
 * permission class.
 */
package at.ellalin.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "at.ellalin.app.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "at.ellalin.app.permission.RECEIVE_ADM_MESSAGE";
    }
}
