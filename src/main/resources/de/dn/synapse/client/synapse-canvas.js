// Synapse – der Canvas-Renderer "synapse-paint" des Programms Zeichnen (server/apps/PaintApp.java).
// Gezeichnet wird hier im Browser; der Server schickt die Einstellungen {tool, color, width, filled}
// und die Befehle {cmd: clear|undo|redo|load}. Zurück geht nach jeder Änderung
// {event: "changed", undo, redo}; das Bild zum Speichern holt der Server mit Canvas.snapshot().

import { json } from "./synapse-dom.js";

/** How many steps undo keeps (each is a full copy of the picture). */
const HISTORY = 30;
const PAPER = "#ffffff";

/** "#rrggbb" as [r, g, b, 255]. */
function rgba(color) {
  const value = parseInt(String(color).replace("#", ""), 16) || 0;
  return [(value >> 16) & 255, (value >> 8) & 255, value & 255, 255];
}

/** Fills the area of like colour around x, y (scanlines, a little tolerance for smoothed edges). */
function floodFill(g, x, y, color) {
  const { width, height } = g.canvas;
  const image = g.getImageData(0, 0, width, height);
  const data = image.data;
  const start = (y * width + x) * 4;
  const target = data.slice(start, start + 4);
  const fill = rgba(color);
  if (fill.every((value, i) => Math.abs(value - target[i]) <= 2)) return false;
  const like = (i) => Math.abs(data[i] - target[0]) <= 32 && Math.abs(data[i + 1] - target[1]) <= 32
    && Math.abs(data[i + 2] - target[2]) <= 32 && Math.abs(data[i + 3] - target[3]) <= 32;
  const seen = new Uint8Array(width * height);
  const stack = [[x, y]];
  while (stack.length) {
    const [sx, sy] = stack.pop();
    let left = sx;
    while (left > 0 && !seen[sy * width + left - 1] && like((sy * width + left - 1) * 4)) left--;
    let above = false;
    let below = false;
    for (let cx = left; cx < width; cx++) {
      const p = sy * width + cx;
      if (seen[p] || !like(p * 4)) break;
      seen[p] = 1;
      data.set(fill, p * 4);
      for (const [ny, flag] of [[sy - 1, "above"], [sy + 1, "below"]]) {
        if (ny < 0 || ny >= height) continue;
        const q = ny * width + cx;
        const open = !seen[q] && like(q * 4);
        const was = flag === "above" ? above : below;
        if (open && !was) stack.push([cx, ny]);
        if (flag === "above") above = open;
        else below = open;
      }
    }
  }
  g.putImageData(image, 0, 0);
  return true;
}

window.jsdCanvas.register("synapse-paint", (surface) => {
  const canvas = surface.canvas;
  const g = canvas.getContext("2d", { willReadFrequently: true });
  const settings = { tool: "pen", color: "#1f1f1f", width: 4, filled: false };
  const undo = [];
  const redo = [];
  let stroke = null;

  const paper = () => {
    g.save();
    g.globalCompositeOperation = "source-over";
    g.fillStyle = PAPER;
    g.fillRect(0, 0, canvas.width, canvas.height);
    g.restore();
  };
  const picture = () => g.getImageData(0, 0, canvas.width, canvas.height);
  const changed = () => surface.send(JSON.stringify({ event: "changed", undo: undo.length, redo: redo.length }));
  /** Remembers the picture before a change. */
  const remember = (before = picture()) => {
    undo.push(before);
    if (undo.length > HISTORY) undo.shift();
    redo.length = 0;
  };
  const point = (event) => {
    const box = canvas.getBoundingClientRect();
    return [(event.clientX - box.left) * canvas.width / Math.max(1, box.width),
      (event.clientY - box.top) * canvas.height / Math.max(1, box.height)];
  };
  const pen = () => {
    g.lineCap = "round";
    g.lineJoin = "round";
    g.lineWidth = settings.width;
    g.strokeStyle = settings.tool === "eraser" ? PAPER : settings.color;
    g.fillStyle = settings.color;
  };
  /** A line, rectangle or ellipse from the stroke's start to x, y. */
  const shape = (x, y) => {
    const [x0, y0] = stroke.start;
    pen();
    g.beginPath();
    if (settings.tool === "line") {
      g.moveTo(x0, y0);
      g.lineTo(x, y);
      g.stroke();
      return;
    }
    if (settings.tool === "rect") g.rect(Math.min(x0, x), Math.min(y0, y), Math.abs(x - x0), Math.abs(y - y0));
    else g.ellipse((x0 + x) / 2, (y0 + y) / 2, Math.abs(x - x0) / 2, Math.abs(y - y0) / 2, 0, 0, Math.PI * 2);
    if (settings.filled) g.fill();
    g.stroke();
  };

  paper();
  canvas.style.cursor = "crosshair";
  canvas.style.touchAction = "none";

  canvas.addEventListener("pointerdown", (event) => {
    if (event.button !== 0 || stroke) return;
    const [x, y] = point(event);
    if (settings.tool === "fill") {
      const before = picture();
      if (floodFill(g, Math.floor(x), Math.floor(y), settings.color)) {
        remember(before);
        changed();
      }
      return;
    }
    remember();
    canvas.setPointerCapture(event.pointerId);
    stroke = { start: [x, y], last: [x, y], base: picture() };
    if (settings.tool === "pen" || settings.tool === "eraser") {
      pen();
      g.beginPath();
      g.arc(x, y, settings.width / 2, 0, Math.PI * 2);
      g.fillStyle = g.strokeStyle;
      g.fill();
    }
  });
  canvas.addEventListener("pointermove", (event) => {
    if (!stroke) return;
    const [x, y] = point(event);
    if (settings.tool === "pen" || settings.tool === "eraser") {
      pen();
      g.beginPath();
      g.moveTo(stroke.last[0], stroke.last[1]);
      g.lineTo(x, y);
      g.stroke();
      stroke.last = [x, y];
    } else {
      g.putImageData(stroke.base, 0, 0);
      shape(x, y);
    }
  });
  const end = (event) => {
    if (!stroke) return;
    const [x, y] = point(event);
    if (settings.tool !== "pen" && settings.tool !== "eraser") {
      g.putImageData(stroke.base, 0, 0);
      shape(x, y);
    }
    stroke = null;
    changed();
  };
  canvas.addEventListener("pointerup", end);
  canvas.addEventListener("pointercancel", end);

  return {
    message(text) {
      const message = json(text, {});
      if (message.cmd === "clear") {
        remember();
        paper();
        changed();
      } else if (message.cmd === "undo" || message.cmd === "redo") {
        const [from, to] = message.cmd === "undo" ? [undo, redo] : [redo, undo];
        if (!from.length) return;
        to.push(picture());
        g.putImageData(from.pop(), 0, 0);
        changed();
      } else if (message.cmd === "load") {
        const image = new Image();
        image.onload = () => {
          // A loaded picture starts a fresh history; the server counts it as unchanged.
          undo.length = 0;
          redo.length = 0;
          paper();
          const scale = Math.min(1, canvas.width / image.naturalWidth, canvas.height / image.naturalHeight);
          g.drawImage(image, 0, 0, image.naturalWidth * scale, image.naturalHeight * scale);
        };
        image.src = message.src;
      } else if (!message.cmd) {
        for (const key of ["tool", "color", "width", "filled"]) {
          if (key in message) settings[key] = message[key];
        }
        settings.width = Math.max(1, Number(settings.width) || 1);
      }
    }
  };
});
