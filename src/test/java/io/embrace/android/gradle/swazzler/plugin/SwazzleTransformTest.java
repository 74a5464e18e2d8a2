/*
 * Runs the swazzle transform by hand twice over fake inputs, running the generator task after each
 * pass: a directory holding Caller and Plain, and a jar holding Plain. The first pass starts from
 * an empty rules file, so everything is examined; the second must follow the saved rules and copy
 * what had nothing to rewrite. Finally the cleaner task must delete the file. The inputs are the
 * compiled bytes of the nested test classes, and interfaces are faked with dynamic proxies.
 */
package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.TestProjects;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.gradle.api.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The swazzle transform and the smart swazzling rules tasks, as one build after another runs them.
 */
public class SwazzleTransformTest {
    /**
     * The hook class that the bundled config is expected to map URL.openConnection to; its name in
     * Caller's output shows the rewrite happened.
     */
    private static final String HOOK = "io/embrace/android/embracesdk/UrlConnectionHooks";
    /**
     * Internal names of the nested classes, with $ before the nested name, as they appear on the
     * test classpath.
     */
    private static final String CALLER = "io/embrace/android/gradle/swazzler/plugin/SwazzleTransformTest$Caller";
    private static final String PLAIN = "io/embrace/android/gradle/swazzler/plugin/SwazzleTransformTest$Plain";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    static class Caller {
        /**
         * Compiles to an INVOKEVIRTUAL of java/net/URL.openConnection, the kind of call the
         * transform redirects.
         */
        URLConnection open(URL url) throws IOException {
            return url.openConnection();
        }
    }

    /**
     * Its only call is Object's constructor through INVOKESPECIAL, which is never redirected, so
     * it has nothing to swazzle.
     */
    static class Plain {
    }

    @Test
    public void generatedRulesMakeTheNextBuildCopyWhatHasNothingToSwazzle() throws Exception {
        final Project project = TestProjects.evaluatedApp(folder.getRoot(), "token");
        // The first registered transform, taken to be the plug-in's swazzle transform.
        final Transform transform = project.getExtensions().getByType(AppExtension.class).getTransforms().get(0);
        final File classes = folder.newFolder("classes");
        for (String name : new String[] {CALLER, PLAIN}) {
            // Creates the package directories that mirror the internal name.
            new File(classes, name + ".class").getParentFile().mkdirs();
            Files.write(new File(classes, name + ".class").toPath(), bytes(name));
        }
        final File jar = folder.newFile("lib.jar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(PLAIN + ".class"));
            out.write(bytes(PLAIN));
        }
        final File output = folder.newFolder("output");
        // The output provider maps each content location to output/<input name>, so the directory
        // goes to output/dir and the jar to output/lib; its other methods, deleteAll included,
        // return null and do nothing.
        final TransformInvocation invocation = fake(TransformInvocation.class,
                "getInputs", Collections.singletonList(fake(TransformInput.class,
                        "getDirectoryInputs", Collections.singletonList(fake(DirectoryInput.class, "getName", "dir", "getFile", classes)),
                        "getJarInputs", Collections.singletonList(fake(JarInput.class, "getName", "lib", "getFile", jar)))),
                "getOutputProvider", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TransformOutputProvider.class},
                        (proxy, method, args) -> method.getName().equals("getContentLocation") ? new File(output, (String) args[0]) : null));
        // The rules file in the project directory that the transform and the rules tasks work on.
        final File rules = project.file("embrace-swazzling-rules.json");
        // An empty rules file reads as no rules: everything is swazzled and recorded.
        Files.write(rules.toPath(), new byte[0]);

        transform.transform(invocation);
        // Caller's bytes now name the hook class, found as a substring of the class file read one
        // byte per char.
        assertTrue(text(new File(output, "dir/" + CALLER + ".class")).contains(HOOK));
        // Calling onRun directly bypasses the task graph; it saves the builder the transform just
        // left on the context.
        task(project, "generateEmbraceSwazzlingRulesForRelease").onRun();
        // Caller was swazzled, so only Plain is listed under dir; the jar's single class had
        // nothing to swazzle, so lib gets "*".
        assertEquals("{\n  \"dir\": [\n    \"" + PLAIN + "\"\n  ],\n  \"lib\": [\n    \"*\"\n  ]\n}", text(rules));

        // The second pass runs under the rules just saved.
        transform.transform(invocation);
        assertTrue(text(new File(output, "dir/" + CALLER + ".class")).contains(HOOK));
        // lib was skipped as a whole, so its output equals the input jar byte for byte.
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(new File(output, "lib").toPath()));
        task(project, "generateEmbraceSwazzlingRulesForRelease").onRun();
        // Nothing was recorded: the jar and the class without calls were copied as they were.
        assertEquals("{}", text(rules));

        // Run directly again; afterwards the rules file must be gone.
        task(project, "cleanEmbraceSwazzlingRulesForRelease").onRun();
        assertFalse(rules.exists());
    }

    private static GradleTask<?, ?> task(Project project, String name) {
        return (GradleTask<?, ?>) project.getTasks().getByName(name);
    }

    private static byte[] bytes(String className) throws IOException {
        // The leading slash resolves the class file from the classpath root.
        return IOUtils.toByteArray(SwazzleTransformTest.class.getResourceAsStream("/" + className + ".class"));
    }

    private static String text(File file) throws IOException {
        // ISO-8859-1 maps each byte to one char, so no byte is lost and the ASCII names inside a
        // class file can be found with contains.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /**
     * An implementation of the interface whose methods return the values given after their names.
     */
    private static <T> T fake(Class<T> type, Object... answers) {
        // Answers alternate a method name and its value, and the first match wins; unmatched
        // methods return null, which for a primitive return type makes the proxy call throw
        // NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            for (int i = 0; i < answers.length; i += 2) {
                if (answers[i].equals(method.getName())) {
                    return answers[i + 1];
                }
            }
            return null;
        }));
    }
}
