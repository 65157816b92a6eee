/*
 * Replaces accented letters in a string with plain ASCII letters by position lookup. Each
 * character of UNICODE maps to the character at the same index in PLAIN_ASCII, and removeAccents
 * walks the input once, copying any unmatched character unchanged. The class holds only static
 * members and cannot be instantiated.
 */
package com.cysadex.common;

import com.cysadex.log.Logger;

public class AccentUtils {
    private AccentUtils()
    {
    }

    private static final Logger log = new Logger(AccentUtils.class);
    /**
     * Index-aligned with UNICODE, so the groups and their order must match character for
     * character; adding a letter means adding it to both strings at the same position.
     */
    private static final String PLAIN_ASCII =
        "AaEeIiOoUu" // grave
        + "AaCcEeIiLlNnOoRrSsUuYyZz" // acute
        + "AaEeIiOoUuYy" // circumflex
        + "AaOoNn" // tilde
        + "AaEeIiOoUuYy" // umlaut
        + "Aa" // ring
        + "UuCcSsTtOoUuLlOoAaOoSsSsAaEeIiOoUuGgAaEeIZziCcDdLlNnRrSsTtZzTt"; // other

    // make sure that the 2 strings are exactly the same
    // length, otherwise the lookup in removeAccents() will fail
    private static final String UNICODE =
        "\u00C0\u00E0\u00C8\u00E8\u00CC\u00EC\u00D2\u00F2\u00D9\u00F9" // grave
        + "\u00C1\u00E1\u0106\u0107\u00C9\u00E9\u00CD\u00ED\u0139\u013A\u0143\u0144\u00D3\u00F3" +
          "\u0154\u0155\u015A\u015B\u00DA\u00FA\u00DD\u00FD\u0179\u017A" // acute
        + "\u00C2\u00E2\u00CA\u00EA\u00CE\u00EE\u00D4\u00F4\u00DB\u00FB\u0176\u0177" // circumflex
        + "\u00C3\u00E3\u00D5\u00F5\u00D1\u00F1" // tilde
        + "\u00C4\u00E4\u00CB\u00EB\u00CF\u00EF\u00D6\u00F6\u00DC\u00FC\u0178\u00FF" // umlaut
        + "\u00C5\u00E5" // ring
        + "\u016E\u016F\u00C7\u00E7\u015E\u015F\u0162\u0163\u0150\u0151\u0170\u0171" +
          "\u0141\u0142\u00D8\u00F8\u00C6\u00E6\u0152\u0153\u00A7\u00A7\u00DF\u00DF" +
          "\u0100\u0101\u0112\u0113\u012A\u012B\u014C\u014D\u016A\u016B\u011E\u011F" +
          "\u0104\u0105\u0118\u0119\u0130\u017B\u017C\u0131\u010C\u010D\u010E\u010F" +
          "\u013D\u013E\u0147\u0148\u0158\u0159\u0160\u0161\u0164\u0165\u017D\u017E"; // other

    public static String removeAccents(String in)
    {
        log.d("removeAccents");
        final int length = in.length();
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char c = in.charAt(i);
            int index;
            // Characters up to '~' are plain ASCII or control characters, so the table search is
            // skipped for them and they are copied as they are.
            if (c <= '~') {
                index = -1;
            } else {
                // indexOf returns the first match, so a character listed more than once maps
                // through its first position.
                index = UNICODE.indexOf(c);
            }
            if (index > -1) {
                out.append(PLAIN_ASCII.charAt(index));
            } else {
                out.append(c);
            }
        }
        String outString = out.toString();
        log.d("input string: ", in, ", output string: ", outString);
        return outString;
    }
}
