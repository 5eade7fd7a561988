#!/usr/bin/env python3
"""Stand-in for the service portal at https://service-portal.example/sav/, which can't be had here.

It serves only what the app calls, computed from stubs/portal.json, re-read on each request:
POST api/sav/equipment/lookup, GET api/sav/alerts and the portal pages. It listens on 127.0.0.1 as
an HTTPS proxy whose every CONNECT it answers itself, over TLS with a throwaway certificate for
service-portal.example made at start, together with a Java trust store holding it.

    python3 stubs/portal.py COMMAND...   runs COMMAND with -Dportal="<JVM settings>" added, then stops
    python3 stubs/portal.py              prints those settings and serves until stopped
"""
import json, os, ssl, subprocess, sys, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HOST = "service-portal.example"
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "portal.json")
PAGES = {"": "Déclarer ou suivre une panne", "technicien": "Technicien", "gestion": "Responsable SAV"}


def load():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


def alerts(data, cookie):
    pairs = [part.strip() for part in (cookie or "").split(";")]
    session = next((data["sessions"][p] for p in pairs if p in data["sessions"]), None)
    if session is None:
        return None
    role, user = session["role"], session["user"]
    open_requests = [r for r in data["requests"] if r["status"] == "open"]
    if role == "client":
        ids, scope = [r["id"] for r in open_requests if r["client"] == user], "client:" + user
    elif role == "gestion":
        ids, scope = [r["id"] for r in open_requests], "gestion"
    else:
        ids, scope = [r["id"] for r in open_requests if r.get("technician") == user], "technicien:" + user
    return {"scopes": [{"role": role, "scope": scope, "ids": ids}]}


def lookup(data, body):
    query = str(json.loads(body)["query"]).strip().lower()
    matches = []
    for item in data["equipment"]:
        if query in (item["serial"].lower(), item["chassis"].lower()):
            match = {"designation": item["designation"], "delivery": {}}
            if item.get("warrantyUntil"):
                match["delivery"]["warrantyUntil"] = item["warrantyUntil"]
            matches.append(match)
    return {"matches": matches}


class Portal(BaseHTTPRequestHandler):
    def do_CONNECT(self):
        self.send_response(200, "Connection established")
        self.end_headers()
        tls = self.server.tls.wrap_socket(self.connection, server_side=True)
        Portal(tls, self.client_address, self.server)
        self.close_connection = True

    def answer(self, status, body, kind="application/json"):
        payload = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/sav/api/sav/alerts":
            scopes = alerts(load(), self.headers.get("Cookie"))
            self.answer(401, {"error": "session"}) if scopes is None else self.answer(200, scopes)
        elif url.path.startswith("/sav/") and url.path[5:] in PAGES:
            title = "Portail SAV · " + PAGES[url.path[5:]] + " (" + url.query + ")"
            self.answer(200, "<html><body><h1>" + title + "</h1></body></html>", "text/html")
        else:
            self.answer(404, {"error": "not found"})

    def do_POST(self):
        if urlsplit(self.path).path != "/sav/api/sav/equipment/lookup":
            return self.answer(404, {"error": "not found"})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            self.answer(200, lookup(load(), body))
        except (ValueError, KeyError, TypeError):
            self.answer(400, {"error": "bad request"})


def main():
    keys = tempfile.mkdtemp(prefix="portal-")
    cert, key, trust = (os.path.join(keys, name) for name in ("cert.pem", "key.pem", "trust.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=" + HOST,
                    "-addext", "subjectAltName=DNS:" + HOST, "-keyout", key, "-out", cert], check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "portal", "-file", cert, "-keystore", trust,
                    "-storetype", "PKCS12", "-storepass", "portal"], check=True, capture_output=True)
    server = ThreadingHTTPServer(("127.0.0.1", 0), Portal)
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(cert, key)
    settings = ("-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=%d -Djavax.net.ssl.trustStore=%s "
                "-Djavax.net.ssl.trustStorePassword=portal" % (server.server_address[1], trust))
    if len(sys.argv) == 1:
        print(settings, flush=True)
        server.serve_forever()
    threading.Thread(target=server.serve_forever, daemon=True).start()
    sys.exit(subprocess.run(sys.argv[1:] + ["-Dportal=" + settings]).returncode)


if __name__ == "__main__":
    main()
