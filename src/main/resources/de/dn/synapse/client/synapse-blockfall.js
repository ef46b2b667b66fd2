// Synapse – <syn-blockfall>, das Spiel Blockfall (ui/BlockfallView.java). Das Spiel selbst läuft hier:
// fallende Steine im Schacht, volle Reihen verschwinden, Punkte, Müllreihen vom Gegner und Items. Der
// Server führt Lobby (bfReady/bfStart), Gegnerstand (bfOpponent), Müll (bfGarbage), Items (bfItem) und
// Ende (bfEnd); hierher zurück kommen ready, lines, height, item, gameover, final, alive und finished,
// jeweils als JSON-Text (BlockfallView.data liest ihn).

import { h, json, sheet } from "./synapse-dom.js";

/** Events carry their data as JSON text: the server reads it with BlockfallView.data. */
function send(element, name, data) {
  element.dispatchEvent(new CustomEvent(name, { detail: JSON.stringify(data || {}) }));
}

const WIDTH = 10;
const HEIGHT = 20;
const GARBAGE = 8;
const COLORS = ["", "#00bcd4", "#fbc02d", "#8e24aa", "#43a047", "#e53935", "#1e88e5", "#fb8c00", "#757575"];
/** The seven pieces as rows of their cells; the number is the colour. */
const PIECES = [
  [[0, 0, 0, 0], [1, 1, 1, 1], [0, 0, 0, 0], [0, 0, 0, 0]],
  [[2, 2], [2, 2]],
  [[0, 3, 0], [3, 3, 3], [0, 0, 0]],
  [[0, 4, 4], [4, 4, 0], [0, 0, 0]],
  [[5, 5, 0], [0, 5, 5], [0, 0, 0]],
  [[6, 0, 0], [6, 6, 6], [0, 0, 0]],
  [[0, 0, 7], [7, 7, 7], [0, 0, 0]]
];
/** Lines cleared at once → points (times the level). */
const POINTS = [0, 100, 300, 500, 800];
/** Items (blockfall/BlockfallMatch.java): whom each one hits. */
const ITEMS = {
  bombe: ["💣", "opponent"], turbo: ["⚡", "opponent"], nebel: ["🌫", "opponent"], wirbel: ["🔀", "opponent"],
  besen: ["🧹", "self"], schwerkraft: ["⬇", "self"], schild: ["🛡", "self"]
};
const SPRINT = 100;

/** A small seeded random generator (mulberry32), so both players get the same pieces. */
function random(seed) {
  let state = seed >>> 0;
  return () => {
    state = (state + 0x6d2b79f5) >>> 0;
    let t = state;
    t = Math.imul(t ^ (t >>> 15), t | 1);
    t ^= t + Math.imul(t ^ (t >>> 7), t | 61);
    return ((t ^ (t >>> 14)) >>> 0) / 4294967296;
  };
}

function rotate(shape, turns) {
  let out = shape;
  for (let i = 0; i < ((turns % 4) + 4) % 4; i++) {
    out = out[0].map((_, x) => out.map((row) => row[x]).reverse());
  }
  return out;
}

function clock(ms) {
  const tenths = Math.max(0, Math.floor(ms / 100));
  return Math.floor(tenths / 600) + ":" + String(Math.floor(tenths / 10) % 60).padStart(2, "0") + "," + (tenths % 10);
}

const blockfallSheet = sheet(`
  :host { display: flex; flex: 1; min-height: 0; outline: none; position: relative; user-select: none;
    background: var(--syn-surface-container-low, #f3f3fa); color: var(--syn-on-surface, #1a1b20); }
  .well { flex: 1; display: flex; align-items: center; justify-content: center; min-width: 0; position: relative; }
  canvas.board { background: #15171c; border-radius: 6px; box-shadow: 0 0 0 2px var(--syn-outline-variant, #c4c6d0); }
  .fog { position: absolute; inset: 0; display: none; align-items: center; justify-content: center;
    background: rgba(200, 200, 210, 0.96); font-size: 42px; }
  :host([fog]) .fog { display: flex; }
  .side { width: 168px; padding: 12px; display: flex; flex-direction: column; gap: 10px; font-size: 13px; overflow: auto; }
  .name { font-weight: 600; font-size: 15px; }
  .stat { display: flex; justify-content: space-between; }
  .stat b { font-variant-numeric: tabular-nums; }
  .box { border-radius: 8px; padding: 8px; background: var(--syn-surface-container, #ededf4); display: flex; flex-direction: column; gap: 4px; }
  .box[hidden] { display: none; }
  .muted { color: var(--syn-on-surface-variant, #44474f); }
  .meter { height: 8px; border-radius: 4px; background: var(--syn-surface-variant, #e1e2ec); overflow: hidden; }
  .meter > div { height: 100%; width: 0; background: var(--syn-error, #ba1a1a); transition: width 0.2s; }
  .items { display: flex; gap: 6px; font-size: 22px; min-height: 28px; }
  .items span:first-child { outline: 2px solid var(--syn-primary, #2f5fb3); border-radius: 4px; }
  .effects { min-height: 1.2em; }
  .overlay { position: absolute; inset: 0; display: flex; flex-direction: column; align-items: center; justify-content: center;
    gap: 10px; background: rgba(0, 0, 0, 0.55); color: #fff; text-align: center; padding: 20px; white-space: pre-line; }
  .overlay[hidden] { display: none; }
  .overlay h2 { margin: 0; font-size: 26px; }
  .overlay button { font: inherit; font-size: 16px; padding: 8px 22px; border-radius: 20px; border: none; cursor: pointer;
    background: var(--syn-primary, #2f5fb3); color: var(--syn-on-primary, #fff); }
  .overlay button[hidden] { display: none; }
  .keys { font-size: 11px; line-height: 1.5; }
`);

class SynBlockfall extends HTMLElement {
  static get observedAttributes() {
    return ["me", "opponent", "mode", "solo", "best"];
  }

  constructor() {
    super();
    this.running = false;
    this.board = [];
    this.effects = {};
    this.inventory = [];
  }

  connectedCallback() {
    if (!this.canvas) this.build();
    this.render();
    this.resize();
    this.alive = setInterval(() => send(this, "alive", {}), 3000);
    if (this.running && !this.frame) this.frame = requestAnimationFrame((now) => this.tick(now));
  }

  disconnectedCallback() {
    clearInterval(this.alive);
    cancelAnimationFrame(this.frame);
    this.frame = 0;
  }

  attributeChangedCallback() {
    if (this.canvas) this.render();
  }

  build() {
    const root = this.attachShadow({ mode: "open" });
    root.adoptedStyleSheets = [blockfallSheet];
    this.tabIndex = 0;
    this.canvas = h("canvas", { class: "board", part: "board" });
    this.nextCanvas = h("canvas", { width: "80", height: "48" });
    this.overlay = h("div", { class: "overlay" });
    this.heading = h("h2");
    this.text = h("div");
    this.button = h("button", { onclick: () => this.ready() });
    this.overlay.append(this.heading, this.text, this.button);
    const stat = (label) => {
      const value = h("b", { text: "0" });
      return [h("div", { class: "stat" }, h("span", { class: "muted", text: label }), value), value];
    };
    const [scoreRow, score] = stat("Punkte");
    const [linesRow, lines] = stat("Reihen");
    const [levelRow, level] = stat("Stufe");
    const [timeRow, time] = stat("Zeit");
    this.fields = { score, lines, level, time };
    this.nameNode = h("div", { class: "name" });
    this.bestNode = h("div", { class: "muted" });
    this.opponentName = h("div", { class: "name" });
    this.opponentMeter = h("div");
    this.opponentScore = h("div", { class: "muted" });
    this.opponentBox = h("div", { class: "box" }, this.opponentName, h("div", { class: "meter" }, this.opponentMeter), this.opponentScore);
    this.itemsNode = h("div", { class: "items", title: "Items – E setzt das erste ein" });
    this.itemBox = h("div", { class: "box" }, h("div", { class: "muted", text: "Items (E)" }), this.itemsNode);
    this.effectsNode = h("div", { class: "effects muted" });
    this.fog = h("div", { class: "fog", text: "🌫" });
    root.append(
      h("div", { class: "well" }, this.canvas, this.fog, this.overlay),
      h("div", { class: "side" }, this.nameNode, this.bestNode,
        h("div", { class: "box" }, scoreRow, linesRow, levelRow, timeRow),
        h("div", { class: "box" }, h("div", { class: "muted", text: "Nächster" }), this.nextCanvas),
        this.itemBox, this.effectsNode, this.opponentBox,
        h("div", { class: "keys muted", text: "← → bewegen · ↑/X drehen · Z links drehen · ↓ schneller · Leertaste fallen lassen" })));
    this.addEventListener("keydown", (event) => this.key(event));
    this.addEventListener("pointerdown", () => this.focus({ preventScroll: true }));
    new ResizeObserver(() => this.resize()).observe(this);
    this.show("Blockfall", this.soloGame() ? "Bereit für eine Runde?" : "Klickt beide auf Start.", "Start");
  }

  soloGame() {
    return this.getAttribute("solo") === "true";
  }

  mode() {
    return this.getAttribute("mode") || "klassisch";
  }

  render() {
    this.nameNode.textContent = this.getAttribute("me") || "";
    const best = this.getAttribute("best") || "";
    this.bestNode.textContent = best ? "Rekord: " + best : "";
    this.opponentBox.hidden = this.soloGame() || !this.getAttribute("opponent");
    this.opponentName.textContent = this.getAttribute("opponent") || "";
    this.itemBox.hidden = this.mode() !== "items";
  }

  resize() {
    const well = this.canvas.parentElement;
    const cell = Math.max(8, Math.floor(Math.min((well.clientHeight - 16) / HEIGHT, (well.clientWidth - 16) / WIDTH)));
    if (this.cell === cell) return;
    this.cell = cell;
    this.canvas.width = cell * WIDTH;
    this.canvas.height = cell * HEIGHT;
    this.draw();
  }

  show(title, text, button) {
    this.heading.textContent = title || "";
    this.text.textContent = text || "";
    this.button.textContent = button || "";
    this.button.hidden = !button;
    this.overlay.hidden = false;
  }

  /** The Start button: the server starts the round (alone at once, in a match once both are ready). */
  ready() {
    this.button.hidden = true;
    this.text.textContent = this.soloGame() ? "Gleich geht es los …" : "Warte auf den Gegner …";
    send(this, "ready", {});
    this.focus({ preventScroll: true });
  }

  // ---- server > client ----

  bfReady(data) {
    const state = json(data, {});
    if (this.running) return;
    const who = (flag) => (flag ? "bereit ✓" : "wartet");
    this.show("Blockfall", (this.getAttribute("me") || "Du") + ": " + who(state.me) + "\n"
      + (this.getAttribute("opponent") || "Gegner") + ": " + who(state.opponent), state.me ? "" : "Start");
  }

  bfStart(data) {
    const start = json(data, {});
    const seed = Number(start.seed) || 1;
    this.pieces = random(seed);
    this.holes = random(seed ^ 0x5bd1e995);
    this.bag = [];
    this.board = Array.from({ length: HEIGHT }, () => new Array(WIDTH).fill(0));
    this.score = 0;
    this.lines = 0;
    this.pending = 0;
    this.inventory = [];
    this.effects = {};
    this.started = performance.now();
    this.next = this.draw7();
    this.running = true;
    this.overlay.hidden = true;
    this.toggleAttribute("fog", false);
    this.spawn();
    this.last = performance.now();
    this.fall = 0;
    this.report();
    this.focus({ preventScroll: true });
    if (!this.frame) this.frame = requestAnimationFrame((now) => this.tick(now));
  }

  bfOpponent(data) {
    const state = json(data, {});
    const height = Math.max(0, Math.min(HEIGHT, Number(state.height) || 0));
    this.opponentMeter.style.width = (height * 100) / HEIGHT + "%";
    this.opponentScore.textContent = "Höhe " + height + " · " + (Number(state.score) || 0).toLocaleString("de-DE") + " Punkte";
  }

  bfGarbage(rows) {
    if (!this.running || this.active("schild")) return;
    this.pending += Math.max(0, parseInt(rows, 10) || 0);
  }

  bfItem(kind) {
    if (!this.running || this.active("schild")) return;
    if (kind === "bombe") this.pending += 2;
    else if (kind === "turbo") this.effect("turbo", 10000);
    else if (kind === "nebel") this.effect("nebel", 8000);
    else if (kind === "wirbel") this.effect("wirbel", 10000);
  }

  bfEnd(data) {
    const end = json(data, {});
    if (this.running) {
      // The other side fell first (or the match ended): this board stops and reports its count.
      this.stop();
      if (!this.soloGame()) send(this, "final", { score: this.score });
    }
    const title = end.title || (end.win === true ? "Gewonnen!" : end.win === false ? "Verloren" : "Vorbei");
    this.show(title, end.text || "", "Nochmal");
  }

  // ---- the game ----

  draw7() {
    if (!this.bag.length) {
      this.bag = [0, 1, 2, 3, 4, 5, 6];
      for (let i = this.bag.length - 1; i > 0; i--) {
        const j = Math.floor(this.pieces() * (i + 1));
        [this.bag[i], this.bag[j]] = [this.bag[j], this.bag[i]];
      }
    }
    return this.bag.pop();
  }

  spawn() {
    this.addGarbage();
    const kind = this.next;
    this.next = this.draw7();
    const shape = PIECES[kind];
    this.piece = { shape, x: Math.floor((WIDTH - shape[0].length) / 2), y: kind === 0 ? -1 : 0 };
    if (this.collides(this.piece)) this.lose();
  }

  collides(piece) {
    for (let y = 0; y < piece.shape.length; y++) {
      for (let x = 0; x < piece.shape[y].length; x++) {
        if (!piece.shape[y][x]) continue;
        const bx = piece.x + x;
        const by = piece.y + y;
        if (bx < 0 || bx >= WIDTH || by >= HEIGHT) return true;
        if (by >= 0 && this.board[by][bx]) return true;
      }
    }
    return false;
  }

  move(dx, dy) {
    const moved = { ...this.piece, x: this.piece.x + dx, y: this.piece.y + dy };
    if (this.collides(moved)) return false;
    this.piece = moved;
    return true;
  }

  turn(direction) {
    const shape = rotate(this.piece.shape, direction);
    for (const [dx, dy] of [[0, 0], [-1, 0], [1, 0], [-2, 0], [2, 0], [0, -1]]) {
      const turned = { shape, x: this.piece.x + dx, y: this.piece.y + dy };
      if (!this.collides(turned)) {
        this.piece = turned;
        return;
      }
    }
  }

  level() {
    const mode = this.mode();
    if (mode === "endlos" || mode === "sprint100") return 1;
    if (mode === "klassisch-speed") return 1 + Math.floor((performance.now() - this.started) / 60000);
    return 1 + Math.floor(this.lines / 10);
  }

  /** Milliseconds per row of fall. */
  speed() {
    const base = Math.max(50, 800 * Math.pow(0.84, this.level() - 1));
    return this.active("turbo") ? base / 4 : base;
  }

  lock() {
    const { shape, x, y } = this.piece;
    for (let row = 0; row < shape.length; row++) {
      for (let col = 0; col < shape[row].length; col++) {
        if (!shape[row][col]) continue;
        if (y + row < 0) {
          this.lose();
          return;
        }
        this.board[y + row][x + col] = shape[row][col];
      }
    }
    const full = this.board.filter((row) => row.every((cell) => cell));
    if (full.length) {
      this.board = this.board.filter((row) => !row.every((cell) => cell));
      while (this.board.length < HEIGHT) this.board.unshift(new Array(WIDTH).fill(0));
      this.lines += full.length;
      this.score += POINTS[Math.min(4, full.length)] * this.level();
      const found = [];
      if (this.mode() === "items") {
        const kinds = Object.keys(ITEMS);
        for (let i = 0; i < full.length; i++) {
          if (this.holes() < 0.34) found.push(kinds[Math.floor(this.holes() * kinds.length)]);
        }
        this.inventory = this.inventory.concat(found).slice(0, 3);
      }
      send(this, "lines", { count: full.length, items: found });
      if (this.mode() === "sprint100" && this.lines >= SPRINT) {
        this.finish(true);
        return;
      }
    }
    this.spawn();
    this.report();
  }

  addGarbage() {
    while (this.pending > 0) {
      this.pending--;
      const hole = Math.floor(this.holes() * WIDTH);
      if (this.board[0].some((cell) => cell)) {
        this.pending = 0;
        this.lose();
        return;
      }
      this.board.shift();
      this.board.push(Array.from({ length: WIDTH }, (_, x) => (x === hole ? 0 : GARBAGE)));
    }
  }

  height() {
    const top = this.board.findIndex((row) => row.some((cell) => cell));
    return top < 0 ? 0 : HEIGHT - top;
  }

  /** Stack height and score for the opponent's side panel. */
  report() {
    if (!this.running) return;
    send(this, "height", { height: this.height(), score: this.score });
  }

  lose() {
    if (!this.running) return;
    if (this.soloGame()) {
      this.finish(false);
      return;
    }
    this.stop();
    send(this, "gameover", { score: this.score });
    this.show("Raus!", this.score.toLocaleString("de-DE") + " Punkte – warte auf den Gegner …", "");
  }

  /** A solo run ends: by falling out, or (100 lines) completed. */
  finish(completed) {
    this.stop();
    const time = Math.round(performance.now() - this.started);
    send(this, "finished", { score: this.score, lines: this.lines, time, completed });
    this.show(completed ? "Geschafft!" : "Vorbei", this.score.toLocaleString("de-DE") + " Punkte · " + this.lines + " Reihen · " + clock(time), "");
  }

  stop() {
    this.running = false;
    this.effects = {};
    this.toggleAttribute("fog", false);
    this.draw();
  }

  effect(name, ms) {
    this.effects[name] = performance.now() + ms;
  }

  active(name) {
    return (this.effects[name] || 0) > performance.now();
  }

  /** Uses the first collected item: on this board, or sent against the opponent. */
  useItem() {
    const kind = this.inventory.shift();
    if (!kind) return;
    const target = ITEMS[kind][1];
    if (kind === "besen") {
      this.board.splice(HEIGHT - 2, 2);
      this.board.unshift(new Array(WIDTH).fill(0), new Array(WIDTH).fill(0));
    } else if (kind === "schwerkraft") {
      for (let x = 0; x < WIDTH; x++) {
        const cells = this.board.map((row) => row[x]).filter((cell) => cell);
        for (let y = 0; y < HEIGHT; y++) this.board[y][x] = cells[y - (HEIGHT - cells.length)] || 0;
      }
    } else if (kind === "schild") {
      this.effect("schild", 20000);
      this.pending = 0;
    }
    send(this, "item", { kind, target });
    this.report();
  }

  key(event) {
    if (!this.running) return;
    const swap = this.active("wirbel") ? -1 : 1;
    const key = event.key;
    if (key === "ArrowLeft") this.move(-swap, 0);
    else if (key === "ArrowRight") this.move(swap, 0);
    else if (key === "ArrowDown") {
      if (this.move(0, 1)) this.score += 1;
      this.fall = 0;
    } else if (key === "ArrowUp" || key === "x" || key === "X") this.turn(1);
    else if (key === "z" || key === "Z" || key === "y" || key === "Y") this.turn(-1);
    else if (key === " ") {
      let rows = 0;
      while (this.move(0, 1)) rows++;
      this.score += rows * 2;
      this.lock();
    } else if ((key === "e" || key === "E") && this.mode() === "items") this.useItem();
    else return;
    event.preventDefault();
    this.draw();
  }

  tick(now) {
    this.frame = 0;
    if (!this.isConnected) return;
    if (this.running) {
      this.fall += now - this.last;
      this.last = now;
      while (this.running && this.fall >= this.speed()) {
        this.fall -= this.speed();
        if (!this.move(0, 1)) {
          this.fall = 0;
          this.lock();
        }
      }
      this.toggleAttribute("fog", this.active("nebel"));
      this.draw();
      this.frame = requestAnimationFrame((next) => this.tick(next));
    }
  }

  draw() {
    if (!this.canvas || !this.cell) return;
    const g = this.canvas.getContext("2d");
    const c = this.cell;
    g.clearRect(0, 0, this.canvas.width, this.canvas.height);
    g.strokeStyle = "rgba(255,255,255,0.05)";
    for (let x = 1; x < WIDTH; x++) {
      g.beginPath();
      g.moveTo(x * c + 0.5, 0);
      g.lineTo(x * c + 0.5, HEIGHT * c);
      g.stroke();
    }
    const cell = (x, y, color, alpha) => {
      g.globalAlpha = alpha;
      g.fillStyle = COLORS[color];
      g.fillRect(x * c + 1, y * c + 1, c - 2, c - 2);
      g.globalAlpha = 1;
    };
    this.board.forEach((row, y) => row.forEach((color, x) => color && cell(x, y, color, 1)));
    if (this.running && this.piece) {
      let ghost = this.piece;
      while (!this.collides({ ...ghost, y: ghost.y + 1 })) ghost = { ...ghost, y: ghost.y + 1 };
      for (const [piece, alpha] of [[ghost, 0.25], [this.piece, 1]]) {
        piece.shape.forEach((row, y) => row.forEach((color, x) => {
          if (color && piece.y + y >= 0) cell(piece.x + x, piece.y + y, color, alpha);
        }));
      }
    }
    this.drawNext();
    const time = this.running ? performance.now() - this.started : this.started ? this.fields.timeMs || 0 : 0;
    if (this.running) this.fields.timeMs = time;
    this.fields.score.textContent = (this.score || 0).toLocaleString("de-DE");
    this.fields.lines.textContent = this.mode() === "sprint100" ? (this.lines || 0) + " / " + SPRINT : String(this.lines || 0);
    this.fields.level.textContent = this.started ? String(this.level()) : "1";
    this.fields.time.textContent = clock(time);
    this.itemsNode.replaceChildren(...this.inventory.map((kind) => h("span", { title: kind, text: ITEMS[kind][0] })));
    const labels = { turbo: "⚡ Turbo", nebel: "🌫 Nebel", wirbel: "🔀 Wirbel", schild: "🛡 Schild" };
    this.effectsNode.textContent = Object.keys(labels).filter((name) => this.active(name)).map((name) => labels[name]).join(" · ");
  }

  drawNext() {
    const g = this.nextCanvas.getContext("2d");
    g.clearRect(0, 0, 80, 48);
    if (this.next === undefined || !this.running) return;
    const shape = PIECES[this.next].filter((row) => row.some((cell) => cell));
    const size = 16;
    const left = (80 - shape[0].length * size) / 2;
    const top = (48 - shape.length * size) / 2;
    shape.forEach((row, y) => row.forEach((color, x) => {
      if (!color) return;
      g.fillStyle = COLORS[color];
      g.fillRect(left + x * size + 1, top + y * size + 1, size - 2, size - 2);
    }));
  }
}

customElements.define("syn-blockfall", SynBlockfall);
