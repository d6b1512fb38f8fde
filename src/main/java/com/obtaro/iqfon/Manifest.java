/*
 * Holds the package's custom permission name as a string constant.
 */
package com.obtaro.iqfon;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obtaro.iqfon.permission.C2D_MESSAGE";
    }
}
