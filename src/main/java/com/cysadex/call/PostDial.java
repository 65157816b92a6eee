package com.cysadex.call;

import android.telephony.PhoneNumberUtils;

import com.cysadex.log.Logger;

/**
 * Encapsulates the notion of the dialled digits string.
 * One of the interesting properties of a dialled digit string is that some of the digits can be
 * substituted for particular tones to be sent, pauses, waits for user input before proceeding or
 * simply ignored.
 * The suggested way to handle the process of sending out the digits is as follows:
 *
 * <pre>
 * {@code
 * PostDial pd = new PostDial(digits);
 * NextAction a = null;
 * while ((a = pd.getNextAction()) != NextAction.END)
 * {
 *     switch (a)
 *     {
 *         case WAIT:
 *             // Prompt for user input, e.g. by using AlertDialog and OK button.
 *         case DIAL:
 *             // * If the previous action was WAIT, resume dialling.
 *             // * Send out DTMF tone for the value returned by
 *             //   pd.getAndResetNextDtmf();
 *         case PAUSE:
 *            // Pause.
 *        case SKIP:
 *            // Ignore.
 *     }
 * }
 * }
 * </pre>
 *
 */
public class PostDial
{

    private static final Logger log = new Logger(PostDial.class);
    /** Digits */
    private final String mDigits;
    /** Next DTMF to send */
    private String mNextDtmf;
    /** Current position */
    private int mPosition;
    /**
     * Possible actions
     */
    public enum NextAction
    {

        /** Wait for user input */
        WAIT,
        /** Pause */
        PAUSE,
        /** Dial current value */
        DIAL,
        /** Skip */
        SKIP,
        /** Finished */
        END
    };

    /**
     * Construct
     * @param digits The digit string available to be sent out
     */
    public PostDial(String digits)
    {
        // Must not be null. getNextAction only catches the index exception, so a null string fails
        // with NullPointerException.
        mDigits = digits;
    }

    /*
     * Identifies the next type of action that needs to be supported during post-dial.
     * There are four types of actions:
     *
     * <ol>
     * <li> Wait, for w, W and ;</li>
     * <li> Pause, for any other character that starts post-dial</li>
     * <li> Dial, for any dialable digit or symbol.</li>
     * <li> Skip, for anything else.</li>
     * </ol>
     */
    private NextAction classifyDigit(char digit)
    {
        log.v("classifyDigit ", digit);
        // Checked first, so a character that is really dialable is never treated as a wait or a
        // pause.
        if (PhoneNumberUtils.isReallyDialable(digit))
        {
            log.v("Digit is dial ");
            return NextAction.DIAL;
        }
        if (PhoneNumberUtils.isStartsPostDial(digit))
        {
            // Any other character that starts post-dial becomes a pause.
            if (digit == 'w' || digit == 'W' || digit == ';')
            {
                log.v("Digit is wait");
                return NextAction.WAIT;
            }
            else
            {
                log.v("Digit is pause");
                return NextAction.PAUSE;
            }
        }
        else
        {
            log.v("Digit is skip");
            return NextAction.SKIP;
        }
    }

    /**
     * Get the next action
     *
     * <ul>
     * <li>If the action is WAIT:
     *      <ol>
     *      <li>If the previous action was DIAL:
     *          <ol>
     *          <li>Reset the current character position</li>
     *          <li>Assign the DTMF to be sent to the accommodate the skipped
     *              characters</li>
     *          <li>Report the action as DIAL</li>
     *          </ol>
     *      <li>Otherwise simply report the action as WAIT</li>
     *      </ol>
     * <li>If the action is PAUSE:
     *      <ol>
     *      <li>If the previous action was DIAL:
     *          <ol>
     *          <li>Reset the current character position</li>
     *          <li>Assign the DTMF to be sent to the accommodate the skipped
     *              characters</li>
     *          <li>Report the action as DIAL</li>
     *          </ol>
     *      <li>Otherwise simply report the action as PAUSE</li>
     *      </ol>
     * <li>If the action is DIAL
     *      <ol>
     *      <li>Accumulate string to send till a character that requires either
     *          PAUSE or WAIT, or the end of the digits</li>
     *      <li>Report the action as DIAL.</li>
     *      </ol>
     * <li>If the action is SKIP:
     *      <ol>
     *      <li>Nothing to do here</li>
     *      </ol>
     * <li>If there are no remaining digits and nothing to send, report the action as END</li>
     * </ul>
     *
     * @return The appropriate action to be taken.
     */
    public NextAction getNextAction()
    {
        StringBuffer dtmfb = null;
        try
        {
            // The loop ends only when charAt runs past the end and throws. The position has
            // already advanced on that call. For "12,34w5" the calls return DIAL "12", PAUSE, DIAL
            // "34", WAIT, DIAL "5", END.
            while (true)
            {
                char digit = mDigits.charAt(mPosition++);
                NextAction action = classifyDigit(digit);
                switch (action)
                {
                    case WAIT:
                        if (dtmfb != null)
                        {
                            // Back up so that the wait is handled on the next call,
                            // after the accumulated digits have been dialled
                            mPosition--;
                            mNextDtmf = dtmfb.toString();
                            return NextAction.DIAL;
                        }
                        return NextAction.WAIT;
                    case PAUSE:
                        if (dtmfb != null)
                        {
                            // Back up so that the pause is handled on the next call,
                            // after the accumulated digits have been dialled
                            mPosition--;
                            mNextDtmf = dtmfb.toString();
                            return NextAction.DIAL;
                        }
                        return NextAction.PAUSE;
                    case DIAL:
                        if (dtmfb == null)
                        {
                            // A null buffer means no digit has been taken in this call, which is
                            // how a wait or pause is reported on its own instead of flushing
                            // digits.
                            dtmfb = new StringBuffer();
                        }
                        dtmfb.append(digit);
                        break;
                    // Skipped characters are dropped from the tones, so "1-2" is sent as "12".
                    case SKIP:
                    default:
                        break;
                }
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            // Exception thrown when accessing out of range in the string.
            if (dtmfb != null)
            {
                mNextDtmf = dtmfb.toString();
                return NextAction.DIAL;
            }
            else
            {
                return NextAction.END;
            }
        }
    }

    /**
     * @return Current DTMF tones string, setting local one to null
     */
    public String getAndResetNextDtmf()
    {
        // Returns null if no DIAL has been reported since the last call.
        String nextTones = mNextDtmf;
        mNextDtmf = null;
        return nextTones;
    }

    /**
     * Get string to be dialed next
     * @return Digits and tones
     */
    public String getRemaining()
    {
        // Includes a wait or pause character that was backed up to.
        return mDigits.substring(mPosition);
    }

    /**
     * Whether dialling has started
     * @return True if dialling has started
     */
    public boolean isStarted()
    {
        // Becomes true after the first getNextAction call, even on an empty string, because the
        // position advances on the call that hits the end.
        return mPosition != 0;
    }

    /**
     * The complete string to dial
     * @return Digits and tones
     */
    public String get()
    {
        return mDigits;
    }
}
