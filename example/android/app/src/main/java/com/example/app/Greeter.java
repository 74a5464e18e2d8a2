/*
 * Prefixes "Hello, " to the name as Names capitalizes it: "ada" gives "Hello, Ada".
 */
package com.example.app;

import com.example.lib.Names;

public class Greeter {
    public static String greet(String name) {
        return "Hello, " + Names.capitalize(name);
    }
}
