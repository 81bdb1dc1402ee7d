"""Stand-in for the StaffAttendance HTTP API, for local runs and tests.

Serves the routes CommonApi calls, with the parameters it sends, from a JSON state file
seeded from seed.json (next to this file) and rewritten on every change. Python 3 standard
library only.

    python3 stubs/api/server.py PORT [--state FILE] [--outbox FILE] [--manifest FILE]

POST /oauth/token (form grant_type=client_credentials, client_id, client_secret) issues a
bearer token; every other route except GET /manifest.json wants one of those tokens (401
otherwise). Tokens live in memory only, so a restart forgets them.
"""

import argparse
import json
import os
import secrets
import sys
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CLIENT_ID = "staffattendance-kiosk"
CLIENT_SECRET = "kiosk-secret"
SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")

# tipoObjeto -> (collection in the state, key field used by /add)
TYPES = {
    "attendance": ("attendance", "idAttendance"),
    "reader": ("readers", "_id"),
    "finger": ("fingerprints", "fingerprint"),
}

lock = threading.Lock()
tokens = set()
state = {}
args = None


def load_state():
    path = args.state if os.path.exists(args.state) else SEED
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def save_state():
    tmp = args.state + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(state, f, ensure_ascii=False, indent=1)
    os.replace(tmp, args.state)


def find(collection, field, value):
    """First item of the collection whose field, read as text, equals value."""
    for item in state.get(collection, []):
        if str(item.get(field)) == str(value):
            return item
    return None


def as_int(text):
    try:
        return int(text)
    except (TypeError, ValueError):
        return None


# Each handler gets (query dict of first values, request body bytes) and returns the answer:
# a dict or list (sent as JSON), a str (sent as is), or None (empty body). Handlers run under
# the lock, one at a time.

def add(q, body):
    obj = json.loads(q.get("jsonObjectString", ""))
    kind = q.get("tipoObjeto", "")
    collection, key = TYPES.get(kind, (kind, "id"))
    old = q.get("id") or obj.get(key)
    item = find(collection, key, old) if old is not None else None
    if item is None:
        state.setdefault(collection, []).append(obj)
    else:
        item.update(obj)
    save_state()
    return {"result": "success"}


def push(q, body):
    obj = json.loads(q.get("jsonObjectString", ""))
    kind = q.get("tipoObjeto", "")
    state.setdefault(TYPES[kind][0] if kind in TYPES else kind, []).append(obj)
    save_state()
    return {"result": "success"}


def update_user_enrollment(q, body):
    user = find("users", "rut", as_int(q.get("rut")))
    if user is None:
        return {"result": "user_not_found"}
    if q.get("email"):
        user["email"] = q["email"]
    if "enrolled" in q:
        user["enrolled"] = q["enrolled"] == "true"
    save_state()
    return {"result": "success"}


def users_of_stores(stores):
    return [u for u in state["users"] if u.get("active") and u.get("idStore") in stores]


def users_by_client(q, body):
    stores = [s["_id"] for s in state["stores"] if s.get("idClient") == q.get("i_idclient")]
    return users_of_stores(stores)


def rotations_exception(q, body):
    return [r for r in state.get("rotationsException", [])
            if str(r.get("rut")) == q.get("rut") and str(r.get("fecha")) == q.get("fecha")]


def ultima_marca(q, body):
    rut, desde = as_int(q.get("rut")), as_int(q.get("desde"))
    marks = [a for a in state.get("attendance", [])
             if a.get("rut") == rut and a.get("active") and (a.get("date") or 0) >= (desde or 0)]
    if not marks:
        return "null"
    last = max(marks, key=lambda a: a["date"])
    return {"type": last.get("type"), "date": last.get("date")}


def check_simple_query(q, body):
    with open(args.state, encoding="utf-8") as f:
        json.load(f)
    return "11"


def validar_clave(q, body):
    data = json.loads(body or b"{}")
    client = find("clients", "idClient", data.get("idClient"))
    if client is None:
        return {"ok": False, "motivo": "cliente_no_existe"}
    if not client.get("enrollmentKey"):
        return {"ok": False, "motivo": "sin_clave_configurada"}
    if str(data.get("clave")) != str(client["enrollmentKey"]):
        return {"ok": False, "motivo": "clave_incorrecta"}
    return {"ok": True}


def send_mail(q, body):
    mail = json.loads(body)
    with open(args.outbox, "a", encoding="utf-8") as f:
        f.write(json.dumps(mail, ensure_ascii=False) + "\n")
    return {"result": "success"}


ROUTES = {
    ("POST", "/add"): add,
    ("POST", "/push"): push,
    ("POST", "/updateUserEnrollment"): update_user_enrollment,
    ("GET", "/getUsuarioRut"): lambda q, b: find("users", "rut", as_int(q.get("rut"))),
    ("GET", "/getActiveUsersByStoreV2"): lambda q, b: users_of_stores([q.get("i_idStore")]),
    ("GET", "/getActiveUsersByClientV2"): users_by_client,
    ("GET", "/getAllReaders"): lambda q, b: state["readers"],
    ("GET", "/getReaderById"): lambda q, b: find("readers", "_id", q.get("readerId")),
    ("GET", "/getFingerprintsByRut"): lambda q, b: [f for f in state["fingerprints"]
                                                    if str(f.get("rut")) == q.get("i_rut")],
    ("GET", "/getAllFingerprints"): lambda q, b: state["fingerprints"],
    ("GET", "/getLocal"): lambda q, b: find("stores", "_id", q.get("id_store")),
    ("GET", "/getCliente"): lambda q, b: find("clients", "idClient", q.get("cliente_id")),
    ("GET", "/getCargo"): lambda q, b: find("positions", "_id", q.get("cargoId")),
    ("GET", "/getEST"): lambda q, b: find("est", "rut", q.get("rut")),
    ("GET", "/getRotationsException"): rotations_exception,
    ("GET", "/getTimezone"): lambda q, b: find("timezones", "_id", q.get("timezone_id")),
    ("GET", "/getFechaHora"): lambda q, b: {"fechaHora": str(int(time.time() * 1000))},
    ("GET", "/checkSimpleQuery"): check_simple_query,
    ("GET", "/getUltimaMarca"): ultima_marca,
    ("POST", "/validarClaveEnrolamiento"): validar_clave,
    ("POST", "/sendMailWithoutAttachment"): send_mail,
}


def encode(answer):
    if answer is None:
        return b""
    if isinstance(answer, bytes):
        return answer
    if isinstance(answer, str):
        return answer.encode("utf-8")
    return json.dumps(answer, ensure_ascii=False).encode("utf-8")


class Handler(BaseHTTPRequestHandler):

    def reply(self, status, answer, content_type="application/json; charset=utf-8"):
        self.send_bytes(status, encode(answer), content_type)

    def send_bytes(self, status, data, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self, method):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path == "/manifest.json" and method == "GET":
            if not args.manifest or not os.path.isfile(args.manifest):
                return self.reply(404, {"error": "no manifest"})
            with open(args.manifest, "rb") as f:
                return self.reply(200, f.read())
        if url.path == "/oauth/token" and method == "POST":
            return self.token(body)
        handler = ROUTES.get((method, url.path))
        if handler is None:
            return self.reply(404, {"error": "not found"})
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or auth[7:] not in tokens:
            return self.reply(401, {"error": "invalid_token"})
        try:
            with lock:
                data = encode(handler(q, body))
        except Exception as e:  # bad JSON, unreadable state file, ...
            return self.reply(400 if isinstance(e, ValueError) else 500, {"error": str(e)})
        self.send_bytes(200, data, "application/json; charset=utf-8")

    def token(self, body):
        form = {k: v[0] for k, v in parse_qs(body.decode("utf-8")).items()}
        if form.get("grant_type") != "client_credentials":
            return self.reply(400, {"error": "unsupported_grant_type"})
        if form.get("client_id") != CLIENT_ID or form.get("client_secret") != CLIENT_SECRET:
            return self.reply(401, {"error": "invalid_client"})
        token = secrets.token_urlsafe(24)
        tokens.add(token)
        self.reply(200, {"access_token": token, "token_type": "bearer"})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")


def main():
    global args, state
    tmp = os.path.join(tempfile.gettempdir(), "staffattendance-api")
    parser = argparse.ArgumentParser(description="StaffAttendance API stand-in")
    parser.add_argument("port", type=int)
    parser.add_argument("--state", default=os.path.join(tmp, "state.json"),
                        help="JSON state file, created from seed.json when missing")
    parser.add_argument("--outbox", default=os.path.join(tmp, "outbox.jsonl"),
                        help="file the mails are appended to, one JSON line each")
    parser.add_argument("--manifest", help="file served at GET /manifest.json")
    args = parser.parse_args()
    for path in (args.state, args.outbox):
        os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
    state = load_state()
    save_state()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("StaffAttendance API stand-in on http://127.0.0.1:%d (state %s, outbox %s)"
          % (args.port, args.state, args.outbox), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
