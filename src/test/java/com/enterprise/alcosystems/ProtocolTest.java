/*
 * Tests the tester protocol below the activities. MessageProcessor is fed IBACMessage frames
 * directly and its state and Session values are asserted. blowing() carries a fresh processor to
 * TEST_IN_PROGRESS, from where a result or an error frame decides the end. BluetoothMessageChannel
 * is run over Robolectric sockets: bytes are written to the socket's input feeder and arrive,
 * split into frames, in a Recorder. The sent bytes are read from its output sink. The Session
 * fields these tests check are reset by AppHarness before each test.
 */
package com.enterprise.alcosystems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.enterprise.alcosystems.MessageUtils.BluetoothMessageChannel;
import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.MessageProcessor;
import com.enterprise.alcosystems.MessageUtils.MessageProcessorStates;
import com.enterprise.alcosystems.MessageUtils.MessageSequence;
import com.enterprise.alcosystems.MessageUtils.Messages;
import com.enterprise.alcosystems.MessageUtils.SuccessRule;
import com.enterprise.alcosystems.MessageUtils.interfaces.IMessageListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import standin.TesterStandIn;

/**
 * The tester protocol under the breath test: framing, the rule table and the frames' contents.
 */
public class ProtocolTest extends AppHarness {

    /**
     * Each call builds a new BluetoothIBACService, so every processor starts from its own first
     * state.
     */
    private static MessageProcessor processor() {
        return new BluetoothIBACService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper())).mMessageProcessor;
    }

    private static void receive(MessageProcessor processor, int... frame) {
        // The sequence argument is null; these tests read the processor's own sequence through
        // getMessageSequence.
        processor.messageReceived(null, new IBACMessage(frame));
    }

    /** Version, calibration, please wait, cold, ready and blowing. */
    private static MessageProcessor blowing() {
        MessageProcessor processor = processor();
        // The version frame alone moves the processor to CONNECTED.
        receive(processor, 0x7E, 4, 2, 1, 0x7F);
        assertEquals(MessageProcessorStates.CONNECTED, processor.getState());
        receive(processor, 0x7E, 5, 4, 27, 0x7F);
        receive(processor, 0x7E, 'Q', 0x7F);
        // After COLD, and again after CAP, the processor waits for the tester's next frame.
        receive(processor, 0x7E, 'C', 'O', 'L', 'D', 0x7F);
        assertEquals(MessageProcessorStates.WAITING_FOR_RESPONSE, processor.getState());
        receive(processor, 0x7E, 'C', 'A', 'P', 0x7F);
        assertEquals(MessageProcessorStates.WAITING_FOR_RESPONSE, processor.getState());
        // These three frames bring the processor to TEST_IN_PROGRESS, the state the result and
        // error tests start from.
        receive(processor, 0x7E, '!', 0x7F);
        receive(processor, 0x7E, '1', 0x7F);
        receive(processor, 0x7E, 'A', 0x7F);
        assertEquals(MessageProcessorStates.TEST_IN_PROGRESS, processor.getState());
        return processor;
    }

    @Test
    public void ruleTableFollowsTheTesterThroughATest() {
        MessageProcessor processor = blowing();
        // version 3.1.0 without a count: no CAP2, count unknown; calibration 4 March 2026
        assertEquals("3.1.0", Session.IBAC_VERSION);
        assertFalse(Session.IS_CAP2_MESSAGE_AVAILABLE);
        assertEquals(-1, Session.CALIBRATION_COUNT);
        assertEquals(2026, Session.CALIBRATION_DATE.get(java.util.Calendar.YEAR));
        // Worked example: the result frame 'a', 3, 1, 6, 1 gives TEST_RECEIVED and a value of
        // 0.05. The empty frame that follows gives COMPLETED.
        receive(processor, 0x7E, 'a', 3, 1, 6, 1, 0x7F);
        assertEquals(MessageProcessorStates.TEST_RECEIVED, processor.getState());
        assertEquals(0.05f, SuccessRule.parseValue(processor.getMessageSequence().getLastMessage()), 1e-6);
        receive(processor, 0x7E, 0x7F);
        assertEquals(MessageProcessorStates.COMPLETED, processor.getState());
    }

    @Test
    public void eachErrorFrameEndsInErrorWithItsOwnText() {
        // Indexed by kind - 1, so kinds 1, 2 and 3 map to the three texts in this order.
        int[] texts = {R.string.stopped_blowing_too_early, R.string.blew_too_strong, R.string.value_outside_bounds};
        for (int kind = 1; kind <= 3; kind++) {
            // A fresh processor each pass, so each error frame arrives in TEST_IN_PROGRESS and not
            // after the previous ERROR.
            MessageProcessor processor = blowing();
            receive(processor, 0x7E, 'q', 4, kind, kind, kind, kind, 0x7F);
            assertEquals(MessageProcessorStates.ERROR, processor.getState());
            assertEquals(ALApp.getInstance().getString(texts[kind - 1]),
                    processor.getLastUserMessage().getDescription(ALApp.getInstance().getResources()));
        }
    }

    @Test
    public void resultFrameOfAnotherShapeIsNoValue() {
        // Worked numbers: 'a', 3, 3, 6, 1 gives 0.25, where 3, 1, 6, 1 gave 0.05. A length byte of
        // 4, or a 'q' in place of 'a', gives -1 for no value.
        assertEquals(0.25f, SuccessRule.parseValue(new IBACMessage(0x7E, 'a', 3, 3, 6, 1, 0x7F)), 1e-6);
        assertEquals(-1f, SuccessRule.parseValue(new IBACMessage(0x7E, 'a', 4, 3, 6, 1, 0x7F)), 1e-6);
        assertEquals(-1f, SuccessRule.parseValue(new IBACMessage(0x7E, 'q', 3, 3, 6, 1, 0x7F)), 1e-6);
    }

    /** The frames a channel hands on, and how often it reports its end. */
    private static class Recorder implements IMessageListener {
        /**
         * The callbacks and waitForFrames take the same lock on the Recorder, so the frame count
         * and the closed count are read consistently.
         */
        final List<int[]> frames = new ArrayList<int[]>();
        int closed;

        public void messageHandled(MessageSequence sequence, IBACMessage message) {
        }

        public synchronized void messageReceived(MessageSequence sequence, IBACMessage message) {
            frames.add(message.getRawMessage());
        }

        public synchronized void messageChannelClosed() {
            closed++;
        }

        void waitForFrames(int count) {
            waitFor(count + " frames", () -> {
                synchronized (this) {
                    return frames.size() == count;
                }
            });
        }
    }

    /**
     * The listener is registered before Open, so no frame arriving right after opening is lost.
     */
    private static Recorder open(BluetoothMessageChannel channel) throws Exception {
        Recorder recorder = new Recorder();
        channel.RegisterMessageListener(recorder);
        channel.Open();
        return recorder;
    }

    private static void feed(BluetoothSocket socket, int... values) throws Exception {
        // Bytes written to the feeder are what the channel reads from the socket.
        OutputStream toApp = org.robolectric.Shadows.shadowOf(socket).getInputStreamFeeder();
        for (int value : values) {
            // write(int) sends only the low byte, so the values here must stay within 0 to 255.
            toApp.write(value);
        }
        toApp.flush();
    }

    @Test
    public void channelSplitsFramesDropsNoiseAndMendsThe255thBlow() throws Exception {
        TesterStandIn tester = new TesterStandIn(new int[]{3, 1, 1}, 0, null);
        BluetoothMessageChannel channel = new BluetoothMessageChannel(
                tester.device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        Recorder recorder = open(channel);
        List<int[]> frames = recorder.frames;
        // The leading 'x' comes before any start byte and must be dropped. The middle frame's 1, 0
        // must come out as 0xFF, 0xFF, which the processor then reads as a count of 255.
        feed(tester.socket, 'x', 0x7E, 'Q', 0x7F, 0x7E, 4, 2, 2, 1, 0, 0x7F, 0x7E, '!', 0x7F);
        recorder.waitForFrames(3);
        assertArrayEquals(new int[]{0x7E, 'Q', 0x7F}, frames.get(0));
        assertArrayEquals(new int[]{0x7E, 4, 2, 2, 0xFF, 0xFF, 0x7F}, frames.get(1));
        assertArrayEquals(new int[]{0x7E, '!', 0x7F}, frames.get(2));

        MessageProcessor processor = processor();
        receive(processor, frames.get(1));
        assertEquals(255, Session.CALIBRATION_COUNT);
        channel.Close();
    }

    @Test
    public void channelStartsAgainAtAStartByteAndReportsTheEndOfTheStream() throws Exception {
        // A plain shadow socket without a device, enough for the channel's streams.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Recorder recorder = open(new BluetoothMessageChannel(socket));
        // too short (0x01 at index 4), a frame that lost its end byte, ready, a count of 511 and one
        // of 125, whose low byte is a start byte
        feed(socket, 0x7E, 'q', 4, 1, 1, 1, 1, 0x7F, 0x7E, 'Q', 0x7E, '!', 0x7F,
                0x7E, 4, 2, 2, 2, 0, 0x7F, 0x7E, 4, 2, 2, 1, 0x7E, 0x7F);
        recorder.waitForFrames(4);
        // The 'Q' frame has no end byte before the next 0x7E and is discarded, and reading
        // restarts at that byte. The last frame keeps its inner 0x7E because it is not followed by
        // new frame content.
        assertArrayEquals(new int[]{0x7E, 'q', 4, 1, 1, 1, 1, 0x7F}, recorder.frames.get(0));
        assertArrayEquals(new int[]{0x7E, '!', 0x7F}, recorder.frames.get(1));
        assertArrayEquals(new int[]{0x7E, 4, 2, 2, 2, 0, 0x7F}, recorder.frames.get(2));
        assertArrayEquals(new int[]{0x7E, 4, 2, 2, 1, 0x7E, 0x7F}, recorder.frames.get(3));

        // Closing the feeder ends the stream, which the channel must report exactly once.
        org.robolectric.Shadows.shadowOf(socket).getInputStreamFeeder().close();
        waitFor("end of stream", () -> {
            synchronized (recorder) {
                return recorder.closed == 1;
            }
        });
    }

    @Test
    public void channelSendsWholeFramesAndStopsAtAFailedWrite() throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        BluetoothMessageChannel channel = new BluetoothMessageChannel(socket);
        Recorder recorder = open(channel);
        channel.Send(Messages.RequestCalibration);
        InputStream fromApp = org.robolectric.Shadows.shadowOf(socket).getOutputStreamSink();
        // Whatever the single Send wrote is read at once and must be the whole three-byte frame.
        byte[] sent = new byte[fromApp.available()];
        fromApp.read(sent);
        assertArrayEquals(new byte[]{0x7E, 'C', 0x7F}, sent);

        // Closing the sink makes the next write fail, and the channel reports its end once through
        // messageChannelClosed.
        fromApp.close();
        channel.Send(Messages.RequestHeating);
        assertEquals(1, recorder.closed);
    }
}
