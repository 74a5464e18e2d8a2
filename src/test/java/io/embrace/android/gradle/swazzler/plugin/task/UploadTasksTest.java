/*
 * Runs the upload tasks that the plug-in registered, against a MockWebServer on HTTPS, and
 * inspects what reaches it. setUp makes a certificate for localhost and serves with it. It also
 * stores the certificate in a PKCS12 trust store and points the JVM trust store and the
 * symbol-store host at these through system properties, which tearDown clears. Each test writes
 * the files its task reads, queues the responses it expects and calls onRun. It then checks the
 * request path, the X-EM-AID header and the multipart fields through assertUpload, or checks that
 * nothing was sent.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.embrace.android.gradle.swazzler.TestProjects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.GzipSource;
import okio.Okio;

import org.gradle.api.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The symbol uploads, run as the tasks that the plug-in registered, against a local HTTPS server.
 */
public class UploadTasksTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server, port and
     * response queue.
     */
    private final MockWebServer server = new MockWebServer();
    private Project project;

    @Before
    public void setUp() throws Exception {
        // The subject alternative name localhost lets hostname verification pass for connections
        // to localhost.
        final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // false means clients reach the server directly rather than through it as a tunnelling
        // proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        final KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store; setCertificateEntry throws on a store that was
        // never loaded.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("localhost", certificate.certificate());
        final File trustStoreFile = folder.newFile("trust.p12");
        try (FileOutputStream out = new FileOutputStream(trustStoreFile)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        // These are set before the project is built, so its tasks see them from the start.
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("embrace.services.symbol-store.host", "localhost:" + server.getPort());
        project = TestProjects.evaluatedApp(folder.getRoot(), "token");
    }

    @After
    public void tearDown() throws IOException {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("embrace.services.symbol-store.host");
        server.shutdown();
    }

    @Test
    public void uploadsTheMappingFile() throws Exception {
        // The release upload reads the mapping from this path under the build directory.
        write(new File(project.getBuildDir(), "outputs/mapping/release/mapping.txt"), "a.B -> c:");
        server.enqueue(new MockResponse());
        final DeobfuscationArtifactUploadTask<?, ?> task = task("deobfuscationArtifactUploadTaskRelease");
        task.onRun();

        final String body = assertUpload("/v2/store/proguard", task);
        // (?s) lets .* cross line breaks; the pattern needs the file part's name and filename,
        // then its content right after the blank line ending the part headers, then CRLF before
        // the next boundary.
        assertTrue(body.matches("(?s).*name=\"file\"; filename=\"mapping.txt\".*\r\n\r\na.B -> c:\r\n.*"));
    }

    @Test
    public void uploadsTheReactNativeBundleAndSourceMap() throws Exception {
        // The non-ASCII é checks that the text survives the packing and gzip step unchanged.
        write(new File(folder.getRoot(), "android-release.bundle"), "var a='\u00e9';");
        write(new File(folder.getRoot(), "android-release.bundle.map"), "{}");
        // React Native's build script adds this task; the plug-in then registers its own.
        project.getTasks().create("copyReleaseBundledJs");
        server.enqueue(new MockResponse());
        final EmbraceRNSourcemapGeneratorTask<?, ?> task = task("embraceRNSourcemapGeneratorForRelease");
        task.onRun();

        final File sourceMap = new File(project.getBuildDir(), "outputs/embrace/release/sourcemap.json");
        // The source map file is gzipped JSON that holds the map and the bundle as string values.
        final String json = Okio.buffer(new GzipSource(Okio.source(sourceMap))).readUtf8();
        assertEquals("{\"sourcemap\":\"{}\",\"bundle\":\"var a='\u00e9';\"}", json);
        final String body = assertUpload("/v2/store/sourcemap", task);
        // ISO-8859-1 maps each byte to one char, so this checks that the gzipped file appears byte
        // for byte in the request body.
        assertTrue(body.contains(new String(Files.readAllBytes(sourceMap.toPath()), StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void aRefusedTokenFailsTheMappingUploadAndOtherFailuresOnlyWarn() throws Exception {
        final DeobfuscationArtifactUploadTask<?, ?> task = task("deobfuscationArtifactUploadTaskRelease");
        // No mapping file: nothing is sent.
        task.onRun();
        // With no mapping file, onRun returns without a request.
        assertEquals(0, server.getRequestCount());

        write(new File(project.getBuildDir(), "outputs/mapping/release/mapping.txt"), "a.B -> c:");
        // A 500 response makes onRun return normally, so the upload only warns.
        server.enqueue(new MockResponse().setResponseCode(500));
        task.onRun();
        // A 403 response makes onRun throw a TaskException whose cause names the token and the app
        // ID.
        server.enqueue(new MockResponse().setResponseCode(403));
        try {
            task.onRun();
            fail("A refused token must fail the upload.");
        } catch (TaskException e) {
            assertEquals("Embrace API token token is invalid for app ID abcde.", e.getCause().getMessage());
        }
    }

    @Test
    public void aMissingBundleOnlyWarns() {
        project.getTasks().create("copyReleaseBundledJs");
        this.<EmbraceRNSourcemapGeneratorTask<?, ?>>task("embraceRNSourcemapGeneratorForRelease").onRun();
        // With the bundle and source map missing, onRun returns without any upload.
        assertEquals(0, server.getRequestCount());
    }

    @SuppressWarnings("unchecked")
    private <T> T task(String name) {
        return (T) project.getTasks().getByName(name);
    }

    private String assertUpload(String path, GradleUploadTask<?, ?> task) throws InterruptedException {
        // takeRequest without a timeout blocks until a request arrives, so call it only after a
        // task has sent one.
        final RecordedRequest request = server.takeRequest();
        assertEquals(path, request.getPath());
        assertEquals("abcde", request.getHeader("X-EM-AID"));
        final String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        // Each entry is the end of a part's name, its Content-Length and its value: "abcde" and
        // "token" are 5 bytes each, and the build ID must be 32.
        for (String field : new String[] {"app\"\r\nContent-Length: 5\r\n\r\nabcde", "token\"\r\nContent-Length: 5\r\n\r\ntoken",
                "id\"\r\nContent-Length: 32\r\n\r\n" + task.buildId}) {
            // The fixed prefix and the trailing CRLF make each match cover the whole field header
            // and value.
            assertTrue(body.contains("form-data; name=\"" + field + "\r\n"));
        }
        return body;
    }

    private static void write(File file, String text) throws IOException {
        // A fresh build directory lacks the nested output folders, so they are created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
