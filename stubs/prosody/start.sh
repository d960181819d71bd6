#!/bin/bash
# Starts the XMPP server (Debian's prosody) on 127.0.0.1:5222, VirtualHost localhost, and
# registers the XMPP accounts of the sign-in server stand-in (stubs/signin/accounts.properties).
# When it is already running, only the accounts are registered again.
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
CFG=$DIR/prosody.cfg.lua
ACCOUNTS=$DIR/../signin/accounts.properties
mkdir -p /tmp/icall-prosody/data
grep '^[^#]*\.xmpp\.username=' "$ACCOUNTS" | while IFS='=' read -r key user; do
	pass=$(sed -n "s/^${key%.username}\.password=//p" "$ACCOUNTS")
	prosodyctl --config "$CFG" register "$user" localhost "$pass"
done
prosodyctl --config "$CFG" status >/dev/null 2>&1 || prosodyctl --config "$CFG" start
