// Synapse – die Elemente des Desktops selbst: <syn-desktop> (Symbolraster, ui/DesktopSurface.java),
// <syn-search> (Suche in der Taskleiste), <syn-notices> (Benachrichtigungen), <syn-clipboard>
// (Verlauf der Zwischenablage) und <syn-fullscreen> (Vollbild-Schalter).

import { h, json, send, synapse } from "./synapse-dom.js";

function icon(value, className) {
  if (synapse.icon) return synapse.icon(value, className);
  return h("span", { class: "syn-glyph " + (className || ""), text: value || "" });
}

/** A time (epoch milliseconds) as "HH:MM", with the date when it is not today. */
function clock(millis) {
  const time = new Date(Number(millis) || 0);
  const now = new Date();
  const hm = time.toLocaleTimeString("de-DE", { hour: "2-digit", minute: "2-digit" });
  return time.toDateString() === now.toDateString()
    ? hm : time.toLocaleDateString("de-DE", { day: "2-digit", month: "2-digit" }) + " " + hm;
}

/** The ✕ of an entry in the notices or the clipboard history: reports "remove" with the entry's id. */
function removeButton(host, id, testId) {
  return h("button", {
    class: "syn-notice-remove", type: "button", title: "Entfernen", text: "✕", "data-testid": testId,
    onclick: (event) => {
      event.stopPropagation();
      send(host, "remove", String(id));
    }
  });
}

/** Places a popup panel next to an anchor: above it in the lower half of the screen, else below. */
function placeNear(panel, anchor) {
  const rect = anchor.getBoundingClientRect();
  panel.style.position = "fixed";
  const width = panel.offsetWidth;
  // Aligned with the anchor's right edge, kept on the screen.
  const left = Math.max(8, Math.min(rect.right - width, window.innerWidth - width - 8));
  panel.style.left = left + "px";
  panel.style.right = "auto";
  if (rect.top > window.innerHeight / 2) {
    panel.style.bottom = (window.innerHeight - rect.top + 6) + "px";
    panel.style.top = "auto";
  } else {
    panel.style.top = (rect.bottom + 6) + "px";
    panel.style.bottom = "auto";
  }
}

/** Closes open popups of this file on a click elsewhere and on Escape. */
const popups = new Set();
document.addEventListener("pointerdown", (event) => {
  for (const popup of [...popups]) {
    if (!popup.contains(event.target)) popup.closePopup(event);
  }
}, true);
document.addEventListener("keydown", (event) => {
  if (event.key === "Escape") for (const popup of [...popups]) popup.closePopup(event);
}, true);

/* ------------------------------------------------------------------ syn-desktop */

const DESKTOP_ACTIONS = {
  item: [["open", "Öffnen"], ["rename", "Umbenennen …"], ["trash", "In den Papierkorb"]],
  trash: [["open", "Öffnen"], ["empty-trash", "Papierkorb leeren …"]],
  app: [["open", "Öffnen"]],
  background: [["new-folder", "Neuer Ordner …"], ["new-file", "Neue Textdatei …"], null,
    ["arrange", "Symbole anordnen"], ["refresh", "Aktualisieren"], null,
    ["files", "Im Dateimanager öffnen"], ["settings", "Desktop-Einstellungen …"]]
};

class SynDesktop extends HTMLElement {
  static get observedAttributes() {
    return ["items", "cell-width", "cell-height", "locked", "background", "image", "fit", "port",
      "plain-port", "public-url"];
  }

  constructor() {
    super();
    this.selected = "";
    this.nodes = new Map();
  }

  connectedCallback() {
    if (!this.layer) {
      this.layer = h("div", { class: "syn-desktop-image" });
      this.grid = h("div", { class: "syn-desktop-grid" });
      this.append(this.layer, this.grid);
      this.addEventListener("contextmenu", (event) => this.contextMenu(event));
      this.addEventListener("pointerdown", (event) => {
        if (event.target === this || event.target === this.grid || event.target === this.layer) this.select("");
      });
      this.addEventListener("keydown", (event) => this.key(event));
      this.tabIndex = 0;
      this.resizeObserver = new ResizeObserver(() => this.layout());
    }
    this.resizeObserver.observe(this);
    this.paintBackground();
    this.render();
  }

  disconnectedCallback() {
    if (this.resizeObserver) this.resizeObserver.disconnect();
    this.closeMenu();
  }

  attributeChangedCallback(name) {
    if (!this.grid) return;
    if (["background", "image", "fit", "port", "plain-port", "public-url"].includes(name)) this.paintBackground();
    else this.render();
  }

  get cellWidth() {
    return Math.max(32, parseInt(this.getAttribute("cell-width") || "96", 10) || 96);
  }

  get cellHeight() {
    return Math.max(32, parseInt(this.getAttribute("cell-height") || "100", 10) || 100);
  }

  get locked() {
    return this.getAttribute("locked") === "true";
  }

  /** Columns and rows of the grid at the current size. */
  extents() {
    const width = this.clientWidth || window.innerWidth;
    const height = this.clientHeight || window.innerHeight;
    return {
      cols: Math.max(1, Math.floor(width / this.cellWidth)),
      rows: Math.max(1, Math.floor(height / this.cellHeight))
    };
  }

  paintBackground() {
    this.style.background = this.getAttribute("background") || "";
    const image = this.getAttribute("image") || "";
    const base = synapse.proxyBase ? synapse.proxyBase(this) : "";
    if (!image || (!base && !/^(https?:|data:)/.test(image))) {
      this.layer.style.backgroundImage = "";
      return;
    }
    const url = /^(https?:|data:)/.test(image) ? image : base + image;
    this.layer.style.backgroundImage = 'url("' + url.replace(/"/g, "%22") + '")';
    this.layer.dataset.fit = this.getAttribute("fit") || "cover";
  }

  render() {
    this.items = json(this.getAttribute("items"), []);
    const keep = new Set();
    for (const item of this.items) {
      keep.add(item.id);
      let node = this.nodes.get(item.id);
      if (!node) {
        node = h("div", { class: "syn-desktop-icon", tabindex: "-1" });
        node.append(h("div", { class: "syn-desktop-glyph" }), h("div", { class: "syn-desktop-label" }));
        node.addEventListener("pointerdown", (event) => this.pointerDown(event, node));
        node.addEventListener("dblclick", () => {
          if (!this.locked) this.open(node.dataset.id);
        });
        this.grid.append(node);
        this.nodes.set(item.id, node);
      }
      node.dataset.id = item.id;
      node.dataset.kind = item.kind || "";
      node.setAttribute("data-testid", "desktop-icon-" + item.id);
      node.title = item.label || "";
      // Folders and the trash take drops (synapse-dnd.js reads the target from here).
      if (item.kind === "folder" || item.kind === "trash") node.dataset.dropTarget = item.id;
      else delete node.dataset.dropTarget;
      const glyph = node.firstChild;
      if (glyph.dataset.value !== item.glyph) {
        glyph.dataset.value = item.glyph || "";
        glyph.replaceChildren(icon(item.glyph || "📄"));
      }
      node.lastChild.textContent = item.label || "";
      node.classList.toggle("selected", item.id === this.selected);
    }
    for (const [id, node] of this.nodes) {
      if (!keep.has(id)) {
        node.remove();
        this.nodes.delete(id);
      }
    }
    this.layout();
  }

  /** Puts every icon into its cell: stored cells first, the others into the next free cells. */
  layout() {
    if (!this.items) return;
    const { cols, rows } = this.extents();
    const taken = new Set();
    const cells = new Map();
    for (const item of this.items) {
      if (item.col >= 0 && item.row >= 0) {
        const col = Math.min(item.col, cols - 1);
        const row = Math.min(item.row, rows - 1);
        const key = col + ":" + row;
        if (!taken.has(key)) {
          taken.add(key);
          cells.set(item.id, [col, row]);
        }
      }
    }
    let next = 0;
    for (const item of this.items) {
      if (cells.has(item.id)) continue;
      // Down the first column, then the next one.
      while (taken.has(Math.floor(next / rows) + ":" + (next % rows))) next++;
      const cell = [Math.floor(next / rows), next % rows];
      taken.add(cell[0] + ":" + cell[1]);
      cells.set(item.id, cell);
    }
    this.cells = cells;
    for (const [id, node] of this.nodes) {
      const cell = cells.get(id);
      if (!cell) continue;
      node.style.left = cell[0] * this.cellWidth + "px";
      node.style.top = cell[1] * this.cellHeight + "px";
      node.style.width = this.cellWidth + "px";
      node.style.height = this.cellHeight + "px";
    }
  }

  select(id) {
    this.selected = id;
    for (const [key, node] of this.nodes) node.classList.toggle("selected", key === id);
  }

  open(id) {
    if (id) send(this, "open", { id });
  }

  key(event) {
    if (event.key === "Enter" && this.selected) this.open(this.selected);
    else if (event.key === "Delete" && this.selected && !this.locked) this.act("trash", this.selected);
    else if (event.key === "F2" && this.selected && !this.locked) this.act("rename", this.selected);
  }

  /** The cell under a client position. */
  cellAt(x, y) {
    const rect = this.getBoundingClientRect();
    const { cols, rows } = this.extents();
    return [
      Math.max(0, Math.min(cols - 1, Math.floor((x - rect.left) / this.cellWidth))),
      Math.max(0, Math.min(rows - 1, Math.floor((y - rect.top) / this.cellHeight)))
    ];
  }

  pointerDown(event, node) {
    if (event.button !== 0) return;
    const id = node.dataset.id;
    this.select(id);
    // The locked (public) desktop and touch screens open with a single tap.
    if (this.locked || event.pointerType === "touch") {
      this.open(id);
      return;
    }
    event.preventDefault();
    this.focus({ preventScroll: true });
    const startX = event.clientX;
    const startY = event.clientY;
    const left = parseFloat(node.style.left) || 0;
    const top = parseFloat(node.style.top) || 0;
    let dragging = false;
    const move = (e) => {
      if (!dragging && Math.hypot(e.clientX - startX, e.clientY - startY) < 5) return;
      dragging = true;
      node.classList.add("dragging");
      node.style.left = left + e.clientX - startX + "px";
      node.style.top = top + e.clientY - startY + "px";
    };
    const up = (e) => {
      window.removeEventListener("pointermove", move);
      window.removeEventListener("pointerup", up);
      node.classList.remove("dragging");
      if (!dragging) return;
      const [col, row] = this.cellAt(e.clientX, e.clientY);
      const { cols, rows } = this.extents();
      const occupant = [...this.cells].find(([other, cell]) => other !== id && cell[0] === col && cell[1] === row);
      if (occupant) {
        // An occupied cell keeps the icon where it was.
        this.layout();
        return;
      }
      // Shown at once; the server confirms with the new items.
      const item = this.items.find((entry) => entry.id === id);
      if (item) {
        item.col = col;
        item.row = row;
      }
      this.layout();
      send(this, "move", { id, col, row, cols, rows });
    };
    window.addEventListener("pointermove", move);
    window.addEventListener("pointerup", up);
  }

  act(action, id, cell) {
    const { cols, rows } = this.extents();
    const detail = { action, id: id || "" };
    if (cell) {
      detail.col = cell[0];
      detail.row = cell[1];
    }
    detail.cols = cols;
    detail.rows = rows;
    send(this, "action", detail);
  }

  contextMenu(event) {
    event.preventDefault();
    const node = event.target.closest(".syn-desktop-icon");
    const id = node ? node.dataset.id : "";
    const kind = node ? node.dataset.kind : "";
    if (id) this.select(id);
    const cell = this.cellAt(event.clientX, event.clientY);
    const entries = !id ? DESKTOP_ACTIONS.background
      : kind === "trash" ? DESKTOP_ACTIONS.trash
      : kind === "app" || this.locked ? DESKTOP_ACTIONS.app : DESKTOP_ACTIONS.item;
    if (this.locked && !id) return;
    this.closeMenu();
    const menu = h("div", { class: "syn-menu syn-desktop-menu", role: "menu", "data-testid": "desktop-menu" });
    for (const entry of entries) {
      if (!entry) {
        menu.append(h("div", { class: "syn-menu-separator" }));
        continue;
      }
      const [action, label] = entry;
      menu.append(h("button", {
        class: "syn-menu-item", role: "menuitem", type: "button", "data-action": action,
        "data-testid": "desktop-action-" + action, text: label,
        onclick: () => {
          this.closeMenu();
          if (action === "open") this.open(id);
          else this.act(action, id, id ? null : cell);
        }
      }));
    }
    menu.closePopup = () => this.closeMenu();
    document.body.append(menu);
    const width = menu.offsetWidth;
    const height = menu.offsetHeight;
    menu.style.left = Math.min(event.clientX, window.innerWidth - width - 4) + "px";
    menu.style.top = Math.min(event.clientY, window.innerHeight - height - 4) + "px";
    this.menu = menu;
    popups.add(menu);
  }

  closeMenu() {
    if (this.menu) {
      popups.delete(this.menu);
      this.menu.remove();
      this.menu = null;
    }
  }
}

customElements.define("syn-desktop", SynDesktop);

/* ------------------------------------------------------------------ syn-search */

class SynSearch extends HTMLElement {
  static get observedAttributes() {
    return ["label", "hint", "for", "results"];
  }

  constructor() {
    super();
    this.active = -1;
    this.sent = null;
  }

  connectedCallback() {
    if (this.input) return;
    this.input = h("input", {
      class: "syn-search-input", type: "search", autocomplete: "off", spellcheck: "false",
      "data-testid": "search-input"
    });
    this.panel = h("div", { class: "syn-popup syn-search-panel", role: "listbox", "data-testid": "search-results" });
    this.panel.closePopup = (event) => {
      if (!this.contains(event.target)) this.close();
    };
    this.append(h("span", { class: "syn-search-icon" }, icon("search")), this.input);
    this.input.addEventListener("input", () => this.query());
    this.input.addEventListener("focus", () => this.show());
    this.input.addEventListener("keydown", (event) => this.key(event));
    this.update();
  }

  disconnectedCallback() {
    this.close();
  }

  attributeChangedCallback() {
    if (this.input) this.update();
  }

  update() {
    this.input.placeholder = this.getAttribute("hint") || "";
    this.input.setAttribute("aria-label", this.getAttribute("label") || "Suchen");
    this.input.title = this.getAttribute("label") || "";
    this.renderResults();
  }

  /** Sends the query, at most one per 120 ms of typing. */
  query() {
    clearTimeout(this.timer);
    this.timer = setTimeout(() => {
      const text = this.input.value;
      if (text === this.sent) return;
      this.sent = text;
      send(this, "query", text);
    }, 120);
    this.show();
  }

  show() {
    if (!this.panel.isConnected) {
      document.body.append(this.panel);
      popups.add(this.panel);
    }
    placeNear(this.panel, this);
    if (this.sent === null) {
      this.sent = this.input.value;
      send(this, "query", this.sent);
    }
    this.renderResults();
  }

  close() {
    popups.delete(this.panel);
    if (this.panel) this.panel.remove();
    this.active = -1;
  }

  renderResults() {
    if (!this.panel) return;
    // Only the answer to the text in the field counts; an older answer waits for its successor.
    const answered = this.getAttribute("for");
    if (answered !== null && answered !== this.input.value && this.results) return;
    this.results = json(this.getAttribute("results"), []);
    this.panel.replaceChildren();
    if (!this.results.length) {
      this.panel.append(h("div", { class: "syn-search-empty", text: this.input.value ? "Nichts gefunden." : "Tippen zum Suchen …" }));
    }
    let group = null;
    this.results.forEach((hit, index) => {
      if (hit.group && hit.group !== group) {
        group = hit.group;
        this.panel.append(h("div", { class: "syn-search-group", text: group }));
      }
      const app = /^app:/.test(hit.id) ? hit.id.slice(4) : "";
      const row = h("div", {
        class: "syn-search-hit" + (index === this.active ? " active" : ""), role: "option",
        "data-testid": "search-hit", "data-id": hit.id,
        onpointerdown: (event) => event.preventDefault(),
        onclick: () => this.pick(index)
      },
      h("span", { class: "syn-search-hit-icon" }, icon(hit.icon || "•")),
      h("span", { class: "syn-search-hit-text" },
        h("span", { class: "syn-search-hit-title", text: hit.title || "" }),
        hit.subtitle ? h("span", { class: "syn-search-hit-subtitle", text: hit.subtitle }) : null),
      app ? h("button", {
        class: "syn-search-help", type: "button", title: "Hilfe zu diesem Programm", text: "?",
        onclick: (event) => {
          event.stopPropagation();
          this.close();
          send(this, "help", app);
        }
      }) : null);
      this.panel.append(row);
    });
    this.panel.append(h("div", { class: "syn-search-footer" },
      h("span", { text: "↑↓ wählen · Enter öffnen · F1 Hilfe" })));
  }

  pick(index) {
    const hit = this.results[index];
    if (!hit) return;
    send(this, "pick", hit.id);
    this.input.value = "";
    this.sent = null;
    this.close();
    this.input.blur();
  }

  key(event) {
    const count = this.results ? this.results.length : 0;
    if (event.key === "ArrowDown" || event.key === "ArrowUp") {
      event.preventDefault();
      if (!count) return;
      const down = event.key === "ArrowDown";
      this.active = this.active < 0 ? (down ? 0 : count - 1) : (this.active + (down ? 1 : count - 1)) % count;
      this.renderResults();
      const active = this.panel.querySelector(".syn-search-hit.active");
      if (active) active.scrollIntoView({ block: "nearest" });
    } else if (event.key === "Enter") {
      event.preventDefault();
      if (this.timer && this.input.value !== this.sent) return;
      this.pick(this.active >= 0 ? this.active : 0);
    } else if (event.key === "Escape") {
      this.close();
      this.input.blur();
    } else if (event.key === "F1") {
      // The search's own help, not the desktop's F1 as well.
      event.preventDefault();
      event.stopPropagation();
      const hit = this.results && this.results[this.active];
      this.close();
      send(this, "help", hit && /^app:/.test(hit.id) ? hit.id.slice(4) : "");
    }
  }

  /** Opens the search: focus into the field, results shown. */
  synOpen() {
    this.input.focus();
    this.input.select();
    this.show();
  }

  /** Copies text (e.g. a calculation result) to the browser's clipboard. */
  synCopy(text) {
    if (synapse.copyText) synapse.copyText(text);
  }
}

customElements.define("syn-search", SynSearch);

/* ------------------------------------------------------------------ syn-notices */

class SynNotices extends HTMLElement {
  static get observedAttributes() {
    return ["items", "unread", "quiet"];
  }

  connectedCallback() {
    if (this.button) return;
    this.badge = h("span", { class: "syn-badge", "data-testid": "notices-unread" });
    this.button = h("button", {
      class: "syn-tray-button syn-notices-button", type: "button", title: "Benachrichtigungen",
      "data-testid": "notices-button", onclick: () => this.synToggle()
    }, icon("notifications"), this.badge);
    this.append(this.button);
    this.panel = h("div", { class: "syn-popup syn-notices-panel", "data-testid": "notices-panel" });
    this.panel.closePopup = (event) => {
      if (!this.contains(event.target)) this.close();
    };
    this.update();
  }

  disconnectedCallback() {
    this.close();
  }

  attributeChangedCallback() {
    if (this.button) this.update();
  }

  update() {
    const unread = parseInt(this.getAttribute("unread") || "0", 10) || 0;
    this.badge.textContent = unread > 99 ? "99+" : String(unread);
    this.badge.hidden = unread <= 0;
    this.classList.toggle("quiet", this.getAttribute("quiet") === "true");
    this.button.title = "Benachrichtigungen" + (unread ? " (" + unread + " ungelesen)" : "");
    this.renderPanel();
  }

  renderPanel() {
    const items = json(this.getAttribute("items"), []);
    const quiet = this.getAttribute("quiet") === "true";
    this.panel.replaceChildren(
      h("div", { class: "syn-popup-head" },
        h("strong", { text: "Benachrichtigungen" }),
        h("label", { class: "syn-notices-quiet", title: "Keine Einblendungen und Töne" },
          h("input", {
            type: "checkbox", checked: quiet, "data-testid": "notices-quiet",
            onchange: (event) => send(this, "quiet", event.target.checked ? "true" : "false")
          }), " Nicht stören"),
        h("button", {
          class: "syn-link-button", type: "button", "data-testid": "notices-clear", text: "Alle löschen",
          disabled: items.length === 0, onclick: () => send(this, "clear", "")
        })),
      items.length === 0
        ? h("div", { class: "syn-popup-empty", text: "Keine Benachrichtigungen." })
        : h("div", { class: "syn-notices-list" }, items.map((item) => h("div", {
          class: "syn-notice level-" + (item.level || "info") + (item.read ? "" : " unread") + (item.action ? " action" : ""),
          "data-testid": "notice", "data-id": item.id,
          onclick: () => {
            if (item.action) {
              send(this, "pick", String(item.id));
              this.close();
            }
          }
        },
        h("span", { class: "syn-notice-icon" }, icon(item.icon || "notifications")),
        h("span", { class: "syn-notice-body" },
          h("span", { class: "syn-notice-title", text: item.title || "" }),
          item.text ? h("span", { class: "syn-notice-text", text: item.text }) : null,
          h("span", { class: "syn-notice-time", text: clock(item.time) })),
        removeButton(this, item.id, "notice-remove")))));
  }

  /** Shows or hides the pane; opening it reports "opened" (the server marks all as read). */
  synToggle() {
    if (this.panel.isConnected) {
      this.close();
      return;
    }
    document.body.append(this.panel);
    placeNear(this.panel, this);
    popups.add(this.panel);
    send(this, "opened", "");
  }

  close() {
    popups.delete(this.panel);
    if (this.panel) this.panel.remove();
  }

  /** A new notice arrived: the bell rings and the theme's sound plays. */
  synRing(level) {
    this.classList.remove("ringing");
    void this.offsetWidth;
    this.classList.add("ringing");
    setTimeout(() => this.classList.remove("ringing"), 1200);
    if (synapse.sound) synapse.sound(level === "error" ? "error" : "notify");
  }
}

customElements.define("syn-notices", SynNotices);

/* ------------------------------------------------------------------ syn-clipboard */

const clipboards = [];

document.addEventListener("copy", () => setTimeout(() => copied(), 0), true);
document.addEventListener("cut", () => setTimeout(() => copied(), 0), true);

/** Reports text the user copied in the page to the current clipboard view. */
function copied() {
  if (synapse.ownCopy || !clipboards.length) return;
  const active = document.activeElement;
  let text = "";
  if (active && (active.tagName === "TEXTAREA" || (active.tagName === "INPUT" && /^(text|search|url|email|tel|number)$/.test(active.type)))) {
    try {
      text = active.value.substring(active.selectionStart, active.selectionEnd);
    } catch (e) {
      text = "";
    }
  }
  if (!text) text = String(document.getSelection() || "");
  if (text) send(clipboards[clipboards.length - 1], "copied", text);
}

class SynClipboard extends HTMLElement {
  static get observedAttributes() {
    return ["items"];
  }

  connectedCallback() {
    clipboards.push(this);
    if (!this.panel) {
      this.panel = h("div", { class: "syn-clipboard-panel" });
      this.append(this.panel);
    }
    this.hidden = true;
    this.render();
  }

  disconnectedCallback() {
    const index = clipboards.indexOf(this);
    if (index >= 0) clipboards.splice(index, 1);
  }

  attributeChangedCallback() {
    if (this.panel) this.render();
  }

  render() {
    const items = json(this.getAttribute("items"), []);
    this.panel.replaceChildren(
      h("div", { class: "syn-popup-head" },
        h("strong", { text: "Zwischenablage" }),
        h("button", {
          class: "syn-link-button", type: "button", text: "Alle löschen", "data-testid": "clipboard-clear",
          disabled: items.length === 0, onclick: () => send(this, "clear", "")
        }),
        h("button", { class: "syn-icon-button", type: "button", title: "Schließen", text: "✕", onclick: () => this.synToggle() })),
      items.length === 0
        ? h("div", { class: "syn-popup-empty", text: "Noch nichts kopiert." })
        : h("div", { class: "syn-clipboard-list" }, items.map((item) => h("div", {
          class: "syn-clipboard-entry kind-" + (item.kind || "text"), "data-testid": "clipboard-entry",
          "data-id": item.id, title: item.kind === "text" ? "Klicken: in die Zwischenablage des Browsers" : "",
          onclick: () => {
            if (item.kind === "text" && synapse.copyText) synapse.copyText(item.text || "");
          }
        },
        h("span", { class: "syn-clipboard-kind" }, icon(item.kind === "text" ? "📋" : item.kind === "cut" ? "✂" : "📁")),
        h("span", { class: "syn-clipboard-body" },
          h("span", { class: "syn-clipboard-preview", text: item.preview || item.text || "" }),
          h("span", { class: "syn-clipboard-meta", text: clock(item.time) + (item.source ? " · " + item.source : "") })),
        removeButton(this, item.id, "clipboard-remove")))));
  }

  /** Shows or hides the history panel. */
  synToggle() {
    this.hidden = !this.hidden;
  }
}

customElements.define("syn-clipboard", SynClipboard);

/* ------------------------------------------------------------------ syn-fullscreen */

class SynFullscreen extends HTMLElement {
  connectedCallback() {
    if (this.button) return;
    this.button = h("button", {
      class: "syn-tray-button", type: "button", "data-testid": "fullscreen-button",
      onclick: () => this.toggle()
    });
    this.append(this.button);
    this.onChange = () => this.update();
    document.addEventListener("fullscreenchange", this.onChange);
    this.update();
  }

  disconnectedCallback() {
    if (this.onChange) document.removeEventListener("fullscreenchange", this.onChange);
    this.button = null;
    this.replaceChildren();
  }

  update() {
    const full = !!document.fullscreenElement;
    this.button.replaceChildren(icon(full ? "⤡" : "fullscreen"));
    this.button.title = full ? "Vollbild beenden" : "Vollbild";
    this.classList.toggle("active", full);
  }

  toggle() {
    if (document.fullscreenElement) {
      document.exitFullscreen().catch(() => {});
    } else if (document.documentElement.requestFullscreen) {
      document.documentElement.requestFullscreen().catch(() => {});
    }
  }
}

customElements.define("syn-fullscreen", SynFullscreen);
