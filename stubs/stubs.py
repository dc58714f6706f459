#!/usr/bin/env python3
# Local stand-in for the servers the app talks to, which can't be had here:
# the site (www.arcade-portal.example), the update server (www.updates.example)
# and the analytics collector (collector.example), over HTTPS on 127.0.0.1:443.
# Started by stubs/start.
import gzip, io, json, os, ssl, secrets, threading, zipfile
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(ROOT)
SITE = os.path.abspath("stubs/site")
OUT = "target/stubs"
TYPES = {".html": "text/html; charset=utf-8", ".js": "application/javascript",
         ".css": "text/css", ".json": "application/json", ".png": "image/png",
         ".jpg": "image/jpeg", ".svg": "image/svg+xml", ".txt": "text/plain"}
APK_SIZE = 4 * 1024 * 1024
clicks, lock = {}, threading.Lock()


class Base(BaseHTTPRequestHandler):
    def send(self, code, body=b"", ctype="text/plain; charset=utf-8"):
        if isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False), "application/json")

    def log_message(self, fmt, *args):
        host = self.headers.get("Host", "-") if getattr(self, "headers", None) else "-"
        print("%s %s %s" % (self.client_address[0], host, fmt % args), flush=True)


class Collector(Base):  # the analytics collector
    def do_POST(self):
        if urlsplit(self.path).path != "/collect":
            return self.send(404, "not found\n")
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            doc = json.loads(gzip.decompress(body))
            if not isinstance(doc, dict) or not isinstance(doc.get("events"), list):
                raise ValueError("no events list")
        except Exception as e:
            return self.send(400, "bad body: %s\n" % e)
        with lock, open(os.path.join(OUT, "collected.jsonl"), "a", encoding="utf-8") as fh:
            fh.write(json.dumps(doc, separators=(",", ":"), ensure_ascii=False) + "\n")
        types = [e.get("type") if isinstance(e, dict) else None for e in doc["events"]]
        print("collected events:", types, flush=True)
        self.send(200, "{}", "application/json")


class Web(Collector):  # HTTPS: the site, the update server and the collector
    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        if host in ("www.arcade-portal.example", "arcade-portal.example"):
            self.site(url.path, parse_qs(url.query))
        elif host == "www.updates.example":
            self.updates(url.path)
        else:
            self.send(404, "not found\n")

    def site(self, path, q):
        ip = self.client_address[0]
        if path == "/api/app/click":
            rec = {k: q[k][0] for k in ("path", "slug", "room") if k in q}
            with lock:
                clicks[ip] = rec
            return self.send(200, "recorded, off to the store\n")
        if path == "/api/app/defer":
            with lock:
                rec = clicks.pop(ip, None)
            return self.send_json(rec) if rec is not None else self.send_json({}, 404)
        if path == "/api/app/key":
            return self.send_json({"key": secrets.token_hex(16)})
        if path.startswith("/games/") and path.endswith(".zip"):
            folder = self.local("/games/" + path[7:-4])
            if not folder or not os.path.isdir(folder):
                return self.send(404, "not found\n")
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
                for d, _, files in os.walk(folder):
                    for f in sorted(files):
                        p = os.path.join(d, f)
                        z.write(p, os.path.relpath(p, folder).replace(os.sep, "/"))
            return self.send(200, buf.getvalue(), "application/zip")
        f = self.local(path)
        if f and os.path.isdir(f):
            f = os.path.join(f, "index.html")
        if not f or not os.path.isfile(f):
            return self.send(404, "not found\n")
        with open(f, "rb") as fh:
            data = fh.read()
        self.send(200, data, TYPES.get(os.path.splitext(f)[1].lower(), "application/octet-stream"))

    def local(self, path):
        p = os.path.abspath(os.path.join(SITE, path.lstrip("/")))
        return p if p == SITE or p.startswith(SITE + os.sep) else None

    def updates(self, path):
        if path == "/app/version.json":
            with open("stubs/updates/version.json", "rb") as fh:
                return self.send(200, fh.read(), "application/json")
        if path.startswith("/app/") and path.endswith(".apk") and "/" not in path[5:]:
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(APK_SIZE))
            self.end_headers()
            chunk = 64 * 1024
            for i in range(APK_SIZE // chunk):
                self.wfile.write(b"PK" + bytes(chunk - 2) if i == 0 else bytes(chunk))
            return
        self.send(404, "not found\n")


def main():
    os.makedirs(OUT, exist_ok=True)
    https = ThreadingHTTPServer(("127.0.0.1", 443), Web)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(OUT, "cert.pem"), os.path.join(OUT, "key.pem"))
    # handshake in the request thread, so one slow client can't block accept()
    https.socket = ctx.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    print("stubs up: https 127.0.0.1:443", flush=True)
    https.serve_forever()


if __name__ == "__main__":
    main()
