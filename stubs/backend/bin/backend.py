#!/usr/bin/env python3
# Stands in for the remote IDE backend: `run` listens on a loopback port for one project until
# killed; `status` prints the status JSON for that project. Called by remote-dev-server.sh.
import fcntl, json, os, secrets, signal, socket, sys, time

cmd, ide, project = sys.argv[1:4]
info = json.load(open(os.path.join(ide, "product-info.json")))
code, build = info["productCode"], info["buildNumber"]
# The per-project system dir, laid out as the plug-in expects (RemotePaths.kt).
sysdir = os.path.join(os.environ["HOME"], ".cache/JetBrains/RemoteDev-" + code, project.replace("/", "_"))
state_file = os.path.join(sysdir, "backend.json")


def live_state():
    try:
        state = json.load(open(state_file))
        os.kill(state["pid"], 0)
        with open("/proc/%d/cmdline" % state["pid"], "rb") as f:
            if b"backend.py" not in f.read():
                return None
    except (OSError, ValueError, KeyError):
        return None
    return state if state["idePath"] == ide else None


def status():
    state = live_state()
    projects = [] if state is None else [{
        "projectPath": project,
        "joinLink": "tcp://127.0.0.1:%d#jt=%s&p=%s&cb=%s" % (state["port"], state["token"], code, build)}]
    print(json.dumps({
        "appPid": state["pid"] if state else 0, "appVersion": code + "-" + build,
        "runtimeVersion": "17.0.3", "unattendedMode": True, "idePath": ide, "clientBuild": build,
        "customizationSafePlatformCode": None, "projects": projects}))


def run():
    os.makedirs(os.path.join(sysdir, "log"), exist_ok=True)
    log = open(os.path.join(sysdir, "log", "idea.log"), "a", buffering=1)
    say = lambda line: log.write(time.strftime("%Y-%m-%d %H:%M:%S ") + line + "\n")
    lock = open(os.path.join(sysdir, "backend.lock"), "a")
    try:
        fcntl.flock(lock, fcntl.LOCK_EX | fcntl.LOCK_NB)
    except BlockingIOError:
        print("a backend for %s is already running" % project, file=sys.stderr)
        say("refused to start: a backend for %s is already running" % project)
        sys.exit(1)
    server = socket.create_server(("127.0.0.1", 0))
    port, token = server.getsockname()[1], secrets.token_hex(16)
    with open(state_file + ".tmp", "w") as f:
        json.dump({"pid": os.getpid(), "port": port, "token": token, "idePath": ide}, f)
    os.replace(state_file + ".tmp", state_file)

    def stop(signum, frame):
        say("stopped by signal %d" % signum)
        os.remove(state_file)
        sys.exit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    signal.signal(signal.SIGHUP, signal.SIG_IGN)
    say("backend %s-%s started for %s from %s on 127.0.0.1:%d, pid %d" % (code, build, project, ide, port, os.getpid()))
    try:
        print("backend %s-%s serving %s on 127.0.0.1:%d" % (code, build, project, port), flush=True)
    except OSError:
        pass
    while True:
        conn, addr = server.accept()
        say("connection from %s:%d" % addr)
        with conn:
            conn.sendall(("backend %s-%s serving %s\n" % (code, build, project)).encode())


run() if cmd == "run" else status()
