/*
 * Upper-cases only the first character, e.g. "bob" to "Bob"; empty stays empty.
 */
package com.example.lib;

public class Names {
    public static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
