package com.cysadex.vm.audio;

/**
 * G.711 U-Law decode table: maps each 8-bit U-Law code (0-255) to its 16-bit linear PCM sample.
 */
public final class ULawToLinearTable
{
    /** The bias added before the segment shift when encoding, removed again here. */
    private static final int BIAS = 0x84;

    public static final int[] ULAW_TO_LINEAR_16_BIT = new int[256];

    static
    {
        for (int code = 0; code < 256; code++)
        {
            // U-Law codes are stored with every bit inverted
            int u = ~code & 0xFF;
            int exponent = (u >> 4) & 0x07;
            int mantissa = u & 0x0F;
            int magnitude = (((mantissa << 3) + BIAS) << exponent) - BIAS;
            ULAW_TO_LINEAR_16_BIT[code] = ((u & 0x80) != 0) ? -magnitude : magnitude;
        }
    }

    private ULawToLinearTable()
    {
    }
}
