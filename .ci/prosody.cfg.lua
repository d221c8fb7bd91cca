-- Prosody (Debian's package) for the tests and the example: loopback only, no TLS, in-band registration.
-- Start: rm -rf /tmp/bravinex-prosody && mkdir /tmp/bravinex-prosody && prosody -D --config .ci/prosody.cfg.lua
run_as_root = true
data_path = "/tmp/bravinex-prosody"
pidfile = "/tmp/bravinex-prosody/prosody.pid"
log = { info = "/tmp/bravinex-prosody/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "register" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_registration = true
VirtualHost "localhost"
