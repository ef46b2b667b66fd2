// Synapse – die Helfer, die sich die Client-Module teilen (import … from "./synapse-dom.js"): der
// Namensraum window.synapse, Elemente bauen, JSON-Attribute lesen, Ereignisse an den Server melden und
// Stilvorlagen. Nicht in server/OsModule.java eingetragen: die Module laden es selbst.

/** What the modules offer each other (synapse.icon, synapse.proxyBase, synapse.lib …). */
export const synapse = (window.synapse = window.synapse || {});

/** Creates an element with properties/attributes and children. */
export function h(tag, props, ...children) {
  const node = document.createElement(tag);
  for (const [key, value] of Object.entries(props || {})) {
    if (value == null || value === false) continue;
    if (key === "class") node.className = value;
    else if (key === "text") node.textContent = value;
    else if (key.startsWith("on")) node.addEventListener(key.slice(2), value);
    else node.setAttribute(key, value === true ? "" : value);
  }
  for (const child of children.flat()) {
    if (child != null) node.append(child);
  }
  return node;
}

/** JSON text (an attribute) as a value; empty, broken or null text gives the fallback. */
export function json(text, fallback) {
  try {
    const value = JSON.parse(text || "");
    return value == null ? fallback : value;
  } catch (e) {
    return fallback;
  }
}

/** An event for the server: the runtime takes it from the element itself (not bubbling). */
export function send(element, name, detail) {
  element.dispatchEvent(new CustomEvent(name, { detail }));
}

/** A style sheet for a shadow root or the document (shared by all elements of a kind). */
export function sheet(css) {
  const style = new CSSStyleSheet();
  style.replaceSync(css);
  return style;
}
