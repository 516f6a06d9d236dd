#!/usr/bin/env python3
"""Stand-in for the DSA web backend (stubs/): serves the app's backend contract from problems.json
on 127.0.0.1. Sign-in accepts any non-empty username and password. Usage: python3 backend.py PORT"""
import gzip
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "problems.json")) as f:
    DATA = json.load(f)["problems"]
SESSIONS = {}


def idnum(p):
    try:
        return int(p["data"]["frontendId"])
    except ValueError:
        return 2**31 - 1


PROBLEMS = sorted(DATA, key=idnum)
BY_SLUG = {p["slug"]: p for p in PROBLEMS}


def index(p):
    """The list entry of a problem, with the fields LocalStore derives from the same data."""
    d, seen = p["data"], []
    for group in d.get("companies", {}).values():
        seen += [c["slug"] for c in group if c["slug"] not in seen]
    tags = d.get("topicTags", [])
    ed = d.get("editorial") or {}
    blob = " ".join([d["title"].lower(), p["slug"].lower(), d["frontendId"]] + [t["name"].lower() for t in tags] + seen)
    return {"frontendId": d["frontendId"], "slug": p["slug"], "title": d["title"], "difficulty": d["difficulty"],
            "paidOnly": d.get("paidOnly", False), "acRate": d.get("acRate", 0.0), "topics": [t["slug"] for t in tags],
            "companies": seen, "hasEditorial": bool(ed.get("content")), "hasVideo": bool(ed.get("hasVideo")),
            "solutionsTotal": len(p.get("solutions", [])), "blob": blob}


def search(q):
    arg = lambda k: q.get(k, [""])[0]
    num = lambda k, d: int(arg(k)) if arg(k).lstrip("-").isdigit() else d
    page, per = num("page", 0), num("perPage", 50)
    per = per if 1 <= per <= 200 else 50
    terms = arg("search").lower().split()
    out = []
    for i in map(index, PROBLEMS):
        if arg("difficulty") and i["difficulty"].lower() != arg("difficulty").lower():
            continue
        if (arg("paid") == "true" and not i["paidOnly"]) or (arg("paid") == "false" and i["paidOnly"]):
            continue
        if (arg("topic") and arg("topic") not in i["topics"]) or (arg("company") and arg("company") not in i["companies"]):
            continue
        if all(t in i["blob"] for t in terms):
            out.append({k: v for k, v in i.items() if k != "blob"})
    return {"total": len(out), "page": page, "perPage": per, "items": out[page * per:page * per + per] if page >= 0 else []}


def meta():
    diff, counts = {}, {"topics": {}, "companies": {}}
    for i in map(index, PROBLEMS):
        diff[i["difficulty"]] = diff.get(i["difficulty"], 0) + 1
        for k in counts:
            for s in i[k]:
                counts[k][s] = counts[k].get(s, 0) + 1
    arr = lambda m: [{"name": n, "count": c} for n, c in sorted(m.items(), key=lambda e: (-e[1], e[0]))]
    return {"count": len(PROBLEMS), "difficulty": diff, "topics": arr(counts["topics"]), "companies": arr(counts["companies"])}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json", cookie=None):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(data)

    def user(self):
        for part in self.headers.get("Cookie", "").split(";"):
            k, _, v = part.strip().partition("=")
            if k == "dsa_session" and v in SESSIONS:
                return SESSIONS[v]
        return None

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = urlsplit(self.path).path
        if path == "/api/auth/login":
            try:
                creds = json.loads(raw or b"{}")
            except ValueError:
                creds = {}
            name, password = str(creds.get("username") or ""), str(creds.get("password") or "")
            if not name or not password:
                return self.send(400, {"ok": False, "error": "credentials_required"})
            token = secrets.token_hex(16)
            SESSIONS[token] = {"username": name}
            return self.send(200, {"ok": True, "user": SESSIONS[token]}, cookie=f"dsa_session={token}; Path=/")
        if path == "/api/auth/logout":
            for token in [t for t, u in SESSIONS.items() if u is self.user()]:
                del SESSIONS[token]
            return self.send(200, {"ok": True}, cookie="dsa_session=deleted; Path=/; Max-Age=0")
        self.send(404, {"error": "not_found"})

    def do_GET(self):
        url = urlsplit(self.path)
        path, parts = url.path, url.path.strip("/").split("/")
        if path == "/healthz":
            return self.send(200, {"ok": True})
        if path == "/api/auth/status":
            u = self.user()
            return self.send(200, {"authenticated": True, "user": u} if u else {"authenticated": False})
        if path.startswith("/api/export"):
            if not self.user():
                return self.send(401, {"error": "auth_required"})
            if path == "/api/export/manifest":
                return self.send(200, {"count": len(PROBLEMS)})
            lines = [{"_manifest": True, "count": len(PROBLEMS)}] + [{"slug": p["slug"], "data": p["data"]} for p in PROBLEMS]
            return self.send(200, gzip.compress("\n".join(map(json.dumps, lines)).encode()), "application/x-ndjson")
        if path == "/api/meta":
            return self.send(200, meta())
        if path == "/api/problems":
            return self.send(200, search(parse_qs(url.query)))
        p = BY_SLUG.get(parts[2]) if len(parts) > 2 else None
        if parts[:2] == ["api", "problems"] and len(parts) == 3 and p:
            return self.send(200, p["data"])
        if parts[:2] == ["api", "problems"] and parts[3:] == ["solutions"] and p:
            return self.send(200, {"total": len(p.get("solutions", [])), "items": p.get("solutions", [])})
        if parts[:2] == ["api", "video"] and len(parts) == 3:
            if p and p.get("video"):
                return self.send(200, {"slug": p["slug"], "url": p["video"]})
            return self.send(404, {"error": "no_video"})
        self.send(404, {"error": "not_found"})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
