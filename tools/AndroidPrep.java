/*
 * Prepares an Android app for a plain JVM build and Robolectric tests. main runs one fixed
 * sequence: parse key=value arguments, unpack the AARs named in two list files under out, compile
 * resources with aapt2 and link them against the framework apk, generate and compile the R
 * classes, write the test config, then rewrite the compiler plugin jar. The static arg and out are
 * shared by every helper, so main must set out before readList or unpackAar run. A failure in
 * aapt2 or javac ends the whole process with exit code 1. Library resources, the R classes and the
 * plugin jar are rebuilt only when their outputs are missing or out of date.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Build step run by Maven (exec-maven-plugin, generate-sources) before kotlinc:
 * AAR classes into the class dirs, aapt2 compile + link of the libraries' and the app's resources into
 * resources.apk, R for the app and for every library package, Robolectric's test_config.properties,
 * and the kotlin-android-extensions compiler plugin un-shaded for the plain compiler.
 * Usage: java tools/AndroidPrep.java out=DIR classes=DIR testClasses=DIR manifest=FILE res=DIR assets=DIR package=PKG
 */
public class AndroidPrep {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static Map<String, String> arg = new HashMap<>();
    static Path out;

    public static void main(String[] args) throws Exception {
        // Each argument is split at its first '=', so a value may itself contain '='. An argument
        // with no '=' throws, and a key that is never given reaches Paths.get as null.
        for (String a : args) arg.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        out = Paths.get(arg.get("out"));
        Path classes = Paths.get(arg.get("classes")), testClasses = Paths.get(arg.get("testClasses"));
        Path flat = Files.createDirectories(out.resolve("flat")), assets = out.resolve("assets");
        Files.createDirectories(out.resolve("res-zip"));
        // Assets are rebuilt on every run, first from the AARs and then from the app, so files
        // that were removed from either source do not linger.
        deleteTree(assets);

        List<String> main = readList("aars-main.txt"), test = new ArrayList<>(readList("aars-test.txt"));
        // An AAR listed for both main and test is unpacked only once, into the main classes.
        test.removeAll(main);
        Set<String> libPackages = new TreeSet<>();
        List<String> flats = new ArrayList<>();
        for (String aar : main) {
            String pkg = unpackAar(Paths.get(aar), classes, assets, true);
            if (pkg != null) libPackages.add(pkg);
            Path f = flat.resolve(Paths.get(aar).getFileName() + ".zip");
            // The flat zip exists only for AARs that have resources, whether it was compiled on
            // this run or an earlier one, so AARs without resources are never passed to link.
            if (Files.exists(f)) flats.add(f.toString());
        }
        // Test AARs contribute only classes: they get no assets, no resources and no R.
        for (String aar : test) unpackAar(Paths.get(aar), testClasses, null, false);

        Path res = Paths.get(arg.get("res")), userAssets = Paths.get(arg.get("assets"));
        Path appFlat = flat.resolve("app.zip");
        // The stale app zip is deleted first, so that removing the res folder also removes the
        // app's resources from the link.
        Files.deleteIfExists(appFlat);
        if (Files.isDirectory(res)) aapt2("compile", "--dir", res.toString(), "-o", appFlat.toString());
        // This copy runs after the AAR assets and overwrites them, so an app asset wins over a
        // library asset at the same path.
        if (Files.isDirectory(userAssets)) copyTree(userAssets, assets);

        Path rSrc = out.resolve("r-src"), apk = out.resolve("resources.apk");
        deleteTree(rSrc);
        List<String> link = new ArrayList<>(List.of("link", "-I", FRAMEWORK, "--manifest", arg.get("manifest"),
                "-o", apk.toString(), "--java", rSrc.toString(), "--auto-add-overlay"));
        // For example, with libraries A, B and C in pom order, the link gets -R C -R B -R A and
        // then the app's zip, so the app overrides everything and A overrides B and C.
        Collections.reverse(flats); // overlays: the last one wins, so the first library in the pom goes last but one
        for (String f : flats) link.addAll(List.of("-R", f));
        if (Files.exists(appFlat)) link.addAll(List.of("-R", appFlat.toString()));
        // The assets folder is missing when neither the AARs nor the app supplied any files,
        // because deleteTree removed it earlier.
        if (Files.isDirectory(assets)) link.addAll(List.of("-A", assets.toString()));
        aapt2(link.toArray(new String[0]));

        String pkg = arg.get("package");
        // The app's own package gets the real R that aapt2 generated, so it must not also receive
        // a subclass copy of that R.
        libPackages.remove(pkg);
        writeR(rSrc.resolve(pkg.replace('.', '/') + "/R.java"), pkg, libPackages, classes);

        Path cfg = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        // The paths are written as absolute paths, so the tests find the manifest and the apk from
        // any working directory.
        Files.writeString(cfg, "android_merged_manifest=" + Paths.get(arg.get("manifest")).toAbsolutePath()
                + "\nandroid_resource_apk=" + apk.toAbsolutePath() + "\nandroid_custom_package=" + pkg + "\n");

        unshadeKae(out.resolve("kotlin-android-extensions.jar"), out.resolve("kotlin-android-extensions-unshaded.jar"));
    }

    static List<String> readList(String name) throws IOException {
        Path p = out.resolve(name);
        if (!Files.exists(p)) return List.of();
        List<String> l = new ArrayList<>();
        // Entries are separated by the platform path separator; blank entries are dropped, and a
        // missing list file counts as empty.
        for (String s : Files.readString(p).trim().split(File.pathSeparator)) if (!s.isBlank()) l.add(s.trim());
        return l;
    }

    /** Extracts classes.jar and libs/*.jar into dest, res/ into a zip compiled once by aapt2, assets/; returns the AAR's package. */
    static String unpackAar(Path aar, Path dest, Path assets, boolean withRes) throws Exception {
        String pkg = null;
        Path flatZip = out.resolve("flat").resolve(aar.getFileName() + ".zip");
        Path resZip = out.resolve("res-zip").resolve(aar.getFileName() + ".zip");
        // Resources are compiled only the first time an AAR file name is seen; after that, the
        // flat zip from the earlier run is reused.
        boolean needRes = withRes && !Files.exists(flatZip);
        ZipOutputStream rz = null;
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (n.equals("AndroidManifest.xml")) {
                    // The package is taken from the first package attribute found in the AAR's
                    // text manifest, and stays null if there is none.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The classes from every jar are merged into one folder, and an entry from a
                    // later jar overwrites the same path from an earlier one.
                    extractJar(z.getInputStream(e), dest, aar.getFileName().toString());
                } else if (assets != null && n.startsWith("assets/") && !e.isDirectory()) {
                    // Cutting the first seven characters removes the "assets/" prefix.
                    Path t = assets.resolve(n.substring(7));
                    Files.createDirectories(t.getParent());
                    Files.copy(z.getInputStream(e), t, StandardCopyOption.REPLACE_EXISTING);
                } else if (needRes && n.startsWith("res/") && !e.isDirectory()) {
                    // The zip is opened only when the first res entry appears, so an AAR without
                    // resources produces no res zip and no flat zip.
                    if (rz == null) rz = new ZipOutputStream(Files.newOutputStream(resZip));
                    rz.putNextEntry(new ZipEntry(n));
                    z.getInputStream(e).transferTo(rz);
                    rz.closeEntry();
                }
            }
        }
        if (rz != null) {
            rz.close();
            // aapt2 compiles the res zip only after that zip has been closed and is complete.
            aapt2("compile", "--zip", resZip.toString(), "-o", flatZip.toString());
        }
        return pkg;
    }

    /** Kotlin module files are renamed after the AAR: two AARs named "core" would overwrite each other's. */
    static void extractJar(InputStream in, Path dest, String aarName) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Jar manifests are skipped, because every jar has one and they would overwrite each
            // other in the merged folder.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            // For example, META-INF/core.kotlin_module inside an AAR named core-1.0.aar is written
            // as META-INF/core-1.0.aar.kotlin_module.
            String n = e.getName().endsWith(".kotlin_module") ? "META-INF/" + aarName + ".kotlin_module" : e.getName();
            Path t = dest.resolve(n).normalize();
            // Any entry whose normalized path falls outside dest, for example one that uses "..",
            // is skipped.
            if (!t.startsWith(dest)) continue;
            Files.createDirectories(t.getParent());
            Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void aapt2(String... cmd) throws Exception {
        List<String> c = new ArrayList<>(List.of("aapt2"));
        c.addAll(List.of(cmd));
        // stderr is merged into stdout so a single read drains all output; reading it all before
        // waitFor keeps aapt2 from blocking on a full pipe.
        Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        for (String line : output.split("\n"))
            if (!line.isBlank() && (rc != 0 || line.contains("error"))) System.err.println("AAPT: " + line);
        if (rc != 0) {
            System.err.println("AAPT: aapt2 " + cmd[0] + " failed (exit " + rc + ")");
            System.exit(1);
        }
    }

    /** The app's R with non-final nested classes, plus one R per library package whose nested classes extend the app's. */
    static void writeR(Path appR, String pkg, Set<String> libs, Path classes) throws Exception {
        // Block comments are stripped so the regex below cannot match text inside Javadoc. The
        // nested classes lose final so that library R classes can extend them; for example, a
        // library gets "class string extends app.R.string {}", and its R.string.x then resolves to
        // the app's inherited static field.
        String src = Files.readString(appR).replaceAll("(?s)/\\*.*?\\*/", "").replace("public static final class", "public static class");
        Path gen = out.resolve("r-gen");
        Map<String, String> files = new LinkedHashMap<>();
        files.put(pkg, src);
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(src);
        StringBuilder types = new StringBuilder();
        while (m.find()) types.append("public static final class ").append(m.group(1)).append(" extends ")
                .append(pkg).append(".R.").append(m.group(1)).append(" {}\n");
        for (String lib : libs) files.put(lib, "package " + lib + ";\npublic final class R {\n" + types + "}\n");
        // same starts true only when R.class has already been compiled; if any source file has to
        // be rewritten, it becomes false.
        boolean same = Files.exists(classes.resolve(pkg.replace('.', '/') + "/R.class"));
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, String> f : files.entrySet()) {
            Path p = gen.resolve(f.getKey().replace('.', '/') + "/R.java");
            // A file is written only when its content has changed, so an unchanged build skips
            // javac.
            if (!Files.exists(p) || !Files.readString(p).equals(f.getValue())) {
                same = false;
                Files.createDirectories(p.getParent());
                Files.writeString(p, f.getValue());
            }
            paths.add(p.toString());
        }
        if (same) return;
        // -implicit:none keeps javac from writing class files for sources it pulls in only because
        // they are referenced.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-implicit:none", "--release", "17", "-d", classes.toString()));
        javac.addAll(paths);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) System.exit(1);
    }

    /** The plugin jar is built for kotlin-compiler-embeddable; kotlin-maven-plugin runs the plain compiler. */
    static void unshadeKae(Path in, Path dst) throws IOException {
        // Nothing is rewritten when the output jar is newer than the input jar.
        if (Files.exists(dst) && Files.getLastModifiedTime(dst).compareTo(Files.getLastModifiedTime(in)) > 0) return;
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(dst))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] b = zin.readAllBytes();
                if (e.getName().endsWith(".class")) b = remapClass(b);
                else if (e.getName().startsWith("META-INF/services/")) b = new String(b, StandardCharsets.ISO_8859_1)
                        .replace("org.jetbrains.kotlin.com.intellij.", "com.intellij.").getBytes(StandardCharsets.ISO_8859_1);
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(b);
                zout.closeEntry();
            }
        }
    }

    /** Rewrites the constant pool's Utf8 entries: org/jetbrains/kotlin/com/intellij/ -> com/intellij/. */
    static byte[] remapClass(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length);
        DataOutputStream o = new DataOutputStream(bos);
        // The magic number and the minor and major version are copied unchanged.
        o.writeInt(in.readInt());
        o.writeInt(in.readInt());
        // The count is one more than the number of pool entries, because the entries are indexed
        // from 1 up to n-1.
        int n = in.readUnsignedShort();
        o.writeShort(n);
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            o.writeByte(tag);
            switch (tag) {
                case 1 -> {
                    byte[] s = new byte[in.readUnsignedShort()];
                    in.readFully(s);
                    // The prefix is 34 bytes and its replacement 13, so each match shortens the
                    // entry by 21 bytes; that is why the length is written again from the new
                    // array.
                    s = new String(s, StandardCharsets.ISO_8859_1).replace("org/jetbrains/kotlin/com/intellij/", "com/intellij/")
                            .getBytes(StandardCharsets.ISO_8859_1);
                    o.writeShort(s.length);
                    o.write(s);
                }
                // These entries hold a single 2-byte index: Class, String, MethodType, Module and
                // Package.
                case 7, 8, 16, 19, 20 -> o.writeShort(in.readUnsignedShort());
                // A MethodHandle entry holds a 1-byte reference kind followed by a 2-byte index.
                case 15 -> { o.writeByte(in.readUnsignedByte()); o.writeShort(in.readUnsignedShort()); }
                // These entries hold 4 bytes: Integer, Float, the three kinds of member reference,
                // NameAndType, Dynamic and InvokeDynamic.
                case 3, 4, 9, 10, 11, 12, 17, 18 -> o.writeInt(in.readInt());
                // Long and Double entries take two pool slots, so the index skips the next one.
                case 5, 6 -> { o.writeLong(in.readLong()); i++; }
                default -> throw new IOException("constant pool tag " + tag);
            }
        }
        // The rest of the class refers to the pool only by index, and indexes do not change
        // because the number of entries stays the same, so it is copied unchanged.
        in.transferTo(o);
        return bos.toByteArray();
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (var s = Files.walk(from)) {
            // Files.walk visits each directory before its contents, so the parent folder exists
            // before any file is copied into it.
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
