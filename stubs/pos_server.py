#!/usr/bin/env python3
"""Stand-in for the car park's main computer (the handheld API under /v1/), for tests and local runs.

Usage: python3 stubs/pos_server.py PORT   (listens on 127.0.0.1; prints the device pairing code first)

Everything lives in memory and starts from the seed below: operators with passwords and sessions,
shifts with cash/card totals, lanes with barriers and waiting cars, parked visits charged by a small
tariff (VAT included, grace period), members/subscribers, validations, earlier unpaid visits,
lost-ticket fee, receipts. Answers come from that state and from what was sent before.
"""
import base64, calendar, json, secrets, struct, sys, threading, zlib
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CAR_PARK = "Marina Walk Car Park"
CUR = "AED"
CAPACITY = 9
GRACE_MIN = 15
HOURLY = 10.0
DAY_CAP = 80.0
VAT_RATE = 0.05
LOST_FEE = 50.0
METHODS = [{"code": "CASH", "name": "Cash", "card": False},
           {"code": "CARD", "name": "Card", "card": True},
           {"code": "FLEET", "name": "Fleet card", "card": True}]

LOCK = threading.RLock()
NOW0 = datetime.now().replace(microsecond=0)


def now():
    return datetime.now().replace(microsecond=0)


def iso(t):
    return t.strftime("%Y-%m-%dT%H:%M:%S")


def r2(x):
    return round(x + 1e-9, 2)


def norm(p):
    return "".join((p or "").split()).upper()


def png(w, h, seed):
    """A small grey-scale PNG whose stripes depend on seed (stands in for a camera picture)."""
    rows = b"".join(b"\x00" + bytes(((x + y + seed * 7) * 16) % 256 for x in range(w)) for y in range(h))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def logo_text():
    """Logo in the text form Printer.logoBytes reads: raster:width bytes:rows:base64 bitmap."""
    w, h = 8, 32
    bits = bytearray()
    for y in range(h):
        for x in range(w):
            edge = y < 2 or y >= h - 2 or x == 0 or x == w - 1
            bits.append(0xFF if edge else (0x0F if (y // 4) % 2 else 0xF0))
    return "raster:%d:%d:%s" % (w, h, base64.b64encode(bytes(bits)).decode())


# ── state ───────────────────────────────────────────────────────────────────
DEVICE = {"id": 1, "token": secrets.token_hex(12), "columns": 32}
OPERATORS = {
    "anna": {"password": "anna123", "name": "Anna Cashier", "supervisor": False, "renew": True},
    "bob": {"password": "bob123", "name": "Bob Cashier", "supervisor": False, "renew": False},
    "sam": {"password": "sam123", "name": "Sam Supervisor", "supervisor": True, "renew": True},
}
SESSIONS = {}      # operator session token -> user
SHIFTS = {}        # user -> open shift
SHIFT_NO = [7]
SHIFTS["anna"] = {"code": "S-0007", "since": NOW0 - timedelta(hours=3), "opening": 100.0,
                  "cash": 0.0, "card": 0.0, "device": 0}
LANES = {
    1: {"id": 1, "name": "Main entry", "side": "entry", "held": False, "car": None},
    2: {"id": 2, "name": "Side entry", "side": "entry", "held": False, "car": None},
    3: {"id": 3, "name": "Main exit", "side": "exit", "held": False, "car": None},
    4: {"id": 4, "name": "Side exit", "side": "exit", "held": False, "car": None},
}
SUBS = {  # plate -> subscriber
    "MEM777": {"holder": "Omar Haddad", "plan": "Monthly", "ends": (NOW0 + timedelta(days=20)).date(), "fee": 300.0},
    "SUB100": {"holder": "Sara Khan", "plan": "Monthly", "ends": (NOW0 + timedelta(days=3)).date(), "fee": 300.0},
    "EXP200": {"holder": "Lina Aziz", "plan": "Monthly", "ends": (NOW0 - timedelta(days=5)).date(), "fee": 300.0},
}
PRIOR = {"OWE888": 35.0}   # earlier unpaid visits by plate
VISITS = {}                # session id -> visit (parked and left)
RECEIPTS = {}              # payment number -> receipt
READS = []                 # plate reads at the lanes
SEQ = {"session": 100, "ticket": 1000, "pay": 1000, "read": 500}


def member(plate):
    s = SUBS.get(plate)
    return s if s and s["ends"] >= now().date() else None


def new_visit(plate, minutes_ago=0, vtype=None, discount=False, partial=False):
    SEQ["session"] += 1
    m = member(plate)
    ticket = ""
    if not m:
        SEQ["ticket"] += 1
        ticket = "T%d" % SEQ["ticket"]
    v = {"id": SEQ["session"], "plate": plate, "ticket": ticket, "type": vtype or ("Subscription" if m else "WalkIn"),
         "entry": now() - timedelta(minutes=minutes_ago), "exit": None, "member": bool(m),
         "discount_allowed": discount, "partial_allowed": partial, "paid": 0.0, "discount": 0.0,
         "settled": None, "validated": None, "validation_note": None, "receipts": []}
    VISITS[v["id"]] = v
    return v


def add_read(plate, lane_id, what):
    SEQ["read"] += 1
    r = {"id": SEQ["read"], "plate": plate, "lane": lane_id, "time": now(), "what": what,
         "image": png(16, 8, SEQ["read"])}
    READS.insert(0, r)
    return r


for plate, mins, kw in [("ABC123", 130, {}), ("DXB456", 50, {}), ("GRC111", 5, {}), ("OWE888", 80, {}),
                        ("DSC500", 210, {"vtype": "Organization", "discount": True}),
                        ("PRT600", 270, {"discount": True, "partial": True}), ("MEM777", 60, {})]:
    _v = new_visit(plate, mins, **kw)
    _r = add_read(plate, 1, "Entered")
    _r["time"] = _v["entry"]
READS.sort(key=lambda r: r["time"], reverse=True)
for _lane, _plate, _what in [(1, "NEW500", "Arriving"), (3, "DXB456", "At the exit"), (4, "KLM321", "At the exit")]:
    LANES[_lane]["car"] = {"plate": _plate, "read": add_read(_plate, _lane, _what)["id"], "since": now()}


def parked():
    return [v for v in VISITS.values() if v["exit"] is None]


def by_plate(plate):
    p = norm(plate)
    return next((v for v in parked() if v["plate"] == p or (v["ticket"] and v["ticket"] == p)), None)


def minutes(v):
    return int(((v["settled"] or now()) - v["entry"]).total_seconds() // 60)


def tariff(mins):
    if mins < GRACE_MIN:
        return 0.0
    days, rest = divmod(mins, 1440)
    return days * DAY_CAP + min(DAY_CAP, HOURLY * -(-rest // 60))


def this_visit(v):
    if v["member"] or v["validated"] or v["settled"]:
        return 0.0
    return max(0.0, r2(tariff(minutes(v)) - v["paid"] - v["discount"]))


def owed(v):
    return r2(this_visit(v) + (0.0 if v["settled"] else PRIOR.get(v["plate"], 0.0)))


def vat(x):
    return r2(x * VAT_RATE / (1 + VAT_RATE))


class Refused(Exception):
    def __init__(self, status, msg, **extra):
        super().__init__(msg)
        self.status, self.extra = status, extra


def vehicle_json(v):
    total = owed(v)
    grace = minutes(v) < GRACE_MIN and not v["member"]
    last = RECEIPTS.get(v["receipts"][-1]) if v["receipts"] else None
    return {"session_id": v["id"], "plate": v["plate"], "ticket": v["ticket"], "type": v["type"],
            "minutes": minutes(v), "total": total, "vat": vat(total), "vat_mode": "Inclusive",
            "prior_balance": 0.0 if v["settled"] else PRIOR.get(v["plate"], 0.0), "this_visit": this_visit(v),
            "already_paid": v["settled"] is not None, "validated": v["validated"] is not None,
            "validated_by": v["validated"], "within_grace": grace,
            "validation_note": v["validation_note"], "methods": METHODS, "till_lists_methods": True,
            "can_release": total <= 0.005, "lost_ticket": bool(v["ticket"]) and not v["member"],
            "can_validate": not v["member"] and not v["settled"] and v["validated"] is None,
            "can_remove": v["validated"] is not None and not v["settled"],
            "discount_allowed": v["discount_allowed"], "partial_allowed": v["partial_allowed"], "paid": last}


def find_visit(body):
    v = VISITS.get(int(body.get("session_id") or 0)) or by_plate(body.get("plate") or "")
    if not v or v["exit"] is not None:
        raise Refused(404, "That car is no longer parked.")
    return v


def method_of(code):
    m = next((m for m in METHODS if m["code"] == code), None)
    if not m:
        raise Refused(400, "Unknown payment method %s." % code)
    return m


def money_in(user, method, amount):
    SHIFTS[user]["card" if method["card"] else "cash"] += amount


def wrap_lines(rows, cols):
    out = []
    for label, value in rows:
        if label is None:
            out.append(value.center(cols).rstrip())
        elif len(label) + len(value) + 1 <= cols:
            out.append(label + " " * (cols - len(label) - len(value)) + value)
        else:
            out += [label, value.rjust(cols)]
    return out


def record_payment(user, v, method, amount, gross, tendered, discount, lost, still_owed):
    if tendered is not None and tendered < amount - 0.005:
        raise Refused(400, "The cash handed over (%s %.2f) is less than %s %.2f." % (CUR, tendered, CUR, amount))
    SEQ["pay"] += 1
    n = SEQ["pay"]
    rc = {"plate": v["plate"], "ticket": v["ticket"], "entry_time": iso(v["entry"]), "paid_at": iso(now()),
          "gross": r2(gross), "vat": vat(amount), "vat_mode": "Inclusive", "total": r2(amount),
          "method": method["name"], "tendered": tendered, "change": r2(tendered - amount) if tendered is not None else None,
          "receipt_number": "R-%06d" % n, "payment_number": "P-%06d" % n, "invoice_number": "INV-%06d" % n,
          "served_by": OPERATORS[user]["name"], "lines": [], "lost_ticket": lost}
    if discount > 0 or still_owed > 0:
        money = lambda x: "%s %.2f" % (CUR, x)
        rows = [(None, CAR_PARK), (None, "PARKING RECEIPT"), ("Vehicle", v["plate"]), ("Ticket", v["ticket"]),
                ("In", iso(v["entry"]).replace("T", " ")), ("Out", rc["paid_at"].replace("T", " ")),
                ("Amount", money(gross)), ("Discount", "-" + money(discount)), ("TOTAL", money(amount)),
                ("VAT incl.", money(rc["vat"])), ("Paid by", method["name"])]
        if still_owed > 0:
            rows.append(("Still owed", money(still_owed)))
        rows += [("Receipt", rc["receipt_number"]), ("Served by", rc["served_by"]), (None, "Thank you")]
        rc["lines"] = wrap_lines([r for r in rows if r[1] and not (r[0] == "Discount" and discount <= 0)],
                                 DEVICE["columns"])
    RECEIPTS[rc["payment_number"]] = rc
    v["receipts"].append(rc["payment_number"])
    money_in(user, method, amount)
    return rc


def lost_quote(v, discount):
    parking = this_visit(v) + PRIOR.get(v["plate"], 0.0)
    before = r2(LOST_FEE + parking)
    if discount < 0 or discount > before + 0.005:
        raise Refused(400, "The discount must be between 0 and %s %.2f." % (CUR, before))
    return before, r2(before - discount), parking


# ── endpoints: each takes (user, body) and returns a dict ─────────────────
def ep_ping(u, b):
    return {"car_park": CAR_PARK}


def ep_login(u, b):
    op = OPERATORS.get((b.get("user") or "").strip().lower())
    if not op or op["password"] != b.get("password"):
        raise Refused(403, "Wrong username or password.")
    token = secrets.token_hex(16)
    SESSIONS[token] = b["user"].strip().lower()
    return {"session": token, "name": op["name"]}


def ep_logout(u, b):
    for k in [k for k, v in SESSIONS.items() if v == u]:
        SESSIONS.pop(k)
    return {}


def ep_logo(u, b):
    return {"logo": LOGO}


def ep_shift(u, b):
    op, s = OPERATORS[u], SHIFTS.get(u)
    other = next((x for k, x in SHIFTS.items() if k != u and x["device"] == DEVICE["id"]), None)
    blocked = None
    if not s and other and not op["supervisor"]:
        owner = next(OPERATORS[k]["name"] for k, x in SHIFTS.items() if x is other)
        blocked = "%s's shift %s is still open on this handheld." % (owner, other["code"])
    return {"known": True, "open": s is not None, "can_start": s is None and blocked is None,
            "supervisor": op["supervisor"], "renew": op["renew"], "code": s["code"] if s else "",
            "since": iso(s["since"]) if s else "", "cash": r2(s["cash"]) if s else 0.0,
            "card": r2(s["card"]) if s else 0.0, "opening_balance": s["opening"] if s else 0.0,
            "blocked_by": blocked}


def ep_shift_start(u, b):
    info = ep_shift(u, b)
    if not info["can_start"]:
        raise Refused(409, info["blocked_by"] or "Your shift is already open.")
    opening = float(b.get("opening", -1))
    if opening < 0:
        raise Refused(400, "The opening float cannot be negative.")
    SHIFT_NO[0] += 1
    SHIFTS[u] = {"code": "S-%04d" % SHIFT_NO[0], "since": now(), "opening": opening, "cash": 0.0, "card": 0.0,
                 "device": DEVICE["id"]}
    return {}


def ep_shift_end(u, b):
    s = SHIFTS.get(u)
    if not s:
        raise Refused(409, "You have no open shift.")
    counted, reason = float(b.get("counted", -1)), (b.get("reason") or "").strip()
    if counted < 0:
        raise Refused(400, "The counted cash cannot be negative.")
    diff = r2(counted - s["cash"])
    if abs(diff) > 0.005 and not reason:
        raise Refused(400, "Counted %.2f but the shift took %.2f in cash (%+.2f). Give a reason." %
                      (counted, s["cash"], diff))
    del SHIFTS[u]
    return {"summary": "shift %s closed: cash %.2f, counted %.2f, difference %+.2f, card %.2f" %
                       (s["code"], s["cash"], counted, diff, s["card"])}


def lane_json(l):
    return {"id": l["id"], "name": l["name"], "is_entry": l["side"] == "entry", "is_exit": l["side"] == "exit",
            "entry_gate": True if l["side"] == "entry" else None, "exit_gate": True if l["side"] == "exit" else None,
            "gate": l["side"]}


def ep_lanes(u, b):
    return {"lanes": [lane_json(l) for l in LANES.values()]}


def ep_gates(u, b):
    return {"gates": [s for s in ("entry", "exit") if any(l["side"] == s for l in LANES.values())]}


def ep_gate(u, b):
    side, action = b.get("side"), b.get("action")
    if action not in ("open", "close", "stop"):
        raise Refused(400, "Unknown barrier command %s." % action)
    lane = LANES.get(int(b.get("lane_id") or 0)) or next((l for l in LANES.values() if l["side"] == side), None)
    if not lane or lane["side"] != side:
        raise Refused(404, "No %s barrier here." % side)
    n = len(parked())
    if side == "entry" and action == "open" and n >= CAPACITY and not b.get("override_full"):
        return {"full": {"parked": n, "capacity": CAPACITY}}
    lane["held"] = action == "stop"
    return {}


def car_json(l):
    c = l["car"]
    if not c:
        return None
    v = by_plate(c["plate"])
    due = owed(v) if v else 0.0
    what = "Paid - barrier opens" if v and due <= 0.005 and l["side"] == "exit" else (
        "No record - not found inside" if not v and l["side"] == "exit" else
        ("Owes %s %.2f" % (CUR, due) if v and l["side"] == "exit" else "Arriving"))
    return {"plate": c["plate"], "read_id": c["read"], "what": what,
            "alert": bool(v) and l["side"] == "exit" and due > 0.005,
            "no_record": v is None and l["side"] == "exit", "pos_badge": "PAY" if v and due > 0.005 else None,
            "seconds": int((now() - c["since"]).total_seconds()),
            "visit": {"session_id": v["id"], "due": due, "paid": due <= 0.005} if v else None}


def ep_barrier(u, b):
    return {"lanes": [{"lane_id": l["id"], "gate": l["side"], "name": l["name"], "type": l["side"],
                       "held": l["held"], "car": car_json(l)} for l in LANES.values()]}


def ep_live(u, b):
    rows = []
    for r in READS[:30]:
        v = by_plate(r["plate"])
        rows.append({"id": r["id"], "plate": r["plate"], "lane": LANES[r["lane"]]["name"], "time": iso(r["time"]),
                     "what": r["what"], "session_id": v["id"] if v else None, "due": owed(v) if v else 0.0,
                     "picture": r["image"] is not None})
    return {"rows": rows}


def ep_picture(u, b):
    r = next((r for r in READS if r["id"] == int(b.get("read_id") or 0)), None)
    if not r:
        raise Refused(404, "No such plate read.")
    return {"image": base64.b64encode(r["image"]).decode()}


def ep_vehicle(u, b):
    v = by_plate(b.get("q") or "")
    if not v:
        raise Refused(404, "%s is not parked." % (b.get("q") or "").strip())
    return {"vehicle": vehicle_json(v)}


def lookalike(p):
    return p.translate(str.maketrans("OIBSZ", "01852"))


def distance(a, b):
    prev = list(range(len(b) + 1))
    for i, ca in enumerate(a, 1):
        cur = [i]
        for j, cb in enumerate(b, 1):
            cur.append(min(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + (ca != cb)))
        prev = cur
    return prev[-1]


def ep_candidates(u, b):
    q = lookalike(norm(b.get("q")))
    found = sorted((distance(q, lookalike(v["plate"])), v["id"]) for v in parked())
    return {"candidates": [{"session_id": i, "plate": VISITS[i]["plate"], "type": VISITS[i]["type"],
                            "member": VISITS[i]["member"], "entry_time": iso(VISITS[i]["entry"])}
                           for d, i in found if d <= 1 and q]}


def ep_pick(u, b):
    v = find_visit(b)
    read = norm(b.get("read"))
    for l in LANES.values():  # the misread plate at a lane is this car
        if l["car"] and l["car"]["plate"] == read and read != v["plate"]:
            l["car"]["plate"] = v["plate"]
    return {"vehicle": vehicle_json(v)}


def ep_admit(u, b):
    plate = norm(b.get("plate"))
    if not plate:
        raise Refused(400, "Type the plate.")
    v = by_plate(plate)
    if v:
        return {"already_parked": True, "note": "%s is already parked (in since %s)." % (plate, iso(v["entry"])[11:16]),
                "gate_error": None, "ticket": v["ticket"], "session_id": v["id"], "member": v["member"],
                "plate": plate, "entry_time": iso(v["entry"]), "session_type": v["type"]}
    m = member(plate)
    if len(parked()) >= CAPACITY and not m and not b.get("while_full"):
        raise Refused(409, "The car park is full (%d of %d). No ticket issued." % (len(parked()), CAPACITY))
    v = new_visit(plate)
    lane = LANES.get(int(b.get("lane_id") or 0))
    if not lane or lane["side"] != "entry":
        lane = next(l for l in LANES.values() if l["side"] == "entry")
    gate_error = "the %s barrier is held" % lane["name"] if b.get("opens_gate") and lane["held"] else None
    return {"already_parked": False, "note": None, "gate_error": gate_error, "ticket": v["ticket"],
            "session_id": v["id"], "member": bool(m), "who": m["holder"] if m else None,
            "decision_note": ("%s subscription to %s" % (m["plan"], m["ends"])) if m else None,
            "session_type": v["type"], "plate": plate, "entry_time": iso(v["entry"]),
            "header": [CAR_PARK, "Welcome"], "footer": ["Keep this ticket.", "Pay before you return to your car."],
            "qr": json.dumps({"orderId": v["ticket"], "carNo": plate}) if v["ticket"] else ""}


def ep_validate(u, b):
    v = find_visit(b)
    reason = (b.get("reason") or "").strip()
    if "plate" in b and not reason:  # a plain reload
        return {"vehicle": vehicle_json(v)}
    if not reason:
        raise Refused(400, "Give a reason.")
    if v["settled"]:
        raise Refused(409, "%s has already paid." % v["plate"])
    if b.get("remove"):
        if not v["validated"]:
            raise Refused(409, "%s is not validated." % v["plate"])
        v["validated"] = None
        v["validation_note"] = "Validation removed by %s: %s" % (OPERATORS[u]["name"], reason)
        msg = "Validation removed from %s. It is charged at exit." % v["plate"]
    else:
        if v["validated"] or v["member"]:
            raise Refused(409, "%s needs no validation." % v["plate"])
        v["validated"] = OPERATORS[u]["name"]
        msg = "%s validated by %s (%s)." % (v["plate"], OPERATORS[u]["name"], reason)
    return {"message": msg, "vehicle": vehicle_json(v)}


def need_shift(u):
    if u not in SHIFTS:
        raise Refused(409, "Start your shift before taking money.")


def ep_pay(u, b):
    need_shift(u)
    v = find_visit(b)
    method = method_of(b.get("method"))
    total = owed(v)
    if abs(float(b.get("expected", -1)) - total) > 0.005:
        raise Refused(409, "The price is now %s %.2f. Check it and take the payment again." % (CUR, total), owed=total)
    if total <= 0.005:
        raise Refused(409, "Nothing is owed for %s." % v["plate"])
    discount = float(b.get("discount") or 0.0)
    if discount > 0 and not v["discount_allowed"]:
        raise Refused(403, "No discount is allowed on %s." % v["plate"])
    if discount < 0 or discount > total + 0.005:
        raise Refused(400, "The discount is more than the %s %.2f owed." % (CUR, total))
    due = r2(total - discount)
    part = b.get("part")
    if part is not None:
        if not v["partial_allowed"]:
            raise Refused(403, "%s cannot pay in part." % v["plate"])
        part = float(part)
        if part <= 0 or part >= due:
            raise Refused(400, "A part payment must be more than 0 and less than %s %.2f." % (CUR, due))
    amount = part if part is not None else due
    tendered = b.get("tendered")
    rc = record_payment(u, v, method, amount, total, None if tendered is None else float(tendered),
                        discount, False, r2(due - amount))
    left = amount
    prior = PRIOR.get(v["plate"], 0.0)
    take = min(prior, left)
    PRIOR[v["plate"]] = r2(prior - take)
    v["paid"] = r2(v["paid"] + left - take)
    v["discount"] = r2(v["discount"] + discount)
    if part is None:
        v["settled"] = now()
        PRIOR.pop(v["plate"], None)
    return {"receipt": rc}


def ep_release(u, b):
    v = find_visit(b)
    if owed(v) > 0.005:
        raise Refused(409, "%s owes %s %.2f. Take the payment first." % (v["plate"], CUR, owed(v)))
    reason = ("paid" if v["settled"] else "member" if v["member"] else "validated" if v["validated"]
              else "within the grace period")
    lane = LANES.get(int(b.get("exit_lane_id") or 0))  # opens when the car reaches it, unless held
    gate_error = "the %s barrier is held" % lane["name"] if lane and lane["side"] == "exit" and lane["held"] else None
    v["exit"] = now()
    for l in LANES.values():
        if l["car"] and l["car"]["plate"] == v["plate"] and l["side"] == "exit":
            l["car"] = None
    return {"plate": v["plate"], "reason": reason, "gate_error": gate_error}


def ep_lost_quote(u, b):
    v = find_visit(b)
    method_of(b.get("method"))
    before, total, parking = lost_quote(v, float(b.get("discount") or 0.0))
    return {"before": before, "total": total,
            "text": "Lost ticket fee %s %.2f + parking %s %.2f" % (CUR, LOST_FEE, CUR, parking)}


def ep_lost_charge(u, b):
    need_shift(u)
    v = find_visit(b)
    if v["settled"]:
        raise Refused(409, "%s has already paid." % v["plate"])
    method = method_of(b.get("method"))
    discount = float(b.get("discount") or 0.0)
    before, total, parking = lost_quote(v, discount)
    if abs(float(b.get("total", -1)) - total) > 0.005:
        raise Refused(409, "The lost-ticket price is now %s %.2f." % (CUR, total))
    tendered = b.get("tendered")
    rc = record_payment(u, v, method, total, before, None if tendered is None else float(tendered),
                        discount, True, 0.0)
    v["settled"] = now()
    PRIOR.pop(v["plate"], None)
    return {"receipt": rc}


def ep_print(u, b):
    kind = b.get("kind")
    if kind == "receipt":
        if b.get("payment_number") not in RECEIPTS:
            raise Refused(404, "No payment %s." % b.get("payment_number"))
    elif kind == "ticket":
        v = VISITS.get(int(b.get("session_id") or 0))
        if not v or not v["ticket"]:
            raise Refused(404, "No ticket for that car.")
    else:
        raise Refused(400, "Unknown print %s." % kind)
    return {}


def add_months(d, n):
    y, m = divmod(d.month - 1 + n, 12)
    y, m = d.year + y, m + 1
    return d.replace(year=y, month=m, day=min(d.day, calendar.monthrange(y, m)[1]))


def subscriber(b):
    plate = norm(b.get("plate"))
    s = SUBS.get(plate)
    if not s:
        raise Refused(404, "No subscription under %s." % plate)
    return plate, s


def ep_subscription(u, b):
    plate, s = subscriber(b)
    return {"subscription": {"plate": plate, "holder": s["holder"], "plan": s["plan"], "ends": s["ends"].isoformat(),
                             "price": s["fee"], "methods": METHODS}}


def ep_renew(u, b):
    if not OPERATORS[u]["renew"]:
        raise Refused(403, "You may not renew subscriptions.")
    need_shift(u)
    plate, s = subscriber(b)
    periods = int(b.get("periods") or 0)
    if periods < 1:
        raise Refused(400, "Pay for at least one period.")
    method = method_of(b.get("method"))
    amount = r2(s["fee"] * periods)
    # A lapsed subscription starts again today; a current one runs on from its end date.
    s["ends"] = add_months(max(s["ends"], now().date()), periods)
    SEQ["pay"] += 1
    n = SEQ["pay"]
    rc = {"plate": plate, "ticket": "", "entry_time": "", "paid_at": iso(now()), "gross": amount,
          "vat": vat(amount), "vat_mode": "Inclusive", "total": amount, "method": method["name"], "tendered": None,
          "change": None, "receipt_number": "R-%06d" % n, "payment_number": "P-%06d" % n,
          "invoice_number": "INV-%06d" % n, "served_by": OPERATORS[u]["name"], "lost_ticket": False}
    money = lambda x: "%s %.2f" % (CUR, x)
    rc["lines"] = wrap_lines([(None, CAR_PARK), (None, "SUBSCRIPTION RENEWAL"), ("Vehicle", plate),
                              ("Holder", s["holder"]), ("Plan", "%s x %d" % (s["plan"], periods)),
                              ("Until", s["ends"].isoformat()), ("TOTAL", money(amount)),
                              ("VAT incl.", money(rc["vat"])), ("Paid by", method["name"]),
                              ("Receipt", rc["receipt_number"]), ("Served by", rc["served_by"]),
                              (None, "Thank you")], DEVICE["columns"])
    RECEIPTS[rc["payment_number"]] = rc
    money_in(u, method, amount)
    return {"ends": s["ends"].isoformat(), "receipt": rc}


def ep_parked(u, b):
    return {"cars": [{"plate": v["plate"], "type": v["type"], "entry_time": iso(v["entry"]), "owed": owed(v)}
                     for v in sorted(parked(), key=lambda v: v["entry"])]}


LOGO = logo_text()
OPEN = {"ping", "login"}   # answered without an operator session
ROUTES = {
    "ping": ep_ping, "login": ep_login, "logout": ep_logout, "logo": ep_logo, "shift": ep_shift,
    "shift/start": ep_shift_start, "shift/end": ep_shift_end, "lanes": ep_lanes, "gates": ep_gates,
    "gate": ep_gate, "barrier": ep_barrier, "live": ep_live, "picture": ep_picture, "vehicle": ep_vehicle,
    "candidates": ep_candidates, "pick": ep_pick, "admit": ep_admit, "validate": ep_validate, "pay": ep_pay,
    "release": ep_release, "lost/quote": ep_lost_quote, "lost/charge": ep_lost_charge, "print": ep_print,
    "subscription": ep_subscription, "renew": ep_renew, "parked": ep_parked,
}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        path = self.path.split("?")[0].strip("/")
        fn = ROUTES.get(path[3:]) if path.startswith("v1/") else None
        if not fn:
            return self.answer(404, {"ok": False, "error": "No such call: /%s" % path})
        try:
            n = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(n) or b"{}") if n else {}
            with LOCK:
                if self.headers.get("X-Device-Token") != DEVICE["token"] or \
                        int(self.headers.get("X-Device-Id") or 0) not in (0, DEVICE["id"]):
                    raise Refused(403, "This handheld is not paired with the main computer. "
                                       "Pair it again in Settings > Handheld Terminals.")
                DEVICE["columns"] = int(self.headers.get("X-Paper-Columns") or DEVICE["columns"])
                user = SESSIONS.get(self.headers.get("X-Session") or "")
                if path[3:] not in OPEN and not user:
                    raise Refused(401, "Signed out. Sign in again.")
                out = fn(user, body)
            out["ok"] = True
            self.answer(200, out)
        except Refused as e:
            self.answer(e.status, dict(e.extra, ok=False, error=str(e)))
        except (ValueError, TypeError, KeyError) as e:
            self.answer(400, {"ok": False, "error": "Bad request: %s" % e})

    do_GET = do_POST = handle_any


if __name__ == "__main__":
    srv = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("PAIRING parksute-pair:%d:%s" % (DEVICE["id"], DEVICE["token"]), flush=True)
    print("%s stand-in listening on http://127.0.0.1:%d" % (CAR_PARK, srv.server_address[1]), flush=True)
    srv.serve_forever()
