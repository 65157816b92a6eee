-- A prosody module for the chat server stand-in (prosody.cfg.lua loads it on the IM domain and on its
-- group chat service): group chat (XEP-0045) as the app's Smack 3.x uses it. Prosody follows the
-- current XEP; Smack 3.x and the app were made for servers that followed older text:
-- 1. Smack keeps only the last <status/> code of a MUC presence, and prosody puts 110 ("this is
--    you") after the code that matters (201 room created, 307 kicked, 301 banned, ...). The order
--    carries no meaning, so in presences to the domain's users 110 is moved to the front.
-- 2. Smack grants, revokes and lists owners and admins with <item/>s in the muc#owner namespace
--    (grantOwnership, revokeOwnership, getOwners, ...); the XEP now does that in muc#admin, and
--    prosody answers muc#owner <item/>s with an error or the configuration form. Such requests are
--    handed to prosody's muc#admin handling, and its answer goes back in the muc#owner namespace.
-- 3. Affiliations belong to bare JIDs; the app names itself by its full JID when it gives up
--    ownership, which prosody refuses, so in those <item/>s the resource is dropped.
-- 4. Smack's RoomInfo.getSubject reads the subject from the room's disco#info form
--    (muc#roominfo_subject, a field the XEP registers), which prosody 0.12 does not fill in.
local jid_bare = require "util.jid".bare;
local xmlns_muc_user = "http://jabber.org/protocol/muc#user";
local xmlns_owner = "http://jabber.org/protocol/muc#owner";
local xmlns_admin = "http://jabber.org/protocol/muc#admin";

if module:get_host_type() ~= "component" then
	module:hook("presence/full", function(event)
		local x = event.stanza:get_child("x", xmlns_muc_user);
		if not x then return; end
		local self_status;
		x:maptags(function(tag)
			if tag.name == "status" and tag.attr.code == "110" then
				self_status = tag;
				return nil;
			end
			return tag;
		end);
		if self_status then
			table.insert(x, 1, self_status);
			table.insert(x.tags, 1, self_status);
		end
	end, 10);
	return;
end

module:hook("muc-disco#info", function(event)
	table.insert(event.form, { name = "muc#roominfo_subject", label = "Subject" });
	event.formdata["muc#roominfo_subject"] = select(2, event.room:get_subject());
end);

for _, kind in ipairs({ "get", "set" }) do
	module:hook("iq-" .. kind .. "/bare/" .. xmlns_owner .. ":query", function(event)
		local origin, stanza = event.origin, event.stanza;
		local query = stanza.tags[1];
		if not query:get_child("item") then return; end -- configuration form or destroy: prosody's own
		for _, item in ipairs(query.tags) do
			item.attr.jid = item.attr.jid and jid_bare(item.attr.jid);
		end
		query.attr.xmlns = xmlns_admin;
		local as_owner = setmetatable({
			send = function(reply)
				local answer = reply.tags[1];
				if answer and answer.attr.xmlns == xmlns_admin then answer.attr.xmlns = xmlns_owner; end
				return origin.send(reply);
			end;
		}, { __index = origin });
		return module:fire_event("iq-" .. kind .. "/bare/" .. xmlns_admin .. ":query", { origin = as_owner, stanza = stanza });
	end, 10);
end
