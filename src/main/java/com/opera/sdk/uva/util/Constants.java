/*
 * Holds no members; its private constructor blocks instantiation.
 */
package com.opera.sdk.uva.util;

public final class Constants {

    private Constants() {
        /* Intentionally empty. */
    }

}
