// Stand-in for the Zoom SDK's us.zoom.androidlib.util.TimeZoneUtil: the device's time zones for a
// picker, one map per zone ("id" = zone ID, "name" = its display name, "offset" = its current
// offset from UTC in ms), regional zones only, ordered by offset and then ID.
package us.zoom.androidlib.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtil
{
    public static List<HashMap<String, Object>> getZones(Context context)
    {
        Locale locale = context.getResources().getConfiguration().locale;
        long now = System.currentTimeMillis();
        List<HashMap<String, Object>> zones = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs())
        {
            // Regional zones only ("Area/City"), leaving out aliases such as "EST" or "Etc/GMT+5"
            if (!id.contains("/") || id.startsWith("Etc/") || id.startsWith("SystemV/"))
            {
                continue;
            }
            TimeZone zone = TimeZone.getTimeZone(id);
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("id", id);
            entry.put("name", zone.getDisplayName(zone.inDaylightTime(new java.util.Date(now)), TimeZone.LONG, locale));
            entry.put("offset", zone.getOffset(now));
            zones.add(entry);
        }
        zones.sort(Comparator.comparingInt((HashMap<String, Object> z) -> (Integer) z.get("offset"))
                             .thenComparing(z -> (String) z.get("id")));
        return zones;
    }
}
