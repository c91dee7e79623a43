#!/bin/bash
# Stand-in for the dealer's media server (not the real one), run inside a network namespace.
# The app's upload client refuses loopback and private addresses, so the media host gets 198.18.0.2
# in namespace aftersales-media, reached over a veth pair whose host side is 198.18.0.1/30.
#   CP=<class path with standin classes and gson> media-netns.sh up STOREDIR   # prints http://198.18.0.2:8080/
#   media-netns.sh down                                                        # stops it, removes namespace and veth
# Needs root and iproute2. JAVA may name the java binary (default: java on PATH).
set -e
NS=aftersales-media
HOST_IF=asm-host
NS_IF=asm-ns
ADDR=198.18.0.2
PORT=8080
PIDFILE=/run/aftersales-media.pid

case "$1" in
up)
    STORE="$2"
    if [ -z "$STORE" ] || [ -z "$CP" ]; then
        echo "usage: CP=<classpath> $0 up STOREDIR" >&2
        exit 2
    fi
    "$0" down >/dev/null 2>&1 || true
    mkdir -p "$STORE"
    STORE=$(cd "$STORE" && pwd)
    ip netns add $NS
    ip link add $HOST_IF type veth peer name $NS_IF
    ip link set $NS_IF netns $NS
    ip addr add 198.18.0.1/30 dev $HOST_IF
    ip link set $HOST_IF up
    ip netns exec $NS ip addr add $ADDR/30 dev $NS_IF
    ip netns exec $NS ip link set $NS_IF up
    ip netns exec $NS ip link set lo up
    nohup ip netns exec $NS "${JAVA:-java}" -cp "$CP" standin.MediaHost $ADDR $PORT "$STORE" >"$STORE/mediahost.log" 2>&1 &
    echo $! > $PIDFILE
    for i in $(seq 1 150); do
        if (exec 3<>/dev/tcp/$ADDR/$PORT) 2>/dev/null; then
            echo "http://$ADDR:$PORT/"
            exit 0
        fi
        if ! kill -0 "$(cat $PIDFILE)" 2>/dev/null; then break; fi
        sleep 0.2
    done
    echo "media host did not start; see $STORE/mediahost.log" >&2
    cat "$STORE/mediahost.log" >&2 || true
    "$0" down >/dev/null 2>&1 || true
    exit 1
    ;;
down)
    if [ -f $PIDFILE ]; then
        PID=$(cat $PIDFILE)
        kill "$PID" 2>/dev/null || true
        for i in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
        rm -f $PIDFILE
    fi
    if ip netns list | grep -qw $NS; then
        for p in $(ip netns pids $NS); do kill "$p" 2>/dev/null || true; done
        ip netns del $NS
    fi
    ip link del $HOST_IF 2>/dev/null || true
    ;;
*)
    echo "usage: $0 up STOREDIR | down" >&2
    exit 2
    ;;
esac
