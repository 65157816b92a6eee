package com.cysadex.host;

import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the device's media decoder (the host's part; Robolectric's MediaPlayer knows no media
 * it is not told of): a player takes what the app hands it (a file descriptor, a file, a content or
 * resource URI) and plays it for the length its data gives: a WAV's data size over its byte rate, an
 * MPEG-1 layer III stream's size over its bit rate. Other data it refuses, as a device's does.
 */
final class DeviceMediaPlayer {
    private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};

    private DeviceMediaPlayer() {
    }

    /** Puts the player on the device (once Robolectric's has been reset for a run). */
    static void install() {
        // A descriptor is read when it is handed over, as the app may close it straight after.
        DataSource.setFileDescriptorTransform((fd, offset) -> "length:" + length(read(fd, offset)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            int length = name.startsWith("length:") ? Integer.parseInt(name.substring(7)) : length(open(name));
            return length < 0 ? null : new ShadowMediaPlayer.MediaInfo(length, 0);
        });
    }

    /** The media's length in milliseconds from its data, or -1 for data this player does not play. */
    private static int length(byte[] media) {
        ByteBuffer data = ByteBuffer.wrap(media).order(ByteOrder.LITTLE_ENDIAN);
        if (media.length >= 12 && new String(media, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            int byteRate = 0;
            for (int at = 12; at + 8 <= media.length; at += 8 + (data.getInt(at + 4) + 1 & ~1)) {
                String chunk = new String(media, at, 4, StandardCharsets.US_ASCII);
                if (chunk.equals("fmt ")) {
                    byteRate = data.getInt(at + 16);
                } else if (chunk.equals("data") && byteRate > 0) {
                    return (int) (data.getInt(at + 4) * 1000L / byteRate);
                }
            }
        } else if (media.length >= 3 && (media[0] & 0xFF) == 0xFF && (media[1] & 0xFE) == 0xFA
                && MP3_KBPS[(media[2] >> 4) & 0xF] > 0) {
            return (int) (media.length * 8L / MP3_KBPS[(media[2] >> 4) & 0xF]);
        }
        return -1;
    }

    /** What a descriptor holds from the offset on, read without moving the app's file position. */
    private static byte[] read(java.io.FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer all = ByteBuffer.allocate((int) (channel.size() - offset));
            while (all.hasRemaining() && channel.read(all, offset + all.position()) > 0) {
                // reads on to the end
            }
            return all.array();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** What a file path or a content, resource or file URI holds, as the device's content resolver opens it. */
    private static byte[] open(String name) {
        Uri uri = name.startsWith("/") ? Uri.fromFile(new File(name)) : Uri.parse(name);
        try (InputStream in = Device.app().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            return new byte[0];
        }
    }
}
