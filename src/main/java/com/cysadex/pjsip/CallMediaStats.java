/*
 * Carries per-call media statistics across an Android Parcel: codec name, clock rate, call id, an
 * RTCP block for each direction, and several counters. Each Parcelable type writes its fields in a
 * fixed order and has a private constructor that reads them back in that same order. So any field
 * that is added, removed or moved must change the same way in both places. Nested objects travel
 * as typed arrays: two MathStat values inside each RTCP, and the rx and tx RTCP blocks inside the
 * outer object. The reader unpacks both arrays by position.
 */
package com.cysadex.pjsip;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields are public and mutable; the no-argument constructor leaves numbers at zero, strings null,
 * and rx and tx as fresh RTCP instances.
 */
public class CallMediaStats implements Parcelable {
    /* Most of below directly correspond to corresponding pjsua types */
    public static class MathStat implements Parcelable {
        public int n;         /** Number of samples        */
        public int max;       /** Maximum value            */
        public int min;       /** Minimum value            */
        public int last;      /** Last value seen          */
        public int mean;      /** Mean                     */

        /**
         * Reads the five ints in the exact order that writeToParcel writes them: n, max, min,
         * last, mean.
         */
        private MathStat(Parcel parcel) {
            n = parcel.readInt();
            max = parcel.readInt();
            min = parcel.readInt();
            last = parcel.readInt();
            mean = parcel.readInt();
        }

        @Override public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(n);
            parcel.writeInt(max);
            parcel.writeInt(min);
            parcel.writeInt(last);
            parcel.writeInt(mean);
        }

        @Override
        public int describeContents() {
            // Zero declares that the parcel content holds no special objects such as file
            // descriptors.
            return 0;
        }

        /**
         * Required by the Parcelable contract; RTCP's readTypedArray uses createFromParcel to
         * rebuild each element, and newArray supplies typed arrays of this class.
         */
        public static final Parcelable.Creator<MathStat> CREATOR = new Parcelable.Creator<MathStat>() {
            public MathStat createFromParcel(Parcel in) {
                return new MathStat(in);
            }

            public MathStat[] newArray(int size) {
                return new MathStat[size];
            }
        };

        /**
         * Gives an all-zero instance, which RTCP uses for its field defaults.
         */
        public MathStat() {
        }
    }

    /**
     * Identifier and timestamps are written as longs and the counters as ints, so a type change
     * here must match the read and write calls below.
     */
    public static class RTCP implements Parcelable {
        public long ssrc;                 /**< SSRC identification        */
        public long updateRtcp;           /**< Time of last update        */
        public int update_cnt;            /**< Number of updates.        */
        public int pkt;                   /**< Number of pkts.        */
        public int bytes;                 /**< Number of bytes        */
        public int discard;               /**< Number of discarded        */
        public int loss;                  /**< Number of packets lost        */
        public int reorder;               /**< Number of packets reordered */
        public int dup;                   /**< Number of packets duplicated*/
        /**
         * Default instances make sure both sub-statistics exist on an RTCP built with the public
         * constructor.
         */
        public MathStat loss_period = new MathStat();       /**< Loss period, in usec       */
        public MathStat jitter = new MathStat();            /**< Jitter, in usec        */
        public long updateRtcpXr;         /**< Time of last update        */
        public int loss_rate;             /**< Percentage of packets lost */
        public int discard_rate;          /**< Percentage of packets discarded */
        public int rnd_trip_delay;        /**< Round trip delay usec    */
        public int end_sys_delay;         /**< EndToEnd Delay usec */
        public int mos_lq;                /**< Estimated signal loss MoS rating */
        public int mos_cq;                /**< Estimated listening MoS rating*/
        public int jb_nom;                /**< Nominal jitter buffer size      */
        public int jb_max;                /**< Max jitter buffer size      */
        public int jb_abs_max;            /**< absolute jitter buffer size      */
        public int burst_den;             /**< Burst density                */
        public int gap_den;               /**< Gap density                */
        public int burst_dur;             /**< Burst duration	         */
        public int gap_dur;               /**< Gap duration	         */
        public int burst_count;           /**< Number of burst events     */
        public int gap_count;             /**< Number of gap events	   */
        public int fec_corrected;		 /**< FEC packets corrected */

        private RTCP(Parcel parcel) {
            ssrc = parcel.readLong();
            updateRtcp = parcel.readLong();
            update_cnt = parcel.readInt();
            pkt = parcel.readInt();
            bytes = parcel.readInt();
            discard = parcel.readInt();
            loss = parcel.readInt();
            reorder = parcel.readInt();
            dup = parcel.readInt();
            // readTypedArray fills a preallocated array whose length must equal the count written;
            // two matches writeToParcel, with loss_period at position 0 and jitter at position 1.
            MathStat[] maths = new MathStat[2];
            parcel.readTypedArray(maths, MathStat.CREATOR);
            loss_period = maths[0];
            jitter = maths[1];
            updateRtcpXr = parcel.readLong();
            loss_rate = parcel.readInt();
            discard_rate = parcel.readInt();
            rnd_trip_delay = parcel.readInt();
            end_sys_delay = parcel.readInt();
            mos_lq = parcel.readInt();
            mos_cq = parcel.readInt();
            jb_nom = parcel.readInt();
            jb_max = parcel.readInt();
            jb_abs_max = parcel.readInt();
            burst_den = parcel.readInt();
            gap_den = parcel.readInt();
            burst_dur = parcel.readInt();
            gap_dur = parcel.readInt();
            burst_count = parcel.readInt();
            gap_count = parcel.readInt();
            fec_corrected = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeLong(ssrc);
            parcel.writeLong(updateRtcp);
            parcel.writeInt(update_cnt);
            parcel.writeInt(pkt);
            parcel.writeInt(bytes);
            parcel.writeInt(discard);
            parcel.writeInt(loss);
            parcel.writeInt(reorder);
            parcel.writeInt(dup);
            // The order in this array decides which MathStat the reader assigns to loss_period and
            // which to jitter.
            parcel.writeTypedArray(new MathStat[] {loss_period, jitter}, 0);
            parcel.writeLong(updateRtcpXr);
            parcel.writeInt(loss_rate);
            parcel.writeInt(discard_rate);
            parcel.writeInt(rnd_trip_delay);
            parcel.writeInt(end_sys_delay);
            parcel.writeInt(mos_lq);
            parcel.writeInt(mos_cq);
            parcel.writeInt(jb_nom);
            parcel.writeInt(jb_max);
            parcel.writeInt(jb_abs_max);
            parcel.writeInt(burst_den);
            parcel.writeInt(gap_den);
            parcel.writeInt(burst_dur);
            parcel.writeInt(gap_dur);
            parcel.writeInt(burst_count);
            parcel.writeInt(gap_count);
            parcel.writeInt(fec_corrected);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Rebuilds each RTCP through the private parcel constructor and is the creator that the
         * outer object's readTypedArray uses.
         */
        public static final Parcelable.Creator<RTCP> CREATOR = new Parcelable.Creator<RTCP>() {
            public RTCP createFromParcel(Parcel in) {
                return new RTCP(in);
            }

            public RTCP[] newArray(int size) {
                return new RTCP[size];
            }
        };

        public RTCP() {
        }
    }

    /**
     * Reads in write order: strings and clock rate first, then a two-element RTCP array whose
     * element 0 becomes rx and element 1 becomes tx, then the trailing counters.
     */
    private CallMediaStats(Parcel parcel) {
        mCodecName = parcel.readString();
        mClockRate = parcel.readInt();
        mCallId = parcel.readString();
        RTCP[] rtcps = new RTCP[2];
        parcel.readTypedArray(rtcps, RTCP.CREATOR);
        rx = rtcps[0];
        tx = rtcps[1];
        jb_discard = parcel.readInt();
        ec_farendBufSizeMs = parcel.readInt();
        ec_supGainTotal = parcel.readInt();
        ec_supGainCount = parcel.readInt();
        rtt_calculated_via_RR_lastseqno = parcel.readInt();
    }

    public String mCodecName;
    public int mClockRate;
    public String mCallId;
    public RTCP rx = new RTCP();
    public RTCP tx = new RTCP();
    public int jb_discard;
    public int ec_farendBufSizeMs;
    public int ec_supGainTotal;
    public int ec_supGainCount;
    public int rtt_calculated_via_RR_lastseqno;

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mCodecName);
        parcel.writeInt(mClockRate);
        parcel.writeString(mCallId);
        // The array order fixes rx as element 0 and tx as element 1 for the reader.
        parcel.writeTypedArray(new RTCP[] {rx, tx}, 0);
        parcel.writeInt(jb_discard);
        parcel.writeInt(ec_farendBufSizeMs);
        parcel.writeInt(ec_supGainTotal);
        parcel.writeInt(ec_supGainCount);
        parcel.writeInt(rtt_calculated_via_RR_lastseqno);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract so that receivers can rebuild instances from a parcel
     * through the private constructor.
     */
    public static final Parcelable.Creator<CallMediaStats> CREATOR = new Parcelable.Creator<CallMediaStats>() {
        public CallMediaStats createFromParcel(Parcel in) {
            return new CallMediaStats(in);
        }

        public CallMediaStats[] newArray(int size) {
            return new CallMediaStats[size];
        }
    };

    /**
     * Builds an empty instance whose fields the caller fills in before writing it to a parcel.
     */
    public CallMediaStats() {
    }
}
