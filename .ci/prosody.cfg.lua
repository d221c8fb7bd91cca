-- Prosody (Debian's package) for the tests and the example: loopback only, TLS required, in-band registration.
-- Start: as README.md or .ci/run does, after making the certificate in /tmp/bravinex-prosody.
run_as_root = true
data_path = "/tmp/bravinex-prosody"
pidfile = "/tmp/bravinex-prosody/prosody.pid"
log = { info = "/tmp/bravinex-prosody/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "register" }
modules_disabled = { "s2s" }
certificates = "/tmp/bravinex-prosody"
c2s_require_encryption = true
allow_registration = true
VirtualHost "localhost"
