// Synapse – das Angebot, Synapse als App zu nutzen: auf Android-Geräten die Android-App, sobald der Server
// eine hat (server/AndroidApp.java setzt dann <meta name="synapse-android-app" content="/app/synapse.apk">),
// sonst das Installieren als Web-App, wenn der Browser es anbietet (Manifest aus publicdesk/PublicPages).
// Wer das Angebot schließt, bekommt es in diesem Browser nicht wieder.

import { h } from "./synapse-dom.js";

const DISMISSED = "synapse.appOffer.dismissed";

function dismissed() {
  try {
    return localStorage.getItem(DISMISSED) === "1";
  } catch (e) {
    return false;
  }
}

let offer = null;

/** Shows the offer bar with one action (a link or a button). */
function show(text, action) {
  if (offer || dismissed()) return;
  const close = () => {
    offer.remove();
    try {
      localStorage.setItem(DISMISSED, "1");
    } catch (e) {
      // private mode: the offer just comes back next time
    }
  };
  offer = h("div", {
    "data-testid": "app-offer",
    style: "position:fixed;left:50%;bottom:64px;transform:translateX(-50%);z-index:2147483000;display:flex;gap:12px;"
      + "align-items:center;padding:10px 14px;border-radius:14px;font:14px system-ui,sans-serif;"
      + "background:var(--syn-inverse-surface,#2f3036);color:var(--syn-inverse-on-surface,#f1f0f7);box-shadow:0 4px 16px rgba(0,0,0,.3)"
  }, h("span", { text }), action,
  h("button", { text: "✕", title: "Nicht mehr anbieten", onclick: close,
    style: "border:none;background:none;color:inherit;font:inherit;cursor:pointer" }));
  action.addEventListener("click", () => setTimeout(close, 0));
  document.body.append(offer);
}

const actionStyle = "border:none;border-radius:16px;padding:6px 14px;cursor:pointer;text-decoration:none;font:inherit;"
  + "background:var(--syn-inverse-primary,#adc6ff);color:var(--syn-on-primary-container,#001a43)";

const apk = document.querySelector('meta[name="synapse-android-app"]');
const standalone = window.matchMedia && window.matchMedia("(display-mode: standalone)").matches;

if (apk && /Android/i.test(navigator.userAgent) && !standalone) {
  show("Synapse gibt es als Android-App.", h("a", { href: apk.content, download: "", text: "App laden", style: actionStyle }));
} else {
  window.addEventListener("beforeinstallprompt", (event) => {
    event.preventDefault();
    show("Synapse als App installieren?", h("button", {
      text: "Installieren", style: actionStyle,
      onclick: () => event.prompt()
    }));
  });
}
