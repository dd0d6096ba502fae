#!/bin/bash
# Runs the teacher-PC stand-in (stubs/pc/PcStandIn.java) in a network namespace of its own, so that it
# does not share the phone's address: the app binds the very UDP ports it sends to.
#   stubs/pc/run-in-netns.sh <host name> <unique id> <password> <courseware folder> [upload folder]
# Needs root and iproute2. Makes the namespace pcstandin with a veth pair on 10.213.7.0/30: this side
# (the phone's, i.e. the app under Robolectric) gets 10.213.7.1, the stand-in 10.213.7.2. Nothing else is
# routed or sent to. stdin and stdout are the stand-in's; both the namespace and the veth pair are
# removed when it ends (end of stdin, or SIGTERM/SIGINT to this script).
NS=pcstandin
HOST_IF=pcsi-host
NS_IF=pcsi-pc
HOST_IP=10.213.7.1
NS_IP=10.213.7.2
HERE="$(cd "$(dirname "$0")" && pwd)"

cleanup() {
    ip netns del $NS 2>/dev/null
    ip link del $HOST_IF 2>/dev/null
}
stop() {
    [ -n "$pid" ] && kill $pid 2>/dev/null && wait $pid
    exit 0
}

cleanup
trap cleanup EXIT
trap stop TERM INT HUP
set -e
ip netns add $NS
ip link add $HOST_IF type veth peer name $NS_IF
ip link set $NS_IF netns $NS
ip addr add $HOST_IP/30 dev $HOST_IF
ip link set $HOST_IF up
ip netns exec $NS ip link set lo up
ip netns exec $NS ip addr add $NS_IP/30 dev $NS_IF
ip netns exec $NS ip link set $NS_IF up
set +e

ip netns exec $NS java "$HERE/PcStandIn.java" "$@" <&0 &
pid=$!
wait $pid
