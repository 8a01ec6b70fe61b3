package com.cytetia.pokertime;

// Generated from your package name (AndroidManifest.xml)
public final class Manifest
{

    public static final class permission
    {
        /**
         * Permission name built under the application package name.
         */
        public static final String C2D_MESSAGE = "com.cytetia.pokertime.permission.C2D_MESSAGE";
    }
}
