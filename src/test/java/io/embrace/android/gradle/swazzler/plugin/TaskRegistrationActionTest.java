/*
 * Builds an evaluated Android app project in a temporary folder through TestProjects and checks
 * the task graph the plug-in leaves behind: which per-variant tasks exist, what each depends on
 * and what finalizes them. One test walks the release and debug wiring by task name. The other
 * gives a blank API token so that evaluation fails, and checks that the failure reaches a local
 * Sentry endpoint as a gzipped envelope.
 */
package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.embrace.android.gradle.swazzler.TestProjects;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.GzipSource;
import okio.Okio;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tasks that the plug-in registers for each variant, and the report of a failing registration.
 */
public class TaskRegistrationActionTest {
    /**
     * Each test gets a fresh project root, which is deleted afterwards, so the two tests share no
     * build output.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void registersEachVariantsTasksAndWiresThemOntoTheAndroidBuild() throws Exception {
        // A non-blank token lets evaluation succeed; the second test shows that a blank one stops
        // it.
        final Project project = TestProjects.evaluatedApp(folder.getRoot(), "token");

        // The release upload is tied to the ProGuard transform twice: it depends on the transform,
        // and the transform is finalized by it.
        final Task upload = task(project, "deobfuscationArtifactUploadTaskRelease");
        assertDependsOn(upload, "transformClassesAndResourcesWithProguardForRelease");
        assertTrue(task(project, "transformClassesAndResourcesWithProguardForRelease").getFinalizedBy()
                .getDependencies(null).contains(upload));
        final Task debugUpload = task(project, "deobfuscationArtifactUploadTaskDebug");
        // The debug upload task exists but has no dependencies at all, unlike the release one.
        assertTrue(debugUpload.getTaskDependencies().getDependencies(debugUpload).isEmpty());

        final Task inject = task(project, "injectEmbraceResourcesRelease");
        // Injection sits between Java compilation and Java resource processing, so its output
        // exists before processReleaseJavaRes packs resources.
        assertDependsOn(inject, "compileReleaseJavaWithJavac");
        assertDependsOn(task(project, "processReleaseJavaRes"), inject.getName());

        final Task clean = task(project, "cleanEmbraceProjectForDebug");
        final Task cleaner = task(project, "cleanEmbraceSwazzlingRulesForDebug");
        assertDependsOn(clean, "clean");
        // Comparing whole sets means the clean task must be finalized by exactly preBuild and the
        // rules cleaner, with nothing else.
        assertEquals(Set.of(task(project, "preBuild"), cleaner), clean.getFinalizedBy().getDependencies(null));
        assertEquals(Set.of(task(project, "transformClassesWithSwazzleForDebug")),
                cleaner.getFinalizedBy().getDependencies(null));
        // The rules generator runs only after both cleanup steps and the debug assembly.
        final Task generator = task(project, "generateEmbraceSwazzlingRulesForDebug");
        assertDependsOn(generator, clean.getName());
        assertDependsOn(generator, cleaner.getName());
        assertDependsOn(generator, "assembleDebug");
    }

    @Test
    public void failingRegistrationIsSentToSentryAndStopsTheBuild() throws Exception {
        // One empty 200 response is queued for the single envelope this test expects.
        final MockWebServer sentry = new MockWebServer();
        sentry.enqueue(new MockResponse());
        // The DSN's last path segment is project 1, which is why the request path checked below
        // starts with /api/1/envelope/.
        System.setProperty("embrace.services.sentry.dsn", "http://key@localhost:" + sentry.getPort() + "/1");
        try {
            TestProjects.evaluatedApp(folder.getRoot(), " ");
            fail("A blank API token must stop the build.");
        } catch (Exception e) {
            // getRootCause unwraps the exceptions that Gradle wraps around the plug-in's own
            // failure.
            assertTrue(ExceptionUtils.getRootCause(e).getMessage().contains("API token not set"));
        } finally {
            // The property is cleared in finally, so later tests in the same JVM do not report to
            // this server.
            System.clearProperty("embrace.services.sentry.dsn");
        }
        // This waits up to five seconds and gives null if nothing arrived, which assertNotNull
        // catches.
        final RecordedRequest request = sentry.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertTrue(request.getPath().startsWith("/api/1/envelope/"));
        assertTrue(Okio.buffer(new GzipSource(request.getBody())).readUtf8().contains("API token not set"));
        sentry.shutdown();
    }

    private static Task task(Project project, String name) {
        return project.getTasks().getByName(name);
    }

    private static void assertDependsOn(Task task, String name) {
        // Looking up the expected task by name throws if no such task was registered, before any
        // dependency is compared.
        assertTrue(task.getName() + " must depend on " + name,
                task.getTaskDependencies().getDependencies(task).contains(task.getProject().getTasks().getByName(name)));
    }
}
