#!/usr/bin/env python3
"""Relay stand-in: a small working replacement for the Midnight relay server, which can't be had.

It serves the HTTP/JSON endpoints that signalpilot/RelayClient calls (accounts and sign-in, keys
and pre-keys, messages in and out, scheduled sends, sealed sender, attachments, group invites,
directory, communities, devices, account backup, calls, cells and the rest), keeps its state for
real (in memory, and in a JSON file when --state is given) and answers from that state.
Python 3 standard library only.

    python3 stubs/relay/relay.py PORT [--state FILE] [--invite CODE] [--admin USERNAME] ...

It listens on 127.0.0.1; PORT 0 picks a free port. The first line on stdout is the port.
Point the app at it with the system property midnight.relay.origin=http://localhost:PORT.

It also serves the app's counterparts that tests play (see "other clients" below): a device being
linked, this relay's own Loft redeeming an operator code, and Raspberry-Pi Lofts joining with a
setup code. Call tokens are for rooms on the app's LiveKit stand-in (stubs/livekit).

What a single local relay cannot do is answered as such, from state, never with canned data:
it has no peer cells, no mail or ID-verification service, no GIF or AI provider and no live
lookups (those answer 404/503); e-mailed codes are written to stderr instead of being mailed.
For tests, POST /_stub/certificate/revoke retires the sealed-sender server key onto the revocation feed,
POST /_stub/reviews/ACCOUNT_ID puts an account under review (listed in /v1/admin/stats until cleared),
and POST /_stub/notices/ACCOUNT_ID {"kind", "text"} gives an account an official notice (read from /v1/notices).
"""

import argparse
import base64
import hashlib
import hmac
import json
import os
import re
import secrets
import struct
import sys
import threading
import time
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# ---------------------------------------------------------------------------------------------
# Encodings


def b64u(data):
    """Unpadded URL-safe base64, the relay's wire form for bytes."""
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def unb64(text):
    """Bytes from base64 in either alphabet, padded or not (clients send both)."""
    if not isinstance(text, str):
        raise ValueError("not base64")
    t = text.strip().replace("+", "-").replace("/", "_").rstrip("=")
    if not re.fullmatch(r"[A-Za-z0-9_-]*", t):
        raise ValueError("not base64")
    return base64.urlsafe_b64decode(t + "=" * (-len(t) % 4))


def rewrap(text):
    """Any base64 string re-encoded in the wire form."""
    return b64u(unb64(text))


def now_ms():
    return int(time.time() * 1000)


def new_id(nbytes=16):
    return b64u(secrets.token_bytes(nbytes))


def sha256(data):
    return hashlib.sha256(data).digest()


# ---------------------------------------------------------------------------------------------
# Curve25519 / Ed25519 (for XEdDSA sender certificates and Ed25519 statements)

P25519 = 2 ** 255 - 19
Q25519 = 2 ** 252 + 27742317777372353535851937790883648493
D25519 = (-121665 * pow(121666, P25519 - 2, P25519)) % P25519
SQRT_M1 = pow(2, (P25519 - 1) // 4, P25519)


def _ed_add(p, q):
    x1, y1, z1, t1 = p
    x2, y2, z2, t2 = q
    a = (y1 - x1) * (y2 - x2) % P25519
    b = (y1 + x1) * (y2 + x2) % P25519
    c = 2 * t1 * t2 * D25519 % P25519
    d = 2 * z1 * z2 % P25519
    e, f, g, h = b - a, d - c, d + c, b + a
    return (e * f % P25519, g * h % P25519, f * g % P25519, e * h % P25519)


def _ed_mul(s, p):
    q = (0, 1, 1, 0)
    while s > 0:
        if s & 1:
            q = _ed_add(q, p)
        p = _ed_add(p, p)
        s >>= 1
    return q


def _ed_compress(p):
    x, y, z, _ = p
    zi = pow(z, P25519 - 2, P25519)
    x, y = x * zi % P25519, y * zi % P25519
    return int.to_bytes(y | ((x & 1) << 255), 32, "little")


def _ed_decompress(data):
    if len(data) != 32:
        return None
    y = int.from_bytes(data, "little")
    sign = y >> 255
    y &= (1 << 255) - 1
    if y >= P25519:
        return None
    x2 = (y * y - 1) * pow(D25519 * y * y + 1, P25519 - 2, P25519) % P25519
    x = pow(x2, (P25519 + 3) // 8, P25519)
    if (x * x - x2) % P25519:
        x = x * SQRT_M1 % P25519
    if (x * x - x2) % P25519:
        return None
    if x & 1 != sign:
        if x == 0:
            return None
        x = P25519 - x
    return (x, y, 1, x * y % P25519)


_GY = 4 * pow(5, P25519 - 2, P25519) % P25519
ED_BASE = _ed_decompress(int.to_bytes(_GY, 32, "little"))


def _clamp(k):
    k = bytearray(k)
    k[0] &= 248
    k[31] &= 127
    k[31] |= 64
    return bytes(k)


def curve_keypair():
    """A Curve25519 key pair: (32-byte private key, 33-byte 0x05-prefixed public key)."""
    priv = _clamp(secrets.token_bytes(32))
    return priv, curve_public(priv)


def curve_public(priv):
    a = int.from_bytes(priv, "little")
    x, y, z, _ = _ed_mul(a, ED_BASE)
    zi = pow(z, P25519 - 2, P25519)
    y = y * zi % P25519
    u = (1 + y) * pow(1 - y, P25519 - 2, P25519) % P25519
    return b"\x05" + int.to_bytes(u, 32, "little")


def xeddsa_sign(priv, message):
    """XEdDSA signature with a Curve25519 private key, as libsignal verifies it."""
    a = int.from_bytes(priv, "little") % Q25519
    cap_a = _ed_compress(_ed_mul(a, ED_BASE))
    sign_bit = cap_a[31] & 0x80
    prefix = b"\xfe" + b"\xff" * 31
    r = int.from_bytes(hashlib.sha512(prefix + priv + message + secrets.token_bytes(64)).digest(), "little") % Q25519
    cap_r = _ed_compress(_ed_mul(r, ED_BASE))
    h = int.from_bytes(hashlib.sha512(cap_r + cap_a + message).digest(), "little") % Q25519
    s = bytearray(int.to_bytes((h * a + r) % Q25519, 32, "little"))
    s[31] = (s[31] & 0x7F) | sign_bit
    return cap_r + bytes(s)


def ed25519_keypair():
    seed = secrets.token_bytes(32)
    return seed, ed25519_public(seed)


def _ed25519_expand(seed):
    h = hashlib.sha512(seed).digest()
    return int.from_bytes(_clamp(h[:32]), "little"), h[32:]


def ed25519_public(seed):
    a, _ = _ed25519_expand(seed)
    return _ed_compress(_ed_mul(a, ED_BASE))


def ed25519_sign(seed, message):
    a, prefix = _ed25519_expand(seed)
    cap_a = _ed_compress(_ed_mul(a, ED_BASE))
    r = int.from_bytes(hashlib.sha512(prefix + message).digest(), "little") % Q25519
    cap_r = _ed_compress(_ed_mul(r, ED_BASE))
    h = int.from_bytes(hashlib.sha512(cap_r + cap_a + message).digest(), "little") % Q25519
    return cap_r + int.to_bytes((r + h * a) % Q25519, 32, "little")


def ed25519_verify(public, message, signature):
    if len(signature) != 64:
        return False
    pa = _ed_decompress(public)
    pr = _ed_decompress(signature[:32])
    s = int.from_bytes(signature[32:], "little")
    if pa is None or pr is None or s >= Q25519:
        return False
    h = int.from_bytes(hashlib.sha512(signature[:32] + public + message).digest(), "little") % Q25519
    return _ed_compress(_ed_mul(s, ED_BASE)) == _ed_compress(_ed_add(pr, _ed_mul(h, pa)))


ED25519_SPKI_PREFIX = bytes.fromhex("302a300506032b6570032100")

# ---------------------------------------------------------------------------------------------
# P-256 ECDSA verification (passkey assertions, ES256)

P256_P = 2 ** 256 - 2 ** 224 + 2 ** 192 + 2 ** 96 - 1
P256_A = P256_P - 3
P256_B = 0x5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B
P256_N = 0xFFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551
P256_G = (0x6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296,
          0x4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5)


def _p256_add(p, q):
    if p is None:
        return q
    if q is None:
        return p
    if p[0] == q[0]:
        if (p[1] + q[1]) % P256_P == 0:
            return None
        lam = (3 * p[0] * p[0] + P256_A) * pow(2 * p[1], P256_P - 2, P256_P) % P256_P
    else:
        lam = (q[1] - p[1]) * pow(q[0] - p[0], P256_P - 2, P256_P) % P256_P
    x = (lam * lam - p[0] - q[0]) % P256_P
    return (x, (lam * (p[0] - x) - p[1]) % P256_P)


def _p256_mul(k, p):
    r = None
    while k:
        if k & 1:
            r = _p256_add(r, p)
        p = _p256_add(p, p)
        k >>= 1
    return r


def _der_ints(sig):
    """(r, s) from a DER ECDSA signature."""
    if len(sig) < 8 or sig[0] != 0x30:
        raise ValueError("bad signature")
    i, out = 2, []
    for _ in range(2):
        if sig[i] != 0x02:
            raise ValueError("bad signature")
        n = sig[i + 1]
        out.append(int.from_bytes(sig[i + 2:i + 2 + n], "big"))
        i += 2 + n
    return out


def p256_verify(x, y, message, der_sig):
    try:
        r, s = _der_ints(der_sig)
    except (ValueError, IndexError):
        return False
    if not (0 < r < P256_N and 0 < s < P256_N):
        return False
    if (y * y - (x * x * x + P256_A * x + P256_B)) % P256_P:
        return False
    e = int.from_bytes(sha256(message), "big")
    w = pow(s, P256_N - 2, P256_N)
    point = _p256_add(_p256_mul(e * w % P256_N, P256_G), _p256_mul(r * w % P256_N, (x, y)))
    return point is not None and point[0] % P256_N == r


# ---------------------------------------------------------------------------------------------
# CBOR (WebAuthn attestation objects and COSE keys) and protobuf (sender certificates)


def cbor_decode(data, i=0):
    """Decodes one CBOR item at i; returns (value, next index)."""
    ib = data[i]
    major, info = ib >> 5, ib & 31
    i += 1
    if info < 24:
        val = info
    elif info in (24, 25, 26, 27):
        n = 1 << (info - 24)
        val = int.from_bytes(data[i:i + n], "big")
        i += n
    else:
        raise ValueError("unsupported CBOR")
    if major == 0:
        return val, i
    if major == 1:
        return -1 - val, i
    if major == 2:
        return bytes(data[i:i + val]), i + val
    if major == 3:
        return bytes(data[i:i + val]).decode(), i + val
    if major == 4:
        items = []
        for _ in range(val):
            item, i = cbor_decode(data, i)
            items.append(item)
        return items, i
    if major == 5:
        out = {}
        for _ in range(val):
            k, i = cbor_decode(data, i)
            out[k], i = cbor_decode(data, i)
        return out, i
    if major == 6:
        return cbor_decode(data, i)
    if major == 7:
        return {20: False, 21: True, 22: None}.get(val), i
    raise ValueError("unsupported CBOR")


def _varint(n):
    out = bytearray()
    while True:
        b = n & 0x7F
        n >>= 7
        out.append(b | (0x80 if n else 0))
        if not n:
            return bytes(out)


def pb_bytes(field, data):
    return _varint(field << 3 | 2) + _varint(len(data)) + data


def pb_uint(field, n):
    return _varint(field << 3) + _varint(n)


def pb_fixed64(field, n):
    return _varint(field << 3 | 1) + struct.pack("<Q", n)


# ---------------------------------------------------------------------------------------------
# TOTP (RFC 6238) and LiveKit access tokens (HS256 JWT)

B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"


def totp_code(secret_b32, step):
    key = base64.b32decode(secret_b32 + "=" * (-len(secret_b32) % 8))
    digest = hmac.new(key, struct.pack(">Q", step), hashlib.sha1).digest()
    off = digest[-1] & 15
    return "%06d" % ((struct.unpack(">I", digest[off:off + 4])[0] & 0x7FFFFFFF) % 1000000)


def totp_ok(secret_b32, code):
    step = int(time.time()) // 30
    return any(hmac.compare_digest(totp_code(secret_b32, step + d), str(code)) for d in (-1, 0, 1))


def jwt_hs256(claims, secret):
    def part(obj):
        return b64u(json.dumps(obj, separators=(",", ":")).encode())
    head = part({"alg": "HS256", "typ": "JWT"}) + "." + part(claims)
    return head + "." + b64u(hmac.new(secret.encode(), head.encode(), hashlib.sha256).digest())


# ---------------------------------------------------------------------------------------------
# Requests and answers


class Reply(Exception):
    """Ends a handler with an HTTP status and a JSON object (or raw bytes)."""

    def __init__(self, status, body=None, raw=None):
        super().__init__(status)
        self.status, self.body, self.raw = status, body if body is not None else {}, raw


REVOCATION_FORMAT = "carriermsg-sealed-sender-revocations/v1"


def fail(status, code, **extra):
    raise Reply(status, dict(error=code, **extra))


def need(cond, status=400, code="bad_request"):
    if not cond:
        fail(status, code)


class Req:
    def __init__(self, method, path, query, headers, body, origin):
        self.method, self.path, self.query, self.headers = method, path, query, headers
        self.raw, self.origin = body, origin
        self.account = self.device = None
        self._json = None

    @property
    def json(self):
        if self._json is None:
            try:
                self._json = json.loads(self.raw.decode() or "{}") if self.raw else {}
            except (ValueError, UnicodeDecodeError):
                fail(400, "bad_json")
            need(isinstance(self._json, dict))
        return self._json

    def q(self, name, default=None):
        return self.query.get(name, [default])[0]


ACCOUNT_ID = re.compile(r"^[0-9a-f]{32}$")
USERNAME_KEY = re.compile(r"^[a-z0-9_.]{3,32}$")
USERNAME_DISPLAY = re.compile(r"^[A-Za-z0-9_.]{3,32}$")
COMMUNITY_ID = re.compile(r"^[0-9a-f-]{36}$")
GROUP_INVITE_ID = re.compile(r"^[A-Za-z0-9_-]{22}$")
CELL_ID = re.compile(r"^[a-z0-9-]{3,40}$")
CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
PASSKEY_RP_IDS = ("passkeys.example", "relay.example", "legacy-passkeys.example")
DAY_MS = 86_400_000
MAX_ATTACHMENT = 25 * 1024 * 1024
MAX_BACKUP = 8 * 1024 * 1024
TIERS = ["account", "email", "signin", "active30", "connections",
         "passport", "active90", "vouches", "contributor", "year"]
RUNGS = ["friends5", "phone", "verifiedAdult", "time30", "time90", "established"]


def code_of(n, groups):
    return "-".join("".join(secrets.choice(CODE_ALPHABET) for _ in range(n)) for _ in range(groups))


def uuid_of(account_id):
    h = account_id
    return "%s-%s-%s-%s-%s" % (h[:8], h[8:12], h[12:16], h[16:20], h[20:])


def username_key(name):
    key = (name or "").lower()
    need(USERNAME_KEY.match(key) and USERNAME_DISPLAY.match(name or ""), 400, "invalid_username")
    return key


# ---------------------------------------------------------------------------------------------
# The relay: state and endpoints


class Relay:
    def __init__(self, args):
        self.args = args
        self.lock = threading.RLock()
        self.mail = threading.Condition(self.lock)
        self.routes = []
        self.s = self.load(args.state) if args.state and os.path.exists(args.state) else self.fresh()
        for code in args.invite:
            self.s["invites"].setdefault(code, {"owner": None, "used": False})
        for pair in args.claim:
            name, _, code = pair.partition(":")
            self.s["claims"][name.lower()] = code
        self.s["admins"] = sorted(set(self.s["admins"]) | {a.lower() for a in args.admin})
        if args.founder:
            self.s["founder"] = args.founder.lower()
        self.tick = time.time()
        self.register_routes()

    # --- state ---------------------------------------------------------------------------------

    def fresh(self):
        root_priv, root_pub = curve_keypair()
        srv_priv, srv_pub = curve_keypair()
        key_id = secrets.randbelow(2 ** 31 - 2) + 1
        inner = pb_uint(1, key_id) + pb_bytes(2, srv_pub)
        server_cert = pb_bytes(1, inner) + pb_bytes(2, xeddsa_sign(root_priv, inner))
        cell_seed, _ = ed25519_keypair()
        return {
            "secret": secrets.token_hex(32),
            "trustRoot": {"priv": b64u(root_priv), "pub": b64u(root_pub)},
            "server": {"priv": b64u(srv_priv), "cert": b64u(server_cert)},
            "cell": {"id": "local-cell", "name": "Local relay", "key": b64u(cell_seed),
                     "pairingSecret": b64u(secrets.token_bytes(16)), "cellsOn": True,
                     "operator": None, "linkedAt": None, "ownerTag": None, "dustAddress": None,
                     "startedAt": now_ms(), "uptimeSeconds": 0.0},
            "seq": 0, "accounts": {}, "usernames": {}, "tokens": {}, "messages": {},
            "scheduled": {}, "attachments": {}, "groupInvites": {}, "communities": {},
            "images": {}, "invites": {}, "claims": {}, "vouches": [], "attests": {},
            "notices": [], "tickets": {}, "challenges": {}, "webauthn": {}, "emailCodes": {},
            "linkTokens": {}, "provisioning": {}, "operatorCodes": {}, "setupCodes": {},
            "owners": {}, "viewTokens": {}, "rings": [], "admins": [], "founder": None,
            "totals": {"messages": 0, "calls": 0, "videoCalls": 0},
        }

    @staticmethod
    def load(path):
        with open(path) as f:
            return json.load(f)

    def save(self):
        t = time.time()
        self.s["cell"]["uptimeSeconds"] += t - self.tick
        self.tick = t
        if not self.args.state:
            return
        tmp = self.args.state + ".tmp"
        with open(tmp, "w") as f:
            json.dump(self.s, f)
        os.replace(tmp, self.args.state)

    def acct(self, account_id, missing=404, code="unknown_account"):
        a = self.s["accounts"].get(account_id)
        if a is None:
            fail(missing, code)
        return a

    def by_username(self, name):
        aid = self.s["usernames"].get((name or "").lower())
        return self.s["accounts"].get(aid) if aid else None

    def resolve(self, who):
        """An account by id or by username."""
        if ACCOUNT_ID.match(who or ""):
            return self.s["accounts"].get(who)
        return self.by_username(who)

    def issue_token(self, account_id, device):
        token = b64u(secrets.token_bytes(32))
        self.s["tokens"][b64u(sha256(token.encode()))] = {"account": account_id, "device": device}
        return token

    def drop_tokens(self, account_id, device=None):
        for k, v in list(self.s["tokens"].items()):
            if v["account"] == account_id and (device is None or v["device"] == device):
                del self.s["tokens"][k]

    def authenticate(self, req, required):
        header = req.headers.get("Authorization") or ""
        if header.startswith("Bearer "):
            token = header[7:].strip()
            found = self.s["tokens"].get(b64u(sha256(token.encode())))
            if found and found["account"] in self.s["accounts"]:
                req.account, req.device = found["account"], found["device"]
                self.s["accounts"][req.account]["devices"][str(req.device)]["lastSeen"] = now_ms()
                return
            if token.startswith("b1.") and req.path.startswith("/v1/backup/"):
                # A backup credential, good for the mailbox backup only: the SHA-256 of a token.
                found = self.s["tokens"].get(token[3:])
                if found and found["account"] in self.s["accounts"]:
                    req.account, req.device = found["account"], found["device"]
                    return
        if required:
            fail(401, "unauthorized")

    def me(self, req):
        return self.s["accounts"][req.account]

    def is_admin(self, account):
        return account.get("username") in self.s["admins"]

    # --- keys ----------------------------------------------------------------------------------

    @staticmethod
    def signed_key(obj):
        need(isinstance(obj, dict))
        return {"id": int(obj["id"]), "publicKey": rewrap(obj["publicKey"]), "signature": rewrap(obj["signature"])}

    @staticmethod
    def one_time_keys(arr):
        need(isinstance(arr, list) and len(arr) <= 200)
        return [{"id": int(k["id"]), "publicKey": rewrap(k["publicKey"])} for k in arr]

    def device_from(self, body):
        try:
            return {
                "registrationId": int(body["registrationId"]),
                "signedPreKey": self.signed_key(body["signedPreKey"]),
                "kyberPreKey": self.signed_key(body["kyberPreKey"]),
                "oneTimePreKeys": self.one_time_keys(body.get("oneTimePreKeys", [])),
                "createdAt": now_ms(), "lastSeen": now_ms(),
            }
        except (KeyError, TypeError, ValueError):
            fail(400, "bad_keys")

    def bundle(self, a, dev_id):
        dev = a["devices"][str(dev_id)]
        out = {"accountId": a["id"], "deviceId": int(dev_id), "registrationId": dev["registrationId"],
               "identityKey": a["identityKey"], "signedPreKey": dev["signedPreKey"],
               "kyberPreKey": dev["kyberPreKey"]}
        if dev["oneTimePreKeys"]:
            out["oneTimePreKey"] = dev["oneTimePreKeys"].pop(0)
        return out

    def device_ids(self, a):
        return sorted(int(d) for d in a["devices"])

    # --- mailboxes -----------------------------------------------------------------------------

    def deliver(self, a, devices, envelope_for, sender=None, sender_device=None, expires_at=None,
                sealed=False, quiet=False):
        """Queues one copy per device; envelope_for(device) gives its envelope. Returns the id."""
        msg_id = new_id()
        box = self.s["messages"].setdefault(a["id"], {})
        for d in devices:
            row = {"id": msg_id, "envelope": rewrap(envelope_for(d)), "receivedAt": now_ms(),
                   "expiresAt": expires_at, "sealed": sealed}
            if not sealed:
                row["sender"], row["senderDevice"] = sender, sender_device
            box.setdefault(str(d), []).append(row)
        self.s["totals"]["messages"] += 1
        self.mail.notify_all()
        if not quiet:
            self.push(a, {"type": "message"})
        return msg_id

    def pending(self, account_id, device, sealed):
        t = now_ms()
        rows = self.s["messages"].get(account_id, {}).get(str(device), [])
        rows[:] = [m for m in rows if not m.get("expiresAt") or m["expiresAt"] > t]
        return [m for m in rows if sealed or not m["sealed"]]

    @staticmethod
    def message_json(m):
        if m["sealed"]:
            return {"id": m["id"], "sealed": True, "envelope": m["envelope"], "receivedAt": m["receivedAt"]}
        return {"id": m["id"], "sender": m["sender"], "senderDevice": m["senderDevice"],
                "envelope": m["envelope"], "receivedAt": m["receivedAt"]}

    def push(self, a, payload):
        """UnifiedPush: POSTs a small wake-up to the account's registered endpoint, if any."""
        endpoint = (a.get("push") or {}).get("endpoint")
        if not endpoint or not endpoint.startswith(("http://", "https://")):
            return

        def send():
            try:
                urllib.request.urlopen(urllib.request.Request(
                    endpoint, data=json.dumps(payload).encode(), method="POST"), timeout=5).close()
            except OSError:
                pass
        threading.Thread(target=send, daemon=True).start()

    def device_check(self, a, messages):
        """409 for a device set that doesn't match, 410 for stale registration ids."""
        devs = set(self.device_ids(a))
        given = set()
        for m in messages:
            given.add(int(m["deviceId"]))
        missing, extra = sorted(devs - given), sorted(given - devs)
        if missing or extra:
            raise Reply(409, {"error": "mismatched_devices", "missing": missing, "extra": extra})
        stale = sorted(int(m["deviceId"]) for m in messages
                       if int(m["registrationId"]) != a["devices"][str(m["deviceId"])]["registrationId"])
        if stale:
            raise Reply(410, {"error": "stale_devices", "stale": stale})

    def run_schedule(self):
        t = now_ms()
        for sid, item in list(self.s["scheduled"].items()):
            if item["state"] != "pending" or item["deliverAfter"] > t:
                continue
            expires = t + item["expiresAfterMs"] if item.get("expiresAfterMs") else None
            owner = item["owner"]
            targets = item["recipients"] if item["fanout"] else [item["recipient"]]
            failed = []
            for rid in targets:
                a = self.s["accounts"].get(rid)
                if a is None:
                    failed.append(rid)
                    continue
                if item.get("messages"):
                    per = {str(m["deviceId"]): m["envelope"] for m in item["messages"]}
                    devs = [d for d in self.device_ids(a) if str(d) in per]
                    if not devs:
                        failed.append(rid)
                        continue
                    self.deliver(a, devs, lambda d: per[str(d)], owner, item["ownerDevice"], expires)
                else:
                    self.deliver(a, self.device_ids(a), lambda d: item["envelope"], owner,
                                 item["ownerDevice"], expires)
            if failed and len(failed) == len(targets):
                item["state"], item["error"] = "failed", "recipient_unavailable"
            else:
                del self.s["scheduled"][sid]

    # --- sign-in helpers -----------------------------------------------------------------------

    def signed_up(self, a, token):
        out = {"authToken": token, "accountId": a["id"], "newAccount": {"until": a["createdAt"] + DAY_MS}}
        if a.get("username"):
            out["username"], out["displayUsername"] = a["username"], a["displayUsername"]
        inviter = self.s["accounts"].get(a.get("invitedBy") or "")
        if inviter and inviter.get("username"):
            out["invitedBy"] = inviter["username"]
            out["referralNotice"] = "You joined with an invite from @%s." % inviter["displayUsername"]
        return out

    def ticket(self, a, factor, previous=None):
        factors = set()
        if previous:
            old = self.s["tickets"].get(previous)
            if old and old["account"] == a["id"] and old["expiresAt"] > now_ms():
                factors |= set(old["factors"])
                del self.s["tickets"][previous]
        factors.add(factor)
        t = new_id(24)
        self.s["tickets"][t] = {"account": a["id"], "factors": sorted(factors), "expiresAt": now_ms() + 600_000}
        needs = self.ticket_needs(a, factors)
        out = {"ticket": t, "accountId": a["id"], "username": a.get("username") or "",
               "displayUsername": a.get("displayUsername") or "", "expiresAt": now_ms() + 600_000,
               "ready": not needs, "needs": needs}
        wrap = None
        if factor == "password":
            wrap = self.wrap_json(a, "password", "current")
        elif factor.startswith("passkey:"):
            wrap = self.wrap_json(a, "passkey", factor[8:])
        if wrap:
            out["backupWrap"] = wrap
        return out

    @staticmethod
    def ticket_needs(a, factors):
        needs = []
        passkey = any(f.startswith("passkey") for f in factors)
        if a["totp"].get("enabled") and "totp" not in factors and not passkey:
            needs.append("totp")
        if a["signInLock"] and "recovery" not in factors:
            needs.append("recovery")
        return needs

    def take_ticket(self, t):
        tk = self.s["tickets"].get(t or "")
        if not tk or tk["expiresAt"] < now_ms():
            fail(403, "ticket_invalid")
        return tk, self.acct(tk["account"], 403, "ticket_invalid")

    def wrap_json(self, a, kind, wid):
        w = a["wraps"].get(kind, {}).get(wid)
        return dict(w, kind=kind, id=wid) if w else None

    def store_wrap(self, a, kind, wrap, wid="current"):
        need(isinstance(wrap, dict) and "wrapped" in wrap and "salt" in wrap)
        a["wraps"].setdefault(kind, {})[wid] = {k: wrap[k] for k in ("wrapped", "salt", "params") if k in wrap}

    def replace_keys(self, a, body):
        """A fresh install taking over the account: new identity, one device, old sessions gone."""
        dev = self.device_from(body)
        a["identityKey"] = rewrap(body["identityKey"])
        a["devices"] = {"1": dev}
        self.drop_tokens(a["id"])
        self.s["messages"].pop(a["id"], None)

    def rotate_recovery(self, a, new_key, new_wrap):
        if a.get("recoveryHash"):
            a["prevRecoveryHash"] = a["recoveryHash"]
            old = a["wraps"].get("recovery", {}).get("current")
            if old:
                a["wraps"].setdefault("recovery-previous", {})["current"] = old
        a["recoveryHash"] = b64u(sha256(unb64(new_key)))
        if new_wrap:
            self.store_wrap(a, "recovery", new_wrap)

    def recovery_ok(self, a, key, which="recoveryHash"):
        try:
            return bool(a.get(which)) and hmac.compare_digest(a[which], b64u(sha256(unb64(key))))
        except ValueError:
            return False

    def login_ok(self, a, login_key):
        pw = a.get("password")
        try:
            return bool(pw) and hmac.compare_digest(pw["loginHash"], b64u(sha256(unb64(login_key))))
        except ValueError:
            return False

    # --- reputation ----------------------------------------------------------------------------

    def confirmed(self, aid):
        att = self.s["attests"]
        peers = {k.split(">")[1] for k in att if k.startswith(aid + ">")}
        return sorted(p for p in peers if (p + ">" + aid) in att)

    def rungs(self, a):
        age = now_ms() - a["createdAt"]
        got = []
        if len(self.confirmed(a["id"])) >= 5:
            got.append("friends5")
        if a["founding"].get("phone"):
            got.append("phone")
        if age >= 30 * DAY_MS:
            got.append("time30")
        if age >= 90 * DAY_MS:
            got.append("time90")
        if {"friends5", "time90"} <= set(got):
            got.append("established")
        return got

    def tier_steps(self, a):
        age_days = (now_ms() - a["createdAt"]) // DAY_MS
        vouched = sum(1 for v in self.s["vouches"] if v[1] == a["id"])
        conns = len(self.confirmed(a["id"]))
        strong = bool(a["passkeys"]) or (bool(a.get("password")) and a["totp"].get("enabled"))
        operator = self.s["cell"]["operator"] == a["id"]
        steps = [
            {"done": True},
            {"done": bool(a["email"].get("verified"))},
            {"done": strong, "passkey": bool(a["passkeys"]),
             "passwordTwoStep": bool(a.get("password")) and bool(a["totp"].get("enabled"))},
            {"done": age_days >= 30, "days": age_days, "needDays": 30},
            {"done": conns >= 3, "have": conns, "need": 3},
            {"done": False},
            {"done": age_days >= 90, "days": age_days, "needDays": 90},
            {"done": vouched >= 3, "have": vouched, "need": 3},
            {"done": operator, "operator": operator},
            {"done": age_days >= 365, "days": age_days, "needDays": 365},
        ]
        tier = 0
        for i, step in enumerate(steps):
            step["tier"], step["id"] = i + 1, TIERS[i]
            if step["done"] and tier == i:
                tier = i + 1
        return tier, steps

    def tier_statement(self, a):
        tier, _ = self.tier_steps(a)
        issued = now_ms()
        st = {"accountId": a["id"], "tier": tier, "issuedAt": issued,
              "expiresAt": issued + 7 * DAY_MS, "cell": self.s["cell"]["id"]}
        text = "midnight-select-tier\n%s\n%d\n%d\n%d\n%s" % (a["id"], tier, issued, st["expiresAt"], st["cell"])
        st["sig"] = b64u(ed25519_sign(unb64(self.s["cell"]["key"]), text.encode()))
        return st

    def level(self, a):
        return len(self.rungs(a))

    def percentile(self, a):
        levels = sorted((self.level(x) for x in self.s["accounts"].values()), reverse=True)
        better = sum(1 for lv in levels if lv > self.level(a))
        for p in (1, 5, 10, 25, 50):
            if (better + 1) * 100 <= p * len(levels):
                return p
        return None

    def directory_entry(self, a):
        out = {"accountId": a["id"], "identityKey": a["identityKey"], "tier": self.tier_statement(a)}
        if a.get("username"):
            out["username"], out["displayUsername"] = a["username"], a["displayUsername"]
        # Founding members are the relay's first hundred accounts, early ones its first thousand.
        if a["seq"] <= 100:
            out["badge"] = "founding"
        elif a["seq"] <= 1000:
            out["badge"] = "early"
        if self.s["cell"]["operator"] == a["id"]:
            out["certifications"] = ["cell_operator"]
        return out

    # --- routing -------------------------------------------------------------------------------

    def route(self, method, pattern, auth="token"):
        def add(fn):
            self.routes.append((method, re.compile("^" + pattern + "$"), fn, auth))
            return fn
        return add

    def handle(self, req):
        with self.lock:
            self.run_schedule()
            for method, rx, fn, auth in self.routes:
                m = rx.match(req.path)
                if m and method == req.method:
                    self.authenticate(req, auth == "token")
                    try:
                        result = fn(req, *m.groups())
                    finally:
                        if not (req.method == "GET" and req.path == "/v1/messages"):
                            self.save()
                    return 200, result
            known = any(rx.match(req.path) for _, rx, _, _ in self.routes)
            fail(405 if known else 404, "method_not_allowed" if known else "not_found")

    def register_routes(self):
        r = self.route
        # accounts and sign-up
        r("POST", "/v1/accounts", "none")(self.create_account)
        r("POST", "/v1/signup/challenge", "none")(self.signup_challenge)
        r("GET", "/v1/usernames/([^/]+)/available", "none")(self.username_available)
        r("PUT", "/v1/username")(self.set_username)
        r("DELETE", "/v1/accounts/me")(self.delete_account)
        r("GET", "/v1/accounts/me/sign-in-methods")(self.sign_in_methods)
        r("PUT", "/v1/accounts/me/recovery")(self.set_recovery)
        r("POST", "/v1/accounts/recover/check", "none")(self.recover_check)
        r("POST", "/v1/accounts/recover", "none")(self.recover)
        r("GET", "/v1/accounts/me/sign-in-lock")(lambda q: {"on": self.me(q)["signInLock"]})
        r("PUT", "/v1/accounts/me/sign-in-lock")(self.set_sign_in_lock)
        r("PUT", "/v1/accounts/me/password")(self.set_password)
        r("DELETE", "/v1/accounts/me/password")(self.remove_password)
        r("GET", "/v1/accounts/me/password")(lambda q: {"set": bool(self.me(q).get("password"))})
        r("POST", "/v1/accounts/me/totp/setup")(self.totp_setup)
        r("POST", "/v1/accounts/me/totp/confirm")(self.totp_confirm)
        r("DELETE", "/v1/accounts/me/totp")(self.totp_remove)
        r("PUT", "/v1/accounts/me/leaderboard")(self.set_leaderboard)
        r("POST", "/v1/accounts/me/move")(self.move_account)
        r("POST", "/v1/accounts/me/verification")(self.post_verification)
        # sign-in
        r("POST", "/v1/auth/password/params", "none")(self.password_params)
        r("POST", "/v1/auth/password", "none")(self.auth_password)
        r("POST", "/v1/auth/totp", "none")(self.auth_totp)
        r("POST", "/v1/auth/email/start", "none")(self.auth_email_start)
        r("POST", "/v1/auth/email", "none")(self.auth_email)
        r("POST", "/v1/auth/passkey/options", "none")(self.auth_passkey_options)
        r("POST", "/v1/auth/passkey", "none")(self.auth_passkey)
        r("POST", "/v1/auth/complete", "none")(self.auth_complete)
        r("GET", "/v1/email")(self.email_status)
        r("POST", "/v1/email/start")(self.email_start)
        r("POST", "/v1/email/confirm")(self.email_confirm)
        r("DELETE", "/v1/email")(self.email_remove)
        r("POST", "/v1/passkeys/register/options")(self.passkey_register_options)
        r("POST", "/v1/passkeys/register")(self.passkey_register)
        r("GET", "/v1/passkeys")(lambda q: {"passkeys": self.passkey_list(self.me(q))})
        r("DELETE", "/v1/passkeys/([^/]+)")(self.passkey_remove)
        # keys
        r("GET", "/v1/keys/me/count")(self.key_count)
        r("PUT", "/v1/keys")(self.put_keys)
        r("GET", "/v1/keys/([0-9a-f]{32})")(self.get_bundle)
        r("GET", r"/v1/keys/([0-9a-f]{32})/\*")(self.get_bundles)
        r("GET", "/v1/keys/([0-9a-f]{32})/([0-9]{1,3})")(self.get_device_bundle)
        # messages
        r("GET", "/v1/messages")(self.get_messages)
        r("PUT", "/v1/messages/multi_recipient", "optional")(self.send_sealed_multi)
        r("POST", "/v1/messages/([0-9a-f]{32})")(self.send)
        r("PUT", "/v1/messages/([0-9a-f]{32})", "optional")(self.send_sealed)
        r("DELETE", "/v1/messages/([A-Za-z0-9_-]{8,64})")(self.acknowledge)
        r("GET", "/v1/backup/([0-9a-f]{32})/messages")(self.backup_messages)
        r("DELETE", "/v1/backup/([0-9a-f]{32})/messages/([A-Za-z0-9_-]{8,64})")(self.backup_ack)
        r("GET", "/v1/scheduled")(self.scheduled_list)
        r("POST", "/v1/scheduled")(self.schedule_fanout)
        r("POST", "/v1/scheduled/([0-9a-f]{32})")(self.schedule)
        r("PUT", "/v1/scheduled/([A-Za-z0-9_-]{22})")(self.reschedule)
        r("DELETE", "/v1/scheduled/([A-Za-z0-9_-]{22})")(self.cancel_scheduled)
        # sealed sender
        r("GET", "/v1/certificate/delivery")(self.delivery_certificate)
        r("GET", "/v1/certificate/trust-roots", "optional")(
            lambda q: {"trustRoots": [self.s["trustRoot"]["pub"]]})
        r("GET", "/v1/certificate/revocations", "none")(self.revocations)
        r("POST", "/_stub/certificate/revoke", "none")(self.revoke_server_certificate)
        r("GET", "/v1/accounts/me/unidentified-access")(self.unidentified_access)
        r("PUT", "/v1/accounts/me/unidentified-access")(self.set_unidentified_access)
        r("DELETE", "/v1/accounts/me/unidentified-access")(self.clear_unidentified_access)
        # attachments and group invites
        r("POST", "/v1/attachments")(self.upload_attachment)
        r("GET", "/v1/attachments/([A-Za-z0-9_-]{22})")(self.download_attachment)
        r("DELETE", "/v1/attachments/([A-Za-z0-9_-]{22})")(self.delete_attachment)
        r("PUT", "/v1/group-invites/([A-Za-z0-9_-]{22})")(self.put_group_invite)
        r("GET", "/v1/group-invites/([A-Za-z0-9_-]{22})", "optional")(self.get_group_invite)
        r("DELETE", "/v1/group-invites/([A-Za-z0-9_-]{22})")(self.delete_group_invite)
        # directory, reputation, invites
        r("GET", "/v1/directory/([^/]+)", "optional")(self.directory)
        r("GET", "/v1/identity/([0-9a-f]{32})", "optional")(self.identity)
        r("GET", "/v1/official-accounts", "optional")(lambda q: {"statements": []})
        r("GET", "/v1/founder", "optional")(self.founder)
        r("POST", "/v1/vouches")(self.vouch)
        r("POST", "/v1/connections/attest")(self.attest_connection)
        r("GET", "/v1/connections/me")(self.connections_me)
        r("GET", "/v1/rank/me")(self.rank_me)
        r("GET", "/v1/leaderboard", "optional")(self.leaderboard)
        r("GET", "/v1/tier/me")(self.tier_me)
        r("POST", "/v1/invites")(self.create_invite)
        r("GET", "/v1/invites")(lambda q: {"left": self.me(q)["invitesLeft"]})
        r("GET", "/v1/notices")(self.notices)
        r("POST", "/_stub/notices/([0-9a-f]{32})", "none")(self.put_notice)
        # founding
        r("GET", "/v1/founding")(self.founding_status)
        r("PUT", "/v1/founding/phone")(self.founding_phone)
        r("PUT", "/v1/founding/install")(self.founding_install)
        r("POST", "/v1/founding/link")(self.founding_link)
        # communities
        r("GET", "/v1/communities", "optional")(self.list_communities)
        r("PUT", "/v1/communities")(self.publish_community)
        r("GET", "/v1/communities/defaults", "optional")(self.community_defaults)
        r("GET", "/v1/communities/search", "optional")(self.search_communities)
        r("GET", "/v1/communities/suggest", "optional")(self.suggest_communities)
        r("GET", "/v1/communities/interests", "optional")(self.community_interests)
        r("GET", "/v1/communities/([0-9a-f-]{36})/leaderboard", "optional")(self.community_board)
        r("PUT", "/v1/communities/([0-9a-f-]{36})/leaderboard")(self.set_community_board)
        r("PUT", "/v1/communities/([0-9a-f-]{36})/profile")(self.save_community_profile)
        r("POST", "/v1/communities/([0-9a-f-]{36})/images")(self.upload_community_image)
        r("POST", "/v1/communities/([^/]{1,64})/transfer")(self.transfer_community)
        r("GET", "/v1/communities/([^/]+)", "optional")(self.find_community)
        r("GET", "/v1/community-images/([0-9a-f]{64})", "optional")(self.community_image)
        # admin
        r("GET", "/v1/admin/stats")(self.admin_stats)
        r("POST", "/v1/admin/reviews/([0-9a-f]{32})/clear")(self.admin_clear_review)
        r("POST", "/_stub/reviews/([0-9a-f]{32})", "none")(self.put_under_review)
        r("GET", "/v1/admin/communities")(self.admin_communities)
        r("DELETE", "/v1/admin/communities/([0-9a-f-]{36})")(self.admin_remove_community)
        r("POST", "/v1/admin/communities/([0-9a-f-]{36})/official")(self.admin_set_official)
        # identity verification (no verification service behind this relay)
        r("POST", "/v1/verify/start")(lambda q: fail(503, "verify_unavailable"))
        r("GET", "/v1/verify/status/([A-Za-z0-9_-]{8,128})")(lambda q, rid: fail(404, "unknown_request"))
        r("GET", "/v1/verify/me")(lambda q: {"verified": False})
        r("POST", "/v1/verify/me/show-gender")(lambda q: fail(409, "not_verified"))
        r("DELETE", "/v1/verify/me")(lambda q: {})
        r("GET", "/v1/verify/attestation/([0-9a-f]{32})")(self.verification_attestation)
        r("GET", "/v1/verified-facts/me")(lambda q: fail(404, "no_verified_facts"))
        # devices and provisioning
        r("POST", "/v1/devices/link-token")(self.link_token)
        r("GET", "/v1/devices")(self.list_devices)
        r("DELETE", "/v1/devices/([0-9]{1,3})")(self.unlink_device)
        r("GET", "/v1/provisioning/([A-Za-z0-9_-]{22})", "optional")(self.provisioning)
        r("PUT", "/v1/provisioning/([A-Za-z0-9_-]{22})/message")(self.put_provisioning)
        # push
        r("PUT", "/v1/push")(self.set_push)
        r("DELETE", "/v1/push")(self.clear_push)
        # account backup
        r("GET", "/v1/account-backup")(self.backup_info)
        r("PUT", "/v1/account-backup")(self.put_backup)
        r("GET", "/v1/account-backup/blob")(self.backup_blob)
        r("DELETE", "/v1/account-backup")(self.delete_backup)
        r("PUT", "/v1/account-backup/wraps/([a-z-]{1,32})")(self.put_wrap)
        r("DELETE", "/v1/account-backup/wraps/([a-z-]{1,32})/([A-Za-z0-9_-]{1,512})")(self.delete_wrap)
        r("POST", "/v1/account-backup/unlock")(self.unlock_wrap)
        # calls
        r("POST", "/v1/calls/token")(self.call_token)
        r("GET", "/v1/calls/regions")(self.call_regions)
        r("POST", "/v1/calls/ring")(self.ring)
        # this cell and the network
        r("GET", "/v1/health", "none")(lambda q: {"ok": True})
        r("GET", "/v1/cell", "optional")(self.cell_info)
        r("GET", "/v1/tunnel/cells", "optional")(lambda q: {"cells": []})
        r("GET", "/v1/network")(self.network_status)
        r("PUT", "/v1/network")(self.set_network)
        r("GET", "/v1/network/cutover", "optional")(self.cutover)
        r("GET", "/download/latest.json", "none")(lambda q: fail(404, "no_manifest"))
        # operators and owners
        r("POST", "/v1/operator/code")(self.operator_code)
        r("GET", "/v1/operator")(self.operator_status)
        r("GET", "/v1/operator/fees-covered")(self.fees_covered)
        r("PUT", "/v1/operator/dust-address")(self.set_dust_address)
        r("POST", "/v1/operator/pair")(self.operator_pair)
        r("DELETE", "/v1/operator/cells/([a-z0-9-]{3,40})")(self.unlink_operator_cell)
        r("POST", "/v1/owner/identity")(self.owner_identity)
        r("POST", "/v1/owner/setup-code")(self.owner_setup_code)
        r("GET", "/v1/owner/cells")(self.owner_cells)
        r("POST", "/v1/owner/cells/([a-z0-9-]{3,40})/attest")(self.owner_attest)
        r("PUT", "/v1/owner/alerts")(self.owner_alerts)
        r("POST", "/v1/owner/view-token")(self.owner_view_token)
        r("DELETE", "/v1/owner/view-token")(self.delete_owner_view_token)
        # services this relay has no provider for
        r("GET", "/v1/gifs/(search|trending)")(lambda q, kind: fail(503, "gifs_unavailable"))
        r("GET", "/v1/gifs/media/.*")(lambda q: fail(404, "gif_not_found"))
        r("GET", "/v1/cherami/status")(lambda q: {"available": False})
        r("POST", "/v1/cherami/ask")(lambda q: fail(503, "cherami_unavailable"))
        r("GET", "/v1/lookup/[a-z]+")(lambda q: fail(503, "lookup_unavailable"))
        self.register_other_clients()

    # --- accounts ------------------------------------------------------------------------------

    def create_account(self, req):
        b = req.json
        aid = b.get("accountId")
        need(isinstance(aid, str) and ACCOUNT_ID.match(aid), 400, "invalid_account_id")
        if aid in self.s["accounts"]:
            fail(409, "account_exists")
        name = b.get("username")
        key = username_key(name) if name is not None else None
        if key and key in self.s["usernames"]:
            fail(409, "username_taken")
        claim = b.get("claimCode")
        if key and key in self.s["claims"] and not (claim and hmac.compare_digest(self.s["claims"][key], claim)):
            fail(409, "username_reserved")
        invited_by = None
        if claim is not None:
            need(key is not None and self.s["claims"].get(key) == claim, 403, "claim_invalid")
        elif b.get("inviteCode") is not None:
            inv = self.s["invites"].get(b["inviteCode"])
            need(inv is not None and not inv["used"], 403, "invite_invalid")
        elif isinstance(b.get("pow"), dict):
            need(not self.args.invite_only, 403, "invite_required")
            ch = self.s["challenges"].get(b["pow"].get("challenge", ""))
            need(ch is not None and ch["expiresAt"] > now_ms(), 403, "challenge_invalid")
            digest = sha256(("%s.%s" % (b["pow"]["challenge"], b["pow"].get("nonce", ""))).encode())
            bits = 0
            for byte in digest:
                if byte:
                    bits += 8 - byte.bit_length()
                    break
                bits += 8
            need(bits >= ch["difficulty"], 403, "pow_invalid")
            del self.s["challenges"][b["pow"]["challenge"]]
        else:
            fail(403, "invite_required")
        dev = self.device_from(b)
        try:
            identity = rewrap(b["identityKey"])
        except (KeyError, ValueError):
            fail(400, "bad_keys")
        if claim is not None:
            del self.s["claims"][key]
        elif b.get("inviteCode") is not None:
            inv = self.s["invites"][b["inviteCode"]]
            inv["used"] = True
            invited_by = inv["owner"]
        self.s["seq"] += 1
        a = {"id": aid, "seq": self.s["seq"], "createdAt": now_ms(), "username": key,
             "displayUsername": name if key else None, "identityKey": identity, "devices": {"1": dev},
             "invitedBy": invited_by, "invitesLeft": self.args.invites_per_account,
             "recoveryHash": None, "prevRecoveryHash": None, "password": None,
             "totp": {}, "email": {}, "passkeys": {}, "signInLock": False, "ua": None,
             "leaderboard": False, "push": None, "founding": {}, "backup": None, "wraps": {},
             "verification": None, "alerts": {"offline": True}}
        self.s["accounts"][aid] = a
        if key:
            self.s["usernames"][key] = aid
        return self.signed_up(a, self.issue_token(aid, 1))

    def signup_challenge(self, req):
        if self.args.invite_only:
            fail(403, "invite_required")
        t = now_ms()
        for c in [c for c, v in self.s["challenges"].items() if v["expiresAt"] < t]:
            del self.s["challenges"][c]
        challenge = new_id(24)
        self.s["challenges"][challenge] = {"difficulty": self.args.difficulty, "expiresAt": t + 600_000}
        return {"algorithm": "sha256-leading-zero-bits", "challenge": challenge,
                "difficulty": self.args.difficulty, "expiresAt": t + 600_000}

    def username_available(self, req, name):
        name = urllib.parse.unquote_plus(name)
        key = username_key(name)
        if key in self.s["usernames"]:
            return {"available": False, "reason": "taken"}
        if key in self.s["claims"]:
            return {"available": False, "reason": "reserved"}
        return {"available": True, "username": key, "displayUsername": name}

    def set_username(self, req):
        a, b = self.me(req), req.json
        name = b.get("username")
        key = username_key(name)
        owner = self.s["usernames"].get(key)
        if owner and owner != a["id"]:
            fail(409, "username_taken")
        if key in self.s["claims"]:
            need(b.get("claimCode") == self.s["claims"][key], 409, "username_reserved")
            del self.s["claims"][key]
        if a.get("username") and a["username"] != key:
            self.s["usernames"].pop(a["username"], None)
        a["username"], a["displayUsername"] = key, name
        self.s["usernames"][key] = a["id"]
        return {"username": key, "displayUsername": name}

    def owned_communities(self, aid):
        return [c for c in self.s["communities"].values() if c["owner"] == aid]

    def delete_account(self, req):
        a = self.me(req)
        owned = self.owned_communities(a["id"])
        to = req.q("transfer_to")
        if owned and to is not None:
            heir = self.resolve(to)
            need(heir is not None and heir["id"] != a["id"], 404, "unknown_account")
            for c in owned:
                c["owner"] = heir["id"]
        elif owned and req.q("confirm_delete_listings") == "1":
            for c in owned:
                del self.s["communities"][c["id"]]
        elif owned:
            raise Reply(409, {"error": "owns_communities", "communities": [
                {"id": c["id"], "handle": c["handle"], "name": c["name"], "official": c["official"]}
                for c in owned]})
        self.s["usernames"].pop(a.get("username"), None)
        self.drop_tokens(a["id"])
        self.s["messages"].pop(a["id"], None)
        for sid in [k for k, v in self.s["scheduled"].items() if v["owner"] == a["id"]]:
            del self.s["scheduled"][sid]
        del self.s["accounts"][a["id"]]
        return {}

    def backup_info(self, req):
        a = self.me(req)
        bk = a.get("backup")
        return {"backup": {"size": bk["size"], "updatedAt": bk["updatedAt"], "version": bk["version"]} if bk else None,
                "wraps": [{"kind": k, "id": i} for k, ws in sorted(a["wraps"].items()) for i in sorted(ws)],
                "maxBytes": MAX_BACKUP}

    def passkey_list(self, a):
        return [{"id": pid, "nickname": p["nickname"], "createdAt": p["createdAt"],
                 "lastUsedAt": p.get("lastUsedAt") or 0, "rpId": p["rpId"],
                 "backup": pid in a["wraps"].get("passkey", {})} for pid, p in a["passkeys"].items()]

    def sign_in_methods(self, req):
        a = self.me(req)
        return {"recovery": bool(a.get("recoveryHash")), "passkeys": self.passkey_list(a),
                "email": {"verified": bool(a["email"].get("verified")), "available": True},
                "password": {"set": bool(a.get("password"))},
                "totp": {"enabled": bool(a["totp"].get("enabled"))},
                "signInLock": {"on": a["signInLock"]}, "backup": self.backup_info(req)}

    def set_recovery(self, req):
        self.rotate_recovery(self.me(req), req.json.get("recoveryKey"), None)
        return {}

    def recover_account(self, b):
        a = self.by_username(b.get("username"))
        if a is None or not self.recovery_ok(a, b.get("recoveryKey")):
            fail(403, "recovery_invalid")
        return a

    def recover_check(self, req):
        a = self.recover_account(req.json)
        out = {"accountId": a["id"]}
        wrap = self.wrap_json(a, "recovery", "current")
        if wrap:
            out["backupWrap"] = wrap
        return out

    def recover(self, req):
        b = req.json
        a = self.recover_account(b)
        need(b.get("accountId") == a["id"], 409, "account_mismatch")
        self.replace_keys(a, b)
        self.rotate_recovery(a, b.get("newRecoveryKey"), b.get("newBackupWrap"))
        return {"authToken": self.issue_token(a["id"], 1)}

    def set_sign_in_lock(self, req):
        a = self.me(req)
        on = bool(req.json.get("on"))
        need(not on or a.get("recoveryHash"), 409, "recovery_required")
        a["signInLock"] = on
        return {"on": on}

    def set_password(self, req):
        a, b = self.me(req), req.json
        try:
            salt = unb64(b["salt"])
            iterations = int(b["iterations"])
            login = unb64(b["loginKey"])
        except (KeyError, ValueError, TypeError):
            fail(400, "bad_password")
        need(16 <= len(salt) <= 64 and 600_000 <= iterations <= 5_000_000 and len(login) >= 16, 400, "bad_password")
        a["password"] = {"salt": b64u(salt), "iterations": iterations, "loginHash": b64u(sha256(login))}
        if b.get("wrap"):
            self.store_wrap(a, "password", b["wrap"])
        return {}

    def remove_password(self, req):
        a = self.me(req)
        a["password"] = None
        a["wraps"].pop("password", None)
        return {}

    def totp_setup(self, req):
        a = self.me(req)
        secret = base64.b32encode(secrets.token_bytes(20)).decode().rstrip("=")
        a["totp"] = {"secret": secret, "enabled": False}
        label = urllib.parse.quote("Midnight:" + (a.get("displayUsername") or a["id"]))
        return {"secret": secret, "uri": "otpauth://totp/%s?secret=%s&issuer=Midnight" % (label, secret)}

    def totp_confirm(self, req):
        a = self.me(req)
        if not a["totp"].get("secret") or not totp_ok(a["totp"]["secret"], req.json.get("code", "")):
            fail(403, "code_invalid")
        a["totp"]["enabled"] = True
        return {}

    def totp_remove(self, req):
        self.me(req)["totp"] = {}
        return {}

    def set_leaderboard(self, req):
        self.me(req)["leaderboard"] = bool(req.json.get("optIn"))
        return {}

    def move_account(self, req):
        cell = req.json.get("cell")
        if cell == self.s["cell"]["id"]:
            fail(409, "already_here")
        fail(404, "unknown_cell")

    def post_verification(self, req):
        a, b = self.me(req), req.json
        a["verification"] = {"attestation": b["attestation"], "signature": b["signature"]} if b.get("attestation") else None
        return {}

    def verification_attestation(self, req, aid):
        v = self.acct(aid).get("verification")
        if not v:
            fail(404, "no_attestation")
        return dict(v, accountId=aid)

    # --- sign-in -------------------------------------------------------------------------------

    def password_params(self, req):
        a = self.by_username(req.json.get("username"))
        pw = a.get("password") if a else None
        if pw:
            return {"kdf": "pbkdf2-sha256", "salt": pw["salt"], "iterations": pw["iterations"]}
        # Unknown names get a stable made-up salt, so the answer doesn't tell who has a password.
        fake = hmac.new(self.s["secret"].encode(), (req.json.get("username") or "").lower().encode(), hashlib.sha256)
        return {"kdf": "pbkdf2-sha256", "salt": b64u(fake.digest()[:16]), "iterations": 600_000}

    def auth_password(self, req):
        b = req.json
        a = self.by_username(b.get("username"))
        if a is None or not self.login_ok(a, b.get("loginKey")):
            fail(403, "sign_in_failed")
        return self.ticket(a, "password", b.get("ticket"))

    def auth_totp(self, req):
        b = req.json
        tk, a = self.take_ticket(b.get("ticket"))
        if not a["totp"].get("enabled") or not totp_ok(a["totp"]["secret"], b.get("code", "")):
            fail(403, "code_invalid")
        return self.ticket(a, "totp", b.get("ticket"))

    def auth_email_start(self, req):
        b = req.json
        a = self.by_username(b.get("username"))
        if a and a["email"].get("verified") and a["email"]["address"].lower() == (b.get("email") or "").lower():
            code = "%06d" % secrets.randbelow(1_000_000)
            self.s["emailCodes"][a["id"]] = {"code": code, "tries": 5, "expiresAt": now_ms() + 900_000}
            print("relay: sign-in code for %s: %s" % (a["email"]["address"], code), file=sys.stderr, flush=True)
        return {}

    def auth_email(self, req):
        b = req.json
        a = self.by_username(b.get("username"))
        pending = self.s["emailCodes"].get(a["id"]) if a else None
        if not pending or pending["expiresAt"] < now_ms():
            fail(403, "code_invalid")
        if not hmac.compare_digest(pending["code"], str(b.get("code", ""))):
            pending["tries"] -= 1
            if pending["tries"] <= 0:
                del self.s["emailCodes"][a["id"]]
            fail(403, "code_invalid")
        del self.s["emailCodes"][a["id"]]
        return self.ticket(a, "email")

    def auth_complete(self, req):
        b = req.json
        tk, a = self.take_ticket(b.get("ticket"))
        needs = self.ticket_needs(a, set(tk["factors"]))
        if "recovery" in needs:
            if not b.get("recoveryKey") or not self.recovery_ok(a, b["recoveryKey"]):
                fail(403, "recovery_invalid")
            needs.remove("recovery")
        need(not needs, 403, "ticket_not_ready")
        del self.s["tickets"][b["ticket"]]
        self.replace_keys(a, b)
        self.rotate_recovery(a, b.get("newRecoveryKey"), b.get("newBackupWrap"))
        return {"authToken": self.issue_token(a["id"], 1)}

    def email_status(self, req):
        e = self.me(req)["email"]
        return {"available": True, "verified": bool(e.get("verified")), "verifiedAt": e.get("verifiedAt", 0)}

    def email_start(self, req):
        a, email = self.me(req), req.json.get("email") or ""
        need(re.fullmatch(r"[^@\s]{1,64}@[^@\s]{1,255}\.[^@\s]{2,}", email), 400, "invalid_email")
        code = "%06d" % secrets.randbelow(1_000_000)
        a["email"]["pending"] = {"address": email, "code": code, "tries": 5}
        print("relay: confirmation code for %s: %s" % (email, code), file=sys.stderr, flush=True)
        return {"resendAfterSeconds": 45}

    def email_confirm(self, req):
        a = self.me(req)
        pending = a["email"].get("pending")
        if not pending:
            raise Reply(403, {"error": "code_invalid", "triesLeft": 0})
        if not hmac.compare_digest(pending["code"], str(req.json.get("code", ""))):
            pending["tries"] -= 1
            if pending["tries"] <= 0:
                del a["email"]["pending"]
            raise Reply(403, {"error": "code_invalid", "triesLeft": max(pending["tries"], 0)})
        a["email"] = {"address": pending["address"], "verified": True, "verifiedAt": now_ms()}
        return {}

    def email_remove(self, req):
        self.me(req)["email"] = {}
        return {}

    # WebAuthn: ES256 credentials, "none" attestation; clientData origins aren't pinned because
    # Android apps sign with their own apk-key-hash origin.

    def webauthn_challenge(self, kind, account_id, rp_ids):
        cid, challenge = new_id(), new_id(32)
        self.s["webauthn"][cid] = {"kind": kind, "account": account_id, "challenge": challenge,
                                   "rpIds": list(rp_ids), "expiresAt": now_ms() + 300_000}
        return cid, challenge

    def webauthn_client_data(self, response, kind, challenge_id=None, account_id=None):
        try:
            client_raw = unb64(response["response"]["clientDataJSON"])
            client = json.loads(client_raw)
        except (KeyError, TypeError, ValueError):
            fail(400, "bad_credential")
        need(client.get("type") == ("webauthn.create" if kind == "register" else "webauthn.get"), 403, "passkey_invalid")
        for cid, ch in list(self.s["webauthn"].items()):
            if ch["kind"] == kind and ch["challenge"] == client.get("challenge") and ch["expiresAt"] > now_ms() \
                    and (challenge_id is None or challenge_id == cid) \
                    and (account_id is None or ch["account"] == account_id):
                del self.s["webauthn"][cid]
                return client_raw, ch
        fail(403, "passkey_invalid")

    def passkey_register_options(self, req):
        a = self.me(req)
        rp = req.json.get("rpId") or PASSKEY_RP_IDS[0]
        need(rp in PASSKEY_RP_IDS, 400, "unknown_rp")
        cid, challenge = self.webauthn_challenge("register", a["id"], [rp])
        name = a.get("username") or a["id"]
        return {"challengeId": cid, "rpIds": [rp], "options": {
            "challenge": challenge, "rp": {"id": rp, "name": "Midnight"},
            "user": {"id": b64u(bytes.fromhex(a["id"])), "name": name, "displayName": a.get("displayUsername") or name},
            "pubKeyCredParams": [{"type": "public-key", "alg": -7}], "timeout": 300000, "attestation": "none",
            "authenticatorSelection": {"residentKey": "required", "userVerification": "required"},
            "excludeCredentials": [{"type": "public-key", "id": pid} for pid in a["passkeys"]]}}

    def passkey_register(self, req):
        a, b = self.me(req), req.json
        resp = b.get("response")
        need(isinstance(resp, dict), 400, "bad_credential")
        _, ch = self.webauthn_client_data(resp, "register", account_id=a["id"])
        try:
            att, _ = cbor_decode(unb64(resp["response"]["attestationObject"]))
            auth = att["authData"]
            flags = auth[32]
            need(auth[:32] == sha256(ch["rpIds"][0].encode()) and flags & 0x41 == 0x41, 403, "passkey_invalid")
            n = int.from_bytes(auth[53:55], "big")
            cred_id = auth[55:55 + n]
            key, _ = cbor_decode(auth, 55 + n)
            need(key.get(1) == 2 and key.get(3) == -7 and key.get(-1) == 1, 400, "unsupported_key")
        except (KeyError, TypeError, ValueError, IndexError):
            fail(400, "bad_credential")
        a["passkeys"][b64u(cred_id)] = {
            "x": b64u(key[-2]), "y": b64u(key[-3]), "signCount": int.from_bytes(auth[33:37], "big"),
            "rpId": ch["rpIds"][0], "nickname": (b.get("nickname") or "")[:32], "createdAt": now_ms()}
        return {"id": b64u(cred_id)}

    def passkey_remove(self, req, pid):
        a = self.me(req)
        pid = urllib.parse.unquote_plus(pid)
        if a["passkeys"].pop(pid, None) is None:
            fail(404, "unknown_passkey")
        a["wraps"].get("passkey", {}).pop(pid, None)
        return {}

    def auth_passkey_options(self, req):
        a = self.by_username(req.json.get("username")) if req.json.get("username") else None
        cid, challenge = self.webauthn_challenge("get", a["id"] if a else None, PASSKEY_RP_IDS)
        options = {"challenge": challenge, "rpId": PASSKEY_RP_IDS[0], "timeout": 300000,
                   "userVerification": "required"}
        if a:
            options["allowCredentials"] = [{"type": "public-key", "id": pid} for pid in a["passkeys"]]
        return {"challengeId": cid, "options": options, "rpIds": list(PASSKEY_RP_IDS)}

    def auth_passkey(self, req):
        b = req.json
        resp = b.get("response")
        need(isinstance(resp, dict), 400, "bad_credential")
        client_raw, ch = self.webauthn_client_data(resp, "get", challenge_id=b.get("challengeId"))
        pid = resp.get("id") or resp.get("rawId") or ""
        owner = next((x for x in self.s["accounts"].values() if pid in x["passkeys"]), None)
        need(owner is not None and (ch["account"] in (None, owner["id"])), 403, "passkey_invalid")
        key = owner["passkeys"][pid]
        try:
            auth = unb64(resp["response"]["authenticatorData"])
            sig = unb64(resp["response"]["signature"])
        except (KeyError, TypeError, ValueError):
            fail(400, "bad_credential")
        ok = (len(auth) >= 37 and auth[:32] == sha256(key["rpId"].encode()) and auth[32] & 0x01
              and p256_verify(int.from_bytes(unb64(key["x"]), "big"), int.from_bytes(unb64(key["y"]), "big"),
                              auth + sha256(client_raw), sig))
        need(ok, 403, "passkey_invalid")
        count = int.from_bytes(auth[33:37], "big")
        need(count == 0 or count > key["signCount"], 403, "passkey_cloned")
        key["signCount"], key["lastUsedAt"] = count, now_ms()
        return self.ticket(owner, "passkey:" + pid, b.get("ticket"))

    # --- keys ----------------------------------------------------------------------------------

    def my_device(self, req):
        return self.me(req)["devices"][str(req.device)]

    def key_count(self, req):
        return {"oneTimePreKeys": len(self.my_device(req)["oneTimePreKeys"])}

    def put_keys(self, req):
        dev, b = self.my_device(req), req.json
        try:
            if "oneTimePreKeys" in b:
                fresh = self.one_time_keys(b["oneTimePreKeys"])
                ids = {k["id"] for k in fresh}
                dev["oneTimePreKeys"] = [k for k in dev["oneTimePreKeys"] if k["id"] not in ids] + fresh
            if "signedPreKey" in b:
                dev["signedPreKey"] = self.signed_key(b["signedPreKey"])
            if "kyberPreKey" in b:
                dev["kyberPreKey"] = self.signed_key(b["kyberPreKey"])
        except (KeyError, TypeError, ValueError):
            fail(400, "bad_keys")
        return {"oneTimePreKeys": len(dev["oneTimePreKeys"])}

    def get_bundle(self, req, aid):
        a = self.acct(aid)
        ids = self.device_ids(a)
        out = self.bundle(a, ids[0])
        out["devices"] = ids
        return out

    def get_bundles(self, req, aid):
        a = self.acct(aid)
        return {"bundles": [self.bundle(a, d) for d in self.device_ids(a)]}

    def get_device_bundle(self, req, aid, dev):
        a = self.acct(aid)
        if dev not in a["devices"] and str(int(dev)) not in a["devices"]:
            fail(404, "unknown_device")
        return {"bundles": [self.bundle(a, int(dev))]}

    # --- messages ------------------------------------------------------------------------------

    def get_messages(self, req):
        sealed = req.q("sealed") == "1"
        wait = min(max(int(req.q("wait", "0") or 0), 0), 25)
        limit = int(req.q("limit", "5000") or 5000)
        deadline = time.time() + wait
        rows = self.pending(req.account, req.device, sealed)
        while not rows and time.time() < deadline:
            self.mail.wait(deadline - time.time())
            if req.account not in self.s["accounts"]:
                fail(401, "unauthorized")
            self.run_schedule()
            rows = self.pending(req.account, req.device, sealed)
        return {"messages": [self.message_json(m) for m in rows[:max(limit, 1)]]}

    def send(self, req, rid):
        a, b = self.acct(rid, 404, "unknown_recipient"), req.json
        expires, quiet = b.get("expiresAt"), b.get("quiet") is True
        if "messages" in b:
            try:
                self.device_check(a, b["messages"])
                per = {str(int(m["deviceId"])): m["envelope"] for m in b["messages"]}
            except (KeyError, TypeError, ValueError):
                fail(400, "bad_messages")
            msg_id = self.deliver(a, self.device_ids(a), lambda d: per[str(d)], req.account, req.device, expires,
                                  quiet=quiet)
        else:
            need(isinstance(b.get("envelope"), str), 400, "bad_envelope")
            msg_id = self.deliver(a, self.device_ids(a), lambda d: b["envelope"], req.account, req.device, expires,
                                  quiet=quiet)
        return {"id": msg_id, "devices": self.device_ids(a)}

    def access(self, a, key):
        """'deliver', 'cover' (a cover-traffic key: accepted, then dropped) or None."""
        ua = a.get("ua") or {}
        try:
            key = rewrap(key or "")
        except ValueError:
            return None
        if ua.get("accessKey") and hmac.compare_digest(ua["accessKey"], key):
            return "deliver"
        if ua.get("coverKey") and hmac.compare_digest(ua["coverKey"], key):
            return "cover"
        return None

    def send_sealed(self, req, rid):
        a, b = self.acct(rid, 404, "unknown_recipient"), req.json
        need(isinstance(b.get("envelope"), str), 400, "bad_envelope")
        how = self.access(a, req.headers.get("Unidentified-Access-Key"))
        if how is None:
            fail(401, "unauthorized")
        if how == "cover":
            unb64(b["envelope"])
            return {"id": new_id()}
        return {"id": self.deliver(a, self.device_ids(a), lambda d: b["envelope"], expires_at=b.get("expiresAt"),
                                   sealed=True)}

    def send_sealed_multi(self, req):
        b = req.json
        copies = b.get("messages")
        need(isinstance(copies, list) and 1 <= len(copies) <= 50, 400, "bad_messages")
        results = []
        for c in copies:
            a = self.s["accounts"].get(c.get("recipient"))
            how = self.access(a, c.get("accessKey")) if a else None
            if a is None:
                status = 404
            elif how is None:
                status = 401
            else:
                if how == "deliver":
                    self.deliver(a, self.device_ids(a), lambda d: c["envelope"], expires_at=b.get("expiresAt"),
                                 sealed=True)
                status = 200
            results.append({"recipient": c.get("recipient"), "status": status})
        return {"results": results}

    def acknowledge(self, req, mid):
        rows = self.s["messages"].get(req.account, {}).get(str(req.device), [])
        rows[:] = [m for m in rows if m["id"] != mid]
        return {}

    def backup_messages(self, req, aid):
        need(aid == req.account, 403, "forbidden")
        return {"messages": [self.message_json(m) for m in self.pending(aid, 1, False)]}

    def backup_ack(self, req, aid, mid):
        need(aid == req.account, 403, "forbidden")
        rows = self.s["messages"].get(aid, {}).get("1", [])
        rows[:] = [m for m in rows if m["id"] != mid]
        return {}

    # --- scheduled sends -----------------------------------------------------------------------

    def scheduled_json(self, sid, item):
        out = {"id": sid, "deliverAfter": item["deliverAfter"], "state": item["state"], "fanout": item["fanout"]}
        if item["fanout"]:
            out["recipients"] = len(item["recipients"])
        else:
            out["recipient"] = item["recipient"]
        if item.get("error"):
            out["error"] = item["error"]
        return out

    def scheduled_list(self, req):
        mine = [(k, v) for k, v in self.s["scheduled"].items() if v["owner"] == req.account]
        mine.sort(key=lambda kv: kv[1]["deliverAfter"])
        return {"features": ["fanout", "attachments"], "scheduled": [self.scheduled_json(k, v) for k, v in mine]}

    def schedule_body(self, req, item, b):
        if b.get("deliverAfter") is not None:
            item["deliverAfter"] = int(b["deliverAfter"])
        item["expiresAfterMs"] = b.get("expiresAfterMs")
        if b.get("messages") is not None:
            item["messages"] = [{"deviceId": int(m["deviceId"]), "envelope": rewrap(m["envelope"])}
                                for m in b["messages"]]
            item.pop("envelope", None)
        elif b.get("envelope") is not None:
            item["envelope"] = rewrap(b["envelope"])
            item.pop("messages", None)
        if b.get("recipients") is not None:
            need(1 <= len(b["recipients"]) <= 5000, 400, "bad_recipients")
            item["recipients"] = [r for r in b["recipients"] if ACCOUNT_ID.match(r)]
        if b.get("attachments") is not None:
            item["attachments"] = list(b["attachments"])
        item["state"], item["error"] = "pending", None
        return item

    def new_schedule(self, req, item):
        sid = new_id()
        self.s["scheduled"][sid] = item
        return {"id": sid, "deliverAfter": item["deliverAfter"]}

    def schedule_fanout(self, req):
        b = req.json
        need(isinstance(b.get("recipients"), list) and b.get("envelope"), 400, "bad_schedule")
        item = {"owner": req.account, "ownerDevice": req.device, "fanout": True, "deliverAfter": 0}
        return self.new_schedule(req, self.schedule_body(req, item, b))

    def schedule(self, req, rid):
        a, b = self.acct(rid, 404, "unknown_recipient"), req.json
        if b.get("messages") is not None:
            self.device_check(a, b["messages"])
        item = {"owner": req.account, "ownerDevice": req.device, "fanout": False, "recipient": rid,
                "deliverAfter": 0}
        return self.new_schedule(req, self.schedule_body(req, item, b))

    def reschedule(self, req, sid):
        item = self.s["scheduled"].get(sid)
        if item is None or item["owner"] != req.account:
            fail(404, "not_found")
        b = req.json
        if b.get("messages") is not None and not item["fanout"]:
            self.device_check(self.acct(item["recipient"], 404, "not_found"), b["messages"])
        self.schedule_body(req, item, b)
        return {"id": sid, "deliverAfter": item["deliverAfter"]}

    def cancel_scheduled(self, req, sid):
        item = self.s["scheduled"].get(sid)
        if item is None or item["owner"] != req.account:
            fail(404, "not_found")
        del self.s["scheduled"][sid]
        return {}

    # --- sealed sender -------------------------------------------------------------------------

    def delivery_certificate(self, req):
        a = self.me(req)
        expires = now_ms() + DAY_MS
        inner = (pb_bytes(6, uuid_of(a["id"]).encode()) + pb_uint(2, req.device) + pb_fixed64(3, expires)
                 + pb_bytes(4, unb64(a["identityKey"])) + pb_bytes(5, unb64(self.s["server"]["cert"])))
        cert = pb_bytes(1, inner) + pb_bytes(2, xeddsa_sign(unb64(self.s["server"]["priv"]), inner))
        return {"certificate": b64u(cert), "expiresAt": expires}

    def revocations(self, req):
        """The signed revocation feed: the server-certificate key ids retired so far (404 while none is)."""
        rev = self.s.get("revocations")
        if not rev:
            fail(404, "no_revocations")
        root, ids = self.s["trustRoot"]["pub"], sorted(rev["keyIds"])
        statement = "\n".join([REVOCATION_FORMAT, root, str(rev["version"]), str(rev["issuedAt"]),
                               ",".join(map(str, ids))]).encode()
        return {"format": REVOCATION_FORMAT, "trustRoot": root, "version": rev["version"], "issuedAt": rev["issuedAt"],
                "revokedKeyIds": ids, "signature": b64u(xeddsa_sign(unb64(self.s["trustRoot"]["priv"]), statement))}

    def revoke_server_certificate(self, req):
        """What the operator does when a server key leaks (stand-in only, unauthenticated): the key id of the
        server certificate goes on the feed, and a fresh server key signs the delivery certificates from now on."""
        cert = unb64(self.s["server"]["cert"])
        inner_start = 1 + (1 if cert[1] < 0x80 else 2)  # field 1 tag, then its length varint
        key_id, shift, i = 0, 0, inner_start + 1          # past the key id's own tag
        while True:
            key_id |= (cert[i] & 0x7F) << shift
            shift, i = shift + 7, i + 1
            if cert[i - 1] < 0x80:
                break
        rev = self.s.setdefault("revocations", {"version": 0, "issuedAt": 0, "keyIds": []})
        rev["version"], rev["issuedAt"] = rev["version"] + 1, now_ms()
        rev["keyIds"] = sorted(set(rev["keyIds"]) | {key_id})
        srv_priv, srv_pub = curve_keypair()
        inner = pb_uint(1, secrets.randbelow(2 ** 31 - 2) + 1) + pb_bytes(2, srv_pub)
        self.s["server"] = {"priv": b64u(srv_priv),
                            "cert": b64u(pb_bytes(1, inner) + pb_bytes(2, xeddsa_sign(unb64(self.s["trustRoot"]["priv"]), inner)))}
        return {"revokedKeyId": key_id, "version": rev["version"]}

    def unidentified_access(self, req):
        ua = self.me(req).get("ua") or {}
        return {"set": bool(ua.get("accessKey")), "cover": bool(ua.get("coverKey")), "multiRecipient": True}

    def set_unidentified_access(self, req):
        b = req.json
        try:
            key = unb64(b["accessKey"])
            cover = unb64(b["coverKey"]) if b.get("coverKey") else None
        except (KeyError, ValueError, TypeError):
            fail(400, "invalid_access_key")
        need(len(key) == 16 and (cover is None or (len(cover) == 16 and cover != key)), 400, "invalid_access_key")
        self.me(req)["ua"] = {"accessKey": b64u(key), "coverKey": b64u(cover) if cover else None}
        return {}

    def clear_unidentified_access(self, req):
        self.me(req)["ua"] = None
        return {}

    # --- attachments and group invites ---------------------------------------------------------

    def upload_attachment(self, req):
        need(1 <= len(req.raw) <= MAX_ATTACHMENT, 413, "attachment_too_large")
        expires = req.q("expiresAt")
        aid = new_id()
        self.s["attachments"][aid] = {"owner": req.account, "data": b64u(req.raw), "once": req.q("once") == "1",
                                      "expiresAt": int(expires) if expires else None, "createdAt": now_ms()}
        return {"id": aid}

    def live_attachment(self, aid):
        att = self.s["attachments"].get(aid)
        if att and att["expiresAt"] and att["expiresAt"] < now_ms():
            del self.s["attachments"][aid]
            att = None
        if att is None:
            fail(404, "not_found")
        return att

    def download_attachment(self, req, aid):
        att = self.live_attachment(aid)
        if att["once"]:
            del self.s["attachments"][aid]
        raise Reply(200, raw=unb64(att["data"]))

    def delete_attachment(self, req, aid):
        att = self.live_attachment(aid)
        need(att["owner"] == req.account, 403, "forbidden")
        del self.s["attachments"][aid]
        return {}

    def put_group_invite(self, req, gid):
        b = req.json
        blob = b.get("blob")
        need(isinstance(blob, str) and 0 < len(blob) <= 6000, 400, "bad_invite")
        rows = [r for r in self.s["groupInvites"].get(gid, []) if r["owner"] != req.account]
        rows.append({"owner": req.account, "blob": blob, "expiresAt": b.get("expiresAt")})
        self.s["groupInvites"][gid] = rows[-3:]
        return {}

    def get_group_invite(self, req, gid):
        t = now_ms()
        rows = [r for r in self.s["groupInvites"].get(gid, []) if not r["expiresAt"] or r["expiresAt"] > t]
        if not rows:
            fail(404, "not_found")
        return {"invites": [{"blob": r["blob"], "expiresAt": r["expiresAt"]} for r in rows]}

    def delete_group_invite(self, req, gid):
        rows = [r for r in self.s["groupInvites"].get(gid, []) if r["owner"] != req.account]
        if rows:
            self.s["groupInvites"][gid] = rows
        else:
            self.s["groupInvites"].pop(gid, None)
        return {}

    # --- directory, reputation and invites -----------------------------------------------------

    def directory(self, req, name):
        a = self.by_username(urllib.parse.unquote_plus(name))
        if a is None:
            fail(404, "not_found")
        return self.directory_entry(a)

    def identity(self, req, aid):
        return self.directory_entry(self.acct(aid, 404, "not_found"))

    def founder(self, req):
        a = self.by_username(self.s["founder"]) if self.s["founder"] else None
        if a is None:
            fail(404, "no_founder")
        return {"username": a["username"], "displayUsername": a["displayUsername"], "accountId": a["id"],
                "attestedBy": self.s["cell"]["id"]}

    def vouch(self, req):
        target = req.json.get("accountId")
        self.acct(target)
        need(target != req.account, 409, "self_vouch")
        pair = [req.account, target]
        if pair not in self.s["vouches"]:
            self.s["vouches"].append(pair)
        return {}

    def attest_connection(self, req):
        b = req.json
        peer = b.get("peer")
        self.acct(peer, 404, "unknown_peer")
        need(peer != req.account, 409, "self_attest")
        need(isinstance(b.get("minutes"), int) and b["minutes"] > 0, 400, "bad_attestation")
        self.s["attests"][req.account + ">" + peer] = {
            "minutes": b["minutes"], "firstAt": b.get("firstAt"), "lastAt": b.get("lastAt"), "at": now_ms()}
        return {"state": "confirmed" if (peer + ">" + req.account) in self.s["attests"] else "pending"}

    def connections_me(self, req):
        mine = {k.split(">")[1] for k in self.s["attests"] if k.startswith(req.account + ">")}
        confirmed = set(self.confirmed(req.account))
        return {"confirmed": len(confirmed), "pending": len(mine - confirmed)}

    @staticmethod
    def today():
        return time.strftime("%Y-%m-%d", time.gmtime())

    def rank_me(self, req):
        a = self.me(req)
        got = self.rungs(a)
        out = {"level": len(got), "rungs": got, "snapshotDay": self.today(), "leaderboard": a["leaderboard"],
               "unlockedPacks": ["shield-elite"] if "established" in got else []}
        nxt = next((r for r in RUNGS if r not in got and r != "verifiedAdult"), None)
        if nxt:
            out["next"] = {"rung": nxt, "hint": {
                "friends5": "Meet five people in person and confirm the connection.",
                "phone": "Add a phone number to your founding membership.",
                "time30": "Keep your account for 30 days.", "time90": "Keep your account for 90 days.",
                "established": "Reach five friends and 90 days."}[nxt]}
        p = self.percentile(a)
        if p:
            out["percentile"] = p
        return out

    def board(self, accounts):
        rows = [{"username": x["username"], "level": self.level(x)} for x in accounts if x.get("username")]
        rows.sort(key=lambda r: (-r["level"], r["username"]))
        return {"day": self.today(), "entries": rows[:100]}

    def leaderboard(self, req):
        return self.board(x for x in self.s["accounts"].values() if x["leaderboard"])

    def tier_me(self, req):
        a = self.me(req)
        tier, steps = self.tier_steps(a)
        out = {"tier": tier, "steps": steps, "phone": bool(a["founding"].get("phone")),
               "leaderboard": a["leaderboard"], "snapshotDay": self.today(), "unlockedPacks": [],
               "signed": self.tier_statement(a)}
        p = self.percentile(a)
        if p:
            out["percentile"] = p
        return out

    def create_invite(self, req):
        a = self.me(req)
        need(a["invitesLeft"] > 0, 403, "no_invites_left")
        code = new_id(12)
        a["invitesLeft"] -= 1
        self.s["invites"][code] = {"owner": a["id"], "used": False}
        return {"code": code, "left": a["invitesLeft"], "attributed": True,
                "disclosure": "The person who joins with this code will see that you invited them."}

    def notices(self, req):
        after = int(req.q("after", "0") or 0)
        return {"notices": [n for n in self.s["notices"] if n["at"] > after and n.get("accountId", req.account) == req.account]}

    def put_notice(self, req, aid):
        """What the relay tells one account about its own Lofts, packs, tier or referrals (stand-in only,
        unauthenticated): a notice of that kind and text, read by the account from /v1/notices."""
        self.acct(aid)
        notice = {"at": max([now_ms()] + [n["at"] + 1 for n in self.s["notices"]]), "accountId": aid,
                  "kind": str(req.json.get("kind", "")), "text": str(req.json.get("text", ""))}
        self.s["notices"].append(notice)
        return notice

    # --- founding ------------------------------------------------------------------------------

    def founding_status(self, req):
        a = self.me(req)
        f = a["founding"]
        f.setdefault("linkCode", code_of(4, 2))
        return {"foundingNumber": a["seq"], "role": "owner" if self.is_admin(a) else "member",
                "phone": bool(f.get("phone")), "installId": f.get("installId"), "linkCode": f["linkCode"],
                "linked": f.get("linked") or []}

    def founding_phone(self, req):
        number = req.json.get("number") or ""
        need(re.fullmatch(r"\+[1-9][0-9]{6,14}", number), 400, "invalid_number")
        self.me(req)["founding"]["phone"] = number
        return {}

    def founding_install(self, req):
        install = req.json.get("installId")
        need(isinstance(install, str) and 0 < len(install) <= 128, 400, "invalid_install")
        self.me(req)["founding"]["installId"] = install
        return {}

    def founding_link(self, req):
        a, code = self.me(req), (req.json.get("linkCode") or "").upper()
        other = next((x for x in self.s["accounts"].values() if x["founding"].get("linkCode") == code), None)
        need(other is not None and other["id"] != a["id"], 404, "unknown_link_code")
        for x, y in ((a, other), (other, a)):
            linked = x["founding"].setdefault("linked", [])
            if y["id"] not in linked:
                linked.append(y["id"])
        return self.founding_status(req)

    # --- communities ---------------------------------------------------------------------------

    def listing(self, c):
        out = {k: c[k] for k in ("id", "handle", "owner", "name", "description", "rules", "moderators",
                                 "profile", "official", "createdAt", "listed")}
        for k in ("ageGate", "category", "order", "host"):
            if c.get(k) is not None:
                out[k] = c[k]
        return out

    def gated(self, req, c):
        return c.get("ageGate") == "18+"

    def listed(self, req):
        return [c for c in self.s["communities"].values() if c["listed"]]

    def list_communities(self, req):
        return {"communities": [dict(self.listing(c), ageGateRequired=True) if self.gated(req, c)
                                else self.listing(c) for c in self.listed(req)]}

    def publish_community(self, req):
        b = req.json
        cid, handle = b.get("id") or "", (b.get("handle") or "").lower()
        need(COMMUNITY_ID.match(cid), 400, "invalid_community_id")
        need(re.fullmatch(r"[a-z0-9_.-]{3,32}", handle), 400, "invalid_handle")
        need(isinstance(b.get("name"), str) and 0 < len(b["name"]) <= 80, 400, "invalid_name")
        taken = next((c for c in self.s["communities"].values() if c["handle"] == handle and c["id"] != cid), None)
        if taken:
            fail(409, "handle_taken")
        c = self.s["communities"].get(cid)
        if c is None:
            c = self.s["communities"][cid] = {"id": cid, "owner": req.account, "createdAt": now_ms(),
                                              "profile": {"revision": 0}, "official": False, "board": {}}
        need(c["owner"] == req.account or req.account in c["moderators"], 403, "not_owner")
        mods = [m for m in (b.get("moderators") or []) if ACCOUNT_ID.match(m)][:10]
        c.update(handle=handle, name=b["name"], description=b.get("description") or "",
                 listed=bool(b.get("listed")), rules=b.get("rules") or {}, moderators=mods)
        return {"id": cid}

    def community(self, cid):
        c = self.s["communities"].get(cid)
        if c is None:
            fail(404, "not_found")
        return c

    def find_community(self, req, handle):
        handle = urllib.parse.unquote_plus(handle).lower()
        c = next((c for c in self.s["communities"].values() if c["handle"] == handle), None)
        if c is None:
            fail(404, "not_found")
        if self.gated(req, c):
            return {"ageGateRequired": True}
        return self.listing(c)

    def community_defaults(self, req):
        official = sorted((c for c in self.listed(req) if c["official"]), key=lambda c: (c.get("order") or 99, c["handle"]))
        return {"communities": [self.listing(c) for c in official]}

    def search_communities(self, req):
        q, cat = (req.q("q", "") or "").lower(), req.q("category")
        page = int(req.q("page", "0") or 0)
        hits = [c for c in self.listed(req) if not self.gated(req, c)
                and (q in c["handle"] or q in c["name"].lower() or q in c["description"].lower())
                and (not cat or c.get("category") == cat)]
        hits.sort(key=lambda c: (not c["official"], c["handle"]))
        return {"results": [self.listing(c) for c in hits[page * 20:page * 20 + 20]], "page": page,
                "more": len(hits) > page * 20 + 20}

    def suggest_communities(self, req):
        tags = [t for t in (req.q("interests", "") or "").split(",") if t]
        hits = [c for c in self.listed(req) if not self.gated(req, c) and c.get("category") in tags]
        return {"handles": [c["handle"] for c in hits][:50]}

    def community_interests(self, req):
        table = {}
        for c in self.listed(req):
            if c.get("category"):
                table.setdefault(c["category"], []).append(c["handle"])
        return {"interests": table}

    def community_board(self, req, cid):
        c = self.community(cid)
        return self.board(self.s["accounts"][a] for a, on in c["board"].items() if on and a in self.s["accounts"])

    def set_community_board(self, req, cid):
        self.community(cid)["board"][req.account] = bool(req.json.get("optIn"))
        return {}

    def save_community_profile(self, req, cid):
        c, b = self.community(cid), req.json
        need(c["owner"] == req.account or req.account in c["moderators"], 403, "not_editor")
        current = c["profile"].get("revision", 0)
        if b.get("revision", 0) != current:
            raise Reply(409, {"error": "stale_revision", "revision": current})
        for image in ("avatar", "banner"):
            need(b.get(image) in (None, "") or b[image] in self.s["images"], 400, "unknown_image")
        c["profile"] = dict(b, revision=current + 1)
        if b.get("category"):
            c["category"] = b["category"]
        return {"profile": c["profile"]}

    def upload_community_image(self, req, cid):
        c = self.community(cid)
        need(c["owner"] == req.account or req.account in c["moderators"], 403, "not_editor")
        kind = req.q("kind")
        need(kind in ("avatar", "banner"), 400, "invalid_kind")
        need(1 <= len(req.raw) <= (256 if kind == "avatar" else 280) * 1024, 413, "picture_too_large")
        digest = hashlib.sha256(req.raw).hexdigest()
        self.s["images"][digest] = b64u(req.raw)
        return {"id": digest}

    def community_image(self, req, digest):
        if digest not in self.s["images"]:
            fail(404, "not_found")
        raise Reply(200, raw=unb64(self.s["images"][digest]))

    def transfer_community(self, req, cid):
        c = self.community(cid)
        need(c["owner"] == req.account, 403, "not_owner")
        heir = self.resolve(req.json.get("to"))
        need(heir is not None, 404, "unknown_account")
        c["owner"] = heir["id"]
        return {}

    # --- admin ---------------------------------------------------------------------------------

    def admin(self, req):
        need(self.is_admin(self.me(req)), 403, "not_admin")

    def admin_stats(self, req):
        self.admin(req)
        return {"accounts": len(self.s["accounts"]),
                "devices": sum(len(a["devices"]) for a in self.s["accounts"].values()),
                "queuedMessages": sum(len(r) for box in self.s["messages"].values() for r in box.values()),
                "scheduled": len(self.s["scheduled"]), "attachments": len(self.s["attachments"]),
                "communities": len(self.s["communities"]), "messagesDelivered": self.s["totals"]["messages"],
                "reviews": [{"accountId": a["id"], "username": a.get("username"), "since": a["review"]["since"]}
                            for a in self.s["accounts"].values() if a.get("review")]}

    def admin_clear_review(self, req, aid):
        self.admin(req)
        a = self.acct(aid)
        was = a.pop("review", None)
        return {"cleared": was is not None}

    def put_under_review(self, req, aid):
        """What the operator's abuse checks do to an account (stand-in only, unauthenticated): it goes under
        review until an admin clears it."""
        self.acct(aid)["review"] = {"since": now_ms()}
        return {"accountId": aid}

    def admin_communities(self, req):
        self.admin(req)
        return {"communities": [self.listing(c) for c in self.s["communities"].values()]}

    def admin_remove_community(self, req, cid):
        self.admin(req)
        self.community(cid)
        del self.s["communities"][cid]
        return {}

    def admin_set_official(self, req, cid):
        self.admin(req)
        c, b = self.community(cid), req.json
        c["official"] = bool(b.get("official"))
        c["order"] = b.get("order") if c["official"] else None
        c["category"], c["ageGate"] = b.get("category"), b.get("ageGate")
        if "host" in b:
            c["host"] = b["host"]
        return self.listing(c)

    # --- devices, provisioning, push -----------------------------------------------------------

    def link_token(self, req):
        token = new_id(24)
        self.s["linkTokens"][token] = {"account": req.account, "expiresAt": now_ms() + 600_000}
        return {"linkToken": token}

    def list_devices(self, req):
        a = self.me(req)
        return {"devices": [{"deviceId": d, "createdAt": a["devices"][str(d)]["createdAt"],
                             "lastSeen": a["devices"][str(d)].get("lastSeen")} for d in self.device_ids(a)]}

    def unlink_device(self, req, dev):
        a = self.me(req)
        dev = str(int(dev))
        need(dev in a["devices"], 404, "unknown_device")
        need(dev != "1", 409, "primary_device")
        del a["devices"][dev]
        self.drop_tokens(a["id"], int(dev))
        self.s["messages"].get(a["id"], {}).pop(dev, None)
        return {}

    def provisioning(self, req, pid):
        p = self.s["provisioning"].get(pid)
        if p is None:
            fail(404, "not_found")
        return dict(p, id=pid)

    def put_provisioning(self, req, pid):
        env = req.json.get("envelope")
        need(isinstance(env, str), 400, "bad_envelope")
        p = self.s["provisioning"].get(pid)
        need(p is not None, 404, "not_found")
        p["message"] = {"envelope": rewrap(env), "from": req.account, "at": now_ms()}
        return {}

    def set_push(self, req):
        b = req.json
        need(b.get("platform") == "unifiedpush" and isinstance(b.get("endpoint"), str), 400, "bad_push")
        self.me(req)["push"] = {"platform": "unifiedpush", "endpoint": b["endpoint"]}
        return {}

    def clear_push(self, req):
        self.me(req)["push"] = None
        return {}

    # --- account backup ------------------------------------------------------------------------

    def put_backup(self, req):
        a = self.me(req)
        need(1 <= len(req.raw) <= MAX_BACKUP, 413, "backup_too_large")
        version = (a["backup"] or {}).get("version", 0) + 1
        a["backup"] = {"blob": b64u(req.raw), "size": len(req.raw), "updatedAt": now_ms(), "version": version}
        return {"version": version}

    def backup_blob(self, req):
        bk = self.me(req).get("backup")
        if not bk:
            fail(404, "no_backup")
        raise Reply(200, raw=unb64(bk["blob"]))

    def delete_backup(self, req):
        a = self.me(req)
        a["backup"] = None
        a["wraps"] = {}
        return {}

    def put_wrap(self, req, kind):
        need(kind in ("recovery", "passkey"), 400, "invalid_kind")
        a, b = self.me(req), req.json
        wid = "current"
        if kind == "passkey":
            wid = b.get("id") or ""
            need(wid in a["passkeys"], 404, "unknown_passkey")
        self.store_wrap(a, kind, b, wid)
        return {}

    def delete_wrap(self, req, kind, wid):
        ws = self.me(req)["wraps"].get(kind, {})
        if ws.pop(wid, None) is None:
            fail(404, "not_found")
        return {}

    def unlock_wrap(self, req):
        a, b = self.me(req), req.json
        if b.get("kind") == "recovery-previous":
            ok = self.recovery_ok(a, b.get("recoveryKey"), "prevRecoveryHash") or self.recovery_ok(a, b.get("recoveryKey"))
            wrap = self.wrap_json(a, "recovery-previous", "current") or self.wrap_json(a, "recovery", "current")
        elif b.get("kind") == "password":
            ok = self.login_ok(a, b.get("loginKey"))
            wrap = self.wrap_json(a, "password", "current")
        else:
            fail(400, "invalid_kind")
        if not ok:
            fail(403, "unlock_refused")
        if not wrap:
            fail(404, "no_wrap")
        return {"backupWrap": wrap}

    # --- calls ---------------------------------------------------------------------------------

    def call_token(self, req):
        b = req.json
        room = b.get("room")
        need(isinstance(room, str) and 0 < len(room) <= 128, 400, "invalid_room")
        video = b.get("video") is True
        self.s["totals"]["videoCalls" if video else "calls"] += 1
        t = int(time.time())
        claims = {"iss": self.args.livekit_key, "sub": "%s.%d" % (req.account, req.device), "nbf": t - 10,
                  "exp": t + 6 * 3600, "name": self.me(req).get("displayUsername") or req.account,
                  "video": {"room": room, "roomJoin": True, "canPublish": True, "canSubscribe": True}}
        return {"token": jwt_hs256(claims, self.args.livekit_secret), "url": self.args.livekit_url, "region": "home"}

    def call_regions(self, req):
        return {"default": "home", "regions": [{"id": "home", "probeUrl": req.origin + "/v1/health"}]}

    def ring(self, req):
        b = req.json
        callee = self.acct(b.get("to"), 404, "unknown_account")
        ring = {"from": req.account, "to": callee["id"], "callId": b.get("callId"), "at": now_ms()}
        self.s["rings"] = (self.s["rings"] + [ring])[-100:]
        self.push(callee, {"type": "ring", "callId": ring["callId"], "from": req.account})
        return {}

    # --- this cell and the network -------------------------------------------------------------

    def uptime_hours(self):
        return int((self.s["cell"]["uptimeSeconds"] + time.time() - self.tick) // 3600)

    def cell_info(self, req):
        cell = self.s["cell"]
        spki = ED25519_SPKI_PREFIX + ed25519_public(unb64(cell["key"]))
        return {"id": cell["id"], "name": cell["name"], "peers": [], "peerStatus": [], "publicKey": b64u(spki)}

    def network_status(self, req):
        cell, totals = self.s["cell"], self.s["totals"]
        return {"available": True, "cellsOn": cell["cellsOn"], "peers": [],
                "totals": {"cells": [{"id": cell["id"], "messages": totals["messages"], "calls": totals["calls"],
                                      "videoCalls": totals["videoCalls"]}]}}

    def set_network(self, req):
        self.s["cell"]["cellsOn"] = bool(req.json.get("cellsOn"))
        return self.network_status(req)

    def cutover(self, req):
        return {"available": False, "ready": False, "alwaysOnCells": 1, "confirmedUsers": len(self.s["accounts"])}

    # --- operators and owners ------------------------------------------------------------------

    def operator_code(self, req):
        code = code_of(4, 2)
        self.s["operatorCodes"][code] = {"account": req.account, "expiresAt": now_ms() + 600_000}
        return {"code": code, "expiresAt": now_ms() + 600_000}

    def operator_status(self, req):
        cell = self.s["cell"]
        hours = self.uptime_hours()
        mine = cell["operator"] == req.account
        certified = mine and hours >= 72
        cells = [{"id": cell["id"], "name": cell["name"], "linkedAt": cell["linkedAt"], "known": True,
                  "online": True, "probation": not certified, "certified": certified,
                  "uptimeHours": {"last7Days": min(hours, 168), "last30Days": min(hours, 720), "total": hours}}] if mine else []
        return {"cells": cells, "maxCells": 5,
                "certification": {"cellOperator": certified, "since": cell["linkedAt"] if certified else None,
                                  "rule": "A cell operator is certified after 72 hours of uptime in 30 days."},
                "sponsorship": {"basis": "none", "last30DaysHours": min(hours, 720) if mine else 0,
                                "status": "No sponsorship on this relay."}}

    def fees_covered(self, req):
        cell = self.s["cell"]
        hours = min(self.uptime_hours(), 720) if cell["operator"] == req.account else 0
        return {"network": "preview", "state": "treasury_not_set_up", "hasLofts": cell["operator"] == req.account,
                "ownerIdentity": any(o["account"] == req.account for o in self.s["owners"].values()),
                "hours": {"counted": hours, "cap": 720, "certifyAt": 72},
                "probation": hours < 72, "certified": hours >= 72, "dustAddress": cell["dustAddress"]}

    def set_dust_address(self, req):
        cell = self.s["cell"]
        need(cell["operator"] == req.account, 403, "not_operator")
        cell["dustAddress"] = req.json.get("address")
        return {}

    def operator_pair(self, req):
        b, cell = req.json, self.s["cell"]
        if b.get("cell") != cell["id"] or not hmac.compare_digest(b.get("code") or "", cell["pairingSecret"]):
            fail(404, "code_invalid")
        need(cell["operator"] in (None, req.account), 409, "cell_linked_elsewhere")
        cell["operator"], cell["linkedAt"] = req.account, now_ms()
        return {"linked": True, "cell": {"id": cell["id"], "name": cell["name"]}}

    def unlink_operator_cell(self, req, cid):
        cell = self.s["cell"]
        need(cid == cell["id"] and cell["operator"] == req.account, 404, "unknown_cell")
        cell["operator"] = cell["linkedAt"] = None
        return {}

    def my_owner(self, req):
        return next(((t, o) for t, o in self.s["owners"].items() if o["account"] == req.account), (None, None))

    def owner_identity(self, req):
        b = req.json
        try:
            pub, sig = unb64(b["ownerPub"]), unb64(b["sig"])
            issued = int(b["issuedAt"])
        except (KeyError, ValueError, TypeError):
            fail(400, "invalid_owner")
        tag = "o-" + base64.b32encode(sha256(b"midnight-select/owner-tag/v1\n" + pub)).decode().lower()[:26]
        need(len(pub) == 32 and tag == b.get("ownerTag"), 400, "invalid_owner")
        message = "midnight-select/owner-register/v1\n%s\n%d" % (tag, issued)
        need(ed25519_verify(pub, message.encode(), sig), 403, "bad_signature")
        old_tag, _ = self.my_owner(req)
        if old_tag and old_tag != tag:
            need(b.get("replace") is True, 409, "owner_exists")
            del self.s["owners"][old_tag]
        holder = self.s["owners"].get(tag)
        need(holder is None or holder["account"] == req.account, 409, "owner_taken")
        self.s["owners"][tag] = {"account": req.account, "pub": b64u(pub), "issuedAt": issued}
        return {"ownerTag": tag}

    def owner_setup_code(self, req):
        code = "MSC-" + code_of(4, 3)
        self.s["setupCodes"][code] = {"account": req.account, "expiresAt": now_ms() + DAY_MS}
        return {"code": code, "expiresAt": now_ms() + DAY_MS}

    def owner_cells(self, req):
        tag, _ = self.my_owner(req)
        cell, a = self.s["cell"], self.me(req)
        cells = []
        if tag and cell["ownerTag"] == tag:
            hours = self.uptime_hours()
            cells.append({"id": cell["id"], "name": cell["name"], "device": "server", "online": True,
                          "relaying": True, "attested": True, "since": cell["startedAt"],
                          "lastSeenAt": now_ms(), "issuedAt": cell.get("attestedAt"),
                          "uptimeHours": {"last7Days": min(hours, 168), "last30Days": min(hours, 720), "total": hours}})
        cells += self.owned_nodes(req.account)
        return {"ownerTag": tag, "cells": cells, "alerts": a["alerts"], "sponsorship": self.node_sponsorship(cells)}

    def owner_attest(self, req, cid):
        tag, owner = self.my_owner(req)
        need(owner is not None, 409, "no_owner_identity")
        if cid in self.s.get("nodes", {}):
            return self.attest_node(req, cid, tag, owner)
        need(cid == self.s["cell"]["id"], 404, "unknown_cell")
        b = req.json
        try:
            issued, sig = int(b["issuedAt"]), unb64(b["ownerSig"])
        except (KeyError, ValueError, TypeError):
            fail(400, "invalid_attestation")
        message = "midnight-select/cell-owner/v1\n%s\n%s\n%d" % (cid, tag, issued)
        need(ed25519_verify(unb64(owner["pub"]), message.encode(), sig), 403, "bad_signature")
        self.s["cell"]["ownerTag"], self.s["cell"]["attestedAt"] = tag, issued
        return {"attested": True}

    def owner_alerts(self, req):
        a = self.me(req)
        a["alerts"]["offline"] = bool(req.json.get("offline"))
        return {"offline": a["alerts"]["offline"]}

    def owner_view_token(self, req):
        token = b64u(secrets.token_bytes(32))
        self.s["viewTokens"] = {k: v for k, v in self.s["viewTokens"].items() if v != req.account}
        self.s["viewTokens"][token] = req.account
        return {"token": token}

    def delete_owner_view_token(self, req):
        self.s["viewTokens"] = {k: v for k, v in self.s["viewTokens"].items() if v != req.account}
        return {}

    # --- other clients: a device being linked, a Loft, a Raspberry-Pi Loft ---------------------
    # The app's counterparts that aren't here; tests play them through these routes.

    def register_other_clients(self):
        r = self.route
        r("PUT", "/v1/provisioning/([A-Za-z0-9_-]{22})", "none")(self.publish_provisioning)
        r("GET", "/v1/provisioning/([A-Za-z0-9_-]{22})/message", "none")(self.provisioning_message)
        r("POST", "/v1/devices/link", "none")(self.link_device)
        r("POST", "/v1/cell/operator-code", "none")(self.redeem_operator_code)
        r("POST", "/v1/cell/setup-code", "none")(self.redeem_setup_code)
        r("PUT", "/v1/cell/nodes/([a-z0-9-]{3,40})/state", "none")(self.node_state)

    def publish_provisioning(self, req, pid):
        """A new device publishes its keys under the id its QR shows."""
        b = req.json
        need(pid not in self.s["provisioning"], 409, "id_taken")
        keys = self.device_from(b)
        bundle = {"identityKey": rewrap(b.get("identityKey") or ""), "registrationId": keys["registrationId"],
                  "signedPreKey": keys["signedPreKey"], "kyberPreKey": keys["kyberPreKey"], "at": now_ms()}
        if keys["oneTimePreKeys"]:
            bundle["oneTimePreKey"] = keys["oneTimePreKeys"][0]
        self.s["provisioning"][pid] = bundle
        return {}

    def provisioning_message(self, req, pid):
        """What the old device sealed for the new one (the id is the new device's secret)."""
        p = self.s["provisioning"].get(pid)
        if p is None or "message" not in p:
            fail(404, "not_found")
        return {"envelope": p["message"]["envelope"]}

    def link_device(self, req):
        """The new device redeems the link token it was sent: it becomes the account's next device."""
        b = req.json
        link = self.s["linkTokens"].pop(b.get("linkToken") or "", None)
        need(link is not None and link["expiresAt"] > now_ms(), 403, "link_token_invalid")
        a = self.acct(link["account"])
        dev = max(int(d) for d in a["devices"]) + 1
        a["devices"][str(dev)] = self.device_from(b)
        return {"accountId": a["id"], "deviceId": dev, "authToken": self.issue_token(a["id"], dev)}

    def redeem_operator_code(self, req):
        """This relay's Loft, told the code its operator got in the app, links itself to them.
        The Loft proves it is this cell with its pairing secret."""
        b, cell = req.json, self.s["cell"]
        if b.get("cell") != cell["id"] or not hmac.compare_digest(b.get("secret") or "", cell["pairingSecret"]):
            fail(403, "not_this_cell")
        code = self.s["operatorCodes"].pop(b.get("code") or "", None)
        need(code is not None and code["expiresAt"] > now_ms(), 404, "unknown_code")
        need(cell["operator"] in (None, code["account"]), 409, "cell_has_operator")
        cell["operator"], cell["linkedAt"] = code["account"], now_ms()
        return {"linked": True, "cell": {"id": cell["id"], "name": cell["name"]}}

    def redeem_setup_code(self, req):
        """A Pi, started with the setup file the app made, joins as a node of the code's owner;
        its ownership counts once the owner's app attests it. It gets a token to report its state."""
        b = req.json
        code = self.s["setupCodes"].pop(b.get("code") or "", None)
        need(code is not None and code["expiresAt"] > now_ms(), 404, "unknown_code")
        nid = "pi-" + secrets.token_hex(6)
        token = new_id(24)
        t = now_ms()
        self.s.setdefault("nodes", {})[nid] = {
            "id": nid, "account": code["account"], "ownerTag": None, "device": "raspberry-pi",
            "model": b.get("model"), "version": b.get("version"), "online": True, "since": t, "lastSeenAt": t,
            "issuedAt": t, "attested": False, "health": {}, "token": b64u(sha256(token.encode()))}
        return {"cell": nid, "token": token}

    def node_state(self, req, nid):
        """A node says it is up (with its health) or is going down."""
        node = self.s.get("nodes", {}).get(nid)
        b = req.json
        need(node is not None and hmac.compare_digest(node["token"], b64u(sha256((b.get("token") or "").encode()))),
             403, "not_this_node")
        online = bool(b.get("online"))
        if online != node["online"]:
            node["online"], node["since"] = online, now_ms()
        if online:
            node["lastSeenAt"] = now_ms()
        node["health"] = {k: bool(v) for k, v in (b.get("health") or {}).items() if k in ("memPressure", "diskLow", "underVoltage")}
        return {}

    def owned_nodes(self, account):
        out = []
        for n in self.s.get("nodes", {}).values():
            if n["account"] != account:
                continue
            hours = int((now_ms() - n["issuedAt"]) // 3_600_000)
            probation = hours < 168
            out.append({"id": n["id"], "device": n["device"], "model": n["model"], "version": n["version"],
                        "online": n["online"], "since": n["since"], "lastSeenAt": n["lastSeenAt"], "relaying": n["online"],
                        "attested": n["attested"], "needsAttestation": not n["attested"], "issuedAt": n["issuedAt"],
                        "health": n["health"], "probation": probation, "certified": hours >= 72,
                        "eligible": n["attested"] and not probation,
                        "uptimeHours": {"last7Days": min(hours, 168), "last30Days": min(hours, 720), "total": hours}})
        return out

    def node_sponsorship(self, cells):
        """Fee sponsorship as fees-covered reports it: planned, no treasury yet."""
        eligible = [c for c in cells if c.get("eligible")]
        return {"basis": "uptime", "eligible": bool(eligible), "capHoursPer30Days": 720, "meteredDust": None,
                "last30DaysHours": min(sum(c["uptimeHours"]["last30Days"] for c in eligible), 720),
                "status": "treasury_not_set_up"}

    def attest_node(self, req, nid, tag, owner):
        node = self.s["nodes"][nid]
        need(node["account"] == req.account, 404, "unknown_cell")
        b = req.json
        try:
            issued, sig = int(b["issuedAt"]), unb64(b["ownerSig"])
        except (KeyError, ValueError, TypeError):
            fail(400, "invalid_attestation")
        need(issued == node["issuedAt"], 409, "stale_attestation")
        message = "midnight-select/cell-owner/v1\n%s\n%s\n%d" % (nid, tag, issued)
        need(ed25519_verify(unb64(owner["pub"]), message.encode(), sig), 403, "bad_signature")
        node["attested"], node["ownerTag"] = True, tag
        return {"attested": True}


# ---------------------------------------------------------------------------------------------
# HTTP


def make_handler(relay):
    class Handler(BaseHTTPRequestHandler):
        server_version = "MidnightRelayStandIn/1"

        def log_message(self, fmt, *args):
            if relay.args.verbose:
                sys.stderr.write("relay: %s\n" % (fmt % args))

        def answer(self):
            url = urllib.parse.urlsplit(self.path)
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length) if length else b""
            origin = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1])
            req = Req(self.command, url.path, urllib.parse.parse_qs(url.query), self.headers, body, origin)
            try:
                status, out = relay.handle(req)
                raw = None
            except Reply as r:
                status, out, raw = r.status, r.body, r.raw
            except Exception as e:  # a malformed request, or a fault of this stand-in
                bad = isinstance(e, (KeyError, TypeError, ValueError, AttributeError, IndexError))
                status, out, raw = (400, {"error": "bad_request"}, None) if bad else (500, {"error": "internal_error"}, None)
                if relay.args.verbose or not bad:
                    sys.stderr.write("relay: %s %s: %r\n" % (self.command, url.path, e))
            if raw is not None:
                data, ctype = raw, "application/octet-stream"
            else:
                data, ctype = json.dumps(out).encode(), "application/json"
            self.send_response(status)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        do_GET = do_POST = do_PUT = do_DELETE = answer

    return Handler


def main(argv=None):
    ap = argparse.ArgumentParser(description="Midnight relay stand-in (see the top of this file).")
    ap.add_argument("port", type=int, help="port on 127.0.0.1; 0 picks a free one")
    ap.add_argument("--state", help="JSON file the relay loads at start and keeps its state in")
    ap.add_argument("--invite", action="append", default=[], help="seed an invite code (repeatable)")
    ap.add_argument("--claim", action="append", default=[], help="reserve USERNAME:CLAIMCODE (repeatable)")
    ap.add_argument("--admin", action="append", default=[], help="username with admin rights (repeatable)")
    ap.add_argument("--founder", help="username the relay reports as its founder")
    ap.add_argument("--invite-only", action="store_true", help="refuse open sign-up (invites only)")
    ap.add_argument("--difficulty", type=int, default=12, help="proof-of-work bits for open sign-up (1..28)")
    ap.add_argument("--invites-per-account", type=int, default=5)
    ap.add_argument("--livekit-url", default="ws://127.0.0.1:7880", help="LiveKit server the call tokens are for")
    ap.add_argument("--livekit-key", default="devkey")
    ap.add_argument("--livekit-secret", default="secret")
    ap.add_argument("--verbose", action="store_true")
    args = ap.parse_args(argv)
    if not 1 <= args.difficulty <= 28:
        ap.error("--difficulty must be 1..28")
    relay = Relay(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(relay))
    server.daemon_threads = True
    print(server.server_address[1], flush=True)
    print("relay: cell %s pairing secret %s on port %d" % (relay.s["cell"]["id"], relay.s["cell"]["pairingSecret"],
          server.server_address[1]), file=sys.stderr, flush=True)

    def scheduler():
        while True:
            time.sleep(1)
            with relay.lock:
                if any(i["state"] == "pending" and i["deliverAfter"] <= now_ms() for i in relay.s["scheduled"].values()):
                    relay.run_schedule()
                    relay.save()
    threading.Thread(target=scheduler, daemon=True).start()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        with relay.lock:
            relay.save()


if __name__ == "__main__":
    main()
