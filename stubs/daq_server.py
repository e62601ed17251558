#!/usr/bin/env python3
"""Stand-in for the game's analytics server ("DAQ"), which can't be had here.

Listens on 127.0.0.1 at the port that src/main/AndroidManifest.xml's DAQUploadServerIP names, takes the
JSON events that SNNetUtil.uploadToServer posts, prints each as it arrives and answers with a short
reply: how many events it has received, and how many of this event's type.
"""
import collections
import json
import os
import re
from http.server import BaseHTTPRequestHandler, HTTPServer

MANIFEST = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "AndroidManifest.xml")
counts = collections.Counter()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        event = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        counts[event.get("type")] += 1
        print("event:", json.dumps(event, sort_keys=True), flush=True)
        reply = json.dumps({"received": sum(counts.values()), "of_type": counts[event.get("type")]}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    with open(MANIFEST, encoding="utf-8") as f:
        port = int(re.search(r'"DAQUploadServerIP"\s+android:value="127\.0\.0\.1:(\d+)"', f.read()).group(1))
    print("analytics server stand-in on 127.0.0.1:%d" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
