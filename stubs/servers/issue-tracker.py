#!/usr/bin/env python3
# Stand-in for the issue tracker of the automatic error reporting (the ticket-creation call of a JIRA REST API),
# on this machine only.
# Usage: issue-tracker.py PORT FOLDER
# POST /rest/api/2/issue with {"fields": {"project": {"key": P}, "summary": S, ...}} stores the ticket as FOLDER/P-N.json
# (N counts the tickets of project P) and answers 201 {"id": "N", "key": "P-N", "self": <URL of the ticket>}.
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

ISSUE_PATH = "/rest/api/2/issue"


class Tracker(BaseHTTPRequestHandler):

    def do_POST(self):
        if self.path.rstrip("/") != ISSUE_PATH:
            return self.answer(404, {"errorMessages": ["No resource " + self.path]})
        try:
            fields = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))["fields"]
            project = fields["project"]["key"]
            fields["summary"]
        except (ValueError, KeyError, TypeError) as e:
            return self.answer(400, {"errorMessages": ["Not an issue: %r" % e]})
        number = len([f for f in os.listdir(FOLDER) if f.startswith(project + "-")]) + 1
        key = "%s-%d" % (project, number)
        with open(os.path.join(FOLDER, key + ".json"), "w") as ticket:
            json.dump({"key": key, "fields": fields}, ticket, indent=2)
        self.answer(201, {"id": str(number), "key": key, "self": "http://localhost:%d%s/%s" % (PORT, ISSUE_PATH, key)})

    def answer(self, code, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit("usage: issue-tracker.py PORT FOLDER")
    PORT, FOLDER = int(sys.argv[1]), sys.argv[2]
    os.makedirs(FOLDER, exist_ok=True)
    HTTPServer(("127.0.0.1", PORT), Tracker).serve_forever()
