/*
 * Prepares Android library code and resources for a build with no Android SDK, through one of two
 * commands picked by the first argument. The classes path finds every AAR under each input
 * directory, streams its nested jars into a class output directory, then writes a stamp of the
 * AARs' names and sizes so a later run with the same list can skip the work. The resources path
 * reads flag pairs into a multimap and unpacks each AAR's res/ into a work directory. It can
 * rewrite that XML, compiles it with aapt2 into an archive that is reused while newer than the
 * AAR, and finally links all archives and the app's compiled res/ in one aapt2 call. Both paths
 * share aars() for sorted discovery and copy() for writing entries, and every aapt2 step goes
 * through run(), which throws on a nonzero exit.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper for an Android-flavoured Maven project without the Android SDK. Run by exec-maven-plugin as a
 * single-file Java program: {@code java tools/AndroidDeps.java <command> ...}.
 *
 * <pre>
 * classes AAR_DIR OUT_DIR [AAR_DIR OUT_DIR]...
 *     Unzip classes.jar and libs/*.jar of every .aar under AAR_DIR into OUT_DIR (a class output directory such
 *     as target/classes), so javac, kotlinc and surefire see the AARs' classes. Skipped when nothing changed.
 *
 * resources --aapt2 BIN --android-jar JAR --manifest FILE --res DIR --java GEN_DIR --apk OUT [--aars DIR]...
 *           [--work DIR]
 *     aapt2-compile the app's res/ and (with --aars) the res/ of every AAR, link them into one resource APK for
 *     Robolectric (android_resource_apk) and write R.java for the app and for every AAR package that has
 *     resources (so library code finds its own R classes).
 * </pre>
 */
public class AndroidDeps {
    /**
     * The first argument picks the command and the rest go to it unchanged; an empty or unknown
     * command throws before any file is touched.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("usage: classes ... | resources ...");
        }
        List<String> rest = List.of(args).subList(1, args.length);
        switch (args[0]) {
            case "classes" -> classes(rest);
            case "resources" -> resources(rest);
            default -> throw new IllegalArgumentException("unknown command " + args[0]);
        }
    }

    // ---------------------------------------------------------------- classes

    static void classes(List<String> args) throws IOException {
        // Arguments come in AAR_DIR OUT_DIR pairs; a trailing odd argument is ignored, since i + 1
        // must still be in range.
        for (int i = 0; i + 1 < args.size(); i += 2) {
            Path src = Path.of(args.get(i));
            // Absolute and normalized because copy() checks every entry with startsWith against
            // this exact path.
            Path out = Path.of(args.get(i + 1)).toAbsolutePath().normalize();
            List<Path> aars = aars(src);
            // The stamp text is one "name size" line per AAR in sorted order, e.g. "a.aar
            // 1200\nb.aar 340", so adding, removing or resizing any AAR changes it and forces a
            // new extraction.
            String list = aars.stream().map(p -> p.getFileName() + " " + p.toFile().length()).collect(Collectors.joining("\n"));
            Path stamp = out.resolve("META-INF/aar-classes.list");
            if (Files.exists(stamp) && Files.readString(stamp).equals(list)) {
                System.out.println("[android-deps] classes of " + aars.size() + " AARs already in " + out);
                continue;
            }
            // AARs go in sorted order and copy() replaces existing files, so when two jars hold
            // the same entry name the one extracted last wins.
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            // The nested jar is read as a stream straight out of the AAR, with no
                            // temporary file.
                            try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                                extractJar(in, out);
                            }
                        }
                    }
                }
            }
            // The stamp is written only after every AAR is extracted, so a run that throws midway
            // leaves an old stamp or none, which won't match the list next time, and the work is
            // redone.
            Files.createDirectories(stamp.getParent());
            Files.writeString(stamp, list);
            System.out.println("[android-deps] classes of " + aars.size() + " AARs from " + src + " -> " + out);
        }
    }

    static void extractJar(ZipInputStream in, Path out) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Each jar carries its own manifest, and copied into one shared directory they would
            // overwrite one another.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) {
                continue;
            }
            copy(in, out, e.getName());
        }
    }

    static void copy(InputStream in, Path out, String name) throws IOException {
        // The name is resolved and normalized first, so an entry such as "a/../../x" that lands
        // outside out is refused with an IOException instead of being written.
        Path target = out.resolve(name).normalize();
        if (!target.startsWith(out)) {
            throw new IOException("entry outside the output dir: " + name);
        }
        Files.createDirectories(target.getParent());
        // ZipInputStream reports end of stream at the end of the current entry, so this copies
        // exactly one entry.
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Finds .aar files at any depth, sorted by path so the stamp text and the extraction order are
     * stable; a missing or non-directory path gives an empty list.
     */
    static List<Path> aars(Path dir) throws IOException {
        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
            }
        }
        return aars;
    }

    // -------------------------------------------------------------- resources

    static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");

    /**
     * Each flag takes the next argument as its value and repeated flags collect values in order,
     * so "--aars a --aars b" gives [a, b]; a trailing flag without a value is dropped.
     */
    static void resources(List<String> args) throws Exception {
        Map<String, List<String>> o = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.size(); i += 2) {
            o.computeIfAbsent(args.get(i), k -> new ArrayList<>()).add(args.get(i + 1));
        }
        String aapt2 = one(o, "--aapt2");
        // The flag needs a value: only "true", in any letter case, turns inlining on, and leaving
        // the flag out means off.
        boolean inlineMacros = Boolean.parseBoolean(o.getOrDefault("--inline-macros", List.of("false")).get(0));
        List<String> dropAttrs = o.getOrDefault("--drop-framework-attrs", List.of());
        if (Files.isRegularFile(Path.of(aapt2)) && !Files.isExecutable(Path.of(aapt2))) {
            Path.of(aapt2).toFile().setExecutable(true);   // unpacked from a jar: no exec bit
        }
        Path work = Path.of(o.getOrDefault("--work", List.of("target/aapt")).get(0)).toAbsolutePath();
        Path libsDir = work.resolve("libs");
        Files.createDirectories(libsDir);
        // Each AAR archive and then the app's archive are appended below with -R;
        // --auto-add-overlay lets those overlays add resources that no earlier input declared.
        List<String> link = new ArrayList<>(List.of(aapt2, "link", "-I", one(o, "--android-jar"),
                "--manifest", one(o, "--manifest"), "--auto-add-overlay",
                "--java", one(o, "--java"), "-o", one(o, "--apk")));
        TreeSet<String> packages = new TreeSet<>();
        int libs = 0;
        for (String dir : o.getOrDefault("--aars", List.of())) {
            for (Path aar : aars(Path.of(dir))) {
                // An AAR named core-1.9.0.aar gets libs/core-1.9.0.zip for its compiled archive
                // and libs/core-1.9.0/ for its unpacked res/.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path flat = libsDir.resolve(name + ".zip");
                Path resDir = libsDir.resolve(name);
                String pkg = null;
                boolean hasRes = false;
                boolean hasSymbols = false;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("AndroidManifest.xml")) {
                            Matcher m = PACKAGE.matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                            // Only the first package="..." in the manifest text counts; without
                            // one the AAR's package can't be added for R generation.
                            pkg = m.find() ? m.group(1) : null;
                        } else if (n.equals("R.txt")) {
                            // An empty R.txt means the library declares no symbols, so its package
                            // is left out of --extra-packages.
                            hasSymbols = e.getSize() != 0;
                        } else if (n.startsWith("res/") && !e.isDirectory()) {
                            hasRes = true;
                            // Files are unpacked with the res/ prefix cut off, and only when the
                            // archive is missing or older than the AAR; an up-to-date archive is
                            // reused as it is.
                            if (!isFresh(flat, aar)) {
                                try (InputStream in = zip.getInputStream(e)) {
                                    copy(in, resDir, n.substring(4));
                                }
                            }
                        }
                    }
                }
                // An AAR is linked only if it had at least one file under res/, whether its
                // archive was just compiled or reused.
                if (hasRes) {
                    if (!isFresh(flat, aar)) {
                        // Both rewrites change only the unpacked copies, before aapt2 compile
                        // reads them, and run only when the archive is rebuilt.
                        dropFrameworkAttrs(resDir, dropAttrs);
                        if (inlineMacros) {
                            inlineMacros(resDir);
                        }
                        run(List.of(aapt2, "compile", "--dir", resDir.toString(), "-o", flat.toString()));
                    }
                    link.add("-R");
                    link.add(flat.toString());
                    libs++;
                }
                // Needs both a non-empty R.txt and a manifest package; the TreeSet sorts packages
                // and merges duplicates across AARs.
                if (hasSymbols && pkg != null) {
                    packages.add(pkg);
                }
            }
        }
        Path assets = Path.of(o.getOrDefault("--assets", List.of("")).get(0));
        // Assets are added with -A only when --assets was given and names an existing directory.
        if (o.containsKey("--assets") && Files.isDirectory(assets)) {
            link.add("-A");
            link.add(assets.toString());
        }
        Path appRes = Path.of(one(o, "--res"));
        if (Files.isDirectory(appRes)) {
            Path appFlat = work.resolve("app-res.zip");
            // The app's res/ is compiled on every run, unlike the reused AAR archives.
            run(List.of(aapt2, "compile", "--dir", appRes.toString(), "-o", appFlat.toString()));
            link.add("-R");
            link.add(appFlat.toString());   // last: the app's resources override the libraries'
        }
        // Joined with ":", e.g. "androidx.appcompat:androidx.core"; aapt2 then writes the same R
        // class again under each of these package names.
        if (!packages.isEmpty()) {
            link.add("--extra-packages");
            link.add(String.join(":", packages));
        }
        // Creates the R.java output directory before the link writes into it.
        Files.createDirectories(Path.of(one(o, "--java")));
        run(link);
        System.out.println("[android-deps] linked app res + " + libs + " AAR res dirs -> " + one(o, "--apk")
                + "; R classes for the app and " + packages.size() + " library packages");
    }

    /**
     * Non-greedy with DOTALL, so a macro body may span lines and each match stops at the first
     * </macro>.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

    /**
     * Older aapt2 builds (Debian's) reject the {@code <macro>} resource type (used by material 1.5+). A macro is
     * only a compile-time alias, so replace every {@code @macro/x} by its value and drop the definitions.
     */
    /**
     * A library's styleables may name framework attributes newer than the framework linked against (androidx.core's
     * {@code android:lStar}, API 31, with Debian's framework-res); drop those declarations so the link succeeds.
     */
    static void dropFrameworkAttrs(Path resDir, List<String> names) throws IOException {
        if (names.isEmpty()) {
            return;
        }
        // Names go into the pattern as they stand, so ["lStar", "x"] gives android:(lStar|x); only
        // the self-closing <attr name="android:lStar"/> form is matched, together with the
        // whitespace and line break before it.
        Pattern attr = Pattern.compile("\\s*<attr name=\"android:(" + String.join("|", names) + ")\"\\s*/>");
        try (Stream<Path> s = Files.walk(resDir)) {
            for (Path x : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(x);
                String changed = attr.matcher(text).replaceAll("");
                // A file is written back only when something was removed, so the others keep their
                // contents and times.
                if (!changed.equals(text)) {
                    Files.writeString(x, changed);
                }
            }
        }
    }

    /**
     * Two passes over every XML under resDir: the first gathers the definitions of all files, so a
     * reference resolves even when its macro sits in another file; the second strips the
     * definitions and substitutes the references in each file.
     */
    static void inlineMacros(Path resDir) throws IOException {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(resDir)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Map<String, String> macros = new LinkedHashMap<>();
        for (Path x : xmls) {
            Matcher m = MACRO.matcher(Files.readString(x));
            while (m.find()) {
                // A name defined twice keeps the later value, trimmed.
                macros.put(m.group(1), m.group(2).trim());
            }
        }
        if (macros.isEmpty()) {
            return;
        }
        for (Path x : xmls) {
            String text = Files.readString(x);
            String changed = MACRO.matcher(text).replaceAll("");
            // Up to ten rounds so a macro whose value names another resolves: with a -> @macro/b
            // and b -> 8dp, "@macro/a" becomes "@macro/b" in round one and "8dp" in round two; an
            // unknown name keeps its reference text, keeps matching and so runs all ten rounds.
            for (int depth = 0; depth < 10 && MACRO_REF.matcher(changed).find(); depth++) {
                // quoteReplacement keeps "$" and "\" in a macro value literal instead of reading
                // them as group references.
                changed = MACRO_REF.matcher(changed).replaceAll(r -> Matcher.quoteReplacement(
                        macros.getOrDefault(r.group(1), r.group())));
            }
            if (!changed.equals(text)) {
                Files.writeString(x, changed);
            }
        }
        System.out.println("[android-deps] inlined " + macros.size() + " <macro>s in " + resDir.getFileName());
    }

    static boolean isFresh(Path out, Path in) throws IOException {
        // Equal modification times count as fresh, so an archive written in the same instant as
        // its AAR is reused.
        return Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(in)) >= 0;
    }

    /**
     * Returns the first value of a required flag and ignores repeats; an absent flag throws an
     * exception that names it.
     */
    static String one(Map<String, List<String>> o, String key) {
        List<String> v = o.get(key);
        if (v == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return v.get(0);
    }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        // Standard error is merged into standard output and all of it is read before waitFor, so
        // the child never waits on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // Debian's aapt2 warns once per load of a newer resources.arsc; keep the log short
        out.lines().filter(l -> !l.contains("Unknown chunk type")).forEach(l -> System.out.println("  aapt2: " + l));
        if (rc != 0) {
            // The message shows at most the first six command words, for a link the aapt2 path,
            // "link", "-I", the jar, "--manifest" and the manifest path.
            throw new IOException("aapt2 failed (" + rc + "): " + String.join(" ", cmd.subList(0, Math.min(6, cmd.size()))) + " ...");
        }
    }
}
