/*
 * Holds the custom C2D_MESSAGE permission name as a string constant for use in code.
 */
package com.pelrovo.app.gosave;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelrovo.app.gosave.permission.C2D_MESSAGE";
    }
}
