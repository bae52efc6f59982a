#!/usr/bin/env python3
# Stands in for the download site and the products feed on a loopback port: serves a folder as
# files and answers GET /products?code=XX[,YY] with the families of a feed file whose code matches.
# In the feed file "{base}" becomes this server's address; a size is that of the served file.
import functools, http.server, json, os, sys, urllib.parse

feed, www, port = sys.argv[1], sys.argv[2], int(sys.argv[3])
base = "http://127.0.0.1:%d" % port


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path != "/products":
            return super().do_GET()
        codes = ",".join(urllib.parse.parse_qs(url.query).get("code", [])).split(",")
        with open(feed) as f:
            families = [p for p in json.loads(f.read().replace("{base}", base)) if p["code"] in codes]
        for download in (d for p in families for r in p["releases"] for d in r["downloads"].values()):
            file = os.path.join(www, download["link"][len(base) + 1:])
            if download["link"].startswith(base + "/") and os.path.isfile(file):
                download["size"] = os.path.getsize(file)
        body = json.dumps(families).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


handler = functools.partial(Handler, directory=www)
http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
