package io.embrace.android.gradle.swazzler.config;

import com.google.gson.Gson;

import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The plug-in's settings: the JSON file config.json shipped beside this class, where a JVM system
 * property named by a dotted path (embrace.services.symbol-store.host) overrides the value at that path.
 */
public final class ConfigStore {
    private final Map<?, ?> config;

    public ConfigStore() {
        try (Reader reader = new InputStreamReader(
                ConfigStore.class.getResourceAsStream("config.json"), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, Map.class);
        } catch (IOException e) {
            throw new SwazzlerException("Reading the bundled config failed.", e);
        }
    }

    public Object get(String... path) throws ConfigStoreException {
        final String key = String.join(".", path);
        Object value = System.getProperty(key);
        if (value == null) {
            value = config;
            for (String name : path) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
            }
        }
        if (value == null) {
            throw new ConfigStoreException(String.format("The config holds no value at %s.", key));
        }
        return value;
    }
}
