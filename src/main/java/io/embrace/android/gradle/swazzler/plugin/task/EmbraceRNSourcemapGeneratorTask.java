/*
 * Packs a React Native release bundle and its source map into one gzip-compressed JSON file and
 * uploads it to the symbol store's sourcemap endpoint. onInit runs the shared credential checks
 * and sets the URL. onRun then finds both inputs two directories above the Gradle project, writes
 * the compressed file under the variant's build outputs, and posts it through executeUpload.
 * Unlike the mapping upload, every exception inside onRun is caught and logged as a warning, so a
 * missing bundle or a rejected token there does not fail the task.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class EmbraceRNSourcemapGeneratorTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends GradleUploadTask<Variant, AndroidExtension> {

    public static final String NAME = "embraceRNSourcemapGeneratorFor";

    private static final String BUNDLE_NAME = "android-release.bundle";
    private static final String SOURCE_MAP_NAME = "android-release.bundle.map";
    private static final String FILE_NAME_SOURCE_MAP_JSON = "sourcemap.json";
    private static final String KEY_NAME_BUNDLE = "bundle";
    private static final String KEY_NAME_SOURCE_MAP = "sourcemap";

    private static final Logger logger = Logger.newLogger(EmbraceRNSourcemapGeneratorTask.class);

    @Override
    public void onInit(
            Context context,
            AndroidExtension androidExtension,
            Variant variant
    ) throws ConfigStoreException {
        super.onInit(context, androidExtension, variant);
        String host = (String) context.getConfigStore()
                .get("embrace", "services", "symbol-store", "host");

        // The endpoint differs from the mapping upload only in its last path segment, sourcemap
        // instead of proguard.
        urlSymbolUpload = String.format("https://%s/v2/store/sourcemap", host);
    }

    /**
     * Any failures in this process will be logged at warn level.
     */
    @Override
    public void onRun() {
        try {
            logger.info(
                    String.format(
                            "Starting React native artifacts upload task {app-id=%s, build-id=%s}.",
                            appId,
                            buildId));

            // For a project directory /work/android/app this goes up two levels and yields /work,
            // where android-release.bundle and android-release.bundle.map are expected.
            String reactNativeRootPath =
                    getProject().getProjectDir().getParentFile().getParent();

            File bundleFile = FileUtils.getFileAtPath(String.format("%s/%s", reactNativeRootPath, BUNDLE_NAME));
            File sourceMapFile = FileUtils.getFileAtPath(String.format("%s/%s", reactNativeRootPath, SOURCE_MAP_NAME));

            // If either input is missing, the task stops before anything is written; the exception
            // lands in the catch below and is only logged.
            if (bundleFile == null || sourceMapFile == null) {
                throw new IllegalArgumentException("Bundle file and sourceMap files cannot be null.");
            }

            // Compress + Stringify the bundle and source map
            File bundleZip = generateBundleZipFile(bundleFile, sourceMapFile);

            // Only the compressed file is uploaded; the original bundle and source map files are
            // not sent.
            uploadBundleFiles(bundleZip);

            logger.info("React native files were successfully uploaded.");
        } catch (Exception e) {
            logger.warn("React native files were not uploaded.", e);
        }
    }

    /**
     * Maps the whole file read-only and decodes it as UTF-8. A single
     * mapping is limited to Integer.MAX_VALUE bytes.
     */
    private String readFile(final File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            FileChannel fc = fis.getChannel();

            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            return StandardCharsets.UTF_8.decode(bb).toString();
        }
    }

    private void uploadBundleFiles(File bundleZipFile) throws IOException {
        // The compressed file is sent as a text/plain part named sourcemap.json under the same
        // "file" key the mapping upload uses, together with the app ID, token and build ID.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, appId)
                .addFormDataPart(KEY_API_TOKEN, apiToken)
                .addFormDataPart(KEY_BUILD_ID, buildId)
                .addFormDataPart(
                        KEY_MAPPING_FILE,
                        FILE_NAME_SOURCE_MAP_JSON,
                        RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, bundleZipFile)
                )
                .build();

        executeUpload(requestBody);
    }

    @SuppressWarnings("unchecked")
    private File generateBundleZipFile(File bundleFile, File sourceMapFile)
            throws TaskException {

        JSONObject outputJson = new JSONObject();
        // Despite the .json name, the file holds gzip bytes rather than plain JSON; it goes under
        // <buildDir>/outputs/embrace/<flavor>/<buildType>, or with no flavor segment when the
        // flavor is blank.
        File outputFile = new File(String.format("%s/%s", getBundleFilesPath(), FILE_NAME_SOURCE_MAP_JSON));

        // Ensure the directories exist
        outputFile.getParentFile().mkdirs();

        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            // Both files are read whole into memory as UTF-8 strings and stored under the keys
            // "bundle" and "sourcemap", so the JSON text escapes their contents into a single
            // document.
            outputJson.put(KEY_NAME_BUNDLE, readFile(bundleFile));
            outputJson.put(KEY_NAME_SOURCE_MAP, readFile(sourceMapFile));

            // Gzip-compress the JSON string
            final ByteArrayOutputStream out = new ByteArrayOutputStream(outputJson.toString().length());
            final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);

            gzipOutputStream.write(outputJson.toString().getBytes(StandardCharsets.UTF_8));
            // Closing the gzip stream writes its final block and trailer into the byte buffer;
            // calling toByteArray before this would return an incomplete archive.
            gzipOutputStream.close();

            byte[] gzipBytes = out.toByteArray();
            out.close();
            fos.write(gzipBytes);
        } catch (Exception e) {
            // Any read, JSON or write failure is wrapped here; onRun catches it and only logs a
            // warning, so the upload is skipped.
            throw new TaskException("Failed generating bundle zip file.", e);
        }

        return outputFile;
    }

    private String getBundleFilesPath() {
        String bundleFileFolder =
                StringUtils.isBlank(variant.getFlavorName()) ? variant.getBuildType().getName() :
                        String.format("%s/%s", variant.getFlavorName(), variant.getBuildType().getName());

        return String.format("%s/outputs/embrace/%s",
                getProject().getBuildDir(),
                bundleFileFolder);
    }
}
