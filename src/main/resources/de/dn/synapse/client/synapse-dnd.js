// Synapse – Ziehen und Ablegen (ui/Drops.java, ui/DropZone.java) und die Datei-Übergabe zwischen dem
// Browser und einem Ordner (ui/FileBridge.java). Jedes Element mit dem Attribut syn-drop nimmt Einträge
// an, die von Tabellenzeilen kommen (application/x-synapse-items), und meldet sie als "syndrop" mit
// {items: [{path, dir}], target, copy}; target ist die Zeile oder das Symbol darunter mit
// data-drop-target. Dateien vom eigenen Rechner gehen dagegen an das <syn-files> desselben Fensters,
// das sie Stück für Stück hochlädt.

import { h, json, send, sheet, synapse } from "./synapse-dom.js";

const ITEMS = "application/x-synapse-items";

/* ------------------------------------------------------------------ syn-drop */

/** The drop target under an event: the innermost element with syn-drop (through shadow roots). */
function zoneOf(event) {
  for (const node of event.composedPath()) {
    if (node instanceof Element && node.hasAttribute("syn-drop")) return node;
  }
  return null;
}

/** Whether a zone's accept list (Drops.accepts: kinds, or "files" for all) takes an item. */
function accepts(zone, item) {
  const wanted = (zone.getAttribute("syn-drop") || "files").split(",").map((kind) => kind.trim());
  return wanted.includes("files") || wanted.includes(item.kind || (item.dir ? "dir" : "file"));
}

/** The <syn-files> of the zone's window (or of the zone itself), which takes files from the computer. */
function bridgeOf(zone) {
  for (let node = zone; node && node !== document.body; node = node.parentElement) {
    const bridge = node.tagName === "SYN-FILES" ? node : node.querySelector("syn-files");
    if (bridge) return bridge;
    if (node.tagName === "JSD-WINDOW") break;
  }
  return null;
}

/** The row or symbol inside the zone that takes the drop (data-drop-target), or null. */
function rowOf(event, zone) {
  const row = event.composedPath().find((node) => node instanceof Element && node.dataset.dropTarget !== undefined);
  return row && zone.contains(row) ? row : null;
}

const dropSheet = sheet(".syn-drop-over:not(tr) { outline: 2px dashed var(--syn-primary, #2f5fb3); outline-offset: -4px; }");
document.adoptedStyleSheets = [...document.adoptedStyleSheets, dropSheet];

let marked = null;

/** Marks where a drop would land (class syn-drop-over): the target row, else the zone. */
function mark(node) {
  if (marked === node) return;
  if (marked) marked.classList.remove("syn-drop-over");
  marked = node;
  if (node) node.classList.add("syn-drop-over");
}

document.addEventListener("dragover", (event) => {
  const zone = zoneOf(event);
  const types = [...(event.dataTransfer ? event.dataTransfer.types : [])];
  const ours = types.includes(ITEMS);
  if (!zone || (!ours && !(types.includes("Files") && bridgeOf(zone)))) {
    mark(null);
    // Files let fall anywhere else must not make the browser leave the desktop to show them.
    if (types.includes("Files")) {
      event.preventDefault();
      event.dataTransfer.dropEffect = "none";
    }
    return;
  }
  event.preventDefault();
  event.dataTransfer.dropEffect = ours && !(event.ctrlKey || event.altKey || event.metaKey) ? "move" : "copy";
  mark(rowOf(event, zone) || zone);
});

document.addEventListener("dragleave", (event) => {
  if (!event.relatedTarget) mark(null);
});

document.addEventListener("drop", (event) => {
  mark(null);
  const zone = zoneOf(event);
  if (!event.dataTransfer) return;
  if (!zone) {
    if (event.dataTransfer.types.includes("Files")) event.preventDefault();
    return;
  }
  // A table row or desktop symbol that takes drops (data-drop-target) names the folder inside the zone.
  const row = rowOf(event, zone);
  const target = row ? row.dataset.dropTarget : "";
  const items = json(event.dataTransfer.getData(ITEMS), null);
  if (Array.isArray(items)) {
    event.preventDefault();
    const accepted = items.filter((item) => item && item.path && accepts(zone, item));
    if (!accepted.length) return;
    send(zone, "syndrop", JSON.stringify({
      items: accepted.map((item) => ({ path: item.path, dir: !!item.dir })),
      target,
      copy: event.ctrlKey || event.altKey || event.metaKey
    }));
    return;
  }
  const bridge = bridgeOf(zone);
  if (bridge && event.dataTransfer.files.length) {
    event.preventDefault();
    bridge.upload(collect(event.dataTransfer, target ? target + "/" : ""));
  }
});

/** Files and whole folders dropped from the computer, as [{file, path}] (path relative, with folders, below folder). */
async function collect(transfer, folder) {
  const entries = [...transfer.items].map((item) => (item.webkitGetAsEntry ? item.webkitGetAsEntry() : null));
  if (!entries.length || entries.some((entry) => !entry)) {
    return [...transfer.files].map((file) => ({ file, path: folder + file.name }));
  }
  const out = [];
  const walk = async (entry, prefix) => {
    if (entry.isFile) {
      const file = await new Promise((resolve, reject) => entry.file(resolve, reject));
      out.push({ file, path: prefix + file.name });
    } else if (entry.isDirectory) {
      const reader = entry.createReader();
      for (;;) {
        const batch = await new Promise((resolve, reject) => reader.readEntries(resolve, reject));
        if (!batch.length) break;
        for (const child of batch) await walk(child, prefix + entry.name + "/");
      }
    }
  };
  for (const entry of entries) await walk(entry, folder);
  return out;
}

/* ------------------------------------------------------------------ syn-dropzone */

class SynDropzone extends HTMLElement {
  static get observedAttributes() {
    return ["hint"];
  }

  connectedCallback() {
    this.update();
  }

  attributeChangedCallback() {
    this.update();
  }

  update() {
    const hint = this.getAttribute("hint") || "";
    if (hint) this.title = hint;
    else this.removeAttribute("title");
  }
}

customElements.define("syn-dropzone", SynDropzone);

/* ------------------------------------------------------------------ syn-files */

const filesSheet = sheet(`
  :host { display: block; }
  .bar { display: flex; align-items: center; gap: 8px; font-size: 12px; padding: 2px 4px;
    color: var(--syn-on-surface-variant, #44474f); }
  .bar[hidden] { display: none; }
  progress { flex: 1; height: 6px; }
  button { font: inherit; border: none; background: none; color: var(--syn-primary, #2f5fb3); cursor: pointer; }
`);

class SynFiles extends HTMLElement {
  constructor() {
    super();
    this.queue = Promise.resolve();
    this.answer = null;
    this.cancelled = false;
  }

  connectedCallback() {
    if (this.bar) return;
    const root = this.attachShadow({ mode: "open" });
    root.adoptedStyleSheets = [filesSheet];
    this.label = h("span");
    this.progress = h("progress", { max: "1", value: "0" });
    this.bar = h("div", { class: "bar", hidden: true }, this.label, this.progress,
      h("button", { text: "Abbrechen", onclick: () => (this.cancelled = true) }));
    root.append(this.bar);
  }

  /** Opens the browser's file picker; the chosen files go up into the target folder. */
  synPick() {
    const input = h("input", { type: "file", multiple: true, style: "display:none" });
    input.addEventListener("change", () => {
      this.upload([...input.files].map((file) => ({ file, path: file.name })));
      input.remove();
    });
    document.body.append(input);
    input.click();
  }

  /** Lets the browser save a file the web forwarder serves (MediaFiles address, "?download" = attachment). */
  synDownload(port, address, name, plainPort, publicUrl) {
    const values = { port, "plain-port": plainPort, "public-url": publicUrl };
    const base = synapse.proxyBase ? synapse.proxyBase({ getAttribute: (key) => values[key] || "" }) : "";
    const link = h("a", { href: base + address + (address.includes("?") ? "&" : "?") + "download", download: name, style: "display:none" });
    document.body.append(link);
    link.click();
    link.remove();
  }

  synAck() {
    this.settle(null);
  }

  synFail(message) {
    this.settle(message || "Fehler");
  }

  settle(error) {
    const answer = this.answer;
    this.answer = null;
    if (answer) answer(error);
  }

  /** Sends one step and waits for the server's synAck (null) or synFail (the message). */
  step(name, detail) {
    return new Promise((resolve) => {
      this.answer = resolve;
      send(this, name, detail);
    });
  }

  /** Uploads files ([{file, path}] or a promise of it) one after the other, each in chunks. */
  upload(files) {
    this.queue = this.queue.then(async () => {
      const list = await files;
      const chunk = Math.max(1024, parseInt(this.getAttribute("chunk") || "", 10) || 524288);
      this.cancelled = false;
      for (const [index, { file, path }] of list.entries()) {
        if (this.cancelled) break;
        this.label.textContent = (list.length > 1 ? index + 1 + "/" + list.length + " " : "") + path;
        this.progress.value = 0;
        this.bar.hidden = false;
        if (await this.step("begin", JSON.stringify({ path }))) continue;
        let failed = false;
        for (let offset = 0; offset < file.size && !failed; offset += chunk) {
          if (this.cancelled) break;
          const bytes = new Uint8Array(await file.slice(offset, offset + chunk).arrayBuffer());
          let binary = "";
          for (let i = 0; i < bytes.length; i += 0x8000) binary += String.fromCharCode(...bytes.subarray(i, i + 0x8000));
          failed = !!(await this.step("chunk", btoa(binary)));
          this.progress.value = Math.min(1, (offset + chunk) / file.size);
        }
        if (failed) continue;
        await this.step(this.cancelled ? "abort" : "end", "");
      }
      this.bar.hidden = true;
    });
    return this.queue;
  }
}

customElements.define("syn-files", SynFiles);
