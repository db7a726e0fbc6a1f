/*
 * Runs as a single-file build step that turns the AARs copied under target/aars and the app's res
 * tree into a compiled resource package, generated library R sources and a Robolectric config.
 * main drives a fixed order: unpack each AAR (jars into the class folders, res and R.txt into a
 * work folder), rewrite library XML that aapt v1 rejects, build a small attribute overlay, copy
 * the app resources, then run aapt twice. The first aapt pass only supplies real resource names;
 * with them and the ids parsed from the committed R.java files, a public.xml is written so that
 * the second pass assigns those same ids. The R.txt from the second pass is then checked against
 * the committed ids and reused to fill the library R classes. The static fields base, work and
 * frameworkRes are set once at the start of main and read by every later step, so no step can run
 * before main assigns them.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (exec-maven-plugin, generate-sources) that does what the Android Gradle plugin would:
 * unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
 * class paths, compiles the app's and the libraries' resources with Debian's aapt (v1), gives every
 * resource of the committed R.java files its committed id, writes the libraries' R classes and
 * Robolectric's test_config.properties.
 *
 * Usage: java build/AarTool.java PROJECT_DIR FRAMEWORK_RES_APK
 */
public class AarTool {
  /**
   * Only this package's entries are read from aapt dump, it is never given a generated library R
   * class, and it is the package named in the test config.
   */
  static final String APP_PACKAGE = "com.lanbenix.bookscan";
  /**
   * Ids in these files are fixed: every non-styleable int field in them must come out of the
   * second aapt pass with the same value, or checkCommittedIds stops the build.
   */
  static final String[] COMMITTED_R = {
    "src/main/java/com/lanbenix/bookscan/R.java",
    "src/main/java/androidx/cardview/R.java",
    "src/main/java/androidx/recyclerview/R.java",
  };
  /**
   * Matches a -vN qualifier that ends at a dash or at the end of the folder name, e.g. values-v31
   * and drawable-v33-night give 31 and 33; a folder with no -v part does not match.
   */
  static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?:-|$)");

  /**
   * Absolute project directory from the first argument; the manifest, res and committed R paths
   * all resolve against it.
   */
  static Path base;
  /**
   * Scratch directory target/aar-work, wiped and recreated on each run so that nothing from an
   * earlier run reaches aapt.
   */
  static Path work;
  /**
   * Framework resource package, passed to aapt with -I on both app passes.
   */
  static String frameworkRes;

  /** What one AAR holds for the resource step. */
  record Aar(String name, String pkg, Path res, Path rTxt) {}

  public static void main(String[] args) throws Exception {
    base = Paths.get(args[0]).toAbsolutePath();
    frameworkRes = args[1];
    Path target = base.resolve("target");
    work = target.resolve("aar-work");
    deleteTree(work);
    Files.createDirectories(work);

    List<Aar> aars = new ArrayList<>();
    // Main AARs give both classes and resources, while test AARs give only classes, so only the
    // first list reaches aapt and the R class step.
    for (Path aar : list(target.resolve("aars/main"))) {
      aars.add(unpack(aar, target.resolve("classes")));
    }
    for (Path aar : list(target.resolve("aars/test"))) {
      // A test AAR that is also a main AAR (same file name) has already been unpacked into
      // classes, so it is not copied into test-classes a second time.
      if (Files.exists(target.resolve("aars/main").resolve(aar.getFileName()))) continue;
      unpack(aar, target.resolve("test-classes"));
    }
    // Runs after all unpacking because a macro defined in one library may be used in another
    // library's files.
    fixLibraryResources(aars);

    Path lstar = buildLStarOverlay();
    Path appRes = work.resolve("app/res");
    copyAppResources(base.resolve("src/main/res"), appRes);

    // First pass: learn the real resource names (Theme.BookScan for field Theme_BookScan) and
    // which types exist, then pin the committed ids in a public.xml and link again.
    Path pass1 = work.resolve("pass1.ap_");
    // gen is null here, so this pass writes no R.java or R.txt; its package only feeds dumpNames.
    aapt(aars, appRes, lstar, pass1, null);
    Map<String, List<String>> table = dumpNames(pass1);
    Map<String, Long> committed = committedIds();
    // public.xml and pinned_ids.xml are written into appRes, so the second aapt call below picks
    // them up with the rest of the app resources.
    writePublicXml(appRes, table, committed);

    Path gen = work.resolve("gen");
    Files.createDirectories(gen);
    Path apk = target.resolve("resources.ap_");
    aapt(aars, appRes, lstar, apk, gen);

    // The second pass wrote R.txt into gen through --output-text-symbols, with the final ids of
    // the app and of the linked library resources in one table.
    Map<String, String> symbols = readSymbols(gen.resolve("R.txt"));
    // Runs before any source is written, so a mismatch stops the build before the library R
    // classes and the test config are produced.
    checkCommittedIds(committed, symbols);
    writeLibraryRClasses(aars, symbols, target.resolve("generated-sources/r"));
    writeTestConfig(target.resolve("test-classes/com/android/tools/test_config.properties"), apk);
  }

  // ── AARs ────────────────────────────────────────────────────────────────────

  static Aar unpack(Path aar, Path classesDir) throws IOException {
    // The file name without .aar names the work folder, e.g. foo.aar unpacks to aar-work/aar/foo.
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    Path dir = work.resolve("aar/" + name);
    String pkg = null;
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      for (ZipEntry e : java.util.Collections.list(zip.entries())) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        // classes.jar and any jar under libs/ are extracted straight into classesDir, so a later
        // AAR in sorted order overwrites same-named classes from an earlier one.
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          try (InputStream in = zip.getInputStream(e)) {
            unzip(in, classesDir);
          }
        } else if (n.startsWith("res/") || n.equals("R.txt")) {
          // Splitting res/values-v31/values.xml gives [res, values-v31, values.xml], so index 1 is
          // the folder checked by skipFolder.
          if (n.startsWith("res/") && skipFolder(n.split("/")[1])) continue;
          Path out = dir.resolve(n);
          Files.createDirectories(out.getParent());
          try (InputStream in = zip.getInputStream(e)) {
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
          }
        } else if (n.equals("AndroidManifest.xml")) {
          // The package attribute is taken by regex from the text manifest; if none is found, pkg
          // stays null and the AAR gets no generated R class.
          String manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
          Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
          if (m.find()) pkg = m.group(1);
        }
      }
    }
    Path res = dir.resolve("res");
    // res is null when the AAR had no res folder or every one of its folders was skipped, and
    // later steps test for that; rTxt is returned even when no R.txt was copied.
    return new Aar(name, pkg, Files.isDirectory(res) ? res : null, dir.resolve("R.txt"));
  }

  /** Folders for API levels above 29 hold what Debian's framework-res cannot resolve. */
  static boolean skipFolder(String folder) {
    // find, not matches, so the qualifier may sit anywhere in the name; values-v29 is kept and
    // values-v30 is skipped.
    Matcher m = VERSION_QUALIFIER.matcher(folder);
    return m.find() && Integer.parseInt(m.group(1)) > 29;
  }

  static void unzip(InputStream in, Path dest) throws IOException {
    ZipInputStream zin = new ZipInputStream(in);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      // Directory entries need no copy because createDirectories makes parents, and
      // module-info.class entries are left out of the merged class folder.
      if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
      // normalize followed by startsWith keeps an entry name such as ../x from writing outside
      // dest; such entries are skipped without an error.
      Path out = dest.resolve(e.getName()).normalize();
      if (!out.startsWith(dest)) continue;
      Files.createDirectories(out.getParent());
      // Files.copy reads only up to the end of the current entry, so the loop can go on to the
      // next one.
      Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Rewrites what aapt v1 rejects in current AARs' resources (never the app's own). */
  static void fixLibraryResources(List<Aar> aars) throws IOException {
    // TreeMap orders macros by name; a name defined in two files keeps the value from the file
    // read last.
    Map<String, String> macros = new TreeMap<>();
    Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    List<Path> files = new ArrayList<>();
    for (Aar aar : aars) {
      if (aar.res == null) continue;
      try (Stream<Path> s = Files.walk(aar.res)) {
        s.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
      }
    }
    // Every macro definition is collected before any file is rewritten, so a reference may come
    // before its definition or sit in another file.
    for (Path f : files) {
      Matcher m = macro.matcher(read(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
    for (Path f : files) {
      String s = read(f);
      String t = s;
      for (Map.Entry<String, String> e : macros.entrySet()) {
        // Only references closed by < (element text) or by a quote (attribute value) are replaced,
        // so the macro foo is not spliced into @macro/foobar.
        t = t.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
            .replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"");
      }
      // Files under a values* folder get the value-resource rewrites; all other folders only have
      // their id references turned into declarations.
      if (f.getParent().getFileName().toString().startsWith("values")) {
        // Definitions are removed only after their bodies have been inlined above.
        t = macro.matcher(t).replaceAll("");
        // Both the self-closing and the empty-body <id> forms become an id item, e.g. <id
        // name="x"/> turns into <item type="id" name="x"/>.
        t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // The format attribute is dropped from android: attrs, whether it comes after or before
        // the name.
        t = t.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
            .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
        // A dimen whose text ends in % is rewritten as a generic dimen item with the same text.
        t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
            "<item type=\"dimen\" name=\"$1\">$2</item>");
      } else {
        // Each "@id/ reference becomes "@+id/, so a file that only refers to an id also declares
        // it.
        t = t.replace("\"@id/", "\"@+id/");
      }
      // A file is written back only when a rewrite changed it.
      if (!t.equals(s)) Files.writeString(f, t);
    }
  }

  /**
   * A package named android that declares, at their real ids, the two newer framework attributes
   * that Debian's framework-res (API 29) lacks: lStar (read by core) and dataExtractionRules.
   */
  static Path buildLStarOverlay() throws Exception {
    Path dir = work.resolve("lstar");
    Files.createDirectories(dir.resolve("res/values"));
    // The package name android makes the overlay's attrs resolve as android:lStar and
    // android:dataExtractionRules when the apk is passed with -I.
    Files.writeString(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Files.writeString(dir.resolve("res/values/lstar.xml"),
        "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n"
            + "  <attr name=\"dataExtractionRules\" format=\"reference\"/>\n"
            + "  <public type=\"attr\" name=\"dataExtractionRules\" id=\"0x0101063e\"/>\n"
            + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
    Path apk = dir.resolve("lstar.apk");
    // The resulting apk is never merged into the app; both app passes use it only as an -I
    // include.
    run("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", apk.toString());
    return apk;
  }

  /**
   * Copies the app's res. aapt v1 has no navigation folder, so each graph is compiled as an xml
   * resource and aliased as a navigation resource, keeping R.navigation's id.
   */
  static void copyAppResources(Path src, Path dest) throws IOException {
    StringBuilder alias = new StringBuilder("<resources>\n");
    try (Stream<Path> s = Files.walk(src)) {
      // The cast lets a for-each walk the stream while the try still closes it.
      for (Path p : (Iterable<Path>) s::iterator) {
        if (Files.isDirectory(p)) continue;
        Path rel = src.relativize(p);
        // The first path element is the resource folder, e.g. navigation/nav_main.xml is copied to
        // xml/nav_main.xml and adds a navigation item nav_main pointing at @xml/nav_main.
        String folder = rel.getName(0).toString();
        if (folder.equals("navigation")) {
          String name = rel.getFileName().toString().replaceAll("\\.xml$", "");
          rel = Paths.get("xml", rel.getFileName().toString());
          alias.append("  <item type=\"navigation\" name=\"").append(name)
              .append("\">@xml/").append(name).append("</item>\n");
        }
        Path out = dest.resolve(rel);
        Files.createDirectories(out.getParent());
        Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // values is created in case the app has none; the alias file is always written and holds an
    // empty resources element when there are no graphs.
    Files.createDirectories(dest.resolve("values"));
    Files.writeString(dest.resolve("values/navigation_alias.xml"), alias + "</resources>\n");
  }

  static void aapt(List<Aar> aars, Path appRes, Path lstar, Path apk, Path gen) throws Exception {
    // The app res comes first and the library -S folders follow, so the app's definitions take
    // precedence; --auto-add-overlay lets the libraries add resources the app lacks.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
        "-I", frameworkRes, "-I", lstar.toString(), "-S", appRes.toString()));
    for (Aar aar : aars) {
      if (aar.res != null) {
        cmd.add("-S");
        cmd.add(aar.res.toString());
      }
    }
    cmd.addAll(List.of("-F", apk.toString()));
    // Only when gen is set does aapt write R.java under gen (-J with -m) and R.txt
    // (--output-text-symbols).
    if (gen != null) cmd.addAll(List.of("-J", gen.toString(), "-m", "--output-text-symbols", gen.toString()));
    run(cmd.toArray(new String[0]));
  }

  // ── Pinned ids ──────────────────────────────────────────────────────────────

  /** type → real resource names, in table order, from `aapt dump resources`. */
  static Map<String, List<String>> dumpNames(Path apk) throws Exception {
    Map<String, List<String>> table = new LinkedHashMap<>();
    // Matches a line such as "spec resource 0x... <app package>:style/Theme.BookScan:", capturing
    // style and Theme.BookScan; lines from other packages do not match.
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ " + Pattern.quote(APP_PACKAGE) + ":([^/]+)/([^:]+):");
    for (String line : run("aapt", "dump", "resources", apk.toString()).split("\n")) {
      Matcher m = spec.matcher(line);
      // LinkedHashMap keeps types in the order aapt prints them, and writePublicXml uses each
      // type's first name.
      if (m.find()) table.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(m.group(2));
    }
    return table;
  }

  /** "type/field" → id, from the committed R.java files; styleables are skipped. */
  static Map<String, Long> committedIds() throws IOException {
    Map<String, Long> ids = new TreeMap<>();
    Pattern cls = Pattern.compile("class (\\w+) \\{");
    // Values are decimal or 0x hex; a negative decimal is the signed form of an id at or above
    // 0x80000000 and is masked back to its unsigned value.
    Pattern field = Pattern.compile("static (?:final )?int (\\w+) = (-?\\d+|0x[0-9a-fA-F]+);");
    for (String r : COMMITTED_R) {
      String type = null;
      for (String line : Files.readAllLines(base.resolve(r))) {
        Matcher c = cls.matcher(line);
        // Closing braces are not tracked, so each field is filed under the most recent class
        // header seen.
        if (c.find()) type = c.group(1);
        Matcher f = field.matcher(line);
        // Styleable int fields are attribute indexes, not resource ids, so they are never pinned.
        if (f.find() && type != null && !type.equals("styleable")) {
          String v = f.group(2);
          long id = v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v) & 0xffffffffL;
          // The key is class/field, e.g. style/Theme_BookScan; a field found in two committed
          // files keeps the value from the later file.
          ids.put(type + "/" + f.group(1), id);
        }
      }
    }
    return ids;
  }

  static void writePublicXml(Path appRes, Map<String, List<String>> table, Map<String, Long> committed)
      throws IOException {
    Map<String, String> realName = new TreeMap<>();
    for (Map.Entry<String, List<String>> e : table.entrySet()) {
      // Maps field names back to real names by swapping dots, e.g. style/Theme_BookScan to
      // Theme.BookScan; a name with no dot maps to itself.
      for (String n : e.getValue()) realName.put(e.getKey() + "/" + n.replace('.', '_'), n);
    }
    StringBuilder pub = new StringBuilder("<resources>\n");
    StringBuilder ids = new StringBuilder("<resources>\n");
    TreeSet<Integer> usedTypes = new TreeSet<>();
    Map<String, Integer> typeIds = new TreeMap<>();
    for (Map.Entry<String, Long> e : committed.entrySet()) {
      String type = e.getKey().substring(0, e.getKey().indexOf('/'));
      String name = realName.get(e.getKey());
      // An id that no layout of this build declares is still created, by pinned_ids.xml.
      if (name == null && type.equals("id")) name = e.getKey().substring(3);
      if (name == null) throw new IllegalStateException("No resource for committed R field " + e.getKey());
      // Bits 16 to 23 of an id are its type slot, e.g. 0x7f0b0001 gives 0x0b; every committed slot
      // is reserved before any free slot is handed out.
      int typeId = (int) ((e.getValue() >> 16) & 0xff);
      usedTypes.add(typeId);
      typeIds.put(type, typeId);
      pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, e.getValue()));
      if (type.equals("id")) ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
    }
    // Slot 0x01 stays empty (aapt v1 wants attr first); every other type takes the lowest free slot.
    int slot = 2;
    for (Map.Entry<String, List<String>> e : table.entrySet()) {
      if (typeIds.containsKey(e.getKey())) continue;
      while (usedTypes.contains(slot)) slot++;
      usedTypes.add(slot);
      // Pinning just one name at entry 0 of the slot is enough to claim that slot for an
      // uncommitted type.
      pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>%n",
          e.getKey(), e.getValue().get(0), slot));
    }
    Files.writeString(appRes.resolve("values/public.xml"), pub + "</resources>\n");
    Files.writeString(appRes.resolve("values/pinned_ids.xml"), ids + "</resources>\n");
  }

  /** "type/name" → value text ("0x7f..." or "{ ... }"), from aapt's R.txt. */
  static Map<String, String> readSymbols(Path rTxt) throws IOException {
    Map<String, String> symbols = new LinkedHashMap<>();
    // A missing R.txt gives an empty map, and checkCommittedIds then reports every committed field
    // as null.
    if (!Files.exists(rTxt)) return symbols;
    for (String line : Files.readAllLines(rTxt)) {
      // A line reads "int style Theme_BookScan 0x7f...", and the limit of 4 keeps the spaces of an
      // int[] value such as "{ 0x..., 0x... }" in the last part.
      String[] p = line.split(" ", 4);
      if (p.length == 4) symbols.put(p[1] + "/" + p[2], p[3]);
    }
    return symbols;
  }

  static void checkCommittedIds(Map<String, Long> committed, Map<String, String> symbols) {
    List<String> wrong = new ArrayList<>();
    for (Map.Entry<String, Long> e : committed.entrySet()) {
      String v = symbols.get(e.getKey());
      // Long.decode reads the 0x form that R.txt uses; mismatches are collected so that one
      // failure lists every wrong field.
      if (v == null || Long.decode(v) != e.getValue().longValue()) {
        wrong.add(e.getKey() + " is " + v + ", committed " + String.format("0x%08x", e.getValue()));
      }
    }
    if (!wrong.isEmpty()) throw new IllegalStateException("Resource ids differ from R.java:\n" + String.join("\n", wrong));
  }

  // ── Generated sources and config ───────────────────────────────────────────

  /** One R class per library package: the library's own names, the app table's values. */
  static void writeLibraryRClasses(List<Aar> aars, Map<String, String> symbols, Path out) throws IOException {
    // Old output is deleted first, so a library dropped from aars/main leaves no stale R class.
    deleteTree(out);
    Map<String, Map<String, TreeMap<String, String>>> byPackage = new TreeMap<>();
    for (Aar aar : aars) {
      // Skips AARs without a package or an R.txt, and the packages whose R.java is committed,
      // since those would be defined twice.
      if (aar.pkg == null || !Files.exists(aar.rTxt) || aar.pkg.equals(APP_PACKAGE)
          || aar.pkg.equals("androidx.cardview") || aar.pkg.equals("androidx.recyclerview")) continue;
      // AARs that share a package merge into one R class; the TreeMaps sort types and fields by
      // name.
      Map<String, TreeMap<String, String>> types = byPackage.computeIfAbsent(aar.pkg, k -> new TreeMap<>());
      for (String line : Files.readAllLines(aar.rTxt)) {
        String[] p = line.split(" ", 4);
        if (p.length < 4) continue;
        boolean array = p[0].equals("int[]");
        // Values come from the app's final R.txt, not the library's own, so library code reads the
        // ids that the linked table really has.
        String v = symbols.get(p[1] + "/" + p[2]);
        // A symbol the app table lacks still gets a field, with the value 0 or an empty array.
        if (v == null) v = array ? "{ }" : "0";
        types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], (array ? "int[] " : "int ") + p[2] + " = " + v);
      }
    }
    for (Map.Entry<String, Map<String, TreeMap<String, String>>> e : byPackage.entrySet()) {
      StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
      for (Map.Entry<String, TreeMap<String, String>> t : e.getValue().entrySet()) {
        sb.append("  public static final class ").append(t.getKey()).append(" {\n");
        for (String f : t.getValue().values()) sb.append("    public static ").append(f).append(";\n");
        sb.append("  }\n");
      }
      // Package dots become directories, e.g. androidx.core becomes androidx/core/R.java.
      Path file = out.resolve(e.getKey().replace('.', '/') + "/R.java");
      Files.createDirectories(file.getParent());
      Files.writeString(file, sb + "}\n");
    }
  }

  static void writeTestConfig(Path file, Path apk) throws IOException {
    Files.createDirectories(file.getParent());
    // The keys name the source manifest, the second-pass resource package and the app package,
    // written to the test class path for Robolectric.
    Files.writeString(file,
        "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + apk + "\n"
            + "android_custom_package=" + APP_PACKAGE + "\n");
  }

  // ── Helpers ─────────────────────────────────────────────────────────────────

  static List<Path> list(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) {
      // Sorting gives a stable unpack order and a stable order of -S folders; a missing directory
      // gives an empty list.
      return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
    }
  }

  static String read(Path f) throws IOException {
    return Files.readString(f, StandardCharsets.UTF_8);
  }

  static String run(String... cmd) throws Exception {
    // stderr is merged into stdout and read in full before waitFor, so the child cannot stall on a
    // full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The failure message names only the first two words of the command, followed by its whole
    // output.
    if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd[0], cmd[1]) + " failed:\n" + out);
    return out;
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      // Reverse order deletes children before their parent, since Files.delete fails on a
      // directory that is not empty.
      for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
    }
  }
}
