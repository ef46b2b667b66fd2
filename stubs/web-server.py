#!/usr/bin/env python3
# Stand-in for the web the AI assistant searches and reads: a SearXNG-shaped search endpoint
# (GET /search?format=json&q=…) over a folder of local pages, which it also serves, on loopback.
"""
Serves the files of a folder (--pages) under /<name> and answers GET /search?q=…&format=json like SearXNG:
{"query": q, "number_of_results": n, "results": [{"title", "url", "content", "engine"}]}. A page is a hit
when every word of the query occurs in its title or text (case-insensitive); hits are ranked by how often
the words occur, the snippet is the text around the first occurrence. Only format=json is offered.

    python3 stubs/web-server.py --port 8888 --pages src/test/resources/de/dn/synapse/dev/web

Then set system/ai/web/search=searxng, system/ai/web/searxngUrl=http://127.0.0.1:<port> and, to read the
pages, system/ai/web/allowLocal=true.
"""
import argparse
import html
import json
import mimetypes
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit


def page_text(raw):
    """Title and plain text of an HTML (or text) page."""
    title = re.search(r"(?is)<title[^>]*>(.*?)</title>", raw)
    body = re.sub(r"(?is)<(script|style|title)[^>]*>.*?</\1>", " ", raw)
    body = html.unescape(re.sub(r"<[^>]+>", " ", body))
    return (html.unescape(title.group(1)).strip() if title else ""), re.sub(r"\s+", " ", body).strip()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "web-stand-in/1"

    def log_message(self, fmt, *args):
        pass

    def send(self, status, content_type, data):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def pages(self):
        root = self.server.pages
        for folder, _, files in os.walk(root):
            for name in sorted(files):
                path = os.path.join(folder, name)
                yield os.path.relpath(path, root).replace(os.sep, "/"), path

    def base(self):
        return "http://%s:%d" % self.server.server_address[:2]

    def search(self, query):
        words = [w for w in query.lower().split() if w]
        hits = []
        for name, path in self.pages():
            with open(path, encoding="utf-8", errors="replace") as f:
                title, text = page_text(f.read())
            haystack = (title + " " + text).lower()
            if not words or not all(w in haystack for w in words):
                continue
            at = max(0, text.lower().find(words[0]) - 60)
            snippet = ("…" if at else "") + text[at:at + 200] + ("…" if at + 200 < len(text) else "")
            hits.append((sum(haystack.count(w) for w in words), name,
                         {"title": title or name, "url": self.base() + "/" + name, "content": snippet,
                          "engine": "lokal"}))
        hits.sort(key=lambda h: (-h[0], h[1]))
        return [h[2] for h in hits]

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/search":
            params = parse_qs(url.query)
            if params.get("format", [""])[0] != "json":
                self.send(403, "text/plain; charset=utf-8", b"only format=json is offered")
                return
            query = params.get("q", [""])[0]
            results = self.search(query)
            data = {"query": query, "number_of_results": len(results), "results": results}
            self.send(200, "application/json; charset=utf-8", json.dumps(data, ensure_ascii=False).encode())
            return
        name = unquote(url.path).lstrip("/")
        path = os.path.realpath(os.path.join(self.server.pages, name))
        if not name or not path.startswith(self.server.pages + os.sep) or not os.path.isfile(path):
            self.send(404, "text/plain; charset=utf-8", b"not found")
            return
        with open(path, "rb") as f:
            data = f.read()
        kind = mimetypes.guess_type(path)[0] or "application/octet-stream"
        self.send(200, kind + ("; charset=utf-8" if kind.startswith("text/") else ""), data)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for a SearXNG search over local pages")
    parser.add_argument("--port", type=int, default=8888)
    parser.add_argument("--stop-on-eof", action="store_true",
                        help="end when standard input closes (when the program that started it ends)")
    parser.add_argument("--pages", default=".", help="folder of the pages that are served and searched")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.pages = os.path.realpath(args.pages)
    print("web stand-in on http://127.0.0.1:%d (pages: %s)" % (server.server_address[1], server.pages), flush=True)
    if args.stop_on_eof:
        threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
