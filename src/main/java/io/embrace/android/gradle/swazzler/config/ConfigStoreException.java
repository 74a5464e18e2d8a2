package io.embrace.android.gradle.swazzler.config;

/**
 * Thrown when the config store holds no value at a path.
 */
public class ConfigStoreException extends Exception {
    public ConfigStoreException(String message) {
        super(message);
    }
}
