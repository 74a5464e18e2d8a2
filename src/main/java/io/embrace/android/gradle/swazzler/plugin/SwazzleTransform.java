/*
 * Each run reads the hook map from the config store, creates a fresh rules builder and publishes
 * it on the context for the rules generator task, and clears all earlier outputs. It then passes
 * every directory input file by file, and every jar input entry by entry unless the rules skip it,
 * through swazzle. swazzle parses only class files, asks the rules whether to skip, rewrites
 * matching calls with ASM, and records each examined class as swazzled or not, so a later build
 * can skip what had nothing to rewrite. Because the transform is not incremental, every run
 * processes all inputs from scratch.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.SecondaryFile;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The transform named "swazzle": copies every class input to its output and, on the way, turns each
 * call of a hooked method into a call of its hook, a static method that takes the receiver first.
 * The hooks are the config's embrace.swazzle.hooks, "owner.name+descriptor" to the hook's class.
 * Jars and classes that the smart swazzling rules name are copied unchanged.
 */
final class SwazzleTransform extends Transform {
    /**
     * Only names with this ending are parsed as classes; resources and other jar entries pass
     * through untouched and unrecorded.
     */
    private static final String CLASS_SUFFIX = ".class";
    private final Context context;

    SwazzleTransform(Context context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "swazzle";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        // Consumes the classes of the app, its subprojects and its external libraries, so every
        // input must be written to an output or it drops out of the build.
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        // Each run receives all inputs and must rebuild every output, which is why transform
        // starts with deleteAll.
        return false;
    }

    /**
     * The rules file, so that the transform runs again when the rules change.
     */
    @Override
    public Collection<SecondaryFile> getSecondaryFiles() {
        // SWAZZLING_RULES_PATH is a format pattern filled with the project directory to locate the
        // rules file.
        return Collections.singletonList(SecondaryFile.nonIncremental(new File(String.format(
                SmartSwazzlingRulesBuilder.SWAZZLING_RULES_PATH, context.getProject().getProjectDir()))));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void transform(TransformInvocation invocation) throws TransformException, IOException {
        final Map<String, String> hooks;
        try {
            // A key such as "java/net/URL.openConnection()Ljava/net/URLConnection;" maps to a hook
            // class's internal name; keys use the slash-separated owner names that ASM reports.
            hooks = (Map<String, String>) context.getConfigStore().get("embrace", "swazzle", "hooks");
        } catch (ConfigStoreException e) {
            // A config without this entry fails the whole transform.
            throw new TransformException(e);
        }
        // Made after the rules cleaner has run, and kept for the rules generator of this build.
        final SmartSwazzlingRulesBuilder rules = new SmartSwazzlingRulesBuilder(context);
        // Set before any input is processed, so that every class is recorded on the builder that
        // the generator task later saves.
        context.setSmartSwazzlingRulesBuilder(rules);
        final TransformOutputProvider outputProvider = invocation.getOutputProvider();
        // Removes outputs of earlier runs, so classes from inputs that no longer exist do not
        // linger.
        outputProvider.deleteAll();
        for (TransformInput input : invocation.getInputs()) {
            for (DirectoryInput directory : input.getDirectoryInputs()) {
                final Path root = directory.getFile().toPath();
                // Each directory input gets its own output directory, keyed by the input's name.
                final Path output = outputProvider.getContentLocation(directory.getName(),
                        directory.getContentTypes(), directory.getScopes(), Format.DIRECTORY).toPath();
                try (Stream<Path> paths = Files.walk(root)) {
                    // Only regular files are processed; target directories are created as each
                    // file is written.
                    for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                        // A file root/com/a/B.class lands at output/com/a/B.class, keeping its
                        // relative path.
                        final Path target = output.resolve(root.relativize(path).toString());
                        Files.createDirectories(target.getParent());
                        // The full path is passed as the file name; swazzle checks only its
                        // suffix.
                        Files.write(target, swazzle(directory.getName(), path.toString(),
                                Files.readAllBytes(path), hooks, rules));
                    }
                }
            }
            for (JarInput jar : input.getJarInputs()) {
                final File output = outputProvider.getContentLocation(jar.getName(),
                        jar.getContentTypes(), jar.getScopes(), Format.JAR);
                // The output's parent may not exist yet, and both the copy and the zip writer need
                // it.
                output.getParentFile().mkdirs();
                // A jar the rules mark as skipped is copied byte for byte, and none of its classes
                // are recorded in this build.
                if (rules.shouldSkipJar(jar.getName())) {
                    Files.copy(jar.getFile().toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar.getFile().toPath()));
                     ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(output.toPath()))) {
                    // Only the entry name is carried into the new jar; other metadata of the
                    // source entries is not copied.
                    for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        // IOUtils reads the current entry to its end, which for a directory entry
                        // is zero bytes.
                        out.write(swazzle(jar.getName(), entry.getName(), IOUtils.toByteArray(in), hooks, rules));
                    }
                }
            }
        }
    }

    /**
     * Returns the bytes of the file, swazzled where it is a class that calls a hooked method, and
     * records each class under its input's name. Hook classes themselves are left alone.
     */
    private static byte[] swazzle(final String inputName, String fileName, byte[] bytes,
                                  final Map<String, String> hooks, SmartSwazzlingRulesBuilder rules) {
        // Non-class files come back unchanged and are not recorded in the rules.
        if (!fileName.endsWith(CLASS_SUFFIX)) {
            return bytes;
        }
        final ClassReader reader = new ClassReader(bytes);
        final String className = reader.getClassName();
        // Skipped classes are returned as they are and left out of this build's records.
        if (rules.shouldSkipClass(inputName, className)) {
            return bytes;
        }
        // Passing the reader lets the writer start from the original constant pool. Flags 0
        // recompute neither frames nor max stack: a rewritten call pops the receiver and arguments
        // and pushes the result exactly as the virtual call did, so the existing values stay
        // valid.
        final ClassWriter writer = new ClassWriter(reader, 0);
        // A one-element array, because the anonymous visitors can only capture effectively final
        // locals.
        final boolean[] swazzled = {false};
        reader.accept(new ClassVisitor(Opcodes.ASM5, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                             String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM5, super.visitMethod(access, name, desc, signature, exceptions)) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                        // For url.openConnection() the key is
                        // "java/net/URL.openConnection()Ljava/net/URLConnection;".
                        final String hook = hooks.get(owner + "." + name + desc);
                        // Only virtual calls are redirected; static, special and interface calls
                        // pass through, as do calls inside the hook class itself, so a hook can
                        // call the original method without calling itself.
                        if (hook == null || opcode != Opcodes.INVOKEVIRTUAL || hook.equals(className)) {
                            super.visitMethodInsn(opcode, owner, name, desc, itf);
                            return;
                        }
                        // The receiver becomes the hook's first parameter under the same method
                        // name: owner java/net/URL with "()Ljava/net/URLConnection;" gives
                        // "(Ljava/net/URL;)Ljava/net/URLConnection;", invoked as a class method,
                        // not an interface one.
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, hook, name,
                                "(L" + owner + ";" + desc.substring(1), false);
                        swazzled[0] = true;
                    }
                };
            }
        }, 0);
        // A class with at least one rewrite gets the writer's bytes; any other class keeps its
        // original bytes exactly.
        if (swazzled[0]) {
            rules.addSwazzledClass(inputName, className);
            return writer.toByteArray();
        }
        // Recorded as having nothing to swazzle, which lets a later build's rules skip it.
        rules.addUnswazzledClass(inputName, className);
        return bytes;
    }
}
