// Build step (exec-maven-plugin, process-resources): puts the libraries of the /lib/ store
// (web/ClientLibraries.java) into the program's resources, de/dn/synapse/client/lib/<id>/<file>.
// Ids, versions and mapped files are read from the catalogue in ClientLibraries.java itself; each
// library is the npm package of exactly that version, fetched with `npm pack` once and kept as a
// tarball in the cache folder (under ~/.m2), so later builds and offline builds do not fetch again.
// A mapped file takes the files it imports by relative path along; a mapped folder is copied whole.
//
// Arguments: <output folder> <tarball cache> <work folder>

import { execFileSync } from "node:child_process";
import fs from "node:fs";
import path from "node:path";

/** Catalogue id → npm package and the package folder the catalogue's paths start from. */
const PACKAGES = {
  "three": ["three", ""],
  "cannon-es": ["cannon-es", "dist/"],
  "pixi.js": ["pixi.js", "dist/"],
  "matter-js": ["matter-js", "build/"],
  "howler": ["howler", "dist/"],
  "tween.js": ["@tweenjs/tween.js", "dist/"],
  "chart.js": ["chart.js", "dist/"],
  "simplex-noise": ["simplex-noise", "dist/esm/"],
  "rapier3d": ["@dimforge/rapier3d-compat", "dist/"],
  "rapier2d": ["@dimforge/rapier2d-compat", "dist/"],
  "phaser": ["phaser", "dist/"],
  "lil-gui": ["lil-gui", "dist/"],
  "tone": ["tone", "build/"],
  "d3": ["d3", "dist/"]
};

const [output, cache, work] = process.argv.slice(2);
const source = fs.readFileSync("src/main/java/de/dn/synapse/web/ClientLibraries.java", "utf8");

/** The catalogue rows: id, version and the mapped files and folders (built-ins outside /lib/ left out). */
function catalogue() {
  const rows = [];
  const pattern = /new Library\("([^"]+)",\s*"[^"]*",\s*"([^"]+)"[\s\S]*?paths\(([\s\S]*?)\)/g;
  for (const match of source.matchAll(pattern)) {
    const strings = [...match[3].matchAll(/"([^"]*)"/g)].map((m) => m[1]);
    const files = strings.filter((_, i) => i % 2 === 1);
    if (files.some((file) => file.startsWith("../"))) continue;
    rows.push({ id: match[1], version: match[2], files: [...new Set(files)] });
  }
  if (!rows.length) throw new Error("no libraries found in ClientLibraries.java");
  return rows;
}

function tarball(name, version, id) {
  fs.mkdirSync(cache, { recursive: true });
  const file = path.join(cache, id + "-" + version + ".tgz");
  if (fs.existsSync(file)) return file;
  const temp = fs.mkdtempSync(path.join(cache, "pack-"));
  try {
    const packed = execFileSync("npm", ["pack", name + "@" + version, "--silent", "--pack-destination", temp],
      { encoding: "utf8" }).trim().split("\n").pop().trim();
    fs.renameSync(path.join(temp, packed), file);
  } finally {
    fs.rmSync(temp, { recursive: true, force: true });
  }
  return file;
}

/** Relative files a script refers to: static and dynamic imports, new URL("x", import.meta.url). */
function references(code) {
  const found = new Set();
  const patterns = [/\bfrom\s*["'](\.{1,2}\/[^"']+)["']/g, /\bimport\s*\(?\s*["'](\.{1,2}\/[^"']+)["']/g,
    /new URL\(\s*["']([^"':]+)["']\s*,\s*import\.meta\.url/g];
  for (const pattern of patterns) for (const match of code.matchAll(pattern)) found.add(match[1]);
  return found;
}

function copy(root, relative, target, done) {
  if (done.has(relative)) return;
  done.add(relative);
  const from = path.join(root, relative);
  if (!fs.existsSync(from)) throw new Error("missing in the package: " + relative);
  const to = path.join(target, relative);
  fs.mkdirSync(path.dirname(to), { recursive: true });
  if (fs.statSync(from).isDirectory()) {
    fs.cpSync(from, to, { recursive: true });
    return;
  }
  fs.copyFileSync(from, to);
  if (!/\.m?js$/.test(relative)) return;
  for (const reference of references(fs.readFileSync(from, "utf8"))) {
    const next = path.posix.normalize(path.posix.join(path.posix.dirname(relative), reference));
    if (!next.startsWith("..") && fs.existsSync(path.join(root, next))) copy(root, next, target, done);
  }
}

for (const { id, version, files } of catalogue()) {
  const entry = PACKAGES[id];
  if (!entry) throw new Error("ClientLibraries names " + id + ", which has no npm package in src/build/client-libs.mjs");
  const [name, folder] = entry;
  const target = path.join(output, id);
  const stamp = path.join(target, ".version");
  if (fs.existsSync(stamp) && fs.readFileSync(stamp, "utf8") === name + "@" + version) continue;
  const unpacked = path.join(work, id + "-" + version);
  if (!fs.existsSync(path.join(unpacked, "package"))) {
    fs.mkdirSync(unpacked, { recursive: true });
    execFileSync("tar", ["xzf", tarball(name, version, id), "-C", unpacked]);
  }
  fs.rmSync(target, { recursive: true, force: true });
  const done = new Set();
  for (const file of files) copy(path.join(unpacked, "package", folder), file, target, done);
  for (const licence of ["LICENSE", "LICENSE.md", "LICENSE.txt"]) {
    const from = path.join(unpacked, "package", licence);
    if (fs.existsSync(from)) fs.copyFileSync(from, path.join(target, "LICENSE"));
  }
  fs.writeFileSync(stamp, name + "@" + version);
  console.log("client library " + id + " " + version + ": " + done.size + " entries");
}
