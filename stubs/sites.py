#!/usr/bin/env python3
"""Stand-in for the servers the app talks to, run on this machine: the remote domain sources
(a plain JSON list, an npm registry document, a PHP package repository) and the sites those
domains name, and icons. Each site answers the domain test, records and prints each log it receives, and
keeps a balance that a transfer really moves into a wallet.

    python3 stubs/sites.py [--port 8765] [--sites alpha,beta] [--down beta] [--broken npm,phar]

A site's domain is http://127.0.0.1:PORT/site/NAME. Sites named in --down answer 503; sources
named in --broken (fetch, npm, phar) answer 500. GET /icons/NAME.svg answers a plain square.
GET /state shows the logs, wallets and balances.
"""
import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8765)
parser.add_argument("--sites", default="alpha,beta,gamma")
parser.add_argument("--down", default="")
parser.add_argument("--broken", default="")
parser.add_argument("--balance", type=int, default=100)
parser.add_argument("--package", default="reynolds/domains")
parser.add_argument("--version", default="1.0.0")
args = parser.parse_args()

base = f"http://127.0.0.1:{args.port}"
sites = [s for s in args.sites.split(",") if s]
down = set(filter(None, args.down.split(",")))
broken = set(filter(None, args.broken.split(",")))
domains = [f"{base}/site/{name}" for name in sites]
balances = {name: args.balance for name in sites}
wallets = {}
logs = []
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def source(self, driver, document):
        self.answer(500, {"error": "broken"}) if driver in broken else self.answer(200, document)

    def do_GET(self):
        parts = self.path.strip("/").split("/")
        if self.path == "/state":
            with lock:
                self.answer(200, {"logs": logs, "wallets": wallets, "balances": balances})
        elif self.path == "/fetch/domains.json":
            self.source("fetch", domains)
        elif parts[0] == "npm" and len(parts) == 2:
            self.source("npm", {"name": parts[1], "dist-tags": {"latest": args.version},
                                "versions": {args.version: {"domains": domains}}})
        elif self.path == "/phar/packages.json":
            self.source("phar", {"packages": {args.package: {args.version: {"domains": domains}}}})
        elif parts[0] == "site" and len(parts) == 2 and parts[1] in sites:
            self.answer(503) if parts[1] in down else self.answer(200, {"site": parts[1]})
        elif parts[0] == "icons" and len(parts) == 2:
            svg = b'<svg xmlns="http://www.w3.org/2000/svg" width="24" height="24"><rect width="24" height="24"/></svg>'
            self.answer(200, svg, "image/svg+xml")
        else:
            self.answer(404)

    def do_POST(self):
        parts = self.path.strip("/").split("/")
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if len(parts) != 3 or parts[0] != "site" or parts[1] not in sites:
            return self.answer(404)
        if parts[1] in down:
            return self.answer(503)
        with lock:
            if parts[2] == "log":
                logs.append({"site": parts[1], **body})
                print("log", parts[1], json.dumps(body), flush=True)
                return self.answer(200, {})
            if parts[2] == "transfer":
                wallet = str(body["wallet"])
                moved, balances[parts[1]] = balances[parts[1]], 0
                wallets[wallet] = wallets.get(wallet, 0) + moved
                print("transfer", parts[1], json.dumps(body), "moved", moved, flush=True)
                return self.answer(200, {"moved": moved, "wallet": wallet, "balance": wallets[wallet]})
        self.answer(404)

    def log_message(self, *_):
        pass


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print(f"listening on {base}", flush=True)
server.serve_forever()
