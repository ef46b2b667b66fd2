package de.dn.synapse.web;

import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.transport.HttpExtension;
import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The built-in client library store (the {@code /lib/} HTTP extension): curated, vendored third-party libraries that
 * programs in the browser may use. Every file lives under {@code de/dn/synapse/client/lib/} on the class path and is
 * fetched by exact, versioned path; the versioned base lets the cache be immutable (a new version changes the path).
 * JavaScript files have their bare-specifier imports rewritten against the {@code /lib/} base on the way out, so a
 * library's own {@code import * from 'three'} resolves with no import map at all.
 *
 * {@link #PREFIX}{@code app/} serves the scripts {@link ClientScripts} publishes; this class owns the curated libraries
 * themselves. Requests outside the prefix fall through; unmatched requests inside it get a 404.
 */
public final class ClientLibraries implements HttpExtension {

    /** What is served here: {@code /lib/…}. Everything outside this prefix falls through. */
    public static final String PREFIX = "/lib/";

    static final String RESOURCES = "de/dn/synapse/client/lib/";

    /** One curated library, as listed in {@code index.json}. */
    public record Library(String id, String name, String version, String license, String homepage, String kind,
                          Map<String, String> paths, String global, String purpose, String use) {

        /** The versioned base URL every path below resolves against. */
        public String base() { return PREFIX + id + "@" + version + "/"; }

        /** The main entrance file's URL. */
        public String url() { return base() + paths.get(""); }

        /** The public path of a file inside this library (a file or a folder root), or nothing when it is not mapped. */
        public Optional<String> file(String sub) {
            if (sub.isEmpty()) return Optional.of(paths.get(""));
            // The longest covering key wins, so the result does not depend on map order, which
            // Map.copyOf leaves unspecified. Example for three: "addons/controls/OrbitControls.js"
            // matches "addons/" and becomes "examples/jsm/controls/OrbitControls.js". A file key
            // such as "webgpu" matches only itself and takes no suffix.
            String best = null;
            for (String prefix : paths.keySet()) {
                if (prefix.isEmpty()) continue;
                boolean folder = prefix.endsWith("/");
                boolean covers = folder ? sub.startsWith(prefix) : sub.equals(prefix);
                if (covers && (best == null || prefix.length() > best.length())) best = prefix;
            }
            if (best == null) return Optional.empty();
            return Optional.of(paths.get(best) + (best.endsWith("/") ? sub.substring(best.length()) : ""));
        }

        Map<String, Object> json() {
            var json = new LinkedHashMap<String, Object>();
            json.put("id", id);
            json.put("name", name);
            json.put("version", version);
            json.put("license", license);
            json.put("homepage", homepage);
            json.put("kind", kind);
            json.put("base", base());
            json.put("paths", paths);
            // Lists every bare specifier that resolves to this library, sorted; script libraries
            // have none, so for them the list is empty.
            json.put("imports", SPECIFIERS.entrySet().stream()
                    .filter(e -> e.getValue().equals(id)).map(Map.Entry::getKey).sorted().toList());
            // Script libraries name the global they define; module libraries omit the key.
            if (global != null) json.put("global", global);
            json.put("purpose", purpose);
            json.put("use", use);
            return json;
        }
    }

    /**
     * The library catalogue. A version bump replaces a row and its vendored files together; the versioned
     * {@code /lib/<id>@<version>/} base then makes the old cache entries unreachable instead of stale.
     */
    public static final List<Library> ALL = List.of(
            new Library("three", "three.js", "0.187.0", "MIT", "https://threejs.org", "module", paths(
                    "", "build/three.module.js",
                    "webgpu", "build/three.webgpu.js",
                    "tsl", "build/three.tsl.js",
                    "addons/", "examples/jsm/",
                    "examples/jsm/", "examples/jsm/"), null,
                    "3D: Szenen, Kameras, Licht, Modelle (GLTF), WebGL und WebGPU",
                    "import * as THREE from 'three'; Addons: 'three/addons/controls/PointerLockControls.js', FPS-Anzeige 'three/addons/libs/stats.module.js'"),
            new Library("cannon-es", "cannon-es", "0.20.0", "MIT", "https://github.com/pmndrs/cannon-es", "module",
                    paths("", "cannon-es.js"), null,
                    "3D-Physik: Körper, Schwerkraft, Kollisionen", "import * as CANNON from 'cannon-es'"),
            new Library("pixi.js", "PixiJS", "8.23.0", "MIT", "https://pixijs.com", "module",
                    paths("", "pixi.min.mjs"), null,
                    "2D: schnelles Zeichnen mit WebGL – Sprites, Text, Filter", "import * as PIXI from 'pixi.js'"),
            new Library("matter-js", "Matter.js", "0.20.0", "MIT", "https://brm.io/matter-js", "script",
                    paths("", "matter.min.js"), "Matter",
                    "2D-Physik: Körper, Gelenke, Kollisionen", "const Matter = await synapse.lib('matter-js')"),
            new Library("howler", "howler.js", "2.2.4", "MIT", "https://howlerjs.com", "script",
                    paths("", "howler.min.js"), "Howl",
                    "Klang: Effekte und Musik, auch räumlich", "const { Howl, Howler } = await synapse.lib('howler')"),
            new Library("tween.js", "tween.js", "25.0.0", "MIT", "https://github.com/tweenjs/tween.js", "module",
                    paths("", "tween.esm.js"), null,
                    "Animation: weiche Übergänge von Zahlen und Objekten", "import { Tween, Easing, Group } from '@tweenjs/tween.js'"),
            new Library("chart.js", "Chart.js", "4.6.1", "MIT", "https://www.chartjs.org", "script",
                    paths("", "chart.umd.min.js"), "Chart",
                    "Diagramme: Linien, Balken, Torten", "const Chart = await synapse.lib('chart.js')"),
            new Library("simplex-noise", "simplex-noise", "4.0.3", "MIT", "https://github.com/jwagner/simplex-noise.js", "module",
                    paths("", "simplex-noise.js"), null,
                    "Rauschen (2D–4D) für Gelände, Wolken, Texturen",
                    "import { createNoise2D, createNoise3D } from 'simplex-noise'"),
            new Library("rapier3d", "Rapier 3D", "0.21.0", "Apache-2.0", "https://rapier.rs", "module",
                    paths("", "rapier.mjs"), null,
                    "3D-Physik in WebAssembly: schnell, viele Körper, Figuren-Steuerung (Character Controller)",
                    "import RAPIER from '@dimforge/rapier3d-compat'; await RAPIER.init()"),
            new Library("rapier2d", "Rapier 2D", "0.21.0", "Apache-2.0", "https://rapier.rs", "module",
                    paths("", "rapier.mjs"), null,
                    "2D-Physik in WebAssembly",
                    "import RAPIER from '@dimforge/rapier2d-compat'; await RAPIER.init()"),
            new Library("phaser", "Phaser", "4.2.1", "MIT", "https://phaser.io", "module",
                    paths("", "phaser.esm.min.js"), null,
                    "2D-Spiele-Engine: Szenen, Sprites, Tilemaps, Arcade-Physik, Eingabe, Klang",
                    "import * as Phaser from 'phaser'; new Phaser.Game({ canvas: surface.canvas, type: Phaser.WEBGL, … })"),
            new Library("lil-gui", "lil-gui", "0.21.0", "MIT", "https://lil-gui.georgealways.com", "module",
                    paths("", "lil-gui.esm.min.js"), null,
                    "Regler-Fenster zum Ausprobieren von Werten beim Entwickeln",
                    "import GUI from 'lil-gui'; const gui = new GUI({ container: surface.element })"),
            new Library("tone", "Tone.js", "15.1.22", "MIT", "https://tonejs.github.io", "script",
                    paths("", "Tone.js"), "Tone",
                    "Musik und Klangsynthese: Synthesizer, Effekte, Takt",
                    "const Tone = await synapse.lib('tone'); await Tone.start()"),
            new Library("d3", "D3", "7.9.2", "ISC", "https://d3js.org", "script",
                    paths("", "d3.min.js"), "d3",
                    "freie Datengrafik: Skalen, Achsen, Layouts, SVG",
                    "const d3 = await synapse.lib('d3')")
    );

    /**
     * The page's own, always loaded libraries (the terminal). {@link #text()} names them, but {@code index.json} does
     * not list them and {@link #handle} does not serve them.
     */
    public static final List<Library> BUILT_IN = List.of(
            new Library("xterm", "xterm.js (@xterm/xterm)", "5.5.0", "MIT", "https://xtermjs.org", "script",
                    paths("", "../vendor/xterm.js"), "Terminal",
                    "Terminal des SSH-Clients", ""),
            new Library("xterm-addon-fit", "@xterm/addon-fit", "0.10.0", "MIT", "https://xtermjs.org", "script",
                    paths("", "../vendor/xterm-addon-fit.js"), "FitAddon",
                    "passt das Terminal an die Fenstergröße an", ""));

    /** Bare-specifier → library id, used by the import rewrite; only module libraries are listed. */
    private static final Map<String, String> SPECIFIERS = Map.of(
            "three", "three",
            "cannon-es", "cannon-es",
            "pixi.js", "pixi.js",
            "@tweenjs/tween.js", "tween.js",
            "simplex-noise", "simplex-noise",
            "@dimforge/rapier3d-compat", "rapier3d",
            "@dimforge/rapier2d-compat", "rapier2d",
            "phaser", "phaser",
            "lil-gui", "lil-gui");

    /**
     * Groups: 1 is the keyword with its spacing ("from ", "import ", "import("), 2 the opening
     * quote, which the backreference requires to also close the string, 3 the package name with an
     * optional scope, and 4 an optional subpath starting with "/". The name must start with a
     * lowercase letter or digit, so relative ("./x") and absolute ("/lib/…") specifiers never
     * match. A second rewrite of already rewritten code therefore changes nothing.
     */
    private static final Pattern IMPORT = Pattern.compile(
            "(\\bfrom\\s*|\\bimport\\s*\\(?\\s*)(['\"])((?:@[a-z0-9.-]+/)?[a-z0-9][a-z0-9._-]*)(/[^'\"\\s]*)?\\2");

    private static final Pattern SAFE_PATH = Pattern.compile("[A-Za-z0-9._@-]+(/[A-Za-z0-9._@-]+)*");

    /** The library by id, or nothing. */
    public static Optional<Library> find(String id) {
        return ALL.stream().filter(l -> l.id().equals(id)).findFirst();
    }

    /**
     * Rewrite bare-specifier imports in an ES module to absolute {@code /lib/} URLs, so no import map is needed. Only known
     * dependencies are rewritten (subpaths included); unknown specifiers and unmapped subpaths are left untouched.
     */
    public static String rewriteImports(String code) {
        Matcher m = IMPORT.matcher(code);
        var out = new StringBuilder(code.length() + 256);
        while (m.find()) {
            String id = SPECIFIERS.get(m.group(3));
            String sub = m.group(4) == null ? "" : m.group(4).substring(1);
            Optional<String> file = id == null ? Optional.empty() : find(id).flatMap(l -> l.file(sub));
            String replacement = file.isEmpty()
                    ? m.group()
                    : m.group(1) + m.group(2) + find(id).orElseThrow().base() + file.get() + m.group(2);
            // quoteReplacement keeps a "$" or "\" in the replacement from being read by
            // appendReplacement as a group reference or escape. Unrewritten matches go back
            // unchanged, so the output differs from the input only in rewritten specifiers.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The catalogue as JSON (the {@code index.json} the browser reads). */
    public static String catalogJson() {
        var entries = new ArrayList<Object>();
        for (var library : ALL) entries.add(library.json());
        return Json.write(entries);
    }

    /** The catalogue as readable text, followed by the always loaded libraries. */
    public static String text() {
        var out = new StringBuilder("Bibliotheken für Programme im Browser (werden erst bei Bedarf geladen):\n");
        for (var library : ALL) {
            out.append("\n  ").append(library.name()).append(' ').append(library.version())
                    .append("  (").append(library.license()).append(")  ").append(library.purpose())
                    .append("\n    ").append(library.use())
                    .append("\n    ").append(library.url()).append('\n');
        }
        out.append("\nImmer geladen:");
        for (var library : BUILT_IN) {
            out.append("\n  ").append(library.name()).append(' ').append(library.version())
                    .append("  (").append(library.license()).append(")  ").append(library.purpose());
        }
        return out.append('\n').toString();
    }

    /** The catalogue for the agent: how a program draws in the browser, then one line per library. */
    public static String forAgent() {
        StringBuilder out = new StringBuilder("""
                Bibliotheken im Browser (mitgeliefert, nur diese – nichts aus dem Internet nachladen):
                Ein Programm zeichnet im Browser mit einem Canvas-Renderer: new Canvas(w, h).renderer("name")
                .rendererUrl(ClientScripts.resource(getClass(), "name.js")) – die Datei name.js liegt neben den
                .java-Dateien (<write file="name.js">) und registriert window.jsdCanvas.register("name", surface => …).
                Darin: import * as THREE from 'three' usw. (die Namen unten); Server und Browser sprechen über
                canvas.send(json) / canvas.onMessage(e -> e.value()) und surface.send(…) / message(data). Einzelheiten:
                Skill app-kochbuch, Abschnitt "Grafik im Browser".
                """);
        for (var library : ALL) {
            out.append("- ").append(library.name()).append(' ').append(library.version())
                    .append(": ").append(library.purpose()).append(". ").append(library.use()).append('\n');
        }
        return out.toString();
    }

    private static Map<String, String> paths(String... pairs) {
        var map = new LinkedHashMap<String, String>();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a repeated key keeps the later value. Map.copyOf rejects nulls and makes the map
        // unmodifiable.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return Map.copyOf(map);
    }

    /* The extension itself. */

    @Override
    public Optional<HttpResult> handle(HttpRequest request) {
        String path = request.path();
        // Other methods fall through to later extensions instead of getting a 404 here.
        if (!path.startsWith(PREFIX) || !(request.method().equalsIgnoreCase("GET") || request.method().equalsIgnoreCase("HEAD")))
            return Optional.empty();
        String rest = path.substring(PREFIX.length());
        // index.json has an unversioned path, so it is revalidated on every load, while library
        // files are cached for a year.
        if (rest.equals("index.json"))
            return Optional.of(HttpResult.of(200, "application/json; charset=utf-8",
                            catalogJson().getBytes(StandardCharsets.UTF_8))
                    .withHeader("cache-control", "no-cache")
                    .withHeader("x-content-type-options", "nosniff"));
        // Published scripts were already rewritten when they were published, so they are served as
        // stored. This check precedes the id@version parse, since "app/…" carries no "@" and would
        // otherwise get a 404.
        if (rest.startsWith(ClientScripts.FOLDER)) {
            var name = rest.substring(ClientScripts.FOLDER.length());
            return Optional.of(ClientScripts.code(name)
                    .map(code -> javascript(code.getBytes(StandardCharsets.UTF_8)))
                    .orElseGet(HttpResult::notFound));
        }
        int at = rest.indexOf('@');
        int slash = rest.indexOf('/', Math.max(at, 0));
        if (at <= 0 || slash < 0) return Optional.of(HttpResult.notFound());
        String id = rest.substring(0, at);
        String version = rest.substring(at + 1, slash);
        String file = rest.substring(slash + 1);
        Optional<Library> library = find(id);
        // Any other version gets a 404 rather than the current file, because the immutable cache
        // header would otherwise bind an old-version URL to new content. SAFE_PATH refuses empty
        // segments, a leading slash and backslashes. ".." is checked separately because "." is a
        // legal path character.
        if (library.isEmpty() || !library.get().version().equals(version)
                || !SAFE_PATH.matcher(file).matches() || file.contains("..")) return Optional.of(HttpResult.notFound());
        // The version is not part of the class-path location, so only one version of each library
        // can be vendored at a time. A read failure is answered like a missing file.
        try (InputStream in = ClientLibraries.class.getClassLoader().getResourceAsStream(RESOURCES + id + "/" + file)) {
            if (in == null) return Optional.of(HttpResult.notFound());
            byte[] bytes = in.readAllBytes();
            String type = type(file);
            // JavaScript is read and rewritten again on every request; nothing here caches the
            // rewritten text.
            if (type.startsWith("text/javascript")) {
                bytes = rewriteImports(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                return Optional.of(javascript(bytes));
            }
            return Optional.of(HttpResult.of(200, type, bytes)
                    .withHeader("cache-control", "public, max-age=31536000, immutable")
                    .withHeader("x-content-type-options", "nosniff"));
        } catch (IOException e) { return Optional.of(HttpResult.notFound()); }
    }

    private static HttpResult javascript(byte[] bytes) {
        return HttpResult.of(200, "text/javascript; charset=utf-8", bytes)
                .withHeader("cache-control", "public, max-age=31536000, immutable")
                .withHeader("x-content-type-options", "nosniff");
    }

    static String type(String file) {
        // Locale.ROOT keeps case folding independent of the server locale. Unknown extensions are
        // sent as application/octet-stream with nosniff, so the browser will not run them as
        // script.
        String lower = file.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "text/javascript; charset=utf-8";
        if (lower.endsWith(".json")) return "application/json; charset=utf-8";
        if (lower.endsWith(".wasm")) return "application/wasm";
        if (lower.endsWith(".css")) return "text/css; charset=utf-8";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }
}
