/*
 * Holds the package's Maps receive permission name as a string constant.
 */
package com.renrirex.limataxi.taxista;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.renrirex.limataxi.taxista.permission.MAPS_RECEIVE";
    }
}
