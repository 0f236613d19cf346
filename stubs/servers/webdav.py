#!/usr/bin/env python3
# Stand-in for the documentation web server of the lab (WebDAV), to which the plug-in uploads the HTML documentation of
# the classes (LabReleaseManager.upload2Server: DELETE, then PUT, with HTTP Basic authentication).
# Listens on localhost only. PUT stores the body under FOLDER at the path of the request, DELETE removes that file.
# usage: webdav.py PORT FOLDER
import base64
import http.server
import os
import sys
import urllib.parse

PORT, ROOT = int(sys.argv[1]), os.path.abspath(sys.argv[2])


class Handler(http.server.BaseHTTPRequestHandler):

    def target(self):
        path = os.path.normpath(urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)).lstrip("/")
        return None if path.startswith("..") else os.path.join(ROOT, path)

    def answer(self, status):
        user = base64.b64decode(self.headers.get("Authorization", "")[6:]).decode().split(":")[0]
        self.log_message("Authorization user %s", user)
        self.send_response(status)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def do_PUT(self):
        target = self.target()
        if target is None:
            return self.answer(403)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        existed = os.path.isfile(target)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as f:
            f.write(body)
        self.answer(204 if existed else 201)

    def do_DELETE(self):
        self.rfile.read(int(self.headers.get("Content-Length", 0)))
        target = self.target()
        if target is None or not os.path.isfile(target):
            return self.answer(404)
        os.remove(target)
        self.answer(204)


os.makedirs(ROOT, exist_ok=True)
http.server.ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
