package com.cysadex.android.vcard;

import ezvcard.VCardVersion;

/**
 * Parses vCard 2.1; a 3.0 or 4.0 card throws VCardVersionException.
 */
public class VCardParser_V21 extends VCardParser {
    @Override
    VCardVersion getVersion() {
        return VCardVersion.V2_1;
    }
}
