// Synapse – synapse.lib(id): lädt eine Bibliothek aus dem /lib/-Speicher (web/ClientLibraries.java) bei
// Bedarf, einmal je Seite. Modul-Bibliotheken kommen als ES-Modul (ihr Namensraum), Skript-Bibliotheken
// als <script> und liefern ihr globales Objekt – zum Beispiel const Chart = await synapse.lib('chart.js').
// Legt ein Skript mehrere globale Namen an (howler: Howl und Howler), sind die übrigen auch als Felder
// des Ergebnisses zu haben: const { Howl, Howler } = await synapse.lib('howler').

import { synapse } from "./synapse-dom.js";

let catalogue = null;
const loaded = new Map();

/** The catalogue (/lib/index.json), fetched once. */
function index() {
  if (!catalogue) {
    catalogue = fetch("/lib/index.json").then((response) => {
      if (!response.ok) throw new Error("Bibliotheksverzeichnis nicht erreichbar (" + response.status + ")");
      return response.json();
    });
    catalogue.catch(() => (catalogue = null));
  }
  return catalogue;
}

function script(library) {
  return new Promise((resolve, reject) => {
    const before = new Set(Object.keys(window));
    const tag = document.createElement("script");
    tag.src = library.base + library.paths[""];
    tag.onload = () => {
      const value = window[library.global];
      if (value === undefined) {
        reject(new Error(library.name + " hat " + library.global + " nicht angelegt"));
        return;
      }
      const extra = {};
      for (const key of Object.keys(window)) {
        if (!before.has(key)) extra[key] = window[key];
      }
      const plain = Object.keys(extra).length < 2 || (typeof value !== "object" && typeof value !== "function");
      resolve(plain ? value : new Proxy(value, {
        get: (target, key, receiver) => (key in target || !(key in extra) ? Reflect.get(target, key, receiver) : extra[key]),
        has: (target, key) => key in target || key in extra
      }));
    };
    tag.onerror = () => reject(new Error(library.name + " ließ sich nicht laden"));
    document.head.append(tag);
  });
}

/** Loads a library of the catalogue by its id; the same promise for every later call. */
synapse.lib = function lib(id) {
  if (!loaded.has(id)) {
    const promise = index().then((list) => {
      const library = list.find((entry) => entry.id === id);
      if (!library) throw new Error("Unbekannte Bibliothek: " + id + " (bekannt: " + list.map((entry) => entry.id).join(", ") + ")");
      return library.kind === "script" ? script(library) : import(library.base + library.paths[""]);
    });
    promise.catch(() => loaded.delete(id));
    loaded.set(id, promise);
  }
  return loaded.get(id);
};
