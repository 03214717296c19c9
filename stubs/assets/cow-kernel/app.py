"""Stand-in for the PriteMex kernel server, packed as the app's assets (cow-kernel/).

The real kernel is a separate server program; this one only serves its endpoint the way the app
starts it: HTTP on 127.0.0.1:$COW_WEB_PORT, answering only requests that carry $WEB_PASSWORD as a
bearer token. It answers with the environment the app gave it.
"""
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.headers.get("Authorization") != "Bearer " + os.environ["WEB_PASSWORD"]:
            self.send_response(401)
            self.end_headers()
            return
        body = json.dumps({
            "deployment": os.environ.get("COW_DEPLOYMENT", ""),
            "lang": os.environ.get("COW_LANG", ""),
            "data_dir": os.environ.get("COW_DATA_DIR", ""),
            "cwd": os.getcwd(),
        }).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def run():
    """Serves until the process ends."""
    ThreadingHTTPServer(("127.0.0.1", int(os.environ["COW_WEB_PORT"])), Handler).serve_forever()
