// Synapse – die Elemente in den Fenstern der Programme: Tabelle, Konsole, Terminal (xterm.js),
// Code-Editor, Markdown, Teiler, eingebettete Seiten, Bilder, Medien, Webbrowser, entfernter
// Bildschirm und der Chat mit seinen Threads. Vertrag je Element: die Klassen in ui/*.java.

import { h, json, send, sheet, synapse } from "./synapse-dom.js";

/* ------------------------------------------------------------------ helpers */

function int(element, name, fallback) {
  const value = parseInt(element.getAttribute(name) || "", 10);
  return isNaN(value) ? fallback : value;
}

function flag(element, name) {
  return element.getAttribute(name) === "true";
}

/** Whether a scroll box is scrolled to (nearly) the end. */
function atEnd(box) {
  return box.scrollHeight - box.scrollTop - box.clientHeight < 24;
}

/* ------------------------------------------------------------------ syn-table */

/** Compares cell texts the way people sort: numbers by value, text without case. */
const collator = new Intl.Collator("de", { numeric: true, sensitivity: "base" });

class SynTable extends HTMLElement {
  static get observedAttributes() {
    return ["columns", "rows", "selected", "empty", "height"];
  }

  constructor() {
    super();
    this.sortColumn = -1;
    this.sortDown = false;
  }

  connectedCallback() {
    if (this.box) return;
    this.head = h("thead");
    this.body = h("tbody");
    this.emptyNode = h("div", { class: "syn-table-empty" });
    this.box = h("div", { class: "syn-table-box", tabindex: "0" },
      h("table", { class: "syn-table-grid" }, this.head, this.body), this.emptyNode);
    this.append(this.box);
    this.box.addEventListener("keydown", (event) => this.key(event));
    this.body.addEventListener("click", (event) => {
      const row = event.target.closest("tr");
      if (row) this.select(row.dataset.id);
    });
    this.body.addEventListener("dblclick", (event) => {
      const row = event.target.closest("tr");
      if (row) send(this, "activate", row.dataset.id);
    });
    this.body.addEventListener("dragstart", (event) => this.dragStart(event));
    this.renderHead();
    this.renderRows();
  }

  attributeChangedCallback(name) {
    if (!this.box) return;
    if (name === "columns") this.renderHead();
    if (name === "selected") this.markSelected();
    else this.renderRows();
  }

  get columns() {
    return json(this.getAttribute("columns"), []);
  }

  renderHead() {
    this.head.replaceChildren(h("tr", null, this.columns.map((title, index) => h("th", {
      class: index === this.sortColumn ? (this.sortDown ? "sorted down" : "sorted") : null,
      title: "Sortieren", "data-column": String(index),
      onclick: () => this.sortBy(index)
    }, title, h("span", { class: "syn-table-sort", text: index === this.sortColumn ? (this.sortDown ? "▼" : "▲") : "" })))));
  }

  /** Header click: ascending, then descending, then back to the server's order. */
  sortBy(index) {
    if (this.sortColumn !== index) {
      this.sortColumn = index;
      this.sortDown = false;
    } else if (!this.sortDown) {
      this.sortDown = true;
    } else {
      this.sortColumn = -1;
    }
    this.renderHead();
    this.renderRows();
  }

  /** The rows in display order. */
  ordered() {
    const rows = json(this.getAttribute("rows"), []);
    if (this.sortColumn < 0) return rows;
    const column = this.sortColumn;
    const sign = this.sortDown ? -1 : 1;
    // Rows that belong to a tree (indent) keep the server's order.
    if (rows.some((row) => row.indent > 0)) return rows;
    return rows.map((row, index) => [row, index]).sort((a, b) => {
      const order = collator.compare(String((a[0].cells || [])[column] ?? ""), String((b[0].cells || [])[column] ?? ""));
      return order !== 0 ? sign * order : a[1] - b[1];
    }).map((pair) => pair[0]);
  }

  renderRows() {
    const height = int(this, "height", 0);
    this.box.style.height = height > 0 ? height + "px" : "";
    this.classList.toggle("fixed-height", height > 0);
    const scroll = this.box.scrollTop;
    const rows = this.ordered();
    const selected = this.getAttribute("selected") ?? this.chosen ?? "";
    this.body.replaceChildren(...rows.map((row) => {
      const tr = h("tr", {
        "data-id": row.id, "data-testid": "table-row",
        class: (row.style ? "row-" + row.style : "") + (row.id === selected ? " selected" : "")
      });
      if (row.drag) {
        tr.draggable = true;
        tr.dataset.drag = JSON.stringify(row.drag);
      }
      if (row.drop) tr.dataset.dropTarget = row.id;
      const bars = row.bars || {};
      (row.cells || []).forEach((cell, index) => {
        const td = h("td");
        if (index === 0 && row.indent > 0) td.style.paddingLeft = 8 + row.indent * 16 + "px";
        const bar = bars[String(index)];
        if (bar) {
          const fraction = Math.max(0, Math.min(1, Number(bar.f) || 0));
          td.append(h("div", { class: "syn-bar" + (fraction > 0.9 ? " high" : ""), title: bar.text || cell },
            h("div", { class: "syn-bar-fill", style: "width:" + (fraction * 100).toFixed(1) + "%" }),
            h("span", { class: "syn-bar-text", text: bar.text || cell })));
        } else {
          td.textContent = cell == null ? "" : String(cell);
          td.title = td.textContent.length > 30 ? td.textContent : "";
        }
        tr.append(td);
      });
      return tr;
    }));
    const empty = this.getAttribute("empty") || "";
    this.emptyNode.textContent = empty;
    this.emptyNode.hidden = rows.length > 0 || !empty;
    this.box.scrollTop = scroll;
  }

  markSelected() {
    const selected = this.getAttribute("selected") || "";
    for (const row of this.body.rows) row.classList.toggle("selected", row.dataset.id === selected);
  }

  select(id) {
    if (id == null) return;
    // Shown at once; the server mirrors it into "selected".
    this.chosen = id;
    for (const row of this.body.rows) row.classList.toggle("selected", row.dataset.id === id);
    send(this, "select", id);
  }

  key(event) {
    const rows = [...this.body.rows];
    if (!rows.length) return;
    const current = rows.findIndex((row) => row.classList.contains("selected"));
    if (event.key === "ArrowDown" || event.key === "ArrowUp") {
      event.preventDefault();
      const next = Math.max(0, Math.min(rows.length - 1, current + (event.key === "ArrowDown" ? 1 : -1)));
      if (next !== current || current < 0) {
        this.select(rows[Math.max(0, next)].dataset.id);
        rows[Math.max(0, next)].scrollIntoView({ block: "nearest" });
      }
    } else if (event.key === "Enter" && current >= 0) {
      event.preventDefault();
      send(this, "activate", rows[current].dataset.id);
    }
  }

  /** Rows with a drag payload carry it as application/x-synapse-items (read by synapse-dnd.js). */
  dragStart(event) {
    const row = event.target.closest("tr");
    if (!row || !row.dataset.drag) return;
    const item = json(row.dataset.drag, null);
    if (!item) return;
    event.dataTransfer.setData("application/x-synapse-items", JSON.stringify([item]));
    event.dataTransfer.setData("text/plain", item.path || item.name || "");
    event.dataTransfer.effectAllowed = "copyMove";
  }
}

customElements.define("syn-table", SynTable);

/* ------------------------------------------------------------------ syn-console */

const consoleSheet = sheet(`
:host { display: flex; flex-direction: column; min-height: 0; flex: 1 1 auto; }
.output { flex: 1 1 auto; overflow: auto; padding: 6px 8px; min-height: 2em;
  font-family: var(--syn-font-mono, ui-monospace, "DejaVu Sans Mono", monospace);
  font-size: var(--syn-console-font-size, 13px); line-height: 1.35; }
.line { display: flex; align-items: baseline; }
.prompt { white-space: pre; color: var(--syn-console-prompt, var(--syn-primary, #2f6fde)); }
input { flex: 1 1 auto; min-width: 4ch; border: 0; outline: 0; padding: 0; margin: 0; background: transparent;
  color: inherit; font: inherit; caret-color: var(--syn-console-prompt, var(--syn-primary, #2f6fde)); }
input[readonly] { caret-color: transparent; }
.busy { display: none; margin-left: 6px; width: 10px; height: 10px; border-radius: 50%; align-self: center;
  border: 2px solid currentColor; border-right-color: transparent; animation: spin 0.8s linear infinite; opacity: 0.6; }
:host([busy="true"]) .busy { display: inline-block; }
:host([readonly="true"]) .line { display: none; }
@keyframes spin { to { transform: rotate(360deg); } }
`);

class SynConsole extends HTMLElement {
  static get observedAttributes() {
    return ["prompt", "busy", "await", "readonly", "height", "history"];
  }

  constructor() {
    super();
    const root = this.attachShadow({ mode: "open" });
    root.adoptedStyleSheets = [consoleSheet];
    this.promptNode = h("span", { class: "prompt", part: "prompt" });
    this.input = h("input", {
      type: "text", part: "input", autocomplete: "off", autocapitalize: "off", spellcheck: "false",
      "aria-label": "Eingabe"
    });
    this.line = h("div", { class: "line", part: "line" }, this.promptNode, this.input, h("span", { class: "busy" }));
    // The input line follows the output, as in a terminal.
    this.output = h("div", { class: "output", part: "output" }, h("slot"), this.line);
    root.append(this.output);
    this.pending = false;
    this.browse = -1;
    this.typed = "";
    this.local = [];
    this.output.querySelector("slot").addEventListener("slotchange", () => {
      // New output: the lock of an answered line ends, and the view follows the end.
      this.pending = false;
      this.updateInput();
      if (this.follow !== false) this.output.scrollTop = this.output.scrollHeight;
    });
    this.output.addEventListener("scroll", () => {
      this.follow = atEnd(this.output);
    });
    this.output.addEventListener("mouseup", () => {
      if (!String(document.getSelection() || "") && !flag(this, "readonly")) this.input.focus();
    });
    this.input.addEventListener("keydown", (event) => this.key(event));
  }

  connectedCallback() {
    this.update();
  }

  attributeChangedCallback(name) {
    if (name === "busy" || name === "prompt") this.pending = false;
    this.update();
  }

  update() {
    this.promptNode.textContent = this.getAttribute("prompt") || "";
    const height = int(this, "height", 0);
    this.style.height = height > 0 ? height + "px" : "";
    this.style.flex = height > 0 ? "0 0 auto" : "";
    this.history = json(this.getAttribute("history"), []);
    this.updateInput();
  }

  updateInput() {
    this.input.readOnly = flag(this, "busy") || this.pending;
  }

  key(event) {
    if (event.key === "c" && event.ctrlKey && !event.shiftKey && !event.altKey
      && this.input.selectionStart === this.input.selectionEnd) {
      event.preventDefault();
      send(this, "interrupt", "");
      return;
    }
    if (this.input.readOnly) {
      // Typing is held while a command runs; Ctrl+C above still gets through.
      if (event.key.length === 1 || event.key === "Enter" || event.key === "Backspace") event.preventDefault();
      return;
    }
    if (event.key === "Enter") {
      event.preventDefault();
      const line = this.input.value;
      this.input.value = "";
      this.browse = -1;
      if (line.trim()) this.local.push(line);
      if (flag(this, "await")) {
        this.pending = true;
        this.updateInput();
      }
      this.follow = true;
      send(this, "submit", line);
    } else if (event.key === "Tab") {
      event.preventDefault();
      send(this, "complete", this.input.selectionStart + ":" + this.input.value);
    } else if (event.key === "ArrowUp" || event.key === "ArrowDown") {
      event.preventDefault();
      this.recall(event.key === "ArrowUp" ? 1 : -1);
    } else if (event.key === "l" && event.ctrlKey) {
      event.preventDefault();
      this.output.scrollTop = this.output.scrollHeight;
    }
  }

  /** Steps through the history (newest last); stepping past the newest restores the typed line. */
  recall(step) {
    const list = this.history.concat(this.local.filter((line) => !this.history.includes(line)));
    if (!list.length) return;
    if (this.browse < 0) this.typed = this.input.value;
    this.browse = Math.max(-1, Math.min(list.length - 1, this.browse + step));
    this.input.value = this.browse < 0 ? this.typed : list[list.length - 1 - this.browse];
    const end = this.input.value.length;
    this.input.setSelectionRange(end, end);
  }

  focusInput() {
    if (flag(this, "readonly")) return;
    this.input.focus({ preventScroll: true });
  }

  /** The command ended: the line takes input again. */
  commandDone() {
    this.pending = false;
    this.updateInput();
    this.follow = true;
    this.output.scrollTop = this.output.scrollHeight;
  }

  /** A completion answer: the new line and where the caret goes. */
  completed(line, caret) {
    this.input.value = line == null ? "" : line;
    const at = Math.max(0, Math.min(this.input.value.length, parseInt(caret, 10) || 0));
    this.input.setSelectionRange(at, at);
    this.input.focus({ preventScroll: true });
  }
}

customElements.define("syn-console", SynConsole);

class SynConsoleChunk extends HTMLElement {
  static get observedAttributes() {
    return ["text"];
  }

  connectedCallback() {
    this.textContent = this.getAttribute("text") || "";
  }

  attributeChangedCallback() {
    this.textContent = this.getAttribute("text") || "";
  }
}

customElements.define("syn-console-chunk", SynConsoleChunk);

/* ------------------------------------------------------------------ syn-term */

/** Terminal colours from the theme, with a dark default that reads well in every scheme. */
function terminalTheme() {
  const css = getComputedStyle(document.documentElement);
  const value = (name, fallback) => (css.getPropertyValue(name) || "").trim() || fallback;
  return {
    background: value("--syn-terminal-background", "#16181d"),
    foreground: value("--syn-terminal-foreground", "#e6e6e6"),
    cursor: value("--syn-terminal-cursor", "#f0f0f0"),
    selectionBackground: value("--syn-terminal-selection", "rgba(120, 160, 255, 0.35)")
  };
}

class SynTerm extends HTMLElement {
  constructor() {
    super();
    this.size = { cols: 80, rows: 24 };
    this.readySent = false;
    if (window.Terminal) {
      this.term = new window.Terminal({
        cursorBlink: true,
        scrollback: 5000,
        fontSize: 13,
        fontFamily: 'ui-monospace, "DejaVu Sans Mono", "Liberation Mono", monospace',
        theme: terminalTheme(),
        allowProposedApi: false
      });
      this.term.onData((data) => send(this, "data", data));
      this.term.onResize(({ cols, rows }) => {
        this.size = { cols, rows };
        if (this.readySent) send(this, "resize", { cols, rows });
      });
      const Fit = window.FitAddon && (window.FitAddon.FitAddon || window.FitAddon);
      if (typeof Fit === "function") {
        this.fitter = new Fit();
        this.term.loadAddon(this.fitter);
      }
    }
  }

  connectedCallback() {
    if (!this.term) {
      this.textContent = "Das Terminal (xterm.js) ist nicht geladen.";
      return;
    }
    if (!this.onTheme) {
      this.onTheme = () => {
        this.term.options.theme = terminalTheme();
      };
    }
    document.addEventListener("syn-theme-changed", this.onTheme);
    if (!this.screen) {
      this.screen = h("div", { class: "syn-term-screen" });
      this.append(this.screen);
      this.term.open(this.screen);
      this.observer = new ResizeObserver(() => this.fit());
    }
    this.observer.observe(this);
    this.fit();
    // After the runtime has bound the element's events: the size, and the server replays.
    setTimeout(() => {
      if (this.readySent || !this.isConnected) return;
      this.fit();
      this.readySent = true;
      send(this, "ready", { cols: this.term.cols, rows: this.term.rows });
    }, 0);
  }

  disconnectedCallback() {
    if (this.observer) this.observer.disconnect();
    if (this.onTheme) document.removeEventListener("syn-theme-changed", this.onTheme);
  }

  fit() {
    if (!this.fitter || !this.isConnected || this.clientWidth < 20 || this.clientHeight < 20) return;
    try {
      this.fitter.fit();
    } catch (e) {
      // not laid out yet
    }
  }

  /** Clears the screen and writes the server's scrollback (or nothing). */
  reset(text) {
    if (!this.term) return;
    this.term.reset();
    if (text) this.term.write(text);
  }

  write(data) {
    if (this.term && data) this.term.write(data);
  }

  focusInput() {
    if (this.term) this.term.focus();
  }
}

customElements.define("syn-term", SynTerm);

/* ------------------------------------------------------------------ syn-code */

class SynCode extends HTMLElement {
  static get observedAttributes() {
    return ["value", "readonly", "errors"];
  }

  connectedCallback() {
    if (this.area) return;
    this.gutter = h("div", { class: "syn-code-gutter", "aria-hidden": "true" });
    this.marks = h("div", { class: "syn-code-marks", "aria-hidden": "true" });
    this.area = h("textarea", {
      class: "syn-code-area", wrap: "off", spellcheck: "false", autocomplete: "off",
      autocapitalize: "off", "aria-label": "Code", "data-testid": "code-area"
    });
    this.append(this.gutter, h("div", { class: "syn-code-main" }, this.marks, this.area));
    // Values this element itself sent: when the server echoes one of them, typing goes on undisturbed.
    this.sent = [];
    this.area.value = this.getAttribute("value") || "";
    this.focusValue = this.area.value;
    this.area.addEventListener("input", () => {
      this.remember(this.area.value);
      send(this, "input", this.area.value);
      this.paintLines();
    });
    this.area.addEventListener("focus", () => {
      this.focusValue = this.area.value;
    });
    this.area.addEventListener("blur", () => {
      if (this.area.value !== this.focusValue) {
        this.focusValue = this.area.value;
        this.remember(this.area.value);
        send(this, "change", this.area.value);
      }
    });
    this.area.addEventListener("scroll", () => this.scrollLines());
    this.area.addEventListener("keydown", (event) => this.key(event));
    this.update();
  }

  attributeChangedCallback(name) {
    if (!this.area) return;
    if (name === "value") {
      const value = this.getAttribute("value") || "";
      if (value !== this.area.value && !this.sent.includes(value)) this.setValue(value);
      return;
    }
    this.update();
  }

  remember(value) {
    this.sent.push(value);
    if (this.sent.length > 8) this.sent.shift();
  }

  update() {
    this.area.readOnly = flag(this, "readonly");
    this.errors = new Set(String(this.getAttribute("errors") || "").split(",")
      .map((part) => parseInt(part.trim(), 10)).filter((line) => line > 0));
    this.paintLines();
  }

  /** Replaces the text (from the server), keeping the caret where it can. */
  setValue(text) {
    const value = text == null ? "" : String(text);
    if (!this.area) {
      this.setAttribute("value", value);
      return;
    }
    const start = this.area.selectionStart;
    const end = this.area.selectionEnd;
    this.area.value = value;
    this.sent = [];
    this.focusValue = value;
    this.area.setSelectionRange(Math.min(start, value.length), Math.min(end, value.length));
    this.paintLines();
  }

  paintLines() {
    const count = this.area.value.split("\n").length;
    if (this.gutter.childElementCount !== count || this.paintedErrors !== [...this.errors].join()) {
      const numbers = [];
      for (let line = 1; line <= count; line++) {
        numbers.push(h("div", { class: this.errors.has(line) ? "error" : null, text: String(line) }));
      }
      this.gutter.replaceChildren(...numbers);
      this.marks.replaceChildren(...[...this.errors].filter((line) => line <= count).map((line) =>
        h("div", { class: "syn-code-error-line", style: "top:calc(" + (line - 1) + " * var(--syn-code-line, 1.45em))" })));
      this.paintedErrors = [...this.errors].join();
    }
    this.scrollLines();
  }

  scrollLines() {
    this.gutter.scrollTop = this.area.scrollTop;
    this.marks.style.transform = "translate(" + -this.area.scrollLeft + "px," + -this.area.scrollTop + "px)";
  }

  key(event) {
    if ((event.ctrlKey || event.metaKey) && !event.altKey && event.key.toLowerCase() === "s") {
      event.preventDefault();
      this.remember(this.area.value);
      this.focusValue = this.area.value;
      send(this, "save", this.area.value);
      return;
    }
    if (this.area.readOnly) return;
    if (event.key === "Tab" && !event.ctrlKey && !event.altKey) {
      event.preventDefault();
      const { selectionStart: start, selectionEnd: end, value } = this.area;
      if (event.shiftKey) {
        const lineStart = value.lastIndexOf("\n", start - 1) + 1;
        const spaces = value.slice(lineStart, lineStart + 4).match(/^ */)[0].length;
        if (spaces) this.area.setRangeText("", lineStart, lineStart + spaces, "end");
      } else {
        this.area.setRangeText("    ", start, end, "end");
      }
      this.area.dispatchEvent(new Event("input"));
    } else if (event.key === "Enter" && !event.ctrlKey && !event.altKey) {
      // Keeps the indentation of the current line.
      event.preventDefault();
      const { selectionStart: start, selectionEnd: end, value } = this.area;
      const lineStart = value.lastIndexOf("\n", start - 1) + 1;
      const indent = value.slice(lineStart, start).match(/^[ \t]*/)[0];
      const extra = /[{(\[]\s*$/.test(value.slice(lineStart, start)) ? "    " : "";
      this.area.setRangeText("\n" + indent + extra, start, end, "end");
      this.area.dispatchEvent(new Event("input"));
    }
  }
}

customElements.define("syn-code", SynCode);

/* ------------------------------------------------------------------ syn-markdown */

function escapeHtml(text) {
  return String(text).replace(/[&<>"']/g, (c) => ({ "&": "&amp;", "<": "&lt;", ">": "&gt;", '"': "&quot;", "'": "&#39;" })[c]);
}

/** Inline Markdown on escaped text: code, bold, italic, links, images and <kbd>. */
function inline(text) {
  const codes = [];
  let out = escapeHtml(text).replace(/`([^`]+)`/g, (m, code) => {
    codes.push("<code>" + code + "</code>");
    return "\u0000" + (codes.length - 1) + "\u0000";
  });
  out = out
    .replace(/&lt;kbd&gt;([^&]{1,20})&lt;\/kbd&gt;/g, "<kbd>$1</kbd>")
    .replace(/!\[([^\]]*)\]\((data:image\/[^)\s]+|https?:\/\/[^)\s]+)\)/g, '<img alt="$1" src="$2">')
    .replace(/\[([^\]]+)\]\(([^)\s]+)\)/g, (m, label, href) =>
      '<a href="' + (/^\s*(javascript|vbscript|data):/i.test(href) ? "#" : href) + '">' + label + "</a>")
    .replace(/\*\*([^*]+)\*\*/g, "<strong>$1</strong>")
    .replace(/__([^_]+)__/g, "<strong>$1</strong>")
    .replace(/\*([^*\s][^*]*)\*/g, "<em>$1</em>")
    .replace(/(^|[\s(])_([^_\s][^_]*)_(?=[\s).,;:!?]|$)/g, "$1<em>$2</em>")
    .replace(/(^|[\s(])(https?:\/\/[^\s<)]+)/g, '$1<a href="$2">$2</a>');
  return out.replace(/\u0000(\d+)\u0000/g, (m, index) => codes[Number(index)]);
}

/** Markdown to HTML: headings, fenced code, quotes, lists, tables, rules and paragraphs. */
function markdown(source) {
  const lines = String(source || "").replace(/\r\n?/g, "\n").split("\n");
  const out = [];
  let i = 0;
  const isTableRow = (line) => /^\s*\|.*\|\s*$/.test(line);
  const cells = (line) => line.trim().replace(/^\||\|$/g, "").split("|").map((cell) => cell.trim());
  while (i < lines.length) {
    const line = lines[i];
    if (!line.trim()) {
      i++;
      continue;
    }
    let match;
    if ((match = line.match(/^(#{1,6})\s+(.*?)\s*#*\s*$/))) {
      const level = match[1].length;
      out.push("<h" + level + ">" + inline(match[2]) + "</h" + level + ">");
      i++;
    } else if (/^\s*(```|~~~)/.test(line)) {
      const fence = line.trim().slice(0, 3);
      const body = [];
      i++;
      while (i < lines.length && !lines[i].trim().startsWith(fence)) body.push(lines[i++]);
      i++;
      out.push("<pre><code>" + escapeHtml(body.join("\n")) + "</code></pre>");
    } else if (/^\s*([-*_])(\s*\1){2,}\s*$/.test(line)) {
      out.push("<hr>");
      i++;
    } else if (/^\s*>/.test(line)) {
      const body = [];
      while (i < lines.length && /^\s*>/.test(lines[i])) body.push(lines[i++].replace(/^\s*>\s?/, ""));
      out.push("<blockquote>" + markdown(body.join("\n")) + "</blockquote>");
    } else if (isTableRow(line) && i + 1 < lines.length && /^\s*\|?[\s:-]+(\|[\s:-]+)+\|?\s*$/.test(lines[i + 1])) {
      const head = cells(line);
      i += 2;
      const rows = [];
      while (i < lines.length && isTableRow(lines[i])) rows.push(cells(lines[i++]));
      out.push("<table><thead><tr>" + head.map((cell) => "<th>" + inline(cell) + "</th>").join("")
        + "</tr></thead><tbody>" + rows.map((row) => "<tr>" + row.map((cell) => "<td>" + inline(cell) + "</td>").join("") + "</tr>").join("")
        + "</tbody></table>");
    } else if (/^\s*([-*+]|\d+[.)])\s+/.test(line)) {
      out.push(list(lines, i, (next) => {
        i = next;
      }));
    } else {
      const body = [];
      while (i < lines.length && lines[i].trim() && !/^(#{1,6}\s|\s*(```|~~~)|\s*>|\s*([-*+]|\d+[.)])\s+)/.test(lines[i])
        && !(isTableRow(lines[i]) && body.length === 0)) {
        body.push(lines[i++]);
      }
      if (!body.length) body.push(lines[i++]);
      out.push("<p>" + body.map((part) => inline(part.trim())).join(" ") + "</p>");
    }
  }
  return out.join("\n");
}

/** A (nested) list starting at line {@code start}; reports the line after it. */
function list(lines, start, done) {
  const indentOf = (line) => line.match(/^\s*/)[0].length;
  const base = indentOf(lines[start]);
  const ordered = /^\s*\d+[.)]\s+/.test(lines[start]);
  const items = [];
  let i = start;
  while (i < lines.length) {
    const line = lines[i];
    if (!line.trim()) {
      if (i + 1 < lines.length && /^\s*([-*+]|\d+[.)])\s+/.test(lines[i + 1]) && indentOf(lines[i + 1]) >= base) {
        i++;
        continue;
      }
      break;
    }
    const indent = indentOf(line);
    const item = line.match(/^\s*([-*+]|\d+[.)])\s+(.*)$/);
    if (item && indent === base) {
      items.push({ text: inline(item[2]), sub: "" });
      i++;
    } else if (item && indent > base && items.length) {
      items[items.length - 1].sub += list(lines, i, (next) => {
        i = next;
      });
    } else if (indent > base && items.length) {
      items[items.length - 1].text += " " + inline(line.trim());
      i++;
    } else {
      break;
    }
  }
  done(i);
  const tag = ordered ? "ol" : "ul";
  return "<" + tag + ">" + items.map((item) => "<li>" + item.text + item.sub + "</li>").join("") + "</" + tag + ">";
}

class SynMarkdown extends HTMLElement {
  static get observedAttributes() {
    return ["text"];
  }

  connectedCallback() {
    if (!this.wired) {
      this.wired = true;
      this.addEventListener("click", (event) => {
        const link = event.target.closest("a[href]");
        if (!link || !this.contains(link)) return;
        const href = link.getAttribute("href");
        event.preventDefault();
        // Web addresses open in a new tab; every link is reported (help: "hilfe:…", "app:…").
        if (/^(https?:|mailto:|tel:)/i.test(href)) window.open(href, "_blank", "noopener");
        send(this, "link", href);
      });
    }
    this.render();
  }

  attributeChangedCallback() {
    if (this.isConnected) this.render();
  }

  render() {
    this.innerHTML = markdown(this.getAttribute("text") || "");
  }
}

customElements.define("syn-markdown", SynMarkdown);

/* ------------------------------------------------------------------ syn-split */

const splitSheet = sheet(`
:host { display: flex; position: relative; min-width: 0; min-height: 0; flex: 1 1 auto; gap: 6px; }
:host([orientation="vertical"]) { flex-direction: column; }
::slotted(*) { min-width: 0; min-height: 0; overflow: auto; }
.divider { position: absolute; z-index: 2; touch-action: none; }
.divider::after { content: ""; position: absolute; border-radius: 2px;
  background: var(--syn-outline-variant, rgba(0, 0, 0, 0.15)); transition: background 0.15s; }
.divider:hover::after, .divider.active::after { background: var(--syn-primary, #2f6fde); }
:host(:not([orientation="vertical"])) .divider { top: 0; bottom: 0; width: 10px; cursor: col-resize; }
:host(:not([orientation="vertical"])) .divider::after { left: 4px; width: 2px; top: 0; bottom: 0; }
:host([orientation="vertical"]) .divider { left: 0; right: 0; height: 10px; cursor: row-resize; }
:host([orientation="vertical"]) .divider::after { top: 4px; height: 2px; left: 0; right: 0; }
`);

class SynSplit extends HTMLElement {
  static get observedAttributes() {
    return ["orientation", "sizes"];
  }

  constructor() {
    super();
    const root = this.attachShadow({ mode: "open" });
    root.adoptedStyleSheets = [splitSheet];
    this.slotNode = h("slot");
    this.dividers = h("div", { class: "dividers" });
    root.append(this.slotNode, this.dividers);
    this.slotNode.addEventListener("slotchange", () => this.layout());
    this.observer = new ResizeObserver(() => this.placeDividers());
  }

  connectedCallback() {
    this.observer.observe(this);
    this.layout();
  }

  disconnectedCallback() {
    this.observer.disconnect();
  }

  attributeChangedCallback() {
    this.layout();
  }

  get vertical() {
    return this.getAttribute("orientation") === "vertical";
  }

  panels() {
    return this.slotNode.assignedElements();
  }

  /** The shares (summing to 100) from the sizes attribute, or equal shares. */
  shares() {
    const count = this.panels().length;
    const given = String(this.getAttribute("sizes") || "").split(",").map(Number).filter((value) => value > 0);
    const values = given.length === count ? given : Array(count).fill(1);
    const sum = values.reduce((a, b) => a + b, 0) || 1;
    return values.map((value) => (value * 100) / sum);
  }

  layout() {
    const panels = this.panels();
    const shares = this.shares();
    panels.forEach((panel, index) => {
      panel.style.flex = shares[index] + " 1 0px";
    });
    this.placeDividers();
  }

  placeDividers() {
    const panels = this.panels();
    const wanted = Math.max(0, panels.length - 1);
    while (this.dividers.childElementCount > wanted) this.dividers.lastChild.remove();
    while (this.dividers.childElementCount < wanted) {
      const divider = h("div", { class: "divider", part: "divider", "data-testid": "split-divider" });
      const index = this.dividers.childElementCount;
      divider.addEventListener("pointerdown", (event) => this.drag(event, index));
      this.dividers.append(divider);
    }
    const host = this.getBoundingClientRect();
    [...this.dividers.children].forEach((divider, index) => {
      const a = panels[index].getBoundingClientRect();
      const b = panels[index + 1].getBoundingClientRect();
      if (this.vertical) divider.style.top = (a.bottom + b.top) / 2 - host.top - 5 + "px";
      else divider.style.left = (a.right + b.left) / 2 - host.left - 5 + "px";
    });
  }

  drag(event, index) {
    event.preventDefault();
    const divider = event.currentTarget;
    divider.setPointerCapture(event.pointerId);
    divider.classList.add("active");
    const panels = this.panels();
    const rect = (panel) => panel.getBoundingClientRect();
    const size = (panel) => (this.vertical ? rect(panel).height : rect(panel).width);
    const total = panels.reduce((sum, panel) => sum + size(panel), 0) || 1;
    const first = size(panels[index]);
    const pair = first + size(panels[index + 1]);
    const start = this.vertical ? event.clientY : event.clientX;
    const shares = panels.map((panel) => (size(panel) * 100) / total);
    const move = (e) => {
      const delta = (this.vertical ? e.clientY : e.clientX) - start;
      const a = Math.max(40, Math.min(pair - 40, first + delta));
      shares[index] = (a * 100) / total;
      shares[index + 1] = ((pair - a) * 100) / total;
      panels.forEach((panel, i) => {
        panel.style.flex = shares[i] + " 1 0px";
      });
      this.placeDividers();
    };
    const up = () => {
      divider.removeEventListener("pointermove", move);
      divider.removeEventListener("pointerup", up);
      divider.removeEventListener("pointercancel", up);
      divider.classList.remove("active");
      send(this, "resize", shares.map((share) => share.toFixed(1)).join(","));
    };
    divider.addEventListener("pointermove", move);
    divider.addEventListener("pointerup", up);
    divider.addEventListener("pointercancel", up);
  }
}

customElements.define("syn-split", SynSplit);

/* ------------------------------------------------------------------ syn-frame, syn-picture */

class SynFrame extends HTMLElement {
  static get observedAttributes() {
    return ["src"];
  }

  connectedCallback() {
    if (!this.frame) {
      this.frame = h("iframe", {
        class: "syn-frame-view", referrerpolicy: "no-referrer",
        sandbox: "allow-scripts allow-same-origin allow-forms allow-popups allow-popups-to-escape-sandbox"
      });
      this.append(this.frame);
    }
    this.update();
  }

  attributeChangedCallback() {
    if (this.frame) this.update();
  }

  update() {
    const src = this.getAttribute("src") || "";
    const url = /^https?:\/\//i.test(src) ? src : "about:blank";
    if (this.frame.getAttribute("src") !== url) this.frame.setAttribute("src", url);
  }
}

customElements.define("syn-frame", SynFrame);

class SynPicture extends HTMLElement {
  static get observedAttributes() {
    return ["src", "alt", "max-width"];
  }

  connectedCallback() {
    if (!this.image) {
      this.image = h("img", { class: "syn-picture-image" });
      this.append(this.image);
    }
    this.update();
  }

  attributeChangedCallback() {
    if (this.image) this.update();
  }

  update() {
    const src = this.getAttribute("src") || "";
    // Only inline pictures: the element never fetches an address.
    if (src.startsWith("data:image/")) this.image.src = src;
    else this.image.removeAttribute("src");
    this.image.hidden = !src.startsWith("data:image/");
    this.image.alt = this.getAttribute("alt") || "";
    const max = int(this, "max-width", 0);
    this.image.style.maxWidth = max > 0 ? max + "px" : "";
  }
}

customElements.define("syn-picture", SynPicture);

/* ------------------------------------------------------------------ syn-media */

class SynMedia extends HTMLElement {
  static get observedAttributes() {
    return ["src", "kind", "generation", "zoom", "rotation", "title", "autoplay", "port", "plain-port", "public-url"];
  }

  connectedCallback() {
    if (!this.stage) {
      this.stage = h("div", { class: "syn-media-stage" });
      this.append(this.stage);
      this.observer = new ResizeObserver(() => this.place());
    }
    this.observer.observe(this);
    this.load();
  }

  disconnectedCallback() {
    if (this.observer) this.observer.disconnect();
  }

  attributeChangedCallback(name) {
    if (!this.stage) return;
    if (name === "zoom" || name === "rotation") this.place();
    else if (name === "generation" || name === "src" || name === "kind") this.load();
    else if (name === "title" && this.media) this.media.title = this.getAttribute("title") || "";
  }

  /** The address of the item: the forwarder's base plus the ticket address. */
  url() {
    const src = this.getAttribute("src") || "";
    if (!src || /^(https?:|data:|blob:)/.test(src)) return src;
    return (synapse.proxyBase ? synapse.proxyBase(this) : "") + src;
  }

  load() {
    const url = this.url();
    const kind = this.getAttribute("kind") || "image";
    const key = url + "|" + kind + "|" + this.getAttribute("generation");
    if (key === this.loaded) return;
    this.loaded = key;
    if (this.media && this.media.pause) this.media.pause();
    this.stage.replaceChildren();
    this.media = null;
    if (!url) return;
    const title = this.getAttribute("title") || "";
    if (kind === "audio" || kind === "video") {
      const media = h(kind, { class: "syn-media-" + kind, controls: true, preload: "metadata", title });
      media.addEventListener("loadedmetadata", () => {
        if (this.media === media) send(this, "loaded", { width: media.videoWidth || 0, height: media.videoHeight || 0 });
        this.place();
      });
      media.addEventListener("ended", () => {
        if (this.media === media) send(this, "ended", "");
      });
      media.addEventListener("error", () => {
        if (this.media !== media || !media.error) return;
        send(this, "failed", { reason: media.error.message || "Fehler " + media.error.code });
      });
      media.src = url;
      this.media = media;
      this.stage.append(media);
      if (flag(this, "autoplay")) this.control("play");
    } else {
      const image = h("img", { class: "syn-media-image", alt: title, title, draggable: "false" });
      image.addEventListener("load", () => {
        if (this.media !== image) return;
        this.place();
        send(this, "loaded", { width: image.naturalWidth, height: image.naturalHeight });
      });
      image.addEventListener("error", () => {
        if (this.media === image) send(this, "failed", { reason: "Das Bild lässt sich nicht laden." });
      });
      image.src = url;
      this.media = image;
      this.stage.append(image);
    }
    this.place();
  }

  /** Sizes and turns a picture: fitted into the view, or at its own size with scroll bars. */
  place() {
    const image = this.media;
    if (!image || image.tagName !== "IMG" || !image.naturalWidth) {
      this.stage.style.width = "";
      this.stage.style.height = "";
      return;
    }
    const rotation = ((int(this, "rotation", 0) % 360) + 360) % 360;
    const turned = rotation % 180 !== 0;
    const width = image.naturalWidth;
    const height = image.naturalHeight;
    const boxWidth = turned ? height : width;
    const boxHeight = turned ? width : height;
    const actual = this.getAttribute("zoom") === "actual";
    const scale = actual ? 1 : Math.min(1, this.clientWidth / boxWidth || 1, this.clientHeight / boxHeight || 1);
    this.classList.toggle("actual", actual);
    this.stage.style.width = Math.round(boxWidth * scale) + "px";
    this.stage.style.height = Math.round(boxHeight * scale) + "px";
    image.style.width = width * scale + "px";
    image.style.height = height * scale + "px";
    image.style.transform = "translate(-50%, -50%) rotate(" + rotation + "deg)";
  }

  /** play or pause. */
  control(command) {
    const media = this.media;
    if (!media || !media.play) return;
    if (command === "pause") {
      media.pause();
    } else if (command === "play") {
      const played = media.play();
      // A browser that refuses to start without a click leaves the controls to the user.
      if (played && played.catch) played.catch(() => {});
    }
  }
}

customElements.define("syn-media", SynMedia);

/* ------------------------------------------------------------------ syn-web */

/**
 * The page shown through the forwarder's path mode: /b/<token>/<http|https>/<host[:port]>/<path>
 * (web/ProxyUrls). The page's script (web/HtmlRewriter) reports its address to the parent with
 * postMessage({synapse: "navigate", url, title}) and takes {synapse: "command", command}.
 */
class SynWeb extends HTMLElement {
  static get observedAttributes() {
    return ["url", "generation", "token", "port", "plain-port", "public-url"];
  }

  connectedCallback() {
    if (!this.frame) {
      this.frame = h("iframe", { class: "syn-web-view", referrerpolicy: "no-referrer", allow: "fullscreen; clipboard-write" });
      this.append(this.frame);
      this.frame.addEventListener("load", () => this.loaded());
      this.onMessage = (event) => this.message(event);
    }
    window.addEventListener("message", this.onMessage);
    this.load();
  }

  disconnectedCallback() {
    window.removeEventListener("message", this.onMessage);
  }

  attributeChangedCallback(name) {
    if (this.frame && (name === "url" || name === "generation")) this.load();
  }

  /** The forwarder address of a real web address. */
  proxied(url) {
    let real;
    try {
      real = new URL(url);
    } catch (e) {
      return "about:blank";
    }
    if (real.protocol !== "http:" && real.protocol !== "https:") return "about:blank";
    const base = synapse.proxyBase ? synapse.proxyBase(this) : "";
    const token = this.getAttribute("token") || "";
    if (!base || !token) return "about:blank";
    return base + "/b/" + token + "/" + real.protocol.slice(0, -1) + "/" + real.host
      + (real.pathname || "/") + real.search + real.hash;
  }

  /** The real address behind a forwarder address, or null. */
  real(address) {
    const match = String(address).match(/^[a-z]+:\/\/[^/]+\/b\/[^/]+\/(https?)\/([^/?#]+)(.*)$/i);
    if (!match) return null;
    return match[1] + "://" + match[2] + (match[3] && match[3].startsWith("/") ? match[3] : "/" + (match[3] || ""));
  }

  load() {
    const key = (this.getAttribute("url") || "") + "|" + this.getAttribute("generation");
    if (key === this.shown) return;
    this.shown = key;
    const url = this.getAttribute("url") || "about:blank";
    this.frame.src = url === "about:blank" ? "about:blank" : this.proxied(url);
  }

  loaded() {
    // The same origin (a forwarder on this host and port) can be read directly.
    let location = null;
    let title = "";
    try {
      location = this.frame.contentWindow.location.href;
      title = this.frame.contentDocument ? this.frame.contentDocument.title : "";
    } catch (e) {
      return; // another origin: the page's own script reports
    }
    const url = this.real(location);
    if (url) this.report(url, title);
  }

  message(event) {
    if (!this.frame || event.source !== this.frame.contentWindow) return;
    const data = event.data;
    if (!data || data.synapse !== "navigate") return;
    const url = this.real(String(data.url || "")) || String(data.url || "");
    this.report(url, String(data.title || ""));
  }

  report(url, title) {
    if (url + "|" + title === this.reported) return;
    this.reported = url + "|" + title;
    send(this, "navigate", { url, title });
  }

  /** back, forward or reload inside the page. */
  command(command) {
    const target = this.frame && this.frame.contentWindow;
    if (!target) return;
    try {
      if (command === "back") target.history.back();
      else if (command === "forward") target.history.forward();
      else if (command === "reload") target.location.reload();
      return;
    } catch (e) {
      // another origin: ask the page's script
    }
    target.postMessage({ synapse: "command", command }, "*");
  }
}

customElements.define("syn-web", SynWeb);

/* ------------------------------------------------------------------ syn-remote */

/** X11 keysyms of the keys that have no character (RFC 6143 §7.5.4, keysymdef.h). */
const KEYSYMS = {
  Backspace: 0xff08, Tab: 0xff09, Enter: 0xff0d, Escape: 0xff1b, Delete: 0xffff, Home: 0xff50,
  ArrowLeft: 0xff51, ArrowUp: 0xff52, ArrowRight: 0xff53, ArrowDown: 0xff54, PageUp: 0xff55,
  PageDown: 0xff56, End: 0xff57, Insert: 0xff63, Pause: 0xff13, ScrollLock: 0xff14, PrintScreen: 0xff61,
  ContextMenu: 0xff67, NumLock: 0xff7f, CapsLock: 0xffe5, AltGraph: 0xfe03,
  ShiftLeft: 0xffe1, ShiftRight: 0xffe2, ControlLeft: 0xffe3, ControlRight: 0xffe4,
  AltLeft: 0xffe9, AltRight: 0xffea, MetaLeft: 0xffeb, MetaRight: 0xffec, OSLeft: 0xffeb, OSRight: 0xffec,
  NumpadEnter: 0xff8d, NumpadMultiply: 0xffaa, NumpadAdd: 0xffab, NumpadSubtract: 0xffad,
  NumpadDecimal: 0xffae, NumpadDivide: 0xffaf
};

/** The keysym of a key event: by key name, numpad digit, or character (Latin-1 or Unicode). */
function keysym(event) {
  if (/^Numpad\d$/.test(event.code) && /^\d$/.test(event.key)) return 0xffb0 + Number(event.key);
  if (/^F([1-9]|1[0-2])$/.test(event.key)) return 0xffbe + Number(event.key.slice(1)) - 1;
  if (KEYSYMS[event.code] && /^(Shift|Control|Alt|Meta|OS)/.test(event.code)) return KEYSYMS[event.code];
  if (event.key === "AltGraph") return KEYSYMS.AltGraph;
  if (KEYSYMS[event.key]) return KEYSYMS[event.key];
  if (KEYSYMS[event.code] && event.code.startsWith("Numpad")) return KEYSYMS[event.code];
  const chars = [...event.key];
  if (chars.length !== 1) return 0;
  const point = chars[0].codePointAt(0);
  if ((point >= 0x20 && point <= 0x7e) || (point >= 0xa0 && point <= 0xff)) return point;
  return 0x01000000 + point;
}

class SynRemote extends HTMLElement {
  static get observedAttributes() {
    return ["scaling", "message"];
  }

  constructor() {
    super();
    this.buttons = 0;
    this.down = new Map();
    this.frames = Promise.resolve();
  }

  connectedCallback() {
    if (!this.canvas) {
      this.canvas = h("canvas", { class: "syn-remote-canvas", tabindex: "0", width: "800", height: "600", "data-testid": "remote-canvas" });
      this.note = h("div", { class: "syn-remote-message" });
      this.append(this.canvas, this.note);
      this.context = this.canvas.getContext("2d");
      this.wire();
    }
    this.update();
    // Each connection (also after a reconnect) asks for a whole frame.
    setTimeout(() => {
      if (this.isConnected) send(this, "ready", "");
    }, 0);
  }

  attributeChangedCallback() {
    if (this.canvas) this.update();
  }

  update() {
    this.classList.toggle("native", this.getAttribute("scaling") === "native");
    const message = this.getAttribute("message") || "";
    this.note.textContent = message;
    this.note.hidden = !message;
  }

  /** Draws one (partial) frame at x,y on a screen of the given size, then acknowledges it. */
  draw(screenWidth, screenHeight, x, y, mime, base64) {
    const width = parseInt(screenWidth, 10);
    const height = parseInt(screenHeight, 10);
    this.frames = this.frames.then(async () => {
      try {
        const bytes = Uint8Array.from(atob(base64), (c) => c.charCodeAt(0));
        const bitmap = await createImageBitmap(new Blob([bytes], { type: mime }));
        if (this.canvas.width !== width || this.canvas.height !== height) {
          this.canvas.width = width;
          this.canvas.height = height;
        }
        this.context.drawImage(bitmap, parseInt(x, 10) || 0, parseInt(y, 10) || 0);
        bitmap.close();
      } catch (e) {
        // a broken frame is skipped; the acknowledgement keeps the stream going
      }
      send(this, "ack", "");
    });
  }

  focusInput() {
    this.canvas.focus({ preventScroll: true });
  }

  /** Screen coordinates of a pointer event, through fitting and letterboxing. */
  point(event) {
    const rect = this.canvas.getBoundingClientRect();
    const width = this.canvas.width;
    const height = this.canvas.height;
    const scale = Math.min(rect.width / width, rect.height / height) || 1;
    const left = rect.left + (rect.width - width * scale) / 2;
    const top = rect.top + (rect.height - height * scale) / 2;
    return {
      x: Math.max(0, Math.min(width - 1, Math.round((event.clientX - left) / scale))),
      y: Math.max(0, Math.min(height - 1, Math.round((event.clientY - top) / scale)))
    };
  }

  pointer(event, mask) {
    const { x, y } = this.point(event);
    send(this, "pointer", { x, y, mask });
  }

  wire() {
    const canvas = this.canvas;
    // Browser buttons (left 1, right 2, middle 4) as RFB bits (left 1, middle 2, right 4).
    const mask = (buttons) => (buttons & 1) | ((buttons & 4) ? 2 : 0) | ((buttons & 2) ? 4 : 0);
    let queued = null;
    canvas.addEventListener("pointermove", (event) => {
      if (queued) {
        queued = event;
        return;
      }
      queued = event;
      requestAnimationFrame(() => {
        const last = queued;
        queued = null;
        this.pointer(last, mask(last.buttons));
      });
    });
    canvas.addEventListener("pointerdown", (event) => {
      event.preventDefault();
      canvas.focus({ preventScroll: true });
      canvas.setPointerCapture(event.pointerId);
      this.pointer(event, mask(event.buttons));
    });
    canvas.addEventListener("pointerup", (event) => {
      event.preventDefault();
      this.pointer(event, mask(event.buttons));
    });
    canvas.addEventListener("contextmenu", (event) => event.preventDefault());
    canvas.addEventListener("wheel", (event) => {
      event.preventDefault();
      const base = mask(event.buttons);
      const bit = event.deltaY < 0 ? 8 : 16;
      this.pointer(event, base | bit);
      this.pointer(event, base);
    }, { passive: false });
    canvas.addEventListener("keydown", (event) => this.key(event, true));
    canvas.addEventListener("keyup", (event) => this.key(event, false));
    canvas.addEventListener("blur", () => {
      // Keys still held when the focus leaves are released on the server.
      for (const [code, sym] of this.down) send(this, "key", { sym, code, down: false, locks: -1 });
      this.down.clear();
    });
  }

  key(event, down) {
    event.preventDefault();
    event.stopPropagation();
    // A release repeats the keysym of its press, even when Shift changed in between.
    const sym = down ? keysym(event) : (this.down.get(event.code) ?? keysym(event));
    if (down) this.down.set(event.code, sym);
    else this.down.delete(event.code);
    const locks = event.getModifierState
      ? (event.getModifierState("ScrollLock") ? 1 : 0) | (event.getModifierState("NumLock") ? 2 : 0)
        | (event.getModifierState("CapsLock") ? 4 : 0)
      : -1;
    send(this, "key", { sym, code: event.code || "", down, locks });
  }
}

customElements.define("syn-remote", SynRemote);

/* ------------------------------------------------------------------ syn-chat, syn-chat-entry, syn-thread */

class SynChat extends HTMLElement {
  connectedCallback() {
    if (!this.observer) {
      this.follow = true;
      this.addEventListener("scroll", () => {
        this.follow = atEnd(this);
      });
      this.observer = new MutationObserver(() => {
        if (this.follow && !flag(this, "threads")) this.scrollTop = this.scrollHeight;
      });
    }
    this.observer.observe(this, { childList: true, subtree: true, attributes: true, attributeFilter: ["text"] });
    if (!flag(this, "threads")) this.scrollTop = this.scrollHeight;
  }

  disconnectedCallback() {
    if (this.observer) this.observer.disconnect();
  }
}

customElements.define("syn-chat", SynChat);

class SynChatEntry extends HTMLElement {
  static get observedAttributes() {
    return ["role", "text", "details"];
  }

  connectedCallback() {
    if (!this.body) {
      this.body = h("div", { class: "syn-chat-text" });
      this.more = h("button", {
        class: "syn-chat-details", type: "button", text: "Einzelheiten", "data-testid": "chat-details",
        onclick: (event) => {
          event.stopPropagation();
          send(this, "details", "");
        }
      });
      this.append(this.body, this.more);
    }
    this.render();
  }

  attributeChangedCallback() {
    if (this.body) this.render();
  }

  render() {
    const role = this.getAttribute("role") || "info";
    const text = this.getAttribute("text") || "";
    // Agents write Markdown; everything else is plain text.
    if (role === "agent" || role === "live") this.body.innerHTML = markdown(text);
    else this.body.textContent = text;
    this.more.hidden = !flag(this, "details");
  }
}

customElements.define("syn-chat-entry", SynChatEntry);

const threadSheet = sheet(`
:host { display: block; border: 1px solid var(--syn-outline-variant, rgba(0,0,0,.12));
  border-radius: var(--syn-radius-m, 10px); background: var(--syn-surface-container-low, var(--syn-surface, #fff));
  margin: 0 0 8px; }
:host([filtered="true"]) { display: none; }
.head { display: flex; align-items: center; gap: 8px; padding: 8px 10px; cursor: pointer; user-select: none; }
.head:hover { background: var(--syn-surface-container, rgba(0,0,0,.03)); border-radius: inherit; }
.caret { transition: transform .15s; opacity: .7; }
:host([expanded="true"]) .caret { transform: rotate(90deg); }
.title { flex: 1 1 auto; min-width: 0; display: flex; flex-direction: column; }
.heading { font-weight: 600; overflow: hidden; text-overflow: ellipsis; white-space: nowrap; }
.sub { font-size: .85em; opacity: .75; overflow: hidden; text-overflow: ellipsis; white-space: nowrap; }
.state { font-size: .8em; padding: 2px 8px; border-radius: 999px; white-space: nowrap;
  background: var(--syn-secondary-container, #e3e8f4); color: var(--syn-on-secondary-container, #1b2230); }
.state.running { background: var(--syn-primary-container, #d6e3ff); color: var(--syn-on-primary-container, #001b3e); }
.state.asking { background: var(--syn-tertiary-container, #ffe0a8); color: var(--syn-on-tertiary-container, #2a1800); }
.state.failed { background: var(--syn-error-container, #ffdad6); color: var(--syn-on-error-container, #410002); }
.menu-button { border: 0; background: transparent; color: inherit; font: inherit; cursor: pointer;
  width: 28px; height: 28px; border-radius: 50%; }
.menu-button:hover { background: var(--syn-surface-container-high, rgba(0,0,0,.08)); }
.menu { position: absolute; right: 8px; top: 40px; z-index: 5; min-width: 180px; padding: 4px 0;
  background: var(--syn-surface-container, var(--syn-surface, #fff)); color: var(--syn-on-surface, #1b1b1f);
  border-radius: var(--syn-radius-s, 8px); box-shadow: var(--syn-elevation-2, 0 4px 16px rgba(0,0,0,.2)); }
.menu button { display: block; width: 100%; text-align: left; border: 0; background: transparent; color: inherit;
  font: inherit; padding: 6px 14px; cursor: pointer; }
.menu button:hover { background: var(--syn-surface-container-high, rgba(0,0,0,.06)); }
.menu button.danger { color: var(--syn-error, #ba1a1a); }
.body { padding: 0 10px 8px; display: flex; flex-direction: column; gap: 6px; }
.body:empty { display: none; }
.wrap { position: relative; }
`);

class SynThread extends HTMLElement {
  static get observedAttributes() {
    return ["thread", "expanded", "filtered", "heading", "state", "state-label", "activity", "project",
      "running", "asking", "archived", "context"];
  }

  constructor() {
    super();
    const root = this.attachShadow({ mode: "open" });
    root.adoptedStyleSheets = [threadSheet];
    this.headingNode = h("span", { class: "heading", part: "heading" });
    this.subNode = h("span", { class: "sub", part: "sub" });
    this.stateNode = h("span", { class: "state", part: "state" });
    this.menuNode = h("div", { class: "menu", part: "menu", hidden: true });
    const menuButton = h("button", {
      class: "menu-button", type: "button", title: "Aktionen", text: "⋮", part: "menu-button",
      onclick: (event) => {
        event.stopPropagation();
        this.toggleMenu();
      }
    });
    const head = h("div", { class: "head", part: "head", onclick: () => send(this, "action", "toggle") },
      h("span", { class: "caret", text: "▸" }),
      h("span", { class: "title" }, this.headingNode, this.subNode),
      this.stateNode, menuButton);
    root.append(h("div", { class: "wrap" }, head, this.menuNode), h("div", { class: "body", part: "body" }, h("slot")));
    this.closeMenu = (event) => {
      if (!event.composedPath().includes(this.menuNode)) this.menuNode.hidden = true;
    };
  }

  connectedCallback() {
    document.addEventListener("pointerdown", this.closeMenu, true);
    this.render();
  }

  disconnectedCallback() {
    document.removeEventListener("pointerdown", this.closeMenu, true);
  }

  attributeChangedCallback() {
    this.render();
  }

  render() {
    this.headingNode.textContent = this.getAttribute("heading") || "";
    const parts = [this.getAttribute("project"), this.getAttribute("activity"),
      this.getAttribute("context") ? "Kontext " + this.getAttribute("context") : ""].filter(Boolean);
    this.subNode.textContent = parts.join(" · ");
    this.subNode.hidden = !parts.length;
    const state = this.getAttribute("state") || "";
    this.stateNode.className = "state " + state;
    this.stateNode.textContent = this.getAttribute("state-label") || state;
  }

  /** The header menu: only the actions that fit the thread's state. */
  toggleMenu() {
    if (!this.menuNode.hidden) {
      this.menuNode.hidden = true;
      return;
    }
    const state = this.getAttribute("state") || "";
    const active = state === "running" || state === "paused";
    const entries = [];
    if (flag(this, "asking")) entries.push(["question", "Frage beantworten …"]);
    if (state === "running") entries.push(["pause", "Anhalten"]);
    if (state === "paused") entries.push(["resume", "Fortsetzen"]);
    if (active || flag(this, "asking")) entries.push(["stop", "Stoppen"]);
    entries.push(flag(this, "expanded") ? ["toggle", "Zuklappen"] : ["toggle", "Aufklappen"]);
    if (!active) {
      entries.push(flag(this, "archived") ? ["unarchive", "Aus dem Archiv holen"] : ["archive", "Archivieren"]);
      entries.push(["delete", "Löschen", "danger"]);
    }
    this.menuNode.replaceChildren(...entries.map(([action, label, style]) => h("button", {
      type: "button", class: style || null, "data-action": action, text: label,
      onclick: (event) => {
        event.stopPropagation();
        this.menuNode.hidden = true;
        send(this, "action", action);
      }
    })));
    this.menuNode.hidden = false;
  }
}

customElements.define("syn-thread", SynThread);
