#!/usr/bin/env bash
# Test host for the router stand-in (stubs/RouterStandIn.kt): runs COMMAND with a network namespace
# "nex5router" joined to this machine by a veth pair on a private /30 (10.46.0.1 here, 10.46.0.2
# inside), so the router's Wi-Fi gateway is a private address that only this run reaches.
# The tests start the stand-in inside it. Needs root and iproute2. Usage: router-netns.sh COMMAND...
set -euo pipefail
down() {
    ip netns del nex5router 2>/dev/null || true
    ip link del nex5-host 2>/dev/null || true
}
down
trap down EXIT
ip netns add nex5router
ip link add nex5-host type veth peer name nex5-router
ip link set nex5-router netns nex5router
ip addr add 10.46.0.1/30 dev nex5-host
ip link set nex5-host up
ip netns exec nex5router ip addr add 10.46.0.2/30 dev nex5-router
ip netns exec nex5router ip link set nex5-router up
ip netns exec nex5router ip link set lo up
"$@"
