/*
 * Declares the app's permission name for receiving cloud-to-device push messages.
 */
package com.calritia.photoshare;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.calritia.photoshare.permission.C2D_MESSAGE"; 
    } 
}
