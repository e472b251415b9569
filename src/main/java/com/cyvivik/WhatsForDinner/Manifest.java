package com.cyvivik.WhatsForDinner;

/**
 * Stub for manifest permission definitions
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyvivik.WhatsForDinner.permission.C2D_MESSAGE";
    };
}
