#!/usr/bin/env python3
"""Koios REST stand-in (stubs/koios): a small local replacement for the Koios API of Cardano
mainnet (api.koios.rest) and Preprod (preprod.koios.rest), which tests and the start command
cannot reach. It keeps a small chain state per network (unspent outputs by address, submitted
transactions, a tip that follows the clock) and answers the requests the app makes:

  GET  /<net>/api/v1/tip
  GET  /<net>/api/v1/epoch_params?_epoch_no=N
  POST /<net>/api/v1/address_info      {"_addresses": [...]}
  POST /<net>/api/v1/address_txs       {"_addresses": [...]}   (query: limit)
  POST /<net>/api/v1/submittx          CBOR transaction -> "tx hash" (202)
  POST /<net>/api/v1/tx_status         {"_tx_hashes": [...]}
  POST /_stub/<net>/fund               {"address": "...", "lovelace": "N", "assets": {"policy+name": "N"}}

<net> is "mainnet" or "preprod". A submitted transaction must spend known unspent outputs and
balance (inputs = outputs + fee, assets kept); witnesses are not verified (no Ed25519 in the
standard library). Python 3 standard library only.

  python3 koios.py PORT        (PORT 0 = a free port; the port is printed as the first line)
The app is pointed at it with -Dmidnight.koios.mainnet=http://127.0.0.1:PORT/mainnet/api/v1/
and -Dmidnight.koios.preprod=http://127.0.0.1:PORT/preprod/api/v1/.
"""

import hashlib
import json
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# Slot 0 of each network in Unix seconds (one slot a second), and the protocol it reports.
NETWORKS = {
    "mainnet": {"start": 1591566291, "hrp": "addr", "protocol_major": 10},
    "preprod": {"start": 1655769600, "hrp": "addr_test", "protocol_major": 11},
}
EPOCH_SLOTS = 432000
BLOCK_SECONDS = 20
LOCK = threading.Lock()
STATE = {name: {"utxos": {}, "txs": {}} for name in NETWORKS}


def tip(net):
    now = int(time.time())
    slot = now - NETWORKS[net]["start"]
    return {"hash": hashlib.blake2b(str(slot).encode(), digest_size=32).hexdigest(),
            "epoch_no": slot // EPOCH_SLOTS, "abs_slot": slot, "epoch_slot": slot % EPOCH_SLOTS,
            "block_no": slot // BLOCK_SECONDS, "block_time": now}


# ---- bech32 (addresses) ----
CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"


def _polymod(values):
    gen = [0x3B6A57B2, 0x26508E6D, 0x1EA119FA, 0x3D4233DD, 0x2A1462B3]
    chk = 1
    for v in values:
        top = chk >> 25
        chk = (chk & 0x1FFFFFF) << 5 ^ v
        for i in range(5):
            chk ^= gen[i] if (top >> i) & 1 else 0
    return chk


def bech32(hrp, data):
    bits, acc, out = 0, 0, []
    for byte in data:
        acc = (acc << 8) | byte
        bits += 8
        while bits >= 5:
            bits -= 5
            out.append((acc >> bits) & 31)
    if bits:
        out.append((acc << (5 - bits)) & 31)
    expanded = [ord(c) >> 5 for c in hrp] + [0] + [ord(c) & 31 for c in hrp]
    mod = _polymod(expanded + out + [0] * 6) ^ 1
    checksum = [(mod >> 5 * (5 - i)) & 31 for i in range(6)]
    return hrp + "1" + "".join(CHARSET[d] for d in out + checksum)


# ---- CBOR (just what a transaction body needs) ----
class Cbor:
    def __init__(self, data):
        self.data, self.pos = data, 0

    def _arg(self, info):
        if info < 24:
            return info
        size = {24: 1, 25: 2, 26: 4, 27: 8}.get(info)
        if size is None:
            if info == 31:
                return None
            raise ValueError("bad cbor")
        value = int.from_bytes(self.data[self.pos:self.pos + size], "big")
        self.pos += size
        return value

    def item(self):
        first = self.data[self.pos]
        self.pos += 1
        major, info = first >> 5, first & 31
        arg = self._arg(info)
        if major == 0:
            return arg
        if major == 1:
            return -1 - arg
        if major in (2, 3):
            if arg is None:
                parts = []
                while self.data[self.pos] != 0xFF:
                    parts.append(self.item())
                self.pos += 1
                return b"".join(parts) if major == 2 else "".join(parts)
            raw = self.data[self.pos:self.pos + arg]
            self.pos += arg
            return bytes(raw) if major == 2 else raw.decode()
        if major == 4:
            return self._many(arg, lambda: self.item())
        if major == 5:
            pairs = self._many(arg, lambda: (self.item(), self.item()))
            return {k if not isinstance(k, list) else tuple(k): v for k, v in pairs}
        if major == 6:
            return self.item()  # tags (e.g. 258 sets) carry their content unchanged
        if major == 7:
            return {20: False, 21: True, 22: None}.get(info)
        raise ValueError("bad cbor")

    def _many(self, count, read):
        out = []
        if count is None:
            while self.data[self.pos] != 0xFF:
                out.append(read())
            self.pos += 1
        else:
            for _ in range(count):
                out.append(read())
        return out

    def span(self):
        start = self.pos
        self.item()
        return self.data[start:self.pos]


def read_value(value):
    if isinstance(value, int):
        return value, {}
    coin, multi = value[0], value[1] if len(value) > 1 else {}
    assets = {}
    for policy, names in multi.items():
        for name, qty in names.items():
            assets[policy.hex() + name.hex()] = qty
    return coin, assets


def submit(net, raw):
    reader = Cbor(raw)
    first = reader.data[reader.pos]
    reader.pos += 1
    if first >> 5 != 4:
        raise ValueError("not a transaction")
    body_bytes = reader.span()
    body = Cbor(body_bytes).item()
    tx_hash = hashlib.blake2b(body_bytes, digest_size=32).hexdigest()
    hrp = NETWORKS[net]["hrp"]
    with LOCK:
        state = STATE[net]
        if tx_hash in state["txs"]:
            return tx_hash
        spent, coin_in, assets_in = [], 0, {}
        for ref in body[0]:
            key = "%s#%d" % (ref[0].hex(), ref[1])
            output = state["utxos"].get(key)
            if output is None:
                raise ValueError("input %s is not unspent" % key)
            spent.append(key)
            coin_in += output["value"]
            for unit, qty in output["assets"].items():
                assets_in[unit] = assets_in.get(unit, 0) + qty
        coin_out, assets_out, created = body.get(2, 0), {}, []
        for index, out in enumerate(body[1]):
            address, value = (out.get(0), out.get(1)) if isinstance(out, dict) else (out[0], out[1])
            coin, assets = read_value(value)
            coin_out += coin
            for unit, qty in assets.items():
                assets_out[unit] = assets_out.get(unit, 0) + qty
            created.append({"address": bech32(hrp, address), "tx_hash": tx_hash, "tx_index": index,
                            "value": coin, "assets": assets})
        if coin_in != coin_out or {u: q for u, q in assets_in.items() if q} != {u: q for u, q in assets_out.items() if q}:
            raise ValueError("transaction does not balance")
        now = tip(net)
        touched = {state["utxos"][key]["address"] for key in spent} | {o["address"] for o in created}
        for key in spent:
            del state["utxos"][key]
        for output in created:
            state["utxos"]["%s#%d" % (tx_hash, output["tx_index"])] = output
        state["txs"][tx_hash] = {"block_no": now["block_no"], "block_time": now["block_time"],
                                 "epoch_no": now["epoch_no"], "addresses": sorted(touched)}
    return tx_hash


def fund(net, request):
    address, lovelace = request["address"], int(request["lovelace"])
    assets = {unit: int(qty) for unit, qty in request.get("assets", {}).items()}
    now = tip(net)
    with LOCK:
        state = STATE[net]
        tx_hash = hashlib.blake2b(("fund:%s:%d:%d" % (address, lovelace, len(state["txs"]))).encode(),
                                  digest_size=32).hexdigest()
        state["utxos"][tx_hash + "#0"] = {"address": address, "tx_hash": tx_hash, "tx_index": 0,
                                          "value": lovelace, "assets": assets}
        state["txs"][tx_hash] = {"block_no": now["block_no"], "block_time": now["block_time"],
                                 "epoch_no": now["epoch_no"], "addresses": [address]}
    return {"tx_hash": tx_hash}


def address_info(net, addresses):
    rows = []
    with LOCK:
        for address in dict.fromkeys(addresses):
            outputs = [o for o in STATE[net]["utxos"].values() if o["address"] == address]
            if not outputs:
                continue  # like Koios, an address without outputs has no row
            rows.append({
                "address": address, "balance": str(sum(o["value"] for o in outputs)),
                "stake_address": None, "script_address": False,
                "utxo_set": [{
                    "tx_hash": o["tx_hash"], "tx_index": o["tx_index"], "value": str(o["value"]),
                    "datum_hash": None, "inline_datum": None, "reference_script": None,
                    "asset_list": [{"policy_id": unit[:56], "asset_name": unit[56:], "quantity": str(qty)}
                                   for unit, qty in sorted(o["assets"].items())],
                } for o in outputs],
            })
    return rows


def address_txs(net, addresses, limit):
    wanted = set(addresses)
    with LOCK:
        rows = [{"tx_hash": h, "epoch_no": t["epoch_no"], "block_height": t["block_no"], "block_time": t["block_time"]}
                for h, t in STATE[net]["txs"].items() if wanted & set(t["addresses"])]
    rows.sort(key=lambda r: -r["block_height"])
    return rows[:limit] if limit is not None else rows


def tx_status(net, hashes):
    head = tip(net)["block_no"]
    with LOCK:
        txs = STATE[net]["txs"]
        return [{"tx_hash": h, "num_confirmations": (head - txs[h]["block_no"] + 1) if h in txs else None}
                for h in hashes]


def epoch_params(net, epoch):
    return [{"epoch_no": epoch, "min_fee_a": 44, "min_fee_b": 155381, "coins_per_utxo_size": "4310",
             "max_tx_size": 16384, "max_val_size": 5000, "protocol_major": NETWORKS[net]["protocol_major"],
             "protocol_minor": 0}]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def reply(self, status, value):
        data = json.dumps(value).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        url = urlsplit(self.path)
        parts = url.path.strip("/").split("/")
        query = parse_qs(url.query)
        if len(parts) == 3 and parts[0] == "_stub" and parts[1] in NETWORKS and parts[2] == "fund":
            return parts[1], "fund", query
        if len(parts) == 4 and parts[0] in NETWORKS and parts[1:3] == ["api", "v1"]:
            return parts[0], parts[3], query
        return None, None, query

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        net, name, query = self.route()
        if name == "tip":
            return self.reply(200, [tip(net)])
        if name == "epoch_params" and "_epoch_no" in query:
            return self.reply(200, epoch_params(net, int(query["_epoch_no"][0])))
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        net, name, query = self.route()
        raw = self.body()
        try:
            if name == "submittx":
                return self.reply(202, submit(net, raw))
            request = json.loads(raw or b"{}")
            if name == "fund":
                return self.reply(200, fund(net, request))
            if name == "address_info":
                return self.reply(200, address_info(net, request["_addresses"]))
            if name == "address_txs":
                limit = int(query["limit"][0]) if "limit" in query else None
                return self.reply(200, address_txs(net, request["_addresses"], limit))
            if name == "tx_status":
                return self.reply(200, tx_status(net, request["_tx_hashes"]))
        except (ValueError, KeyError, IndexError, TypeError) as error:
            return self.reply(400, {"error": str(error)})
        self.reply(404, {"error": "not found"})


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
