/*
 * Checks the resource that a variant's injectEmbraceResources task provides. Run directly through
 * onRun, its properties file must be among processReleaseJavaRes's sources and carry the app ID
 * plus the same build ID as the release upload task. Setting the unit-test flag on the debug task
 * must add that task as a dependency of the debug unit-test resource processing.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.embrace.android.gradle.swazzler.TestProjects;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.AbstractCopyTask;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The resource that injectEmbraceResources&lt;Variant&gt; gives the app and its unit tests.
 */
public class ResourceInjectionTaskTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void processJavaResPacksTheAppIdAndTheBuildIdOfTheUploads() throws Exception {
        final Project project = TestProjects.evaluatedApp(folder.getRoot(), "token");
        ((GradleTask<?, ?>) project.getTasks().getByName("injectEmbraceResourcesRelease")).onRun();

        final File resource = ((AbstractCopyTask) project.getTasks().getByName("processReleaseJavaRes")).getSource()
                .filter(file -> file.getName().equals(ResourceInjectionTask.RESOURCE_NAME)).getSingleFile();
        final Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(resource)) {
            properties.load(in);
        }
        assertEquals("abcde", properties.getProperty("appId"));
        // The resource and the release upload must report the same build ID.
        assertEquals(((GradleUploadTask<?, ?>) project.getTasks().getByName("deobfuscationArtifactUploadTaskRelease"))
                .buildId, properties.getProperty("buildId"));
    }

    @Test
    public void aUnitTestRunGivesTheResourceToTheUnitTests() throws Exception {
        final Project project = TestProjects.evaluatedApp(folder.getRoot(), "token");
        final ResourceInjectionTask<?, ?> task =
                (ResourceInjectionTask<?, ?>) project.getTasks().getByName("injectEmbraceResourcesDebug");
        final Task unitTestJavaRes = project.getTasks().getByName("processDebugUnitTestJavaRes");
        // The flag is checked before and after it is set after evaluation, so the dependency must
        // be worked out when it is queried, not fixed at registration.
        assertFalse(unitTestJavaRes.getTaskDependencies().getDependencies(unitTestJavaRes).contains(task));
        task.setUnitTestRun(true);
        assertTrue(unitTestJavaRes.getTaskDependencies().getDependencies(unitTestJavaRes).contains(task));
    }
}
