-- The XMPP server for the run and the tests: Debian's prosody on 127.0.0.1:5222, plain
-- sign-in without TLS, data under /tmp. Started by start.sh beside this file.
run_as_root = true
pidfile = "/tmp/icall-prosody/prosody.pid"
data_path = "/tmp/icall-prosody/data"
log = { info = "/tmp/icall-prosody/prosody.log" }
certificates = "/tmp/icall-prosody"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "vcard_legacy", "private", "ping", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
VirtualHost "localhost"
