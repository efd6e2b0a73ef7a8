#!/bin/bash
# Test helper: a throwaway Active Directory domain, corp.example.test (NetBIOS CORP, controller
# dc1), served by Samba's AD domain controller inside a private network namespace.
#   testdomain.sh run CMD [ARG...]  bring the domain up, run CMD inside the namespace, tear down
#   testdomain.sh start             bring the domain up and leave it running
#   testdomain.sh stop              stop a domain left running by start
# CMD sees TESTDOMAIN_DIR, the provision folder (private/krb5.conf, ca.p12 holding the domain's CA with
# password changeit, service.keytab for svc@CORP.EXAMPLE.TEST), and TESTDOMAIN_PASSWORD.
set -euo pipefail

NS=${TESTDOMAIN_NS:-ldaptest}
STATE=/run/testdomain-$NS
ADMIN_PASSWORD='Adm1n!Passw0rd'
export TESTDOMAIN_PASSWORD='Us3r!Passw0rd'
HERE=$(cd "$(dirname "$0")" && pwd)

stop() {
    [ -f "$STATE/pid" ] && kill "$(cat "$STATE/pid")" 2>/dev/null && sleep 1 || true
    ip netns del "$NS" 2>/dev/null || true
    rm -rf "/etc/netns/$NS"
    [ -f "$STATE/dir" ] && rm -rf "$(cat "$STATE/dir")"
    rm -rf "$STATE"
}

start() {
    stop
    mkdir -p "$STATE"
    DIR=$(mktemp -d /tmp/testdomain.XXXXXX)
    echo "$DIR" > "$STATE/dir"
    samba-tool domain provision --targetdir="$DIR" --realm=CORP.EXAMPLE.TEST --domain=CORP \
        --server-role=dc --dns-backend=SAMBA_INTERNAL --adminpass="$ADMIN_PASSWORD" \
        --host-ip=127.0.0.1 --host-name=dc1 --option="interfaces=lo" \
        --option="bind interfaces only=yes" > "$DIR/provision.log" 2>&1
    sed -i '/dns forwarder/d; /^\[global\]/a\	ldap server require strong auth = no' "$DIR/etc/smb.conf"
    /usr/bin/python3 "$HERE/testdomain_data.py" "$DIR" "$TESTDOMAIN_PASSWORD" "$HERE/../resources/alice.der"
    samba-tool domain exportkeytab "$DIR/service.keytab" --principal=svc -s "$DIR/etc/smb.conf" > /dev/null 2>&1

    ip netns add "$NS"
    ip -n "$NS" link set lo up
    ip -n "$NS" link add veth0 type veth peer name veth1
    ip -n "$NS" addr add 192.0.2.10/24 dev veth0
    ip -n "$NS" link set veth0 up
    ip -n "$NS" link set veth1 up
    # Clients reach the controller at 127.0.0.1 from the veth link's address: Samba puts a loopback
    # client in the site of whichever subnet it lists first.
    ip -n "$NS" route replace local 127.0.0.1 dev lo table local proto kernel scope host src 192.0.2.10
    mkdir -p "/etc/netns/$NS"
    echo "nameserver 127.0.0.1" > "/etc/netns/$NS/resolv.conf"

    ip netns exec "$NS" samba -s "$DIR/etc/smb.conf" --foreground --no-process-group > "$DIR/samba.log" 2>&1 &
    echo $! > "$STATE/pid"
    for _ in $(seq 120); do
        ip netns exec "$NS" ldapsearch -x -H ldap://127.0.0.1 -b "" -s base > /dev/null 2>&1 && break
        sleep 1
    done
    ip netns exec "$NS" ldapsearch -x -H ldap://127.0.0.1 -b "" -s base > /dev/null 2>&1 ||
        { echo "the domain controller did not answer; see $DIR/samba.log" >&2; exit 1; }
    ip netns exec "$NS" samba-tool dns add 127.0.0.1 corp.example.test dc1 A 127.0.0.1 \
        -U Administrator --password="$ADMIN_PASSWORD" -s "$DIR/etc/smb.conf" > /dev/null 2>&1
    # Site-Six's controller record; its weight, 50, tells it from Default-First-Site-Name's.
    ip netns exec "$NS" samba-tool dns add 127.0.0.1 _msdcs.corp.example.test _ldap._tcp.Site-Six._sites.dc SRV \
        'dc1.corp.example.test 389 0 50' -U Administrator --password="$ADMIN_PASSWORD" -s "$DIR/etc/smb.conf" > /dev/null 2>&1
    # A trust store holding the domain's CA, for LDAPS and StartTLS.
    keytool -importcert -noprompt -alias testdomain -file "$DIR/private/tls/ca.pem" \
        -keystore "$DIR/ca.p12" -storetype PKCS12 -storepass changeit > /dev/null 2>&1
    export TESTDOMAIN_DIR=$DIR
}

case "${1:-}" in
    run)
        shift
        trap stop EXIT
        start
        ip netns exec "$NS" "$@"
        ;;
    start)
        start
        echo "The test domain runs in network namespace $NS; provision folder $TESTDOMAIN_DIR."
        echo "Run a command inside it: TESTDOMAIN_DIR=$TESTDOMAIN_DIR ip netns exec $NS COMMAND"
        echo "Stop it: bash $0 stop"
        ;;
    stop)
        stop
        ;;
    *)
        echo "usage: $0 run CMD [ARG...] | start | stop" >&2
        exit 2
        ;;
esac
