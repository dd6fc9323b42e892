#!/usr/bin/env python3
"""Stub server for the route planner's web services (a stand-in, not the real services).

Answers on 127.0.0.1 what the app's tasks ask for, computed from the request and the made-up
places in places.json: place text search, reverse geocoding, Google-style directions,
HERE-style routing (straight legs between the given points), and the sync server of panel
layouts (/synclayout) and places (/syncplace), which keeps each user's rows in memory.

Usage: python3 stubs/server.py [port]   (port 0 picks a free one; the port is printed)
"""
import json, math, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

PLACES = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "places.json")))
SPEED_KMH = {"driving": 50, "car": 50, "bicycling": 15, "bicycle": 15, "walking": 5, "pedestrian": 5}
SYNC_KEYS = {"/synclayout": "mylayouts", "/syncplace": "myplaces"}
STORE = {}  # (path, user) -> {fingerprint: row}
NEXT_ID = [1]


def distance_m(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))


def latlng(text):
    lat, lng = text.split(",")
    return float(lat), float(lng)


def nearest(point):
    return min(PLACES, key=lambda p: distance_m(point, (p["lat"], p["lng"])))


def label(point):
    """The name of a known place within 200 m of the point, else empty."""
    p = nearest(point)
    return p["name"] if distance_m(point, (p["lat"], p["lng"])) < 200 else ""


def dist_text(m):
    return "%d m" % round(m) if m < 1000 else "%.1f km" % (m / 1000)


def time_text(s):
    mins = max(1, round(s / 60))
    return "%d mins" % mins if mins < 60 else "%d hours %d mins" % divmod(mins, 60)


def bearing(a, b):
    y = math.sin(math.radians(b[1] - a[1])) * math.cos(math.radians(b[0]))
    x = math.cos(math.radians(a[0])) * math.sin(math.radians(b[0])) - \
        math.sin(math.radians(a[0])) * math.cos(math.radians(b[0])) * math.cos(math.radians(b[1] - a[1]))
    dirs = ["north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"]
    return dirs[round((math.degrees(math.atan2(y, x)) % 360) / 45) % 8]


def encode_poly(points):
    """Google's encoded polyline format."""
    out, prev = [], (0, 0)
    for lat, lng in points:
        cur = (round(lat * 1e5), round(lng * 1e5))
        for d in (cur[0] - prev[0], cur[1] - prev[1]):
            v = ~(d << 1) if d < 0 else d << 1
            while v >= 0x20:
                out.append(chr((0x20 | (v & 0x1f)) + 63))
                v >>= 5
            out.append(chr(v + 63))
        prev = cur
    return "".join(out)


def line(a, b, n=4):
    return [(a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n) for i in range(n + 1)]


def text_search(q):
    query = q["query"][0].lower()
    found = [p for p in PLACES if query in p["name"].lower()]
    if "location" in q:
        here = latlng(q["location"][0])
        found.sort(key=lambda p: distance_m(here, (p["lat"], p["lng"])))
    results = [{"name": p["name"], "formatted_address": p["address"],
                "geometry": {"location": {"lat": p["lat"], "lng": p["lng"]}}} for p in found]
    return {"status": "OK" if results else "ZERO_RESULTS", "results": results}


def geocode(q):
    p = nearest(latlng(q["latlng"][0]))
    return {"status": "OK", "results": [{"formatted_address": p["address"]}]}


def directions(q):
    speed = SPEED_KMH[q.get("mode", ["driving"])[0]] / 3.6
    stops = [latlng(q["origin"][0])]
    if "waypoints" in q:
        stops += [latlng(w) for w in q["waypoints"][0].split("|")]
    stops.append(latlng(q["destination"][0]))
    legs = []
    for a, b in zip(stops, stops[1:]):
        m = distance_m(a, b)
        legs.append({"distance": {"text": dist_text(m), "value": round(m)},
                     "duration": {"text": time_text(m / speed), "value": round(m / speed)},
                     "start_location": {"lat": a[0], "lng": a[1]},
                     "end_location": {"lat": b[0], "lng": b[1]},
                     "steps": [{"html_instructions": "Head " + bearing(a, b),
                                "distance": {"text": dist_text(m), "value": round(m)},
                                "polyline": {"points": encode_poly(line(a, b))}}]})
    return {"status": "OK", "routes": [{"summary": "straight line", "legs": legs,
                                        "overview_polyline": {"points": encode_poly(stops)}}]}


def here_route(q):
    a, b = (latlng(q[k][0].split("!", 1)[1]) for k in ("waypoint0", "waypoint1"))
    speed = SPEED_KMH[q.get("mode", ["fastest;car"])[0].split(";")[1]] / 3.6
    m = distance_m(a, b)
    to = label(b)
    maneuvers = [
        {"instruction": "Head %s for %s." % (bearing(a, b), dist_text(m)), "length": round(m),
         "travelTime": round(m / speed), "position": {"latitude": a[0], "longitude": a[1]}},
        {"instruction": "Arrive at %s." % (to or "your destination"), "length": 0, "travelTime": 0,
         "position": {"latitude": b[0], "longitude": b[1]}}]
    return {"response": {"route": [{
        "waypoint": [{"label": label(a)}, {"label": to}],
        "leg": [{"length": round(m), "travelTime": round(m / speed), "maneuver": maneuvers}],
        "shape": ["%f,%f" % p for p in line(a, b)],
        "summary": {"distance": round(m), "travelTime": round(m / speed),
                    "text": "The trip takes %s over %s." % (time_text(m / speed), dist_text(m))}}]}}


def sync(path, table):
    """Applies new/modified/killed rows (by fingerprint) and returns all of the user's rows."""
    key = SYNC_KEYS[path]
    rows = STORE.setdefault((path, table["user"]), {})
    for item in table.get(key, []):
        state, fp = item.pop("sync_state"), item["fingerprint"]
        if state == "killed":
            rows.pop(fp, None)
        else:
            item["id"] = rows[fp]["id"] if fp in rows else NEXT_ID[0]
            NEXT_ID[0] += fp not in rows
            rows[fp] = item
    return {key: list(rows.values())}


GETS = {"/maps/api/place/textsearch/json": text_search, "/maps/api/geocode/json": geocode,
        "/maps/api/directions/json": directions, "/routing/7.2/calculateroute.json": here_route}


class Handler(BaseHTTPRequestHandler):
    def answer(self, make):
        try:
            code, body = 200, make()
        except (KeyError, ValueError, IndexError) as e:
            code, body = 400, {"error": repr(e)}
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        if url.path in SYNC_KEYS:
            self.answer(lambda: sync(url.path, {"user": q["user"][0]}))
        elif url.path in GETS:
            self.answer(lambda: GETS[url.path](q))
        else:
            self.send_error(404)

    def do_POST(self):
        url = urlparse(self.path)
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        if url.path in SYNC_KEYS:
            self.answer(lambda: sync(url.path, json.loads(form["synctable"][0])))
        else:
            self.send_error(404)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()
