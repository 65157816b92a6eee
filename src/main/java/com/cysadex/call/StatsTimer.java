package com.cysadex.call;

import android.os.Handler;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.TimeUtils;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.CallMediaStats;

import java.util.Date;

import org.koin.java.KoinJavaComponent;

/**
 * The StatsTimer monitors the quality of a VoIP call, periodically
 * extracting statistics from the pjsip library, and using these stats to
 * determine the call's health. If it detects communication problems, it
 * refers these to the CallQuality Interface.
 *
 * The Stats Timer retrieves VOIP packet statistics every 5 seconds, and works
 * out the "loss rate" for the last 5 seconds.  A "loss rate" is the total
 * number of RTP packets received/sent that were lost, discarded or
 * not corrected by FEC.
 *
 * If no audio has been received on an unheld call for longer than the audio
 * stream timeout, the CallQuality Interface is told that there is no audio.
 * If no audio has been received for longer than the check period, the call
 * is marked as not having audio; otherwise it is marked as having audio.
 */
public class StatsTimer implements Runnable
{
    public static final long QUALITY_CHECK_PERIOD = 5000L; // 5 seconds.
    /**
     * With a 5 s period this emits detailed call stats at most every 10 s.
     */
    public static final int DETAILED_CALL_STATS_ANALYTIC_PERIOD_MULTIPLE = 2; // Emit call stats every this many multiples of QUALITY_CHECK_PERIOD.

    /**
     * A no-audio report fires only after 19 s without packets. The same span also serves as a
     * grace period after unhold.
     */
    private static final int AUDIO_STREAM_TIMEOUT_IN_MS = 19 * 1000;

    /**
     * The same instance is passed to every getCallStats call and is also what getCallAudioStats
     * returns.
     */
    private final CallMediaStats mCallAudioStats = new CallMediaStats();
    private final DirTracker mRx = new DirTracker("RX");
    private final DirTracker mTx = new DirTracker("TX");
    private final int mCallId;
    private final TrackedCall mCall;
    private final Handler mHandler;
    private int mDetailedCallStatsCounter;

    private final Logger log;
    private final EngineContextInterface context;

    /**
     * Stats are fetched once here as well, but the trackers start from zero counters; their
     * baseline is set by the first note or update.
     */
    public StatsTimer(EngineContextInterface context, Handler handler, TrackedCall call)
    {
        this.context = context;
        mCall = call;
        mCallId = call.getCallId();
        log = new Logger(StatsTimer.class, String.valueOf(mCallId));
        mHandler = handler;
        // The first run comes one period later on the handler's thread.
        startTimer();
        context.getPJSUA().getCallStats(mCallId, mCallAudioStats);
    }

    private void startTimer()
    {
        mHandler.postDelayed(this, QUALITY_CHECK_PERIOD);
    }

    public CallMediaStats getCallAudioStats()
    {
        return mCallAudioStats;
    }

    /**
     * Holds the previous cumulative RTCP counters for one direction, so each check works on the
     * change over the last period.
     */
    class DirTracker
    {
        private final boolean mRx;
        private final String mDirection;
        private int mDiscard;
        private int mFecCorrected;
        private int mJBDiscard;
        private int mLost;
        private int mPackets;
        private int mLossPercent;
        private Date mLastAudioPacketTime;

        public DirTracker(final String direction)
        {
            mDirection = direction;
            // Only the RX tracker reports to the call quality interface; TX only logs.
            mRx = "RX".equals(mDirection);
        }

        /**
         * Update this periodic check with the new statistics and render an opinion.
         */
        public void update(CallMediaStats.RTCP rtcp, int jbDiscard)
        {
            // RTCP counters are cumulative, so the difference from the stored values is this
            // period's traffic.
            int pktSinceLastTime = rtcp.pkt - mPackets;
            int lossSinceLastTime = rtcp.loss - mLost;
            int fixedSinceLastTime = rtcp.fec_corrected - mFecCorrected;
            int discardSinceLastTime = rtcp.discard - mDiscard;
            int discardJBSinceLastTime = jbDiscard - mJBDiscard;
            // Example: 3 lost, 1 discarded, 2 discarded in the jitter buffer and 1 corrected by
            // FEC gives an effective loss of 5.
            int effectiveLossSinceLastTime = (lossSinceLastTime +
                                              discardSinceLastTime +
                                              discardJBSinceLastTime -
                                              fixedSinceLastTime);
            if (log.isLoggingVerbose())
            {
                log.v("Packets in last ", QUALITY_CHECK_PERIOD, " milliseconds: ",
                        pktSinceLastTime, " = ", rtcp.pkt, " - ", mPackets);
                log.v("Loss in last ", QUALITY_CHECK_PERIOD, " milliseconds: ",
                        effectiveLossSinceLastTime, " = ", lossSinceLastTime, " + ", discardSinceLastTime,
                        " + ", discardJBSinceLastTime, " - ", fixedSinceLastTime);
            }
            // A negative difference means a counter went backwards, so nothing is evaluated for
            // this period. The baseline is still refreshed below, which makes the next period
            // valid.
            if ((pktSinceLastTime >= 0) &&
                (lossSinceLastTime >= 0) &&
                (fixedSinceLastTime >= 0) &&
                (discardSinceLastTime >= 0) &&
                (discardJBSinceLastTime >= 0))
            {
                // Count effective loss as bad packets after FEC plus missing packets compared to total.
                int packetsTransferredSinceLastTime = pktSinceLastTime + lossSinceLastTime;
                // Integer percent with the denominator packets plus lost. Example: 240 packets, 10
                // lost and 15 effective gives 15*100/250 = 6. A period with nothing transferred
                // counts as 0%.
                mLossPercent = (packetsTransferredSinceLastTime == 0) ? 0 : (effectiveLossSinceLastTime * 100 / packetsTransferredSinceLastTime);

                log.i("Packet stats for last ", QUALITY_CHECK_PERIOD, "ms (", mDirection, "): ",
                        lossSinceLastTime, " lost ", pktSinceLastTime, " send/received ",
                        fixedSinceLastTime, " feced ", discardSinceLastTime, " discarded ",
                        discardJBSinceLastTime, " discarded in jitter buffer (", mLossPercent, "% effective loss)");

                long now = TimeUtils.currentTimeMillis();

                if (pktSinceLastTime > 0)
                {
                    log.d("Resetting last audio packet time");
                    mLastAudioPacketTime = new Date();
                }
                else if (mLastAudioPacketTime == null)
                {
                    // Never having seen a packet is back-dated just over one period, so the check
                    // below gives 5001 ms and marks the call as having no audio straight away.
                    mLastAudioPacketTime = new Date(now - QUALITY_CHECK_PERIOD - 1);
                }
                else
                {
                    log.w("No audio packets ", mRx ? "received" : "sent", " since ", mLastAudioPacketTime);
                }

                CallQualityInterface qualityAgent = context.getCallQualityInterface();

                long timeSinceLastAudio = now - mLastAudioPacketTime.getTime();
                // Only a gap strictly between 19 s and 24 s reports no audio. With a 5 s period
                // that is typically one run per outage; longer gaps fall through to
                // markHasAudio(false).
                if ((AUDIO_STREAM_TIMEOUT_IN_MS + QUALITY_CHECK_PERIOD > timeSinceLastAudio) &&
                    (AUDIO_STREAM_TIMEOUT_IN_MS < timeSinceLastAudio))
                {
                    log.i("No audio packets for ", timeSinceLastAudio,
                                 "ms exceeds AUDIO_STREAM_TIMEOUT_IN_MS ",
                                 AUDIO_STREAM_TIMEOUT_IN_MS);

                    if (mRx)
                    {
                        qualityAgent.reportNoAudio(mCallId);
                    }
                }
                else if (QUALITY_CHECK_PERIOD < timeSinceLastAudio)
                {
                    log.i("No audio packets for ", timeSinceLastAudio, "ms exceeds " +
                                       "QUALITY_CHECK_PERIOD ", QUALITY_CHECK_PERIOD);

                    if (mRx)
                    {
                        qualityAgent.markHasAudio(mCallId, false);
                    }
                }
                else if (mRx)
                {
                    qualityAgent.markHasAudio(mCallId, true);
                }
            }
            else
            {
                log.w("Ignoring invalid stats: ", "Packets: (", rtcp.pkt, ",", mPackets, ") ",
                        "Loss: (", rtcp.loss, ",", mLost, ")",
                        "FEC: (", rtcp.fec_corrected, ",", mFecCorrected, ") ",
                        "Discard: (", rtcp.discard, ",", mDiscard, ")",
                        "JB Discard: (", jbDiscard, ",", mJBDiscard, ")");
            }
            // Stored even for invalid stats, so one bad sample does not spoil the next comparison.
            storeLastStats(rtcp, jbDiscard);
        }

        /**
         * Used while held or just after unhold. It keeps the baseline and last-packet time current
         * without judging quality, so the first update afterwards covers one period only.
         */
        public void note(CallMediaStats.RTCP rtcp, int jbDiscard)
        {
            int pktSinceLastTime = rtcp.pkt - mPackets;
            if (pktSinceLastTime > 0)
            {
                log.d("Resetting last audio packet time");
                mLastAudioPacketTime = new Date();
            }
            storeLastStats(rtcp, jbDiscard);
        }

        private void storeLastStats(CallMediaStats.RTCP rtcp, int jbDiscard)
        {
            mPackets = rtcp.pkt;
            mLost = rtcp.loss;
            mDiscard = rtcp.discard;
            mFecCorrected = rtcp.fec_corrected;
            mJBDiscard = jbDiscard;
        }
    }

    @Override
    public void run()
    {
        long currentTime = TimeUtils.currentTimeMillis();
        long lastUnheldTime = mCall.getLastUnheldTime();
        long unheldTime = currentTime - lastUnheldTime;
        // Fetch the latest stats from pjsip
        context.getPJSUA().getCallStats(mCallId, mCallAudioStats);
        // We increment the detailed stats counter so that we only log on every 2nd stats timer run.
        mDetailedCallStatsCounter++;
        // Quality is only judged once the call has been unheld for more than 19 s. Until then the
        // trackers are only kept current.
        if (mCall.isHeld() || unheldTime <= AUDIO_STREAM_TIMEOUT_IN_MS)
        {
            if (mCall.isHeld())
            {
                log.i("Call is held: ", mCall);
            }
            else
            {
                log.i("Time since last unheld ", unheldTime);
            }
            // Jitter-buffer discards apply to received audio only, so TX passes 0.
            mTx.note(mCallAudioStats.tx, 0);
            mRx.note(mCallAudioStats.rx, mCallAudioStats.jb_discard);
        }
        else
        {
            log.d("Time since last unheld ", unheldTime);
            // Emit detailed call stats analytics if the branding enables it.
            BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
            // The counter rises on held runs too, so the first eligible run after a hold can emit
            // straight away. It is reset only when an event is sent.
            if (brandingUtils.emitMidcallDetailedStats() && mDetailedCallStatsCounter >= DETAILED_CALL_STATS_ANALYTIC_PERIOD_MULTIPLE)
            {
                AnalyticsParams params = new AnalyticsParams(6);
                // The duration is cast to int milliseconds, which holds for calls under about 24.8
                // days.
                AnalyticsUtils.addCallStatsParams(params, mCallAudioStats, (int)mCall.getDurationMs());
                AnalyticsAgent.logEvent("Call progress", params);
                mDetailedCallStatsCounter = 0; // Reset the detailed counter.
            }

            mTx.update(mCallAudioStats.tx, 0);
            mRx.update(mCallAudioStats.rx, mCallAudioStats.jb_discard);
        }
        // Rescheduled at the end of every run, so runs are one period apart measured from the end
        // of the previous run.
        startTimer();
    }
}
