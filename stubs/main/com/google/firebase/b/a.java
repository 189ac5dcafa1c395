package com.google.firebase.b;

/**
 * Stand-in for the analytics service, which can't be had here: MainActivity only takes an instance
 * under this name. It records and sends nothing.
 */
public final class a {
    public static a a() {
        return new a();
    }
}
