/*
 * Holds one static int constant, assigned once in a static initializer.
 */
package com.pixplicity.htmlcompat;

public final class c {
    public static final class a {
        public static final int unknown_image;

        static {
            unknown_image = 2131165353;
        }
    }
}
