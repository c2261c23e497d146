#!/usr/bin/env python3
"""Stand-in for the BBC iPlayer feeds (feeds.bbc.co.uk/iplayer/...) that the program reads its
catalogue from: a small HTTP proxy-style server (the program reaches it through its proxy setting,
so requests carry absolute URLs). Every reply is computed from the catalogue data file.

    python3 stubs/iplayer_stub.py [--port 8118] [--catalogue stubs/catalogue.json]

Catalogue (JSON, re-read when its modification time changes):
  channels   [{id, title, type: "tv"|"radio"}]
  categories [{id, title, children: [{id, title}]}]
  series     [{id, title}]
  episodes   [{pid (b00xxxxx), title, seriesId ("" if none), channel, categories: [category and
              sub-category ids], date "yyyy-MM-ddTHH:mm:ssZ", duration (s), description,
              size (bytes of the SD file), guidance (bool), hd (bool), hdSize (bytes, when hd)}]

Feeds (XML, under http://feeds.bbc.co.uk/iplayer/):
  tv/list, radio/list            <channels><channel id title type url><series id title/>..
  categories/list                <categories><category id title><category id title/>..
  <channel>/list                 <episodes><episode .../>.. of that channel
  programme_set[/<cat>][?channel=<id>]   episodes of a category (and channel)
  popular/<type>                 the 5 newest episodes of that type
  highlights/<type>/             the newest episode of each channel of that type
  episode/<pid>                  <episode pid title seriesId seriesTitle channel date duration
                                 guidance hd size hdSize thumbnail><description/></episode>
  series/<id>                    <series id title><episode/>..</series>
  images/<pid>.jpg               a blank placeholder JPEG
Any other URL goes to media.handle(handler, url, catalogue) from stubs/media.py when that module
exists (the download routes); else 404. One log line per request goes to stdout.
"""
import argparse, base64, importlib.util, json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
import xml.etree.ElementTree as ET

sys.dont_write_bytecode = True  # no __pycache__ beside media.py
HERE = os.path.dirname(os.path.abspath(__file__))
FEEDS = "http://feeds.bbc.co.uk/iplayer/"
BLANK_JPEG = base64.b64decode(
    "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcp"
    "LDAxNDQ0Hyc5PTgyPC4zNDL/wAALCAAJABABAREA/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgED"
    "AwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RF"
    "RkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJ"
    "ytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/9oACAEBAAA/ACiiiv/Z")
lock = threading.Lock()
state = {"path": None, "mtime": None, "cat": None, "media": None, "media_mtime": None}


def catalogue():
    with lock:
        mtime = os.path.getmtime(state["path"])
        if mtime != state["mtime"]:
            try:
                with open(state["path"], encoding="utf-8") as f:
                    state["cat"] = json.load(f)
                state["mtime"] = mtime
            except ValueError:  # half written: keep the last one, read it again on the next request
                if state["cat"] is None:
                    raise
        return state["cat"]


def media_module():
    """stubs/media.py (written for the download routes), loaded again when it changes; None if absent."""
    path = os.path.join(HERE, "media.py")
    if not os.path.exists(path):
        return None
    with lock:
        if os.path.getmtime(path) != state["media_mtime"]:
            spec = importlib.util.spec_from_file_location("media", path)
            module = importlib.util.module_from_spec(spec)
            spec.loader.exec_module(module)
            state["media"], state["media_mtime"] = module, os.path.getmtime(path)
        return state["media"]


def episode_el(cat, e):
    series = {s["id"]: s["title"] for s in cat["series"]}
    el = ET.Element("episode", pid=e["pid"], title=e["title"], seriesId=e["seriesId"],
                    seriesTitle=series.get(e["seriesId"], ""), channel=e["channel"], date=e["date"],
                    duration=str(e["duration"]), guidance=str(e["guidance"]).lower(),
                    hd=str(e["hd"]).lower(), size=str(e["size"]), hdSize=str(e.get("hdSize", 0)),
                    thumbnail=FEEDS + "images/" + e["pid"] + ".jpg")
    ET.SubElement(el, "description").text = e["description"]
    return el


def episodes_el(cat, eps):
    root = ET.Element("episodes")
    root.extend(episode_el(cat, e) for e in eps)
    return root


def newest(eps):
    return sorted(eps, key=lambda e: e["date"], reverse=True)


def feed(cat, path, query):
    """The XML element answering a feed path (after /iplayer/), or None when there is none."""
    parts = [p for p in path.split("/") if p]
    eps = cat["episodes"]
    channels = {c["id"]: c for c in cat["channels"]}
    types = {c["type"] for c in cat["channels"]}
    if len(parts) == 2 and parts[1] == "list" and parts[0] in types:
        root = ET.Element("channels")
        for c in cat["channels"]:
            if c["type"] == parts[0]:
                ch = ET.SubElement(root, "channel", id=c["id"], title=c["title"], type=c["type"],
                                   url=FEEDS + c["id"] + "/list")
                ids = {e["seriesId"] for e in eps if e["channel"] == c["id"]}
                for s in cat["series"]:
                    if s["id"] in ids:
                        ET.SubElement(ch, "series", id=s["id"], title=s["title"])
        return root
    if parts == ["categories", "list"]:
        root = ET.Element("categories")
        for c in cat["categories"]:
            el = ET.SubElement(root, "category", id=c["id"], title=c["title"])
            for s in c.get("children", []):
                ET.SubElement(el, "category", id=s["id"], title=s["title"])
        return root
    if len(parts) == 2 and parts[1] == "list" and parts[0] in channels:
        return episodes_el(cat, newest(e for e in eps if e["channel"] == parts[0]))
    if parts and parts[0] == "programme_set" and len(parts) <= 2:
        ids = {c["id"] for c in cat["categories"]} | {s["id"] for c in cat["categories"] for s in c.get("children", [])}
        channel = query.get("channel", [""])[0]
        if (len(parts) == 2 and parts[1] not in ids) or (channel and channel not in channels):
            return None
        return episodes_el(cat, newest(e for e in eps if (len(parts) == 1 or parts[1] in e["categories"])
                                       and (not channel or e["channel"] == channel)))
    if len(parts) == 2 and parts[0] in ("popular", "highlights") and parts[1] in types:
        typed = newest(e for e in eps if channels.get(e["channel"], {}).get("type") == parts[1])
        if parts[0] == "popular":
            return episodes_el(cat, typed[:5])
        return episodes_el(cat, [next(e for e in typed if e["channel"] == c) for c in channels
                                 if any(e["channel"] == c for e in typed)])
    if len(parts) == 2 and parts[0] == "episode":
        found = [e for e in eps if e["pid"] == parts[1]]
        return episode_el(cat, found[0]) if found else None
    if len(parts) == 2 and parts[0] == "series":
        found = [s for s in cat["series"] if s["id"] == parts[1]]
        if not found:
            return None
        root = ET.Element("series", id=found[0]["id"], title=found[0]["title"])
        root.extend(episode_el(cat, e) for e in newest(e for e in eps if e["seriesId"] == parts[1]))
        return root
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, ctype, body):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def dispatch(self):
        url = self.path if "://" in self.path else "http://" + self.headers.get("Host", "") + self.path
        print(self.command, url, flush=True)
        parts = urlsplit(url)
        cat = catalogue()
        if parts.hostname == "feeds.bbc.co.uk" and parts.path.startswith("/iplayer/"):
            path = parts.path[len("/iplayer/"):]
            if path.startswith("images/") and path.endswith(".jpg"):
                if any(e["pid"] == path[7:-4] for e in cat["episodes"]):
                    return self.reply(200, "image/jpeg", BLANK_JPEG)
            else:
                el = feed(cat, path, parse_qs(parts.query))
                if el is not None:
                    return self.reply(200, "text/xml; charset=utf-8", ET.tostring(el, encoding="utf-8"))
        media = media_module()
        if media is not None and media.handle(self, url, cat):
            return
        self.reply(404, "text/plain", b"Not found\n")

    do_GET = do_POST = do_HEAD = dispatch


def main():
    ap = argparse.ArgumentParser(description="iPlayer feeds stand-in")
    ap.add_argument("--port", type=int, default=8118)
    ap.add_argument("--catalogue", default=os.path.join(HERE, "catalogue.json"))
    args = ap.parse_args()
    state["path"] = os.path.abspath(args.catalogue)
    catalogue()
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    print("iPlayer stand-in on port %d, catalogue %s" % (args.port, state["path"]), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
