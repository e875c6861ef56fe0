/*
 * Shared static message templates, each an IBACMessage built from an int frame that starts with
 * BYTE_FROM_AV and, for most, ends with BYTE_TO_AV; RequestTestMode instead ends with a second
 * BYTE_FROM_AV. Rules and MessageProcessor compare messages against these with equals, and the
 * ones carrying a ResourceWrapper also supply the text that Rule.getUserMessage resolves for
 * display. The three 113 frames share one layout: code, a count of 4, then four repeated values.
 * CurrentDateMsg differs from the rest because its frame is built fresh on each read.
 */
package com.enterprise.alcosystems.MessageUtils;

import com.enterprise.alcosystems.R;

/**
 * Predefined messages for the AlcoVision device
 *
 */
public class Messages {
    // Start and end bytes of a message frame
    static final int BYTE_FROM_AV = 126;
    /**
     * SuccessRule and UTCMessage keep their own private copies of both frame values, which must
     * stay equal to these for their layout checks to agree with the templates.
     */
    static final int BYTE_TO_AV = 127;

    /**
     * Placed as an element inside several templates below; it is the only negative entry in any of
     * them.
     */
    public static final int SequenceUnknownLength = -1;

    /**
     * RequestAccFirmware and DateAccMessage have identical arrays, so a comparison by raw content
     * alone cannot tell them apart.
     */
    public static final IBACMessage RequestAccFirmware = new IBACMessage(
            new int[]{BYTE_FROM_AV, SequenceUnknownLength, BYTE_TO_AV});

    // AlcoVision->Android
    public static final IBACMessage ResponseTestResultSuccess = new IBACMessage(
            new int[]{BYTE_FROM_AV, 97,  SequenceUnknownLength, BYTE_TO_AV}); // see SuccessRule.parseValue()

    // Android->AlcoVision
    public static final IBACMessage DateAccMessage = new IBACMessage(
            new int[]{BYTE_FROM_AV, SequenceUnknownLength, BYTE_TO_AV});

    // Android->AlcoVision
    public static final IBACMessage RequestTestMode = new IBACMessage(
            new int[]{BYTE_FROM_AV, BYTE_FROM_AV});

    // Android->AlcoVision
    public static final IBACMessage RequestHeating = new IBACMessage(
            new int[]{BYTE_FROM_AV, 67, 79, 76, 68, BYTE_TO_AV});

    // Android->AlcoVision
    public static final IBACMessage RequestCalibration = new IBACMessage(
            new int[]{BYTE_FROM_AV, 67, BYTE_TO_AV});

    // AlcoVision->Android
    public static final IBACMessage ResponsePleaseWait = new IBACMessage(
            new int[]{BYTE_FROM_AV, 81, BYTE_TO_AV});

    // AlcoVision->Android
    public static final IBACMessage ResponseReady = new IBACMessage(
            new int[]{BYTE_FROM_AV, 33, BYTE_TO_AV});

    // AlcoVision->Android
    public static final IBACMessage ResponseTestInProgress = new IBACMessage(
            new int[]{BYTE_FROM_AV, 49, BYTE_TO_AV});

    // Android->AlcoVision: take picture
    public static final IBACMessage PhotoCapture = new IBACMessage(
            new int[]{BYTE_FROM_AV, 67, 65, 80, BYTE_TO_AV});

    // Android->AlcoVision: take 2nd picture
    public static final IBACMessage PhotoCapture2 = new IBACMessage(
            new int[]{BYTE_FROM_AV, 67, 65, 80, 50, BYTE_TO_AV});

    // Android->AlcoVision: return to regular mode
    public static final IBACMessage DefaultAccMessage = new IBACMessage(
            new int[]{BYTE_FROM_AV, BYTE_TO_AV});

    /**
     * Four zero entries and no frame bytes, unlike every other array template here.
     */
    public static final IBACMessage ConnectionInterrupted = new IBACMessage(
            new int[]{0, 0, 0, 0});

    // AlcoVision->Android
    public static final IBACMessage ResponseStopBlowing = new IBACMessage(
            new ResourceWrapper(R.string.stop_blowing),
            new int[]{BYTE_FROM_AV, 65, BYTE_TO_AV});

    // AlcoVision->Android
    public static final IBACMessage ResponseTestResultBlowWasTooShortOrWeak = new IBACMessage(
            new ResourceWrapper(R.string.stopped_blowing_too_early),
            new int[]{BYTE_FROM_AV, 113, 4, 1, 1, 1, 1, BYTE_TO_AV});

    // AlcoVision->Android
    public static final IBACMessage ResponseTestResultBlowWasTooLongOrStrong = new IBACMessage(
            new ResourceWrapper(R.string.blew_too_strong),
            new int[]{BYTE_FROM_AV, 113, 4, 2, 2, 2, 2, BYTE_TO_AV});

    // AlcoVision->Android
    public static final IBACMessage ResponseAlcoholConcentrationOutOfBounds = new IBACMessage(
            new ResourceWrapper(R.string.value_outside_bounds),
            new int[]{BYTE_FROM_AV, 113, 4, 3, 3, 3, 3, BYTE_TO_AV});

    // Android->AlcoVision
    public static final IBACMessage CurrentDateMsg = new UTCMessage();

}
