"""Download routes of the iPlayer stand-in (called by stubs/iplayer_stub.py as
media.handle(handler, url, catalogue) for the URLs it does not serve itself).
Everything is computed from the catalogue entry of the pid; no media is shipped.

SD, the mobile route:
  GET  http://www.bbc.co.uk/mobile/iplayer/episode/<pid>      episode page holding identifier="<media id>";
                                                              for an episode with guidance, a form named
                                                              "guidanceprompt" instead
  POST the same URL, body form=guidanceprompt&isOver16=1      the episode page
  GET  http://www.bbc.co.uk/mediaselector/3/auth/iplayer_streaming_http_mp4/<media id>
                                                              <auth><token>..</token></auth>
  GET  http://download.iplayer.bbc.co.uk/iplayer_streaming_http_mp4/<media id>?token=<token>
       (User-Agent holding "CoreMedia", Range honoured)       `size` bytes of media_bytes(pid), paced
HD, an RTMP stream from nginx-rtmp (stubs/nginx-rtmp.conf, application iplayertok plays RTMP_DIR):
  GET  http://www.bbc.co.uk/iplayer/playlist/<pid>            <playlist><item identifier="<hd id>"/></playlist>
  GET  http://www.bbc.co.uk/mediaselector/4/mtis/stream/<hd id>
       writes RTMP_DIR/<pid>.flv (`hdSize` bytes) and answers <mediaSelection><media
       service="iplayer_streaming_h264_flv_hd" bitrate><connection application="iplayertok"
       server="localhost" identifier="<pid>" authString/></media></mediaSelection>
"""
import hashlib, html, os, re, struct, time
from urllib.parse import urlsplit, parse_qs

RTMP_DIR = "/tmp/idownload-rtmp"
RATE = 100000  # bytes a second of the SD media route
CHUNK = 8192


def media_id(pid):
    return "p" + hashlib.sha1(("media:" + pid).encode()).hexdigest()[:7]


def hd_id(pid):
    return "h" + hashlib.sha1(("hd:" + pid).encode()).hexdigest()[:7]


def token(pid):
    return hashlib.sha1(("token:" + pid).encode()).hexdigest()[:20]


def media_bytes(pid, start, end):
    """Bytes [start, end) of the SD media of pid: 32-byte SHA-256 blocks of "pid:n"."""
    out = bytearray()
    for n in range(start // 32, (end + 31) // 32):
        out += hashlib.sha256(("%s:%d" % (pid, n)).encode()).digest()
    return bytes(out[start - start // 32 * 32:end - start // 32 * 32])


def flv(pid, size):
    """A playable FLV of about `size` bytes: header, onMetaData, then interleaved video (H.263)
    and audio (MP3) tags every 40 ms with payloads from media_bytes."""
    def tag(kind, ts, data):
        head = struct.pack(">B", kind) + len(data).to_bytes(3, "big") + (ts & 0xFFFFFF).to_bytes(3, "big") \
            + bytes([ts >> 24 & 0xFF]) + b"\0\0\0"
        return head + data + struct.pack(">I", 11 + len(data))
    payload = 1000
    count = max(2, (size - 13 - 60) // (15 + payload)) // 2 * 2
    duration = (count // 2 - 1) * 0.04
    meta = b"\x02" + struct.pack(">H", 10) + b"onMetaData" + b"\x08" + struct.pack(">I", 1) \
        + struct.pack(">H", 8) + b"duration" + b"\x00" + struct.pack(">d", duration) + b"\0\0\x09"
    out = [b"FLV\x01\x05" + struct.pack(">I", 9) + b"\0\0\0\0", tag(18, 0, meta)]
    body = media_bytes(pid, 0, count * payload)
    for i in range(count):
        ts = i // 2 * 40
        data = body[i * payload:(i + 1) * payload]
        if i % 2 == 0:
            out.append(tag(9, ts, bytes([0x12 if i % 50 == 0 else 0x22]) + data[1:]))
        else:
            out.append(tag(8, ts, b"\x2f" + data[1:]))
    return b"".join(out)


def reply(handler, status, ctype, body, headers=()):
    handler.send_response(status)
    handler.send_header("Content-Type", ctype)
    handler.send_header("Content-Length", str(len(body)))
    for k, v in headers:
        handler.send_header(k, v)
    handler.end_headers()
    if handler.command != "HEAD":
        handler.wfile.write(body)
    return True


def page(e, guidance):
    title = html.escape(e["title"])
    if guidance:
        body = ('<form name="guidanceprompt" method="post"><p>This programme contains content that may be'
                ' unsuitable for younger viewers.</p><input type="hidden" name="form" value="guidanceprompt"/>'
                '<label><input type="checkbox" name="isOver16" value="1"/> I am 16 or over</label>'
                '<input type="submit" value="Continue"/></form>')
    else:
        body = ('<p>%s</p><div class="player" identifier="%s"></div>'
                % (html.escape(e["description"]), media_id(e["pid"])))
    return ("<html><head><title>%s</title></head><body><h1>%s</h1>%s</body></html>"
            % (title, title, body)).encode("utf-8")


def send_media(handler, e):
    size = e["size"]
    start, end, status = 0, size, 200
    rng = re.match(r"bytes=(\d*)-(\d*)$", handler.headers.get("Range", ""))
    if rng and rng.group(1):
        start = int(rng.group(1))
        end = min(size, int(rng.group(2)) + 1) if rng.group(2) else size
        if start >= size:
            return reply(handler, 416, "text/plain", b"", [("Content-Range", "bytes */%d" % size)])
        status = 206
    handler.send_response(status)
    handler.send_header("Content-Type", "video/mp4")
    handler.send_header("Content-Length", str(end - start))
    if status == 206:
        handler.send_header("Content-Range", "bytes %d-%d/%d" % (start, end - 1, size))
    handler.end_headers()
    if handler.command == "HEAD":
        return True
    handler.close_connection = True
    try:
        for pos in range(start, end, CHUNK):
            handler.wfile.write(media_bytes(e["pid"], pos, min(end, pos + CHUNK)))
            handler.wfile.flush()
            time.sleep(min(CHUNK, end - pos) / RATE)
    except (BrokenPipeError, ConnectionResetError):
        pass
    return True


def handle(handler, url, catalogue):
    parts = urlsplit(url)
    path = [p for p in parts.path.split("/") if p]
    eps = catalogue["episodes"]
    if parts.hostname == "www.bbc.co.uk" and path[:3] == ["mobile", "iplayer", "episode"] and len(path) == 4:
        found = [e for e in eps if e["pid"] == path[3]]
        if not found:
            return False
        form = {}
        if handler.command == "POST":
            length = int(handler.headers.get("Content-Length", 0))
            form = parse_qs(handler.rfile.read(length).decode("utf-8"))
        over16 = form.get("form") == ["guidanceprompt"] and form.get("isOver16") == ["1"]
        return reply(handler, 200, "text/html; charset=utf-8", page(found[0], found[0]["guidance"] and not over16))
    if parts.hostname == "www.bbc.co.uk" and path[:4] == ["mediaselector", "3", "auth", "iplayer_streaming_http_mp4"]:
        found = [e for e in eps if len(path) == 5 and media_id(e["pid"]) == path[4]]
        if not found:
            return False
        return reply(handler, 200, "text/xml", ("<auth><token>%s</token></auth>" % token(found[0]["pid"])).encode())
    if parts.hostname == "download.iplayer.bbc.co.uk" and path[:1] == ["iplayer_streaming_http_mp4"]:
        found = [e for e in eps if len(path) == 2 and media_id(e["pid"]) == path[1]]
        if not found:
            return False
        if (parse_qs(parts.query).get("token") != [token(found[0]["pid"])]
                or "CoreMedia" not in handler.headers.get("User-Agent", "")):
            return reply(handler, 403, "text/plain", b"Forbidden\n")
        return send_media(handler, found[0])
    if parts.hostname == "www.bbc.co.uk" and path[:2] == ["iplayer", "playlist"] and len(path) == 3:
        found = [e for e in eps if e["pid"] == path[2] and e.get("hd")]
        if not found:
            return False
        return reply(handler, 200, "text/xml",
                     ('<playlist><item identifier="%s"/></playlist>' % hd_id(found[0]["pid"])).encode())
    if parts.hostname == "www.bbc.co.uk" and path[:4] == ["mediaselector", "4", "mtis", "stream"]:
        found = [e for e in eps if len(path) == 5 and e.get("hd") and hd_id(e["pid"]) == path[4]]
        if not found:
            return False
        pid = found[0]["pid"]
        data = flv(pid, found[0]["hdSize"])
        target = os.path.join(RTMP_DIR, pid + ".flv")
        if not os.path.exists(target) or os.path.getsize(target) != len(data):
            os.makedirs(RTMP_DIR, exist_ok=True)
            with open(target + ".tmp", "wb") as f:
                f.write(data)
            os.replace(target + ".tmp", target)
        return reply(handler, 200, "text/xml", (
            '<mediaSelection><media kind="video" service="iplayer_streaming_h264_flv_hd" bitrate="3200">'
            '<connection application="iplayertok" server="localhost" identifier="%s" authString="auth=%s"/>'
            '</media></mediaSelection>' % (pid, token(pid))).encode())
    return False
