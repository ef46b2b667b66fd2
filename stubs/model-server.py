#!/usr/bin/env python3
# Stand-in for the language model server of the AI assistant (Ollama /api/chat + /api/tags and the
# OpenAI-compatible /v1/chat/completions + /v1/models), on loopback, with answers computed from the request.
"""
No model can be had here, so this server answers from the conversation it is sent:

* A user message may carry a script: everything after a line "=== modell ===" is split at further lines
  "=== modell ===" into turns. The server plays them back one per call. Which turn is next it reads from
  the conversation itself: every scripted answer starts with the line "(Skript k/n)", and the next call
  plays turn k+1 after the highest k found in the assistant messages. A turn may begin with directives:
  "!warte <ms>" waits before answering, "!fehler <text>" answers with HTTP 500 and {"error": text}.
  After the last turn the answer is a plain note that the script is over.
* Without a script the answer describes what arrived: the last line of the last user message and the
  size of the conversation.

Answers are streamed line by line: NDJSON for Ollama, server-sent events for OpenAI ("stream": false gives
one JSON object). A request for a model the server does not offer gets 404 with an error, as Ollama does.

    python3 stubs/model-server.py --port 11434 --models stand-in,stand-in-klein

Then set system/ai/endpoint to http://127.0.0.1:<port> and system/ai/model to one of the models.
"""
import argparse
import json
import os
import re
import sys
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MARKER = "=== modell ==="
STAMP = re.compile(r"\(Skript (\d+)/(\d+)\)")


def script_of(messages):
    """The turns of the last user message that carries a script, or None."""
    for message in reversed(messages):
        content = str(message.get("content") or "")
        lines = content.splitlines()
        starts = [i for i, line in enumerate(lines) if line.strip() == MARKER]
        if message.get("role") == "user" and starts:
            turns, current = [], None
            for line in lines[starts[0]:]:
                if line.strip() == MARKER:
                    current = []
                    turns.append(current)
                else:
                    current.append(line)
            return ["\n".join(turn).strip("\n") for turn in turns]
    return None


def played(messages):
    """The highest turn number an assistant message says it played."""
    highest = 0
    for message in messages:
        if message.get("role") == "assistant":
            for match in STAMP.finditer(str(message.get("content") or "")):
                highest = max(highest, int(match.group(1)))
    return highest


def answer(messages):
    """(text, wait seconds, error or None) for the conversation."""
    turns = script_of(messages)
    if turns is None:
        users = [str(m.get("content") or "") for m in messages if m.get("role") == "user"]
        last = next((line.strip() for line in reversed(users[-1].splitlines()) if line.strip()), "") if users else ""
        size = sum(len(str(m.get("content") or "")) for m in messages)
        return ("Ich bin der Stand-in des Sprachmodells und antworte ohne Skript.\n"
                f"Deine letzte Zeile: „{last}“\n"
                f"Die Unterhaltung hat {len(messages)} Nachrichten mit {size} Zeichen.\n"), 0, None
    k = played(messages) + 1
    if k > len(turns):
        return f"Das Skript ist zu Ende: alle {len(turns)} Antworten sind gegeben.\n", 0, None
    wait, lines = 0, turns[k - 1].split("\n")
    while lines and lines[0].startswith("!"):
        word, _, rest = lines.pop(0).partition(" ")
        if word == "!warte":
            wait = int(rest.strip() or "0") / 1000
        elif word == "!fehler":
            return "", wait, rest.strip() or "Fehler laut Skript"
    return f"(Skript {k}/{len(turns)})\n" + "\n".join(lines) + "\n", wait, None


def pieces(text):
    """The answer line by line, each piece with its line break."""
    return text.splitlines(keepends=True) or [""]


def tokens(text):
    return max(1, (len(text) + 3) // 4)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "model-stand-in/1"

    def log_message(self, fmt, *args):
        pass

    # --- plumbing -----------------------------------------------------------------------------

    def send_json(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def start_stream(self, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Transfer-Encoding", "chunked")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()

    def chunk(self, text):
        data = text.encode()
        self.wfile.write(b"%x\r\n%s\r\n" % (len(data), data))
        self.wfile.flush()

    def end_stream(self):
        self.wfile.write(b"0\r\n\r\n")
        self.wfile.flush()

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            return None
        return body if isinstance(body, dict) else None

    # --- routes -------------------------------------------------------------------------------

    def do_GET(self):
        path = self.path.split("?")[0].rstrip("/")
        if path == "/api/tags":
            self.send_json(200, {"models": [{"name": m, "model": m, "size": 0,
                                             "details": {"family": "stand-in"}} for m in self.server.models]})
        elif path == "/v1/models":
            self.send_json(200, {"object": "list", "data": [{"id": m, "object": "model", "created": 0,
                                                            "owned_by": "stand-in"} for m in self.server.models]})
        elif path in ("", "/api/version"):
            self.send_json(200, {"version": "stand-in"})
        else:
            self.send_json(404, {"error": "not found: " + self.path})

    def do_POST(self):
        path = self.path.split("?")[0].rstrip("/")
        openai = path == "/v1/chat/completions"
        if path != "/api/chat" and not openai:
            self.send_json(404, {"error": "not found: " + self.path})
            return
        body = self.read_json()
        if body is None or not isinstance(body.get("messages"), list):
            self.send_json(400, {"error": "the body must be a JSON object with messages"})
            return
        model = str(body.get("model") or "")
        if model not in self.server.models:
            self.send_json(404, {"error": f"model '{model}' not found"} if not openai else
                           {"error": {"message": f"The model '{model}' does not exist", "type": "invalid_request_error"}})
            return
        messages = [m for m in body["messages"] if isinstance(m, dict)]
        text, wait, error = answer(messages)
        if wait:
            time.sleep(wait)
        if error is not None:
            self.send_json(500, {"error": error})
            return
        prompt = tokens("".join(str(m.get("content") or "") for m in messages))
        stream = body.get("stream", True) is not False
        if openai:
            self.openai(model, text, prompt, stream, bool((body.get("stream_options") or {}).get("include_usage")))
        else:
            self.ollama(model, text, prompt, stream)

    def ollama(self, model, text, prompt, stream):
        now = datetime.now(timezone.utc).isoformat()
        final = {"model": model, "created_at": now, "message": {"role": "assistant", "content": ""},
                 "done": True, "done_reason": "stop", "prompt_eval_count": prompt, "eval_count": tokens(text)}
        if not stream:
            final["message"]["content"] = text
            self.send_json(200, final)
            return
        self.start_stream("application/x-ndjson")
        for piece in pieces(text):
            self.chunk(json.dumps({"model": model, "created_at": now,
                                   "message": {"role": "assistant", "content": piece}, "done": False},
                                  ensure_ascii=False) + "\n")
        self.chunk(json.dumps(final) + "\n")
        self.end_stream()

    def openai(self, model, text, prompt, stream, usage):
        ident, created = "chatcmpl-stand-in-%d" % time.time_ns(), int(time.time())
        counts = {"prompt_tokens": prompt, "completion_tokens": tokens(text), "total_tokens": prompt + tokens(text)}
        if not stream:
            self.send_json(200, {"id": ident, "object": "chat.completion", "created": created, "model": model,
                                 "choices": [{"index": 0, "message": {"role": "assistant", "content": text},
                                              "finish_reason": "stop"}], "usage": counts})
            return

        def event(choices, extra=None):
            data = {"id": ident, "object": "chat.completion.chunk", "created": created, "model": model,
                    "choices": choices}
            data.update(extra or {})
            self.chunk("data: " + json.dumps(data, ensure_ascii=False) + "\n\n")

        self.start_stream("text/event-stream")
        event([{"index": 0, "delta": {"role": "assistant", "content": ""}, "finish_reason": None}])
        for piece in pieces(text):
            event([{"index": 0, "delta": {"content": piece}, "finish_reason": None}])
        event([{"index": 0, "delta": {}, "finish_reason": "stop"}])
        if usage:
            event([], {"usage": counts})
        self.chunk("data: [DONE]\n\n")
        self.end_stream()


def main():
    parser = argparse.ArgumentParser(description="Stand-in for an Ollama / OpenAI-compatible model server")
    parser.add_argument("--port", type=int, default=11434)
    parser.add_argument("--models", default="stand-in", help="comma-separated model names on offer")
    parser.add_argument("--stop-on-eof", action="store_true",
                        help="end when standard input closes (when the program that started it ends)")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.models = [m.strip() for m in args.models.split(",") if m.strip()]
    print("model stand-in on http://127.0.0.1:%d (models: %s)" % (server.server_address[1], ", ".join(server.models)),
          flush=True)
    if args.stop_on_eof:
        threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
