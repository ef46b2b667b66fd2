// Synapse – das Theme im Browser: <syn-theme> (ui/ThemeView.java) setzt CSS, Symbole, Aliase und
// Töne des Designs, spielt die Anmelde-/Abmelde-Übergänge und meldet Aktivität an den Server
// (update/IdleTracker). Daneben stellt es window.synapse.icon/sound für die anderen Skripte bereit.

import { synapse } from "./synapse-dom.js";

/** The syn-theme elements in the page, in the order they were connected; the last one applies. */
const themes = [];
const state = { symbols: {}, aliases: {}, sounds: {}, volume: 0.5, muted: true };

function parse(text, fallback) {
  try {
    const value = JSON.parse(text || "");
    return value && typeof value === "object" ? value : fallback;
  } catch (e) {
    return fallback;
  }
}

/** The symbol name for an icon value: an alias of an emoji, or the value itself. */
function symbolOf(value) {
  const name = state.aliases[value] || value;
  return state.symbols[name] ? name : null;
}

/**
 * Renders an icon value as a node: a theme symbol (a single-colour mask that follows the text
 * colour), a picture for data:/http(s)/path values, otherwise the text itself (emoji).
 */
synapse.icon = function icon(value, className) {
  const text = value == null ? "" : String(value);
  const symbol = symbolOf(text);
  let node;
  if (symbol) {
    node = document.createElement("span");
    node.className = "syn-symbol";
    node.dataset.symbol = symbol;
    const url = 'url("' + state.symbols[symbol] + '")';
    node.style.maskImage = url;
    node.style.webkitMaskImage = url;
  } else if (/^(data:image\/|https?:\/\/|\/)/.test(text)) {
    node = document.createElement("img");
    node.className = "syn-icon-image";
    node.alt = "";
    node.src = text;
  } else {
    const named = /^[a-z][a-z0-9-]+$/.test(text);
    node = document.createElement("span");
    node.className = named ? "syn-icon syn-icon-name" : "syn-icon";
    node.textContent = named ? (NAMED[text] || "•") : text;
    if (named) node.dataset.icon = text;
  }
  node.classList.add("syn-glyph");
  if (className) node.classList.add(className);
  node.setAttribute("aria-hidden", "true");
  return node;
};

/** Plain fallbacks for icon names when the theme has no symbol for them. */
const NAMED = {
  "apps": "▦", "add": "+", "archive": "🗄", "arrow-back": "←", "arrow-forward": "→", "arrow-up": "↑",
  "check": "✓", "chevron-down": "⌄", "close": "✕", "copy": "⧉", "cut": "✂", "delete": "🗑",
  "download": "⤓", "edit": "✎", "folder-open": "📂", "fullscreen": "⤢", "help": "?", "history": "🕘",
  "home": "⌂", "info": "ℹ", "lan": "🖧", "hub": "⛓", "link": "🔗", "lock": "🔒", "logout": "⏻",
  "notifications": "🔔", "palette": "🎨", "paste": "📋", "person": "👤", "play": "▶", "power": "⏻",
  "refresh": "⟳", "save": "💾", "search": "🔍", "send": "➤", "settings": "⚙", "stop": "■",
  "swap-vert": "⇅", "sync": "⟳", "upload": "⤒", "warning": "⚠", "rocket": "🚀", "storage": "🗄",
  "monitor": "🖥", "tv": "📺", "grid-view": "▦", "error": "⛔", "success": "✓"
};

/**
 * The base address of the web forwarder for an element with the attributes port, plain-port and
 * public-url (web/WebProxyService.Endpoint): the public URL when set, else this host on the plain
 * port for a plain page, else this host on the forwarder's port with the page's scheme.
 */
synapse.proxyBase = function proxyBase(element) {
  const publicUrl = (element.getAttribute("public-url") || "").replace(/\/$/, "");
  if (publicUrl) return publicUrl;
  const port = parseInt(element.getAttribute("port") || "0", 10) || 0;
  const plain = parseInt(element.getAttribute("plain-port") || "0", 10) || 0;
  if (location.protocol === "http:" && plain > 0) return "http://" + location.hostname + ":" + plain;
  return port > 0 ? location.protocol + "//" + location.hostname + ":" + port : "";
};

/** Copies text to the browser's clipboard, with the old copy command as fallback. */
synapse.copyText = function copyText(text) {
  const fallback = () => {
    const area = document.createElement("textarea");
    area.value = text;
    area.style.position = "fixed";
    area.style.opacity = "0";
    document.body.appendChild(area);
    area.select();
    // The copy event this raises is the page's own, not the user's: syn-clipboard skips it.
    synapse.ownCopy = true;
    try {
      document.execCommand("copy");
    } catch (e) {
      // nothing more to try
    }
    synapse.ownCopy = false;
    area.remove();
  };
  if (navigator.clipboard && window.isSecureContext) {
    return navigator.clipboard.writeText(text).catch(fallback);
  }
  fallback();
  return Promise.resolve();
};

/**
 * The theme compiler embeds sounds as data: URLs, which the page's policy (media-src 'self' blob:) does
 * not play; each becomes a blob: URL once.
 */
const blobs = new Map();
function playable(url) {
  if (!url.startsWith("data:")) return url;
  if (!blobs.has(url)) {
    const comma = url.indexOf(",");
    const type = url.slice(5, comma).split(";")[0];
    const bytes = Uint8Array.from(atob(url.slice(comma + 1)), (c) => c.charCodeAt(0));
    blobs.set(url, URL.createObjectURL(new Blob([bytes], { type })));
  }
  return blobs.get(url);
}

/** Plays a theme sound by name, unless muted or the theme has none. */
synapse.sound = function sound(name) {
  const url = state.sounds[name];
  if (!url || state.muted) return;
  try {
    const audio = new Audio(playable(url));
    audio.volume = Math.max(0, Math.min(1, state.volume));
    const played = audio.play();
    if (played && played.catch) played.catch(() => {});
  } catch (e) {
    // the browser refused to play (no user gesture yet)
  }
};

class SynTheme extends HTMLElement {
  static get observedAttributes() {
    return ["theme-id", "scheme", "css", "symbols", "aliases", "sounds", "volume", "muted", "glass"];
  }

  connectedCallback() {
    if (!this.styleNode) {
      this.styleNode = document.createElement("style");
      this.styleNode.dataset.synTheme = "";
    }
    document.head.appendChild(this.styleNode);
    const index = themes.indexOf(this);
    if (index >= 0) themes.splice(index, 1);
    themes.push(this);
    this.hidden = true;
    this.apply();
  }

  disconnectedCallback() {
    const index = themes.indexOf(this);
    if (index >= 0) themes.splice(index, 1);
    if (this.styleNode) this.styleNode.remove();
    if (themes.length) themes[themes.length - 1].apply();
  }

  attributeChangedCallback() {
    if (this.isConnected) this.apply();
  }

  /** Applies this element's theme to the page if it is the current one. */
  apply() {
    const own = this.getAttribute("css") || "";
    if (this.styleNode && this.styleNode.textContent !== own) this.styleNode.textContent = own;
    // Every connected theme keeps its style element; only the current one is enabled.
    for (const theme of themes) {
      if (theme.styleNode) theme.styleNode.disabled = theme !== themes[themes.length - 1];
    }
    if (themes[themes.length - 1] !== this) return;
    const root = document.documentElement;
    root.setAttribute("data-syn-ui", this.getAttribute("theme-id") || "");
    const scheme = this.getAttribute("scheme") === "dark" ? "dark" : "light";
    root.setAttribute("data-syn-scheme", scheme);
    const glass = Math.max(0, Math.min(100, parseInt(this.getAttribute("glass") || "0", 10) || 0));
    root.style.setProperty("--syn-glass", String(glass / 100));
    state.symbols = parse(this.getAttribute("symbols"), {});
    state.aliases = parse(this.getAttribute("aliases"), {});
    state.sounds = parse(this.getAttribute("sounds"), {});
    const volume = parseFloat(this.getAttribute("volume"));
    state.volume = isNaN(volume) ? 0.5 : volume;
    state.muted = this.getAttribute("muted") !== "false";
    document.dispatchEvent(new CustomEvent("syn-theme-changed"));
  }

  /** Renews the cookie that names the theme, so pages before the connection can follow it. */
  synRefreshCookie() {
    const id = this.getAttribute("theme-id") || "";
    const scheme = this.getAttribute("scheme") === "dark" ? "dark" : "light";
    const secure = location.protocol === "https:" ? "; Secure" : "";
    document.cookie = "syn-theme=" + encodeURIComponent(id) + "; path=/; max-age=31536000; SameSite=Lax" + secure;
    document.cookie = "syn-scheme=" + scheme + "; path=/; max-age=31536000; SameSite=Lax" + secure;
  }

  /** Plays the login or logout transition with its sound. */
  synCue(name) {
    synapse.sound(name);
    const root = document.documentElement;
    root.classList.remove("syn-cue-login", "syn-cue-logout");
    // Restarts the animation when the same cue comes twice.
    void root.offsetWidth;
    root.classList.add("syn-cue-" + name);
    setTimeout(() => root.classList.remove("syn-cue-" + name), 1200);
  }
}

// Aktivität: Eingaben höchstens alle 20 s, Medien bei jedem Wechsel zwischen Spielen und Ruhe.
let lastInput = 0;
let mediaPlaying = false;

function report(value) {
  const theme = themes[themes.length - 1];
  if (theme) theme.dispatchEvent(new CustomEvent("activity", { detail: value }));
}

for (const type of ["keydown", "pointerdown", "wheel", "touchstart"]) {
  document.addEventListener(type, () => {
    const now = Date.now();
    if (now - lastInput >= 20000) {
      lastInput = now;
      report("input");
    }
  }, { capture: true, passive: true });
}

function mediaChanged() {
  const playing = Array.from(document.querySelectorAll("audio, video"))
    .some((media) => !media.paused && !media.ended);
  if (playing !== mediaPlaying) {
    mediaPlaying = playing;
    report("media:" + (playing ? "1" : "0"));
  }
}

for (const type of ["play", "playing", "pause", "ended", "emptied"]) {
  document.addEventListener(type, mediaChanged, true);
}

// Die Symbole des Designs auch in den Bedienelementen des Rahmens: ein Element mit icon-Attribut zeigt
// sein Zeichen in einem .jsd-icon; hat das Design ein Symbol für den Namen (oder ein Alias für das
// Emoji), tritt das Symbol an seine Stelle. Dazu die Töne beim Öffnen und Schließen von Fenstern.

function iconSpan(host) {
  for (const child of host.children) {
    if (child.classList.contains("jsd-icon")) return child;
    if (child.localName === "header") {
      const inner = child.querySelector(":scope > .jsd-icon");
      if (inner) return inner;
    }
  }
  return null;
}

function themeIcon(host) {
  const span = iconSpan(host);
  if (!span) return;
  const symbol = symbolOf(host.getAttribute("icon") || "");
  if (!symbol || span.dataset.synSymbol === symbol) return;
  span.dataset.synSymbol = symbol;
  span.replaceChildren(synapse.icon(symbol));
}

function themeIcons(root) {
  if (!Object.keys(state.symbols).length) return;
  if (root.hasAttribute && root.hasAttribute("icon")) themeIcon(root);
  if (root.querySelectorAll) for (const host of root.querySelectorAll("[icon]")) themeIcon(host);
}

document.addEventListener("syn-theme-changed", () => themeIcons(document.documentElement));

let quietUntil = 0;
window.addEventListener("jsd-desktop", () => {
  // A whole desktop arriving at once opens nothing new.
  quietUntil = Date.now() + 1500;
});

new MutationObserver((mutations) => {
  for (const mutation of mutations) {
    const target = mutation.target;
    if (mutation.type === "attributes") {
      if (target.classList && target.hasAttribute("icon")) {
        const span = iconSpan(target);
        if (span) delete span.dataset.synSymbol;
        themeIcons(target);
      }
      continue;
    }
    if (target.classList && target.classList.contains("jsd-icon") && !target.querySelector(".syn-symbol")) {
      delete target.dataset.synSymbol;
      const host = target.parentElement && (target.parentElement.hasAttribute("icon")
        ? target.parentElement : target.parentElement.parentElement);
      if (host && host.hasAttribute("icon")) themeIcons(host);
    }
    for (const node of mutation.addedNodes) {
      if (node.nodeType !== 1) continue;
      themeIcons(node);
      if (Date.now() < quietUntil) continue;
      if (node.localName === "jsd-window") synapse.sound("window-open");
      else if (node.localName === "jsd-dialog") synapse.sound("dialog");
      else if (node.localName === "jsd-toast" && node.getAttribute("level") === "error") synapse.sound("error");
    }
    for (const node of mutation.removedNodes) {
      if (node.localName === "jsd-window" && Date.now() >= quietUntil) synapse.sound("window-close");
    }
  }
}).observe(document.documentElement, { subtree: true, childList: true, attributes: true, attributeFilter: ["icon"] });

// Defined last: a <syn-theme> that is already in the page (the desktop can arrive before this module
// has run) is upgraded here, and its apply() needs the listener and the observer above.
customElements.define("syn-theme", SynTheme);
