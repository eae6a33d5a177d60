# Stand-in for the cloud that CloudActivity signs in to (owner/auth.php, owner/handheld.php).
# Standard library only, state in memory. Start: python3 stubs/cloud_server.py PORT
# then point the sign-in pane's address box at http://127.0.0.1:PORT
# Accounts (password "park2024"): ops@example.com (admin, two car parks),
# code@example.com (manager, asks for the one-time code 314159),
# quick@example.com (admin, access tokens live one second, to exercise the refresh).
import json
import secrets
import sys
import threading
import time
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
START = datetime.now()


def local(dt):
    return {"local": dt.strftime("%Y-%m-%d %H:%M")} if dt else None


ACCOUNTS = {
    "ops@example.com": {"name": "Dana Ops", "password": "park2024", "code": "", "role": "admin",
                        "sites": [1, 2], "ttl": 900},
    "code@example.com": {"name": "Sam Code", "password": "park2024", "code": "314159", "role": "manager",
                         "sites": [1], "ttl": 900},
    "quick@example.com": {"name": "Quinn Quick", "password": "park2024", "code": "", "role": "admin",
                          "sites": [1, 2], "ttl": 1},
}

SITES = {
    1: {"name": "North Garage", "on_plan": True, "val_armed": True, "gates_armed": True,
        "gates": ["Entry 1", "Exit 1"], "seen": time.time(), "synced": START},
    2: {"name": "Harbour Lot", "on_plan": True, "val_armed": True, "gates_armed": False,
        "gates": ["Entry A"], "seen": time.time(), "synced": START},
}


def rec(site, ticket, plate, typ, hours_in, left_hours=None, paid=None):
    entry = START - timedelta(hours=hours_in)
    return {"site": site, "ticket": ticket, "plate": plate, "type": typ,
            "status": "Closed" if left_hours is not None else "Active",
            "entry": entry, "exit": START - timedelta(hours=left_hours) if left_hours is not None else None,
            "paid": paid, "validated": False}


RECORDS = [
    rec(1, "100231", "ABC123", "Visit", 2),
    rec(1, "100232", "KLM456", "Booking", 1),
    rec(1, "100219", "ABC123", "Visit", 30, left_hours=27, paid=True),
    rec(2, "200011", "HRB900", "Visit", 3),
]

day = START.replace(hour=8, minute=0, second=0, microsecond=0)
BOOKINGS = {
    "BK7Q2M": {"site": 1, "plate": "KLM456", "status": "checked_in", "starts": day,
               "ends": day + timedelta(hours=10), "test": False},
    "BK3X9P": {"site": 1, "plate": None, "status": "confirmed", "starts": day + timedelta(days=1),
               "ends": day + timedelta(days=1, hours=4), "test": True},
}

TOKENS = {}      # access token -> (email, expiry time, its refresh token)
REFRESH = {}     # refresh token -> email
REQUESTS = {}    # id -> queued validation or gate request
NEXT_ID = [1]


def issue(email):
    a, r = secrets.token_hex(16), secrets.token_hex(16)
    TOKENS[a] = (email, time.time() + ACCOUNTS[email]["ttl"], r)
    REFRESH[r] = email
    return {"ok": True, "access_token": a, "refresh_token": r, "name": ACCOUNTS[email]["name"]}


def site_json(sid, email):
    s, role = SITES[sid], ACCOUNTS[email]["role"]
    mins = int((time.time() - s["seen"]) // 60)
    reachable = mins < 10   # the car park checked in lately
    return {"site_id": sid, "name": s["name"],
            "freshness": "live" if reachable else "stale",
            "freshness_label": "checked in just now" if mins == 0 else "checked in %d min ago" % mins,
            "validation": {"allowed": role in ("manager", "admin"), "on_plan": s["on_plan"],
                           "armed": s["val_armed"], "reachable": reachable},
            "gates": {"allowed": role == "admin", "armed": s["gates_armed"], "reachable": reachable,
                      "list": s["gates"]}}


def rec_json(r):
    return {"ticket": r["ticket"], "plate": r["plate"], "type": r["type"], "status": r["status"],
            "inside": r["exit"] is None, "paid": r["paid"], "entry": local(r["entry"]), "exit": local(r["exit"])}


def norm(q):
    return "".join(q.split()).upper()


def find(sid, q):
    return [r for r in RECORDS if r["site"] == sid and (r["ticket"] == q or norm(r["plate"]) == norm(q))]


def advance(req):
    """The car park takes a queued request on one poll and carries it out on the next."""
    SITES[req["site"]]["seen"] = time.time()
    SITES[req["site"]]["synced"] = datetime.now()
    if req["status"] == "queued":
        req["status"] = "expired" if req["kind"] == "gate" and time.time() - req["at"] > 60 else "taken"
    elif req["status"] == "taken":
        req["status"], req["result"] = carry_out(req)


def carry_out(req):
    if req["kind"] == "gate":
        return "done", "%s barrier %s." % (req["gate"], "opened" if req["command"] == "open" else "closed")
    inside = [r for r in find(req["site"], req["q"]) if r["exit"] is None]
    if not inside:
        return "failed", "No car inside with ticket or plate %s." % req["q"]
    r = inside[0]
    req["ticket"] = r["ticket"]
    if req["remove"]:
        if not r["validated"]:
            return "failed", "%s has no validation to remove." % r["plate"]
        r["validated"] = False
        return "done", "Validation removed from %s." % r["plate"]
    if r["validated"]:
        return "failed", "%s is already validated." % r["plate"]
    r["validated"] = True
    return "done", "Validated %s: %s." % (r["plate"], req["reason"] or "no reason given")


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass

    def token(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:] if auth.startswith("Bearer ") else ""

    def who(self):
        t = TOKENS.get(self.token())
        if t is None or t[1] < time.time():
            return None
        return t[0]

    def do_GET(self):
        u = urlparse(self.path)
        with LOCK:
            email = self.who()
            if u.path != "/owner/handheld.php" or parse_qs(u.query).get("action") != ["sites"]:
                return self.reply(404, {"ok": False, "error": "Not found."})
            if email is None:
                return self.reply(401, {"ok": False, "error": "Access token expired."})
            self.reply(200, {"ok": True, "sites": [site_json(s, email) for s in ACCOUNTS[email]["sites"]]})

    def do_POST(self):
        try:
            b = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.reply(400, {"ok": False, "error": "Bad request."})
        with LOCK:
            path = urlparse(self.path).path
            if path == "/owner/auth.php":
                return self.reply(*self.auth(b))
            if path == "/owner/handheld.php":
                email = self.who()
                if email is None:
                    return self.reply(401, {"ok": False, "error": "Access token expired."})
                return self.reply(*self.handheld(b, email))
            self.reply(404, {"ok": False, "error": "Not found."})

    def auth(self, b):
        act = b.get("action")
        if act == "login":
            acc = ACCOUNTS.get(str(b.get("email", "")).lower())
            if acc is None or acc["password"] != b.get("password"):
                return 401, {"ok": False, "error": "Wrong email or password."}
            if acc["code"] and not b.get("code"):
                return 401, {"ok": False, "need": "code", "error": "Type the one-time code."}
            if acc["code"] and b.get("code") != acc["code"]:
                return 401, {"ok": False, "need": "bad_code", "error": "That code is not right."}
            return 200, issue(str(b["email"]).lower())
        if act == "refresh":
            email = REFRESH.pop(b.get("refresh_token"), None)
            if email is None:
                return 401, {"ok": False, "error": "Sign in again."}
            return 200, issue(email)
        if act == "logout":
            if self.who() is None:
                return 401, {"ok": False, "error": "Access token expired."}
            REFRESH.pop(TOKENS.pop(self.token())[2], None)
            return 200, {"ok": True}
        return 400, {"ok": False, "error": "Unknown action."}

    def handheld(self, b, email):
        act, sid = b.get("action"), b.get("site_id")
        if sid not in ACCOUNTS[email]["sites"]:
            return 404, {"ok": False, "error": "No such car park on this account."}
        site = site_json(sid, email)
        if act == "status":
            return 200, {"ok": True, "status": site}
        if act == "lookup":
            q = str(b.get("q", "")).strip()
            code = norm(q) if norm(q).startswith("BK") else None
            bk = BOOKINGS.get(code) if code else None
            if bk and bk["site"] != sid:
                bk = None
            found = find(sid, bk["plate"]) if bk and bk["plate"] else [] if code else find(sid, q)
            return 200, {"ok": True, "records": [rec_json(r) for r in found], "as_of": local(SITES[sid]["synced"]),
                         "booking_code": code,
                         "booking": bk and {"code": code, "plate": bk["plate"], "status": bk["status"],
                                            "starts": local(bk["starts"]), "ends": local(bk["ends"]),
                                            "test": bk["test"]}}
        if act in ("validate", "gate"):
            if act == "validate":
                v = site["validation"]
                if not v["on_plan"]:
                    return 403, {"ok": False, "need": "plan", "error": "Validation is not on this car park's plan."}
                if not (v["allowed"] and v["armed"]):
                    return 403, {"ok": False, "error": "Validation is not available here."}
                req = {"kind": "validate", "q": str(b.get("q", "")).strip(), "reason": str(b.get("reason", "")),
                       "remove": bool(b.get("remove"))}
            else:
                g = site["gates"]
                if not (g["allowed"] and g["armed"]):
                    return 403, {"ok": False, "error": "Remote gate control is not available here."}
                if b.get("gate") not in g["list"] or b.get("command") not in ("open", "close"):
                    return 404, {"ok": False, "error": "No such gate or command."}
                req = {"kind": "gate", "gate": b["gate"], "command": b["command"]}
            rid = NEXT_ID[0]
            NEXT_ID[0] += 1
            REQUESTS[rid] = dict(req, site=sid, status="queued", result=None, ticket=None, at=time.time())
            return 200, {"ok": True, "id": rid}
        if act in ("validation_status", "gate_status"):
            req = REQUESTS.get(b.get("id"))
            kind = "validate" if act == "validation_status" else "gate"
            if req is None or req["site"] != sid or req["kind"] != kind:
                return 404, {"ok": False, "error": "No such request."}
            advance(req)
            out = {"status": req["status"], "result": req["result"]}
            if kind == "validate":
                return 200, {"ok": True, "request": dict(out, ticket=req["ticket"])}
            return 200, {"ok": True, "command": out}
        return 400, {"ok": False, "error": "Unknown action."}


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
