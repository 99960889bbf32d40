/*
 * Holds the app's custom permission name as a string constant.
 */
package es.brasalor.messenger;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "es.brasalor.messenger.permission.C2D_MESSAGE";
    }
}
