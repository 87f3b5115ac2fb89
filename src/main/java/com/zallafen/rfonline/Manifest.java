/*
 * Holds the permission name that RFAppUpdate passes when it registers its install-status receiver
 * below API 33.
 */
package com.zallafen.rfonline;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
                "com.zallafen.rfonline.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
