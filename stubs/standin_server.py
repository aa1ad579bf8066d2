#!/usr/bin/env python3
"""Stand-in for the servers the app calls, which this machine cannot reach: the LLM (llm.example,
an OpenAI-compatible chat-completions API), Open-Meteo (api.open-meteo.com, archive-api.open-meteo.com)
and the update host (app-updates.example). One HTTPS server on 127.0.0.1 that answers by Host header.

usage: standin_server.py PORT CERT KEY
STANDIN_LLM_MODELS: comma-separated model ids the LLM lists and answers with
(default "heartlog-vision,heartlog-vision-backup"; leave one or both out to see the backup or
unavailable state). Photos are read by Debian's tesseract OCR.
"""
import base64
import datetime
import http.server
import json
import math
import os
import re
import ssl
import subprocess
import sys
import tempfile
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
MODELS = [m for m in os.environ.get("STANDIN_LLM_MODELS", "heartlog-vision,heartlog-vision-backup").split(",") if m]


def read_tonometer(data_url):
    """The first three numbers tesseract reads on the photo: upper, lower, pulse."""
    image = base64.b64decode(data_url.split(",", 1)[1])
    with tempfile.NamedTemporaryFile(suffix=".jpg") as f:
        f.write(image)
        f.flush()
        text = subprocess.run(["tesseract", f.name, "stdout", "--psm", "6"],
                              capture_output=True, text=True).stdout
    numbers = [int(n) for n in re.findall(r"\d{2,3}", text)]
    if len(numbers) < 3:
        return "Не удалось прочитать показания на фото."
    return json.dumps({"systolic": numbers[0], "diastolic": numbers[1], "pulse": numbers[2]})


def comment(prompt):
    """A short comment computed from the readings that the analysis prompt carries."""
    readings = json.loads(prompt[prompt.index("["):])
    label = re.search(r"«(.*?)»", prompt)
    count = len(readings)
    systolic = sum(r["systolic"] for r in readings) / count
    diastolic = sum(r["diastolic"] for r in readings) / count
    pulse = sum(r["pulse"] for r in readings) / count
    top = max(readings, key=lambda r: r["systolic"])
    text = (f"За период «{label.group(1) if label else ''}» измерений: {count}. "
            f"Среднее давление {systolic:.0f}/{diastolic:.0f}, средний пульс {pulse:.0f}. "
            f"Самое высокое: {top['systolic']}/{top['diastolic']}")
    if top.get("weatherDescription"):
        text += f", погода тогда: {top['weatherDescription'].lower()}"
    return text + "."


def chat(body):
    if body.get("model") not in MODELS:
        return 404, {"error": {"message": "model not found"}}
    content = body["messages"][-1]["content"]
    if isinstance(content, list):
        image = next(p["image_url"]["url"] for p in content if p.get("type") == "image_url")
        answer = read_tonometer(image)
    else:
        answer = comment(content)
    return 200, {"choices": [{"index": 0, "message": {"role": "assistant", "content": answer}}]}


def weather(query, archive):
    """Hourly values for each hour of start_date in UTC, computed from the place and the hour."""
    lat = float(query["latitude"][0])
    lon = float(query["longitude"][0])
    day = datetime.date.fromisoformat(query["start_date"][0])
    start = int(datetime.datetime(day.year, day.month, day.day, tzinfo=datetime.timezone.utc).timestamp())
    hours = range(24)
    if not archive and (datetime.date.today() - day).days > 5:
        hours = range(0)
    wave = [math.sin((h - 9) / 24 * 2 * math.pi) for h in hours]
    return 200, {"latitude": lat, "longitude": lon, "hourly": {
        "time": [start + h * 3600 for h in hours],
        "weather_code": [[0, 1, 2, 3, 61][(int(abs(lat + lon)) + h // 6) % 5] for h in hours],
        "temperature_2m": [round(25 - abs(lat) / 3 + 6 * w, 1) for w in wave],
        "relative_humidity_2m": [round(60 - 20 * w) for w in wave],
        "surface_pressure": [round(1013 - abs(lon) / 10 + 3 * w, 1) for w in wave],
        "precipitation": [0.4 if (h // 6) % 5 == 4 else 0.0 for h in hours],
        "wind_speed_10m": [round(5 + abs(lat - lon) % 10 + 2 * w, 1) for w in wave],
        "cloud_cover": [(h * 7 + int(abs(lat))) % 101 for h in hours],
    }}


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urllib.parse.urlsplit(self.path)
        if host == "llm.example" and url.path == "/v1/models":
            self.answer(200, {"object": "list", "data": [{"id": m, "object": "model"} for m in MODELS]})
        elif host == "api.open-meteo.com" and url.path == "/v1/forecast":
            self.answer(*weather(urllib.parse.parse_qs(url.query), archive=False))
        elif host == "archive-api.open-meteo.com" and url.path == "/v1/archive":
            self.answer(*weather(urllib.parse.parse_qs(url.query), archive=True))
        elif host == "app-updates.example" and url.path == "/version.json":
            with open(os.path.join(HERE, "version.json"), encoding="utf-8") as f:
                self.answer(200, json.load(f))
        else:
            self.answer(404, {"error": "not found"})

    def do_POST(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if host == "llm.example" and self.path == "/v1/chat/completions":
            self.answer(*chat(body))
        else:
            self.answer(404, {"error": "not found"})

    def log_message(self, fmt, *args):
        sys.stderr.write("stand-in: %s %s\n" % (self.headers.get("Host"), fmt % args))


if __name__ == "__main__":
    port, cert, key = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-in servers on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
