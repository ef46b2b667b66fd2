// Synapse – <syn-passkey> (ui/PasskeyView.java): führt die WebAuthn-Zeremonie im Browser aus. Jede neue
// Anfrage im Attribut request ({id, mode: "create"|"get", challenge, …}, gebaut von server/apps/AccountApp
// und security/SecondFactorScreen) startet sie; die Antwort geht als "result" zurück, ein JSON-Text mit
// derselben id und den Teilen, die security/WebAuthn prüft (base64url), oder mit error.

/** base64url (no padding) → bytes. */
function bytes(text) {
  const base64 = String(text || "").replace(/-/g, "+").replace(/_/g, "/");
  return Uint8Array.from(atob(base64 + "===".slice((base64.length + 3) % 4)), (c) => c.charCodeAt(0));
}

/** bytes → base64url (no padding). */
function text(buffer) {
  const view = new Uint8Array(buffer);
  let binary = "";
  for (let i = 0; i < view.length; i++) binary += String.fromCharCode(view[i]);
  return btoa(binary).replace(/\+/g, "-").replace(/\//g, "_").replace(/=+$/, "");
}

const ALGORITHMS = [-7, -8, -257].map((alg) => ({ type: "public-key", alg }));

class SynPasskey extends HTMLElement {
  static get observedAttributes() {
    return ["request"];
  }

  connectedCallback() {
    this.hidden = true;
  }

  attributeChangedCallback(name, old, value) {
    // Only a request set while shown starts a ceremony: a page built anew (reload) keeps the old
    // request in the attribute, which must not ask for the passkey again.
    if (value && value !== old && this.isConnected) this.run(value);
  }

  async run(requestText) {
    let request;
    try {
      request = JSON.parse(requestText);
    } catch (e) {
      return;
    }
    const rpId = location.hostname;
    let answer;
    try {
      if (!window.PublicKeyCredential || !navigator.credentials) {
        throw new Error("Dieser Browser kann keine Passkeys (oder die Seite ist nicht über HTTPS geöffnet).");
      }
      if (request.mode === "create") {
        const credential = await navigator.credentials.create({
          publicKey: {
            challenge: bytes(request.challenge),
            rp: { id: rpId, name: request.rpName || "Synapse" },
            user: { id: bytes(request.userId), name: request.userName || "", displayName: request.userName || "" },
            pubKeyCredParams: ALGORITHMS,
            excludeCredentials: (request.exclude || []).map((id) => ({ type: "public-key", id: bytes(id) })),
            authenticatorSelection: { residentKey: "preferred", userVerification: "preferred" },
            attestation: "none",
            timeout: 120000
          }
        });
        answer = {
          id: request.id,
          rpId,
          credentialId: text(credential.rawId),
          clientData: text(credential.response.clientDataJSON),
          attestation: text(credential.response.attestationObject)
        };
      } else {
        const credential = await navigator.credentials.get({
          publicKey: {
            challenge: bytes(request.challenge),
            rpId,
            allowCredentials: (request.allow || []).map((id) => ({ type: "public-key", id: bytes(id) })),
            userVerification: "preferred",
            timeout: 120000
          }
        });
        answer = {
          id: request.id,
          rpId,
          credentialId: text(credential.rawId),
          clientData: text(credential.response.clientDataJSON),
          authData: text(credential.response.authenticatorData),
          signature: text(credential.response.signature)
        };
      }
    } catch (e) {
      const cancelled = e && (e.name === "NotAllowedError" || e.name === "AbortError");
      answer = { id: request.id, error: cancelled ? "Abgebrochen oder nicht erlaubt." : (e && e.message) || String(e) };
    }
    this.dispatchEvent(new CustomEvent("result", { detail: JSON.stringify(answer) }));
  }
}

customElements.define("syn-passkey", SynPasskey);
