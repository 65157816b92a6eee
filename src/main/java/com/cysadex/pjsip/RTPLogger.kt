package com.cysadex.pjsip

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

import com.cysadex.log.Logger
import com.cysadex.log.SwappingCircularArray
import com.cysadex.util.CloseableUtils

import java.io.IOException
import java.io.OutputStreamWriter

/**
 * The RTPLogger buffers the timestamp and sequence number of all RTP packets sent and received.
 * It does this in a circular buffer so that recent packets are still available when they are
 * periodically written out to file.
 *
 * The stored info is just timestamp, sequence number, sync source id, and direction.
 *
 * A separate log file is also kept for video
 */
class RTPLogger(
    private val context: Context,
    private val type: Type
) : Runnable {
    private val handlerThread = HandlerThread("RTPLogger$type")
    private val handler: Handler
    /**
     * Capacity is PERIOD_MS / PKT_MS * NUM_PERIODS * NUM_STREAMS, so 1000 / 20 * 3 * 2 = 300
     * entries: three seconds of 20 ms packets for two streams.
     */
    private val buffer = SwappingCircularArray<PacketInfo>((PERIOD_MS / PKT_MS * NUM_PERIODS
            * NUM_STREAMS).toInt()) // Enough space for NUM_PERIODS of traffic in both directions
    private var cachedItem: PacketInfo? = null

    init {
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        // The first write to file happens one period after construction; run() then reschedules
        // itself on the handler thread.
        handler.postDelayed(this, PERIOD_MS)
    }

    fun destroy() {
        // Removes the pending run() so it cannot post itself again before the thread quits.
        handler.removeCallbacksAndMessages(null)
        handlerThread.quit()
    }

    /**
     * Packets can be logged from more than one thread, and cachedItem must not be handed to two
     * callers at once.
     */
    @Synchronized
    fun logPacket(tx: Boolean, ssrc: Int, ts: Int, seq: Int) {
        // Reuses the object that the previous add handed back, so a new PacketInfo is only
        // allocated when nothing was handed back.
        val item = cachedItem ?: PacketInfo()
        item.tx = tx
        item.ssrc = ssrc
        item.ts = ts
        item.seq = seq
        item.time = System.currentTimeMillis()
        cachedItem = buffer.add(item)
    }

    /**
     * Appends the buffered packet info to the log file as CSV lines (direction, time, SSRC,
     * timestamp, sequence number), then schedules the next run.
     */
    override fun run() {
        var log_file: OutputStreamWriter? = null
        try {
            val fileStreamPath = context.getFileStreamPath(type.filename)
            // Once the file passes MAX_FILE_SIZE bytes it is moved to the backup name, so the
            // append below starts a fresh file.
            if (fileStreamPath.length() > MAX_FILE_SIZE) {
                fileStreamPath.renameTo(context.getFileStreamPath(type.backupFilename))
            }

            log_file = OutputStreamWriter(
                context.openFileOutput(type.filename, Context.MODE_APPEND),
                "UTF-8"
            )
            if (buffer.isWrapped()) {
                log.w("RTP log has wrapped")
            }
            for (packet: PacketInfo in buffer) {
                val csv =
                    (if (packet.tx) "tx," else "rx,") +  // whether it was sent or received
                    packet.time + "," +     // when it was sent or received (in ms since 1970)
                    Integer.toHexString(packet.ssrc) + "," + // sync source identifier
                    packet.ts + "," + // timestamp
                    packet.seq + "\n" // sequence number
                log_file.write(csv)
            }
        } catch (e: IOException) {
            log.exception("Couldn't open log file", e)
        } finally {
            CloseableUtils.safeClose(log_file)
            // This is in finally so that logging carries on every PERIOD_MS even after an
            // IOException, until destroy() is called.
            handler.postDelayed(this, PERIOD_MS)
        }
    }

    private class PacketInfo {
        var tx = false
        var ssrc = 0
        var ts = 0
        var seq = 0
        var time: Long = 0
    }

    /**
     * For example, Audio writes packets.log and rolls over to packets_backup.log.
     */
    enum class Type(private val basename: String) {
        Audio("packets"),
        Video("video_packets");

        val filename: String
            get() = "$basename.log"

        val backupFilename: String
            get() = "${basename}_backup.log"
    }

    companion object {
        private const val PKT_MS = 20L // The length of an RTP packet
        private const val NUM_STREAMS = 2 // The maximum number of streams being recorded in each direction
        private const val PERIOD_MS = 1000L // How often this module will log data from the circular buffer to file
        private const val NUM_PERIODS = 3 // How many periods worth of history will it keep
        private const val MAX_FILE_SIZE = 1000000L // Maximum size of a single file before logs get rolled over

        private val log = Logger(RTPLogger::class.java)
    }
}
