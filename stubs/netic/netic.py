"""Stand-in for NetIC, the player's python network client (not in this repository).

ScriptService starts it as files/python/bin/python netic.pyc --foreground. It connects to the
player's RPC bridge (AP_HOST, AP_PORT, authenticating with AP_HANDSHAKE), makes the calls listed
in the file named by NETIC_CALLS (one JSON array [method, params...] per line, read as the run
appends to it) and prints each reply. It answers the player's local HTTP calls on 127.0.0.1:9090 (/pynetic_settings gives
LIMIT_DISK_SPACE from NETIC_LIMIT_DISK_SPACE; /log_error, /upload_logcat, /set_job_status are
logged) and configui's POST 127.0.0.1:9091/shutdown_android_player, passed on as the RPC
shutdown(caller). Everything it receives is printed to its log (standard output).
"""
import json
import os
import socket
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs


def log(text):
    print("netic stand-in: " + text, flush=True)


class Bridge:
    def __init__(self):
        self.lock = threading.Lock()
        self.next_id = 0
        self.sock = socket.create_connection((os.environ["AP_HOST"], int(os.environ["AP_PORT"])))
        self.reader = self.sock.makefile("r", encoding="utf-8")
        if os.environ.get("AP_HANDSHAKE"):
            log("_authenticate -> " + json.dumps(self.call("_authenticate", [os.environ["AP_HANDSHAKE"]])))

    def call(self, method, params):
        with self.lock:
            self.next_id += 1
            request = {"id": self.next_id, "method": method, "params": params}
            self.sock.sendall((json.dumps(request) + "\n").encode("utf-8"))
            return json.loads(self.reader.readline())


class LocalHandler(BaseHTTPRequestHandler):
    bridge = None

    def log_message(self, format, *args):
        pass

    def answer(self, body=""):
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        log("GET %s" % self.path)
        self.answer()

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace")
        log("POST %s %s" % (self.path, body))
        params = parse_qs(body.strip())
        if self.path == "/pynetic_settings" and params.get("param") == ["LIMIT_DISK_SPACE"]:
            self.answer(os.environ.get("NETIC_LIMIT_DISK_SPACE", ""))
        elif self.path == "/shutdown_android_player":
            self.answer()
            caller = params.get("caller", [""])[0]
            log("shutdown(%s) -> %s" % (caller, json.dumps(LocalHandler.bridge.call("shutdown", [caller]))))
        else:
            self.answer()


def serve(port):
    try:
        ThreadingHTTPServer(("127.0.0.1", port), LocalHandler).serve_forever()
    except OSError as e:
        log("cannot serve 127.0.0.1:%d: %s" % (port, e))


def main():
    log("started with %s, AP_HOST=%s AP_PORT=%s" % (sys.argv[1:], os.environ.get("AP_HOST"), os.environ.get("AP_PORT")))
    LocalHandler.bridge = Bridge()
    for port in (9090, 9091):
        threading.Thread(target=serve, args=(port,), daemon=True).start()
    calls = os.environ.get("NETIC_CALLS")
    done = 0
    while True:
        if calls and os.path.exists(calls):
            with open(calls, encoding="utf-8") as f:
                lines = [line for line in f.read().splitlines() if line.strip()]
            for line in lines[done:]:
                call = json.loads(line)
                log("%s%s -> %s" % (call[0], call[1:], json.dumps(LocalHandler.bridge.call(call[0], call[1:]))))
            done = len(lines)
        time.sleep(0.5)


if __name__ == "__main__":
    main()
