// Stand-in for the CommPortal web server (part of the replacement server in this package): makes the
// message bodies it serves, as a voicemail platform stores them: voicemail as 8 kHz mono G.711 u-law
// WAV, faxes as PDF, video messages as MP4.
package com.cysadex.stubs.cp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class Media {
    private Media() {}

    /** A spoken-like u-law recording: bursts of voiced tone at varying pitch, with short pauses. */
    static byte[] ulawSpeech(double seconds, long seed) {
        // The samples are synthesized from the seed, not read from a stored recording, so a given
        // seed and length always give the same bytes.
        Random r = new Random(seed);
        int n = (int) Math.round(seconds * 8000);
        byte[] out = new byte[n];
        int k = 0;
        while (k < n) {
            int burst = 800 + r.nextInt(1600);           // 100-300 ms "syllable"
            double pitch = 110 + r.nextInt(140);          // fundamental, Hz
            for (int j = 0; j < burst && k < n; j++, k++) {
                double t = j / 8000.0;
                double env = Math.sin(Math.PI * j / burst);
                double v = Math.sin(2 * Math.PI * pitch * t) + 0.5 * Math.sin(4 * Math.PI * pitch * t)
                        + 0.25 * Math.sin(6 * Math.PI * pitch * t);
                out[k] = ulaw((int) (v * env * 6000));
            }
            int gap = 300 + r.nextInt(600);               // pause between syllables
            for (int j = 0; j < gap && k < n; j++, k++) out[k] = ulaw(0);
        }
        return out;
    }

    /** G.711 u-law encoding of one 16-bit linear sample. */
    static byte ulaw(int pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        if (pcm < 0) pcm = -pcm;
        pcm = Math.min(pcm, 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    /** A WAV file (format 7, u-law, 8000 Hz, mono, 8 bits) holding the given samples. */
    static byte[] wav(byte[] ulaw) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int pad = ulaw.length % 2;
        ascii(b, "RIFF"); le(b, 4 + 26 + 12 + 8 + ulaw.length + pad, 4); ascii(b, "WAVE");
        ascii(b, "fmt "); le(b, 18, 4);
        le(b, 7, 2); le(b, 1, 2); le(b, 8000, 4); le(b, 8000, 4); le(b, 1, 2); le(b, 8, 2); le(b, 0, 2);
        ascii(b, "fact"); le(b, 4, 4); le(b, ulaw.length, 4);
        ascii(b, "data"); le(b, ulaw.length, 4);
        b.write(ulaw, 0, ulaw.length);
        if (pad == 1) b.write(0);
        return b.toByteArray();
    }

    /** A PDF with one Letter page per entry, each showing its text lines in Helvetica. */
    static byte[] pdf(List<String> pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages.size(); p++) kids.append(4 + 2 * p).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int p = 0; p < pages.size(); p++) {
            StringBuilder text = new StringBuilder("BT /F1 14 Tf 18 TL 72 720 Td");
            for (String line : pages.get(p).split("\n")) {
                text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") Tj T*");
            }
            text.append(" ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> "
                    + "/Contents " + (5 + 2 * p) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int o = 0; o < objects.size(); o++) {
            offsets.add(pdf.length());
            pdf.append(o + 1).append(" 0 obj\n").append(objects.get(o)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format("%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
           .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** An MP4 (ISO base media) file whose single track is the message's u-law audio at 8 kHz. */
    static byte[] mp4(byte[] ulaw) {
        byte[] ftyp = box("ftyp", cat(ascii("isom"), be(512, 4), ascii("isom"), ascii("mp41")));
        byte[] moov = moov(ulaw.length, 0);
        moov = moov(ulaw.length, ftyp.length + moov.length + 8); // now with the real data offset
        return cat(ftyp, moov, box("mdat", ulaw));
    }

    private static byte[] moov(int samples, int dataOffset) {
        int ms = samples / 8;
        byte[] matrix = cat(be(0x10000, 4), be(0, 12), be(0x10000, 4), be(0, 12), be(0x40000000, 4));
        byte[] mvhd = full("mvhd", cat(be(0, 8), be(1000, 4), be(ms, 4), be(0x10000, 4), be(0x100, 2),
                be(0, 10), matrix, be(0, 24), be(2, 4)));
        byte[] tkhd = fullFlags("tkhd", 3, cat(be(0, 8), be(1, 4), be(0, 4), be(ms, 4), be(0, 8), be(0, 4),
                be(0x100, 2), be(0, 2), matrix, be(0, 8)));
        byte[] mdhd = full("mdhd", cat(be(0, 8), be(8000, 4), be(samples, 4), be(0x55C4, 2), be(0, 2)));
        byte[] hdlr = full("hdlr", cat(be(0, 4), ascii("soun"), be(0, 12), ascii("SoundHandler\0")));
        byte[] dinf = box("dinf", full("dref", cat(be(1, 4), fullFlags("url ", 1, new byte[0]))));
        byte[] entry = box("ulaw", cat(be(0, 6), be(1, 2), be(0, 8), be(1, 2), be(16, 2), be(0, 4),
                be(8000 << 16, 4)));
        byte[] stbl = box("stbl", cat(full("stsd", cat(be(1, 4), entry)),
                full("stts", cat(be(1, 4), be(samples, 4), be(1, 4))),
                full("stsc", cat(be(1, 4), be(1, 4), be(samples, 4), be(1, 4))),
                full("stsz", cat(be(1, 4), be(samples, 4))),
                full("stco", cat(be(1, 4), be(dataOffset, 4)))));
        byte[] minf = box("minf", cat(full("smhd", be(0, 4)), dinf, stbl));
        return box("moov", cat(mvhd, box("trak", cat(tkhd, box("mdia", cat(mdhd, hdlr, minf))))));
    }

    private static byte[] box(String type, byte[] payload) { return cat(be(8 + payload.length, 4), ascii(type), payload); }

    private static byte[] full(String type, byte[] payload) { return fullFlags(type, 0, payload); }

    private static byte[] fullFlags(String type, int flags, byte[] payload) { return box(type, cat(be(flags, 4), payload)); }

    private static byte[] be(long v, int bytes) {
        byte[] b = new byte[bytes];
        for (int k = 0; k < bytes && k < 8; k++) b[bytes - 1 - k] = (byte) (v >> (8 * k));
        return b;
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }

    private static void ascii(ByteArrayOutputStream b, String s) { b.write(ascii(s), 0, s.length()); }

    private static void le(ByteArrayOutputStream b, long v, int bytes) {
        for (int k = 0; k < bytes; k++) b.write((int) (v >> (8 * k)) & 0xFF);
    }
}
