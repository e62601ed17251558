/*
 * Holds the package's custom JPUSH_MESSAGE permission name as a constant.
 */
package com.peltavan.naruto;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.peltavan.naruto.permission.JPUSH_MESSAGE";
    }
}
