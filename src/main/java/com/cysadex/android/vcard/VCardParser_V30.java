package com.cysadex.android.vcard;

import ezvcard.VCardVersion;

/**
 * Parses vCard 3.0; a 2.1 or 4.0 card throws VCardVersionException.
 */
public class VCardParser_V30 extends VCardParser {
    @Override
    VCardVersion getVersion() {
        return VCardVersion.V3_0;
    }
}
