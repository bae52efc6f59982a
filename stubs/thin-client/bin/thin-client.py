#!/usr/bin/env python3
# Stand-in for the thin client: it takes its client-link address, asks the plug-in's client-link
# handler for its join link, reaches the backend through that link, logs what it got, asks again
# now and then, and stays alive until stopped.
import os, socket, sys, time, urllib.parse, urllib.request

address, log_dir = sys.argv[1], sys.argv[2]
os.makedirs(log_dir, exist_ok=True)
log = open(os.path.join(log_dir, "thin-client.log"), "a", buffering=1)

def say(line):
    log.write(time.strftime("%Y-%m-%d %H:%M:%S ") + line + "\n")

parts = urllib.parse.urlsplit(address)
handler = urllib.parse.urlunsplit(("http", parts.netloc, parts.path, parts.query, ""))
say("started with " + address)
join_link = None
while True:
    try:
        with urllib.request.urlopen(handler, timeout=5) as reply:
            link = reply.read().decode()
    except Exception as e:
        say("client link refused: %s" % e)
        link = None
    if link and link != join_link:
        join_link = link
        say("join link: " + link)
        target = urllib.parse.urlsplit(link)
        try:
            with socket.create_connection((target.hostname, target.port), timeout=5) as backend:
                backend.settimeout(5)
                say("backend says: " + backend.recv(1024).decode().strip())
        except Exception as e:
            say("backend not reached: %s" % e)
    time.sleep(2)
