/*
 * Tracks, per jar key, which classes were left unswazzled and which were swazzled, and saves them
 * as a JSON rules file in the project directory. On construction it reads that same file, and
 * `shouldSkipJar` and `shouldSkipClass` answer from what was read. The expected order of calls is:
 * construct, add classes while processing, then call `saveSwazzlingRules`. Rules saved by an
 * instance are not reread by it, so they only affect a later instance. `deleteSwazzlingRulesFile`
 * removes the file so the next instance starts with no rules.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class SmartSwazzlingRulesBuilder {
    private static final Logger logger = Logger.newLogger(SmartSwazzlingRulesBuilder.class);
    static final String SWAZZLING_RULES_PATH = "%s/embrace-swazzling-rules.json";
    private static final String JAR_WILDCARD = "*";
    private Context context;
    /**
     * `TreeMap` and `TreeSet` keep jar keys and class names sorted, so the saved JSON lists them
     * in a stable order.
     */
    private TreeMap<String, TreeSet<String>> unswazzledElements = new TreeMap<>();
    private TreeMap<String, TreeSet<String>> swazzledElements = new TreeMap<>();
    /**
     * Stays an empty map when the file is missing or can't be read, so nothing is skipped; it can
     * become null if Gson decodes the file to null.
     */
    private HashMap<String, HashSet<String>> swazzlingRules = new HashMap<>();

    public SmartSwazzlingRulesBuilder(Context context) {
        this.context = context;
        loadSwazzlingRules();
    }

    /**
     * Records a class as unswazzled under its jar key, creating the set on first use; duplicates
     * collapse in the set. A null key or class makes the `TreeMap`/`TreeSet` throw, which is
     * logged instead of failing the build.
     */
    public void addUnswazzledClass(String jarPackage, String clazz) {
        try {
            if (unswazzledElements.get(jarPackage) == null) {
                // if it doesn't exist, create it
                unswazzledElements.put(jarPackage, new TreeSet<String>());
            }
            unswazzledElements.get(jarPackage).add(clazz);
        } catch (Exception e) {
            // catch in case the class we're attempting to add is null
            logger.info("Failed adding jar to unswazzled elements since it is null.");
        }
    }

    /**
     * Only whether a jar key is present here matters when saving; the class names themselves are
     * not written out.
     */
    public void addSwazzledClass(String jarPackage, String clazz) {
        try {
            if (swazzledElements.get(jarPackage) == null) {
                // if it doesn't exist, create it
                swazzledElements.put(jarPackage, new TreeSet<String>());
            }
            swazzledElements.get(jarPackage).add(clazz);
        } catch (Exception e) {
            // catch in case the class we're attempting to add is null
            logger.info("Failed adding jar to unswazzled elements since it is null.");
        }
    }


    private String getSwazzlingRulesFilePath() {
        // For example, a project dir of /work/app gives /work/app/embrace-swazzling-rules.json.
        return String.format(SWAZZLING_RULES_PATH, context.getProject().getProjectDir().getAbsolutePath());
    }

    public void deleteSwazzlingRulesFile() {
        // won't work if file doesn't exist, but that's cool
        try {
            // `Files.delete` throws `NoSuchFileException` when the file is absent, which is logged
            // at info level separately from other I/O failures.
            Files.delete(Paths.get(getSwazzlingRulesFilePath()));
        } catch (NoSuchFileException e) {
            logger.info("Cannot delete swazzling rules file since it does not exist.");
        } catch (IOException e) {
            logger.info("Failed deleting swazzling rules", e);
        }
    }

    public void saveSwazzlingRules() {
        // for each artifact in the unswazzled elements that does not appear in the swazzled ones, replace the set of
        // classes with a wildcard
        for (Map.Entry<String, TreeSet<String>> artifact : unswazzledElements.entrySet()) {
            // Example: jar a.jar with unswazzled {X, Y} and no swazzled entry is saved as ["*"];
            // if a.jar has any swazzled class, {X, Y} is kept. This changes `unswazzledElements`
            // in place.
            if (!swazzledElements.containsKey(artifact.getKey())) {
                artifact.getValue().clear();
                artifact.getValue().add(JAR_WILDCARD);
            }
        }

        // save swazzlingRules into file
        File swazzlingRulesFile = new File(getSwazzlingRulesFilePath());
        // Overwrites the whole file; unlike loading, a write failure is raised as
        // `SwazzlerException`.
        try (FileWriter fileWriter = new FileWriter(swazzlingRulesFile)) {
            fileWriter.write(new GsonBuilder().setPrettyPrinting().create().toJson(unswazzledElements));
            fileWriter.flush();
        } catch (IOException e) {
            throw new SwazzlerException("Writing the swazzling rules file failed.", e);
        }
    }

    private void loadSwazzlingRules() {
        try (FileReader reader = new FileReader(getSwazzlingRulesFilePath())) {
            // Replaces the default empty map only when decoding succeeds; Gson gives null for an
            // empty file, which the null checks below handle.
            swazzlingRules = new Gson()
                    .fromJson(reader, new TypeToken<HashMap<String, HashSet<String>>>() {
                    }.getType());
        } catch (JsonIOException | JsonSyntaxException e) {
            logger.warn(String.format("Failed decoding Swazzling Rules File %s ; skipping step.", e));
        } catch (FileNotFoundException | NoClassDefFoundError e) {
            logger.info("Smart swazzling rules not found; skipping step.");
        } catch (IOException e) {
            logger.warn(String.format("Failed closing Swazzling Rules File %s ; skipping step.", e));
        }
    }

    /**
     * True only when the jar's set is exactly {"*"}; {"*", "Foo"} or a missing key gives false.
     */
    public boolean shouldSkipJar(String jarInput) {
        if (swazzlingRules == null) {
            return false;
        }
        return swazzlingRules.containsKey(jarInput) && swazzlingRules.get(jarInput).size() == 1 &&
                swazzlingRules.get(jarInput).contains(JAR_WILDCARD);
    }

    public boolean shouldSkipClass(String jarPackage, String name) {
        if (swazzlingRules == null) {
            return false;
        }
        // Exact name match only; a wildcard entry does not match a class here unless the name
        // itself is "*".
        return swazzlingRules.containsKey(jarPackage) && swazzlingRules.get(jarPackage).contains(name);
    }
}
