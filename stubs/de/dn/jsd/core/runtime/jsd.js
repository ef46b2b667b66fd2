// Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
//
// The browser runtime: mirrors the server's component tree over a WebSocket. Every component is one
// element made with document.createElement(tag), with its attributes (data-testid included) and its
// children in server order. Client calls run element[method](...args) in order with the element's other
// updates, after customElements.whenDefined for custom elements not defined yet. The runtime listens for
// the events the server has handlers for, only accepting events whose target is the element itself, and
// sends their detail (an object's fields, or a single value as {value}) with the debounce the server asked
// for. The jsd widgets are custom elements defined below; the syn-* elements come from the app's modules.

const nodes = new Map();          // server id -> element
const meta = new WeakMap();       // element -> {id, kids, parent, listeners, queue, waiting}
const busy = new Set();           // "once" buttons waiting for the server's answer
let socket = null;
let ended = false;
let retry = 0;
let rootHost = null;

// --- the tree --------------------------------------------------------------------------------------

function create(node) {
  const el = document.createElement(node.t);
  const m = {id: node.i, kids: [], listeners: new Map(), queue: Promise.resolve(), waiting: 0};
  meta.set(el, m);
  nodes.set(node.i, el);
  for (const [name, value] of Object.entries(node.a || {})) el.setAttribute(name, value);
  for (const [name, debounce] of Object.entries(node.l || {})) listen(el, name, debounce);
  for (const child of node.c || []) insert(el, m.kids.length, create(child));
  return el;
}

function slotOf(el) {
  return typeof el.jsdSlot === 'function' ? el.jsdSlot() : el;
}

function insert(parent, index, child) {
  const m = meta.get(parent);
  index = Math.max(0, Math.min(index, m.kids.length));
  m.kids.splice(index, 0, child);
  meta.get(child).parent = parent;
  const host = slotOf(parent);
  const next = m.kids[index + 1];
  if (next && next.parentNode === host) host.insertBefore(child, next);
  else host.appendChild(child);
}

function forget(el) {
  const m = meta.get(el);
  if (!m) return;
  nodes.delete(m.id);
  busy.delete(el);
  for (const kid of m.kids) forget(kid);
}

function detach(el) {
  const m = meta.get(el);
  const parent = m && m.parent;
  if (parent) {
    const kids = meta.get(parent).kids;
    const at = kids.indexOf(el);
    if (at >= 0) kids.splice(at, 1);
  }
  el.remove();
  forget(el);
}

// Runs an update for an element after the client calls still waiting for it.
function forElement(el, update) {
  const m = meta.get(el);
  if (m.waiting > 0) m.queue = m.queue.then(update);
  else update();
}

function apply(op) {
  const [kind, id] = op;
  const el = nodes.get(id);
  switch (kind) {
    case 'init': {
      nodes.clear();
      busy.clear();
      document.documentElement.dataset.desktop = op[1];
      rootHost.replaceChildren(create(op[2]));
      window.dispatchEvent(new CustomEvent('jsd-desktop', {detail: op[1]}));
      break;
    }
    case 'attr':
      if (el) forElement(el, () => op[3] === null ? el.removeAttribute(op[2]) : el.setAttribute(op[2], op[3]));
      break;
    case 'add':
      if (el) {
        const child = create(op[3]);
        forElement(el, () => insert(el, op[2], child));
      }
      break;
    case 'remove':
      if (el) detach(el);
      break;
    case 'clear':
      if (el) for (const kid of [...meta.get(el).kids]) detach(kid);
      break;
    case 'call':
      if (el) call(el, op[2], op[3]);
      break;
    case 'listen':
      if (el) listen(el, op[2], op[3]);
      break;
    case 'unlisten':
      if (el) unlisten(el, op[2]);
      break;
    case 'reload':
      ended = true;
      location.reload();
      break;
    case 'redirect':
      ended = true;
      location.href = op[1];
      break;
    case 'closed':
      ended = true;
      notice('Die Sitzung ist beendet.');
      setTimeout(() => location.reload(), 1500);
      break;
    case 'rejected':
      ended = true;
      notice(op[1] || 'Abgewiesen.');
      break;
  }
}

function call(el, method, args) {
  const m = meta.get(el);
  const tag = el.localName;
  const pending = tag.includes('-') && !customElements.get(tag);
  const run = () => {
    if (typeof el[method] === 'function') {
      try {
        el[method](...args);
      } catch (e) {
        console.error('jsd: ' + tag + '.' + method, e);
      }
    } else {
      console.warn('jsd: ' + tag + ' has no method ' + method);
    }
  };
  if (pending || m.waiting > 0) {
    m.waiting++;
    m.queue = m.queue.then(() => pending ? customElements.whenDefined(tag) : null).then(run)
      .finally(() => m.waiting--);
  } else {
    run();
  }
}

// --- events ----------------------------------------------------------------------------------------

function values(detail) {
  if (detail === undefined || detail === null) return {};
  if (typeof detail !== 'object') return {value: String(detail)};
  const out = {};
  for (const [key, value] of Object.entries(detail)) {
    if (value === undefined || value === null) continue;
    out[key] = typeof value === 'object' ? JSON.stringify(value) : String(value);
  }
  return out;
}

function send(message) {
  if (socket && socket.readyState === WebSocket.OPEN) socket.send(JSON.stringify(message));
}

/** Debounced events not sent yet, of every element: they go out before any other event. */
const unsent = new Set();

function sendNow(entry) {
  clearTimeout(entry.timer);
  entry.timer = null;
  unsent.delete(entry);
  entry.fire();
}

function flushPending() {
  for (const entry of [...unsent]) sendNow(entry);
}

function listen(el, name, debounce) {
  const m = meta.get(el);
  const old = m.listeners.get(name);
  if (old) {
    old.debounce = debounce || 0;
    return;
  }
  const entry = {debounce: debounce || 0, timer: null, fire: null};
  entry.handler = (event) => {
    if (event.target !== el) return;
    if (name === 'click' && el.getAttribute('once') === 'true') {
      if (busy.has(el)) return;
      busy.add(el);
      el.setAttribute('data-busy', '');
      setTimeout(() => release(el), 3000);
    }
    const data = values(event instanceof CustomEvent ? event.detail : undefined);
    entry.fire = () => send({t: 'event', i: m.id, e: name, d: data});
    if (entry.debounce > 0) {
      clearTimeout(entry.timer);
      unsent.add(entry);
      entry.timer = setTimeout(() => sendNow(entry), entry.debounce);
    } else {
      flushPending();
      entry.fire();
    }
  };
  m.listeners.set(name, entry);
  el.addEventListener(name, entry.handler);
}

function unlisten(el, name) {
  const m = meta.get(el);
  const entry = m.listeners.get(name);
  if (entry) {
    clearTimeout(entry.timer);
    unsent.delete(entry);
    el.removeEventListener(name, entry.handler);
    m.listeners.delete(name);
  }
}

function release(el) {
  busy.delete(el);
  el.removeAttribute('data-busy');
}

// --- the connection --------------------------------------------------------------------------------

function notice(text) {
  let box = document.getElementById('jsd-status');
  if (!box) {
    box = document.createElement('div');
    box.id = 'jsd-status';
    document.body.appendChild(box);
  }
  box.textContent = text;
  box.hidden = !text;
}

function reportSize() {
  send({t: 'size', w: window.innerWidth, h: window.innerHeight});
}

function connect() {
  const scheme = location.protocol === 'https:' ? 'wss:' : 'ws:';
  socket = new WebSocket(scheme + '//' + location.host + '/jsd/ws' + location.search);
  socket.onopen = () => {
    retry = 0;
    notice('');
    reportSize();
  };
  socket.onmessage = (event) => {
    const ops = JSON.parse(event.data);
    for (const op of ops) {
      try {
        apply(op);
      } catch (e) {
        console.error('jsd: update failed', op, e);
      }
    }
    for (const el of [...busy]) release(el);
  };
  socket.onclose = () => {
    if (ended) return;
    notice('Verbindung unterbrochen – verbinde neu …');
    retry = Math.min(retry + 1, 5);
    setTimeout(connect, 500 * 2 ** retry);
  };
}

let resizeTimer = null;
window.addEventListener('resize', () => {
  clearTimeout(resizeTimer);
  resizeTimer = setTimeout(reportSize, 200);
});
setInterval(() => send({t: 'ping'}), 30000);

// --- canvas renderers ------------------------------------------------------------------------------

const renderers = new Map();
const waitingCanvases = new Map();
window.jsdCanvas = {
  register(name, renderer) {
    renderers.set(name, renderer);
    for (const canvas of waitingCanvases.get(name) || []) canvas.startRenderer();
    waitingCanvases.delete(name);
  }
};

// --- icons -----------------------------------------------------------------------------------------

const ICONS = {
  'add': '+', 'apps': '▦', 'archive': '🗄', 'arrow-back': '←', 'arrow-forward': '→', 'arrow-up': '↑',
  'bug': '🐞', 'chat': '💬', 'check': '✓', 'chevron-down': '▾', 'close': '✕', 'code': '</>',
  'computer': '🖥', 'copy': '⧉', 'delete': '🗑', 'download': '⬇', 'edit': '✎', 'error': '⚠',
  'folder-open': '📂', 'fullscreen': '⛶', 'grid-view': '▦', 'group': '👥', 'help': '?', 'history': '↺',
  'home': '⌂', 'info': 'ℹ', 'lan': '🖧', 'hub': '◎', 'link': '🔗', 'lock': '🔒', 'login': '⇥',
  'logout': '⇤', 'memory': '▤', 'monitor': '🖵', 'notifications': '🔔', 'open-in-new': '↗',
  'palette': '🎨', 'paste': '📋', 'person': '👤', 'play': '▶', 'power': '⏻', 'refresh': '⟳',
  'restart': '⟲', 'rotate': '⟳', 'save': '💾', 'schedule': '🕒', 'search': '🔍', 'send': '➤',
  'settings': '⚙', 'skip-next': '⏭', 'skip-previous': '⏮', 'sparkle': '✨', 'star': '★',
  'stop': '■', 'storage': '🗄', 'swap-vert': '⇅', 'sync': '⇄', 'tune': '☰', 'tv': '📺',
  'wallpaper': '🖼'
};

function iconText(icon) {
  if (!icon) return '';
  if (/^[a-z][a-z0-9_-]*$/.test(icon)) return ICONS[icon] || '';
  return icon;
}

/** Shows an icon in a span: an image for image URLs, otherwise the symbol or emoji. */
function setIcon(target, icon) {
  icon = icon || '';
  if (target.dataset.icon === icon) return;
  target.dataset.icon = icon;
  if (/^(data:image\/|https?:\/\/|\/)/.test(icon)) {
    const img = document.createElement('img');
    img.src = icon;
    img.alt = '';
    target.replaceChildren(img);
  } else {
    target.textContent = iconText(icon);
  }
}

function span(cls, text) {
  const s = document.createElement('span');
  s.className = cls;
  if (text !== undefined) s.textContent = text;
  return s;
}

function json(text, fallback) {
  try {
    return text ? JSON.parse(text) : fallback;
  } catch (e) {
    return fallback;
  }
}

function num(el, name, fallback) {
  const value = parseFloat(el.getAttribute(name));
  return Number.isFinite(value) ? value : fallback;
}

// --- the widgets -----------------------------------------------------------------------------------

/** Base of the jsd elements: builds its inner parts on first use, renders on attribute changes. */
class JsdElement extends HTMLElement {
  static get observedAttributes() {
    return [];
  }

  jsdSlot() {
    this.ensure();
    return this.slotEl || this;
  }

  ensure() {
    if (!this.built) {
      this.built = true;
      this.build();
    }
  }

  build() {
  }

  render() {
  }

  connectedCallback() {
    this.ensure();
    this.render();
  }

  attributeChangedCallback() {
    this.ensure();
    this.render();
  }

  fire(name, detail) {
    this.dispatchEvent(new CustomEvent(name, {detail, bubbles: false}));
  }

  bool(name) {
    return this.getAttribute(name) === 'true';
  }
}

/** Elements whose look is all CSS. */
for (const tag of ['jsd-desktop', 'jsd-container', 'jsd-workspace', 'jsd-dockarea', 'jsd-windows', 'jsd-dialogs',
  'jsd-notices', 'jsd-dialog-body', 'jsd-dialog-actions', 'jsd-separator', 'jsd-spacer', 'jsd-toolbar',
  'jsd-dock']) {
  customElements.define(tag, class extends JsdElement {
  });
}

customElements.define('jsd-box', class extends JsdElement {
  static get observedAttributes() {
    return ['gap', 'padding', 'background'];
  }

  render() {
    this.style.gap = this.hasAttribute('gap') ? this.getAttribute('gap') + 'px' : '';
    this.style.padding = this.hasAttribute('padding') ? this.getAttribute('padding') + 'px' : '';
    this.style.background = this.getAttribute('background') || '';
  }
});

customElements.define('jsd-label', class extends JsdElement {
  static get observedAttributes() {
    return ['text', 'icon'];
  }

  build() {
    this.iconEl = span('jsd-icon');
    this.textEl = span('jsd-text');
    this.append(this.iconEl, this.textEl);
  }

  render() {
    setIcon(this.iconEl, this.getAttribute('icon'));
    this.textEl.textContent = this.getAttribute('text') || '';
  }
});

customElements.define('jsd-button', class extends JsdElement {
  static get observedAttributes() {
    return ['text', 'icon', 'icon-only', 'tooltip', 'enabled'];
  }

  build() {
    this.setAttribute('role', 'button');
    this.tabIndex = 0;
    this.iconEl = span('jsd-icon');
    this.textEl = span('jsd-text');
    this.append(this.iconEl, this.textEl);
    this.addEventListener('keydown', (event) => {
      if (event.key === 'Enter' || event.key === ' ') {
        event.preventDefault();
        this.click();
      }
    });
  }

  render() {
    setIcon(this.iconEl, this.getAttribute('icon'));
    this.textEl.textContent = this.bool('icon-only') ? '' : this.getAttribute('text') || '';
    this.title = this.getAttribute('tooltip') || '';
    this.setAttribute('aria-disabled', String(this.getAttribute('enabled') === 'false'));
  }
});

/** Common part of the input widgets: a label and one control. */
class JsdField extends JsdElement {
  static get observedAttributes() {
    return ['label', 'value', 'placeholder', 'type', 'autofill', 'enabled', 'rows'];
  }

  control() {
    return document.createElement('input');
  }

  build() {
    this.labelEl = document.createElement('label');
    this.captionEl = span('jsd-caption');
    this.input = this.control();
    this.labelEl.append(this.captionEl, this.input);
    this.append(this.labelEl);
    this.sent = [];
    const note = () => {
      this.sent.push(this.input.value);
      if (this.sent.length > 20) this.sent.shift();
      return this.input.value;
    };
    this.input.addEventListener('input', () => this.fire('input', {value: note()}));
    this.input.addEventListener('change', () => this.fire('change', {value: note()}));
    this.input.addEventListener('keydown', (event) => {
      if (event.key === 'Enter' && this.input.localName === 'input') this.fire('submit', {value: note()});
    });
  }

  render() {
    this.captionEl.textContent = this.getAttribute('label') || '';
    this.captionEl.hidden = !this.getAttribute('label');
    const value = this.getAttribute('value') || '';
    // The server's echo of what was typed must not disturb further typing.
    const echo = document.activeElement === this.input && this.sent.includes(value);
    if (this.input.value !== value && !echo) this.input.value = value;
    if (this.hasAttribute('placeholder')) this.input.placeholder = this.getAttribute('placeholder');
    if (this.input.localName === 'input') this.input.type = this.getAttribute('type') || 'text';
    if (this.hasAttribute('autofill')) this.input.autocomplete = this.getAttribute('autofill');
    if (this.hasAttribute('rows')) this.input.rows = parseInt(this.getAttribute('rows'), 10) || 3;
    this.input.disabled = this.getAttribute('enabled') === 'false';
  }

  focus() {
    this.ensure();
    this.input.focus();
  }
}

customElements.define('jsd-textfield', class extends JsdField {
});

customElements.define('jsd-textarea', class extends JsdField {
  control() {
    return document.createElement('textarea');
  }
});

/** The inside of a checkbox or radio button: a label with the box, then the caption. */
function choice(el, type) {
  const label = document.createElement('label');
  el.input = document.createElement('input');
  el.input.type = type;
  el.captionEl = span('jsd-caption');
  label.append(el.input, el.captionEl);
  el.append(label);
}

customElements.define('jsd-checkbox', class extends JsdElement {
  static get observedAttributes() {
    return ['label', 'checked', 'enabled'];
  }

  build() {
    choice(this, 'checkbox');
    this.input.addEventListener('change', () =>
      this.fire('change', {value: String(this.input.checked), checked: this.input.checked}));
  }

  render() {
    this.captionEl.textContent = this.getAttribute('label') || '';
    this.input.checked = this.bool('checked');
    this.input.disabled = this.getAttribute('enabled') === 'false';
  }
});

customElements.define('jsd-radio', class extends JsdElement {
  static get observedAttributes() {
    return ['label', 'group', 'value'];
  }

  build() {
    choice(this, 'radio');
    this.input.addEventListener('change', () =>
      this.fire('change', {value: this.getAttribute('value') || '', checked: this.input.checked}));
  }

  render() {
    this.captionEl.textContent = this.getAttribute('label') || '';
    this.input.name = this.getAttribute('group') || '';
    this.input.value = this.getAttribute('value') || '';
  }
});

customElements.define('jsd-select', class extends JsdElement {
  static get observedAttributes() {
    return ['label', 'options', 'value', 'enabled'];
  }

  build() {
    const label = document.createElement('label');
    this.captionEl = span('jsd-caption');
    this.select = document.createElement('select');
    label.append(this.captionEl, this.select);
    this.append(label);
    this.select.addEventListener('change', () => this.fire('change', {value: this.select.value}));
  }

  render() {
    this.captionEl.textContent = this.getAttribute('label') || '';
    this.captionEl.hidden = !this.getAttribute('label');
    const key = this.getAttribute('options');
    if (this.shownOptions !== key) {
      this.shownOptions = key;
      this.select.replaceChildren(...json(key, []).map((entry) => {
        const option = document.createElement('option');
        option.value = entry.value;
        option.textContent = entry.label;
        return option;
      }));
    }
    if (this.hasAttribute('value')) this.select.value = this.getAttribute('value');
    this.select.disabled = this.getAttribute('enabled') === 'false';
  }
});

customElements.define('jsd-slider', class extends JsdElement {
  static get observedAttributes() {
    return ['label', 'min', 'max', 'value', 'unit'];
  }

  build() {
    const label = document.createElement('label');
    this.captionEl = span('jsd-caption');
    this.input = document.createElement('input');
    this.input.type = 'range';
    this.valueEl = span('jsd-value');
    label.append(this.captionEl, this.input, this.valueEl);
    this.append(label);
    this.input.addEventListener('input', () => {
      this.show();
      this.fire('input', {value: this.input.value});
    });
    this.input.addEventListener('change', () => this.fire('change', {value: this.input.value}));
  }

  show() {
    this.valueEl.textContent = this.input.value + (this.getAttribute('unit') || '');
  }

  render() {
    this.captionEl.textContent = this.getAttribute('label') || '';
    this.input.min = this.getAttribute('min') || '0';
    this.input.max = this.getAttribute('max') || '100';
    if (document.activeElement !== this.input) this.input.value = this.getAttribute('value') || '0';
    this.show();
  }
});

customElements.define('jsd-progress', class extends JsdElement {
  static get observedAttributes() {
    return ['value'];
  }

  build() {
    this.bar = document.createElement('progress');
    this.bar.max = 100;
    this.append(this.bar);
  }

  render() {
    this.bar.value = num(this, 'value', 0);
    this.title = num(this, 'value', 0) + ' %';
  }
});

customElements.define('jsd-canvas', class extends JsdElement {
  static get observedAttributes() {
    return ['width', 'height', 'background', 'fit', 'paint', 'renderer'];
  }

  build() {
    this.canvas = document.createElement('canvas');
    this.append(this.canvas);
    this.canvas.addEventListener('pointerdown', (event) => {
      const box = this.canvas.getBoundingClientRect();
      const x = (event.clientX - box.left) * this.canvas.width / Math.max(1, box.width);
      const y = (event.clientY - box.top) * this.canvas.height / Math.max(1, box.height);
      this.fire('pointerdown', {x, y});
    });
  }

  render() {
    const w = num(this, 'width', 300);
    const h = num(this, 'height', 150);
    if (this.canvas.width !== w) this.canvas.width = w;
    if (this.canvas.height !== h) this.canvas.height = h;
    this.canvas.style.background = this.getAttribute('background') || '';
    if (this.getAttribute('paint') !== this.painted) {
      this.painted = this.getAttribute('paint');
      this.replay(json(this.painted, []));
    }
    if (this.isConnected && this.getAttribute('renderer') && !this.surface) this.startRenderer();
  }

  startRenderer() {
    const name = this.getAttribute('renderer');
    const renderer = renderers.get(name);
    if (!renderer) {
      if (!waitingCanvases.has(name)) waitingCanvases.set(name, []);
      if (!waitingCanvases.get(name).includes(this)) waitingCanvases.get(name).push(this);
      return;
    }
    if (this.surface) return;
    this.surface = {canvas: this.canvas, element: this, send: (text) => this.fire('message', String(text))};
    try {
      this.instance = renderer(this.surface) || {};
    } catch (e) {
      console.error('jsd: renderer ' + name, e);
      this.instance = {};
    }
    for (const text of this.held || []) this.message(text);
    this.held = null;
  }

  message(text) {
    // Messages that come before the renderer runs (its module may still be loading) wait for it.
    if (!this.instance) (this.held = this.held || []).push(text);
    else if (typeof this.instance.message === 'function') this.instance.message(text);
  }

  snapshot() {
    this.fire('snapshot', this.canvas.toDataURL('image/png'));
  }

  replay(ops) {
    const g = this.canvas.getContext('2d');
    g.clearRect(0, 0, this.canvas.width, this.canvas.height);
    let fill = null;
    let stroke = null;
    // colours may name the theme's custom properties, e.g. var(--syn-primary), which a canvas cannot read
    const colour = (value) => {
      const name = /^var\((--[\w-]+)(?:,\s*(.*))?\)$/.exec(String(value).trim());
      if (!name) return value;
      return getComputedStyle(this).getPropertyValue(name[1]).trim() || name[2] || 'currentColor';
    };
    const draw = () => {
      if (fill) {
        g.fillStyle = fill;
        g.fill();
      }
      if (stroke) g.stroke();
    };
    for (const op of ops) {
      const [kind, ...a] = op;
      if (kind === 'fill') fill = colour(a[0]);
      else if (kind === 'nofill') fill = null;
      else if (kind === 'stroke') {
        stroke = colour(a[0]);
        g.strokeStyle = stroke;
        g.lineWidth = a[1];
      } else if (kind === 'round') {
        g.lineJoin = a[0] ? 'round' : 'miter';
        g.lineCap = a[0] ? 'round' : 'butt';
      } else {
        g.beginPath();
        if (kind === 'rect') g.rect(a[0], a[1], a[2], a[3]);
        else if (kind === 'rrect') g.roundRect ? g.roundRect(a[0], a[1], a[2], a[3], a[4]) : g.rect(a[0], a[1], a[2], a[3]);
        else if (kind === 'line') {
          g.moveTo(a[0], a[1]);
          g.lineTo(a[2], a[3]);
        } else if (kind === 'poly') {
          const [closed, ...points] = a;
          for (let i = 0; i + 1 < points.length; i += 2) {
            if (i === 0) g.moveTo(points[i], points[i + 1]);
            else g.lineTo(points[i], points[i + 1]);
          }
          if (closed) g.closePath();
        }
        if (kind === 'line' || (kind === 'poly' && !a[0])) {
          if (stroke) g.stroke();
        } else {
          draw();
        }
      }
    }
  }
});

// --- the shell -------------------------------------------------------------------------------------

function closeMenus(except) {
  for (const menu of document.querySelectorAll('jsd-menu.open, jsd-contextmenu.open')) {
    if (!except || !menu.contains(except)) menu.classList.remove('open');
  }
}

document.addEventListener('pointerdown', (event) => {
  if (!event.target.closest || !event.target.closest('jsd-menu, jsd-contextmenu')) closeMenus();
});

function keyOf(event) {
  const parts = [];
  if (event.ctrlKey) parts.push('ctrl');
  if (event.altKey) parts.push('alt');
  if (event.shiftKey) parts.push('shift');
  if (event.metaKey) parts.push('meta');
  let key = event.key === ' ' ? 'space' : event.key.toLowerCase();
  parts.push(key);
  return parts.join('+');
}

customElements.define('jsd-shell', class extends JsdElement {
  connectedCallback() {
    super.connectedCallback();
    this.onKey = (event) => {
      const pressed = keyOf(event);
      for (const entry of json(this.getAttribute('keys'), [])) {
        const wanted = entry.key.toLowerCase().split('+').map((p) => p.trim()).join('+');
        if (wanted === pressed) {
          event.preventDefault();
          this.fire('command', entry.id);
          return;
        }
      }
    };
    window.addEventListener('keydown', this.onKey);
  }

  disconnectedCallback() {
    window.removeEventListener('keydown', this.onKey);
  }
});

customElements.define('jsd-tabs', class extends JsdElement {
  static get observedAttributes() {
    return ['tabs', 'numbered', 'hide-single', 'shown'];
  }

  connectedCallback() {
    super.connectedCallback();
    this.onDesktop = () => this.render();
    window.addEventListener('jsd-desktop', this.onDesktop);
  }

  disconnectedCallback() {
    window.removeEventListener('jsd-desktop', this.onDesktop);
  }

  render() {
    const tabs = json(this.getAttribute('tabs'), []);
    const current = document.documentElement.dataset.desktop;
    this.hidden = this.getAttribute('shown') === 'false' || (this.bool('hide-single') && tabs.length < 2);
    this.replaceChildren(...tabs.map((tab, i) => {
      const button = document.createElement('button');
      button.textContent = (this.bool('numbered') ? (i + 1) + ' ' : '') + tab.name;
      button.className = tab.id === current ? 'active' : '';
      button.addEventListener('click', () => this.fire('switch', tab.id));
      return button;
    }));
  }
});

customElements.define('jsd-taskbar', class extends JsdElement {
  static get observedAttributes() {
    return ['pins', 'windows', 'clock', 'clock-format', 'labels'];
  }

  build() {
    this.pinsEl = span('jsd-pins');
    this.windowsEl = span('jsd-tasks');
    this.slotEl = span('jsd-tray');
    this.clockEl = span('jsd-clock');
    this.append(this.pinsEl, this.windowsEl, this.slotEl, this.clockEl);
  }

  connectedCallback() {
    super.connectedCallback();
    this.timer = setInterval(() => this.tick(), 1000);
  }

  disconnectedCallback() {
    clearInterval(this.timer);
  }

  tick() {
    this.clockEl.hidden = !this.bool('clock');
    if (this.clockEl.hidden) return;
    const now = new Date();
    const format = this.getAttribute('clock-format') || 'time';
    const seconds = format.includes('seconds');
    const time = now.toLocaleTimeString(document.documentElement.lang || undefined,
      seconds ? {} : {hour: '2-digit', minute: '2-digit'});
    const date = now.toLocaleDateString(document.documentElement.lang || undefined);
    this.clockEl.textContent = format.startsWith('date') ? date + ' ' + time
      : format.startsWith('stacked') ? time + '\n' + date : time;
  }

  render() {
    const labels = this.bool('labels');
    this.pinsEl.replaceChildren(...json(this.getAttribute('pins'), []).map((pin) => {
      const button = document.createElement('button');
      button.className = 'jsd-pin';
      button.title = pin.title;
      const icon = span('jsd-icon');
      setIcon(icon, pin.icon);
      button.append(icon, labels ? ' ' + pin.title : '');
      button.addEventListener('click', () => this.fire('launch', pin.id));
      button.addEventListener('contextmenu', (event) => {
        event.preventDefault();
        this.fire('pin', {value: pin.id, pinned: false});
      });
      return button;
    }));
    this.windowsEl.replaceChildren(...json(this.getAttribute('windows'), []).map((win) => {
      const button = document.createElement('button');
      button.className = 'jsd-task' + (win.active ? ' active' : '') + (win.minimised ? ' minimised' : '');
      const icon = span('jsd-icon');
      setIcon(icon, win.icon);
      button.append(icon, ' ' + win.title);
      button.title = win.title;
      button.addEventListener('click', () => this.fire('activate', String(win.id)));
      button.addEventListener('contextmenu', (event) => {
        event.preventDefault();
        if (win.app) this.fire('pin', {value: win.app, pinned: true});
      });
      return button;
    }));
    this.tick();
  }
});

/** Drags with the pointer: calls move(dx, dy) while dragging and done() at the end. */
function drag(handle, start, move, done) {
  handle.addEventListener('pointerdown', (event) => {
    if (event.button !== 0 || event.target.closest('button')) return;
    event.preventDefault();
    const x0 = event.clientX;
    const y0 = event.clientY;
    if (start() === false) return;
    const onMove = (e) => move(e.clientX - x0, e.clientY - y0);
    const onUp = () => {
      window.removeEventListener('pointermove', onMove);
      window.removeEventListener('pointerup', onUp);
      done();
    };
    window.addEventListener('pointermove', onMove);
    window.addEventListener('pointerup', onUp);
  });
}

/** The first element matching {@code selector} in document order, looking into open shadow roots. */
function firstFocusable(root, selector) {
  for (const el of root.children) {
    if (el.matches(selector) && !el.disabled) return el;
    const inner = (el.shadowRoot && firstFocusable(el.shadowRoot, selector)) || firstFocusable(el, selector);
    if (inner) return inner;
  }
  return null;
}

function chromeButton(text, title, action) {
  const button = document.createElement('button');
  button.textContent = text;
  button.title = title;
  button.addEventListener('click', (event) => {
    event.stopPropagation();
    action();
  });
  return button;
}

customElements.define('jsd-window', class extends JsdElement {
  static get observedAttributes() {
    return ['title', 'icon', 'x', 'y', 'width', 'height', 'min-width', 'min-height', 'minimised', 'maximised',
      'z', 'active'];
  }

  build() {
    this.bar = document.createElement('header');
    this.iconEl = span('jsd-icon');
    this.titleEl = span('jsd-title');
    const buttons = span('jsd-buttons');
    buttons.append(
      chromeButton('▁', 'Minimieren', () => this.fire('minimise', {value: true})),
      chromeButton('▢', 'Maximieren', () => this.fire('maximise', {value: !this.bool('maximised')})),
      chromeButton('✕', 'Schließen', () => this.fire('close')));
    this.bar.append(this.iconEl, this.titleEl, buttons);
    this.slotEl = document.createElement('section');
    this.grip = span('jsd-grip');
    this.append(this.bar, this.slotEl, this.grip);
    this.addEventListener('pointerdown', () => {
      if (!this.bool('active')) this.fire('front');
    }, true);
    this.bar.addEventListener('dblclick', () => this.fire('maximise', {value: !this.bool('maximised')}));
    let from;
    drag(this.bar, () => {
      if (this.bool('maximised')) return false;
      from = [this.offsetLeft, this.offsetTop];
    }, (dx, dy) => {
      this.style.left = Math.max(0, from[0] + dx) + 'px';
      this.style.top = Math.max(0, from[1] + dy) + 'px';
    }, () => this.fire('move', {x: this.offsetLeft, y: this.offsetTop}));
    drag(this.grip, () => {
      from = [this.offsetWidth, this.offsetHeight];
    }, (dx, dy) => {
      this.style.width = Math.max(num(this, 'min-width', 120), from[0] + dx) + 'px';
      this.style.height = Math.max(num(this, 'min-height', 80), from[1] + dy) + 'px';
    }, () => this.fire('resize', {width: this.offsetWidth, height: this.offsetHeight}));
  }

  connectedCallback() {
    super.connectedCallback();
    const delay = num(this, 'focus-delay', 0);
    if (delay > 0 && !this.focused) {
      this.focused = true;
      setTimeout(() => {
        const target = firstFocusable(this.slotEl, 'input:not([type=hidden]), textarea, select, [contenteditable=true]')
          || firstFocusable(this.slotEl, '[tabindex]');
        if (target) target.focus();
      }, delay);
    }
  }

  render() {
    this.titleEl.textContent = this.getAttribute('title') || '';
    setIcon(this.iconEl, this.getAttribute('icon'));
    this.style.left = num(this, 'x', 40) + 'px';
    this.style.top = num(this, 'y', 40) + 'px';
    this.style.width = num(this, 'width', 640) + 'px';
    this.style.height = num(this, 'height', 420) + 'px';
    this.style.minWidth = num(this, 'min-width', 0) + 'px';
    this.style.minHeight = num(this, 'min-height', 0) + 'px';
    this.style.zIndex = String(num(this, 'z', 1));
    this.hidden = this.bool('minimised');
  }
});

customElements.define('jsd-dialog', class extends JsdElement {
  static get observedAttributes() {
    return ['title', 'width', 'height'];
  }

  build() {
    this.setAttribute('role', 'dialog');
    const head = document.createElement('header');
    this.titleEl = span('jsd-title');
    head.append(this.titleEl, chromeButton('✕', 'Schließen', () => this.fire('close')));
    this.slotEl = document.createElement('section');
    this.append(head, this.slotEl);
    this.addEventListener('keydown', (event) => {
      if (event.key === 'Escape') {
        event.stopPropagation();
        this.fire('close');
      }
    });
  }

  connectedCallback() {
    super.connectedCallback();
    setTimeout(() => {
      const target = this.slotEl.querySelector('input, textarea, select');
      (target || this).focus();
    }, 0);
    this.tabIndex = -1;
  }

  render() {
    this.titleEl.textContent = this.getAttribute('title') || '';
    const w = num(this, 'width', 0);
    const h = num(this, 'height', 0);
    this.style.width = w > 0 ? w + 'px' : '';
    this.style.height = h > 0 ? h + 'px' : '';
  }
});

customElements.define('jsd-toast', class extends JsdElement {
  static get observedAttributes() {
    return ['text', 'level'];
  }

  build() {
    this.addEventListener('click', () => {
      this.hidden = true;
    });
  }

  render() {
    this.textContent = this.getAttribute('text') || '';
  }
});

customElements.define('jsd-panel', class extends JsdElement {
  static get observedAttributes() {
    return ['title', 'chrome', 'size', 'closable', 'edge'];
  }

  build() {
    this.head = document.createElement('header');
    this.titleEl = span('jsd-title');
    this.closeEl = chromeButton('✕', 'Schließen', () => this.fire('close'));
    this.head.append(this.titleEl, this.closeEl);
    this.slotEl = document.createElement('section');
    this.grip = span('jsd-grip');
    this.append(this.head, this.slotEl, this.grip);
    let from;
    drag(this.grip, () => {
      from = this.offsetWidth;
    }, (dx) => {
      this.style.width = Math.max(80, from + dx) + 'px';
    }, () => this.fire('resize', {size: this.offsetWidth}));
  }

  render() {
    this.head.hidden = this.getAttribute('chrome') === 'false' || !this.getAttribute('title');
    this.titleEl.textContent = this.getAttribute('title') || '';
    this.closeEl.hidden = !this.bool('closable');
    const edge = this.getAttribute('edge');
    this.grip.hidden = edge !== 'west';
    const size = num(this, 'size', 0);
    this.style.width = edge === 'west' && size > 0 ? size + 'px' : '';
  }
});

customElements.define('jsd-menubar', class extends JsdElement {
});

customElements.define('jsd-menu', class extends JsdElement {
  static get observedAttributes() {
    return ['title', 'icon'];
  }

  build() {
    this.head = document.createElement('header');
    this.head.className = 'jsd-menu-head';
    this.head.setAttribute('role', 'button');
    this.head.tabIndex = 0;
    this.iconEl = span('jsd-icon');
    this.textEl = span('jsd-text');
    this.moreEl = span('jsd-more');
    this.head.append(this.iconEl, this.textEl, this.moreEl);
    this.slotEl = document.createElement('div');
    this.slotEl.className = 'jsd-menu-list';
    this.append(this.head, this.slotEl);
    this.head.addEventListener('click', (event) => {
      event.stopPropagation();
      const open = !this.classList.contains('open');
      closeMenus(this);
      this.classList.toggle('open', open);
    });
    this.head.addEventListener('pointerenter', () => {
      if (this.parentElement && this.parentElement.closest('jsd-menu')) {
        for (const sibling of this.parentElement.children) if (sibling !== this) sibling.classList.remove('open');
        this.classList.add('open');
      }
    });
  }

  render() {
    setIcon(this.iconEl, this.getAttribute('icon'));
    this.textEl.textContent = this.getAttribute('title') || '';
    this.moreEl.textContent = this.parentElement && this.parentElement.closest('jsd-menu') ? '▸' : '';
  }
});

customElements.define('jsd-menuitem', class extends JsdElement {
  static get observedAttributes() {
    return ['label', 'icon', 'key', 'enabled'];
  }

  build() {
    this.setAttribute('role', 'menuitem');
    this.iconEl = span('jsd-icon');
    this.textEl = span('jsd-text');
    this.keyEl = span('jsd-key');
    this.append(this.iconEl, this.textEl, this.keyEl);
    this.addEventListener('click', () => setTimeout(() => closeMenus(), 0));
  }

  render() {
    setIcon(this.iconEl, this.getAttribute('icon'));
    this.textEl.textContent = this.getAttribute('label') || '';
    this.keyEl.textContent = this.getAttribute('key') || '';
    this.setAttribute('aria-disabled', String(this.getAttribute('enabled') === 'false'));
  }
});

customElements.define('jsd-contextmenu', class extends JsdElement {
  connectedCallback() {
    super.connectedCallback();
    const owner = this.parentElement;
    if (!owner || this.owner === owner) return;
    this.owner = owner;
    owner.addEventListener('contextmenu', (event) => {
      if (this.contains(event.target)) return;
      event.preventDefault();
      closeMenus();
      this.style.left = event.clientX + 'px';
      this.style.top = event.clientY + 'px';
      this.classList.add('open');
    });
  }
});

// --- start -----------------------------------------------------------------------------------------

function start() {
  rootHost = document.getElementById('jsd-root');
  connect();
}

if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start);
else start();
