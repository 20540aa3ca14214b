#!/usr/bin/env bash
# The relay test's remote host, a test host of the project's own: network namespace bedrock-test,
# joined to this host by a veth pair (10.213.77.1 here, 10.213.77.2 there), with EchoPeer
# answering UDP on PORT inside it. Usage: test-host.sh up PORT | test-host.sh down (root, iproute2);
# test-host.sh block makes it unreachable from here (a network drop) until unblock, up or down.
set -eu
cd "$(dirname "$0")/../.."
ip route del unreachable 10.213.77.2/32 2>/dev/null || true
case "$1" in block) exec ip route add unreachable 10.213.77.2/32;; unblock) exit 0;; esac
ip netns pids bedrock-test 2>/dev/null | xargs -r kill
ip netns del bedrock-test 2>/dev/null || true
[ "$1" = up ] || exit 0
ip netns add bedrock-test
ip link add bedrock-host type veth peer name bedrock-peer netns bedrock-test
ip addr add 10.213.77.1/30 dev bedrock-host
ip link set bedrock-host up
ip -n bedrock-test addr add 10.213.77.2/30 dev bedrock-peer
ip -n bedrock-test link set bedrock-peer up
ip netns exec bedrock-test java -cp target/test-classes me.ixratro.bedrockstation.EchoPeer "$2" &
for i in $(seq 100); do
    ! ip netns exec bedrock-test ss -lun | grep -q ":$2 " || exit 0
    sleep 0.1
done
exit 1
