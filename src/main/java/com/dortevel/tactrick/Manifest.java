/*
 * Holds the string name of the app's cloud-to-device messaging permission.
 */
package com.dortevel.tactrick;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dortevel.tactrick.permission.C2D_MESSAGE";
    }
}
