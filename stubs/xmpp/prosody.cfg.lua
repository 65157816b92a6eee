-- Configures the real prosody XMPP server (Debian's package) as the chat server stand-in for the app:
-- one loopback instance with its own data, pid, log and certificate under $XMPP_DIR, serving the IM
-- domain $XMPP_DOMAIN (the PPS stand-in's imDomain, "127.0.0.1": the app takes only chat addresses
-- whose domain has a dot, and a name would need DNS). stubs/xmpp/start.sh sets these,
-- puts the certificate there and creates the accounts.
--
-- The app (BaseIMSystem, AndroidConnectionConfiguration) connects to the IM domain itself on port
-- 5222, as no DNS SRV record names another server; it requires STARTTLS and signs in with SASL PLAIN.

local dir = ENV_XMPP_DIR
local domain = ENV_XMPP_DOMAIN or "localhost"

-- A test server on loopback that CI may run as root; it never touches the system prosody's files.
run_as_root = true
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
log = { info = dir .. "/prosody.log" }
certificates = dir .. "/tls"
plugin_paths = { ENV_XMPP_MODULES }  -- stubs/xmpp, for mod_muc_smack3

-- Besides these, prosody always loads posix, c2s, presence, message, iq and offline.
modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco";
	"ping";      -- XEP-0199, the app's keepalive
	"carbons";   -- XEP-0280
	"smacks";    -- XEP-0198 stream management and resumption
	"vcard";     -- vcard-temp: the app's avatar
	"muc_smack3";  -- this folder's: group chat as Smack 3.x reads it (see the module)
}
modules_disabled = { "s2s"; }

interfaces = { "127.0.0.1", "::1" }
c2s_ports = { 5222 }
proxy65_ports = { 5000 }
component_ports = { 5347 }

-- TLS before sign-in; PLAIN inside it. The certificate is the CommPortal stand-in's (CN=127.0.0.1,
-- the name Smack checks against the domain),
-- which the app's JVM already trusts; start.sh converts it to PEM.
c2s_require_encryption = true
allow_unencrypted_plain_auth = false
authentication = "internal_hashed"
ssl = {
	certificate = dir .. "/tls/cert.pem";
	key = dir .. "/tls/key.pem";
}

VirtualHost(domain)

-- Group chat (XEP-0045). The app keeps rooms in its roster and joins them again later, so they stay.
Component("conference." .. domain) "muc"
	modules_enabled = { "muc_smack3" }
	restrict_room_creation = false
	muc_room_default_persistent = true

-- File transfer (XEP-0065 proxy; in-band bytestreams need nothing on the server).
Component("proxy." .. domain) "proxy65"
	proxy65_address = "127.0.0.1"

-- The SMS gateway the app sends SMS chats to (BRAND_SMS_IM_REMOTE_TEMPLATE "<number>@sms.<domain>"):
-- an external component (XEP-0114) that a test run connects with this secret.
Component("sms." .. domain)
	component_secret = "sms-gateway"
