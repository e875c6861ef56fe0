/*
 * Stand-in for the breath-alcohol tester, a Bluetooth device. It is paired with the phone (or
 * found by a scan) and speaks the tester's frame protocol, as the README gives it, over
 * Robolectric's shared RFCOMM socket: what the app writes comes out of the socket's output sink,
 * and the tester's frames go into its input feeder from the tester's own radio thread. It is given
 * its firmware version, calibration count and date, and is moved on phase by phase: connected
 * (date in, version and calibration out), warmUp, blow, then result or error. disconnect ends the
 * radio thread, which the app's reader sees as a lost connection.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TesterStandIn {

    public static final String NAME = "iBAC-Test";
    public static final String ADDRESS = "00:11:22:33:44:55";

    public static final int ERROR_TOO_SHORT_OR_WEAK = 1;
    public static final int ERROR_TOO_LONG_OR_STRONG = 2;
    public static final int ERROR_OUT_OF_BOUNDS = 3;

    private static final int START = 0x7E;
    private static final int END = 0x7F;
    private static final int[] STOP_RADIO = {};

    public final BluetoothDevice device;
    public final BluetoothSocket socket;

    private final int[] mVersion;
    private final int mCalibrationCount;
    private final Calendar mCalibrationDate;
    private final InputStream mFromApp;
    private final OutputStream mToApp;
    private final BlockingQueue<int[]> mOutbox = new LinkedBlockingQueue<int[]>();
    private final Thread mRadio;

    /** The LED colour index of the date frame the app sent. */
    public int ledColour;

    public TesterStandIn(int[] version, int calibrationCount, Calendar calibrationDate) throws IOException {
        mVersion = version;
        mCalibrationCount = calibrationCount;
        mCalibrationDate = calibrationDate;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        mFromApp = shadowOf(socket).getOutputStreamSink();
        mToApp = shadowOf(socket).getInputStreamFeeder();
        mRadio = new Thread("tester radio") {
            @Override
            public void run() {
                try {
                    for (int[] frame = mOutbox.take(); frame != STOP_RADIO; frame = mOutbox.take()) {
                        for (int value : frame) {
                            mToApp.write(value);
                        }
                        mToApp.flush();
                    }
                } catch (Exception e) {
                    // the radio goes off
                }
            }
        };
        mRadio.start();
    }

    /** Pairs the tester with the phone. */
    public void pair() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }

    /** Answers a running scan: the tester is found. */
    public void announce(Context context) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Reads the app's date frame and answers with firmware version, count and calibration date. */
    public int[] connected() throws IOException {
        int[] date = readFrame();
        ledColour = date[8];
        send(START, mVersion[0] + 1, mVersion[1] + 1, mVersion[2] + 1,
                (mCalibrationCount >> 8) + 1, (mCalibrationCount & 0xFF) + 1, END);
        send(START, mCalibrationDate.get(Calendar.DAY_OF_MONTH) + 1, mCalibrationDate.get(Calendar.MONTH) + 2,
                mCalibrationDate.get(Calendar.YEAR) - 2000 + 1, END);
        return date;
    }

    /** Please wait, still cold, then ready. */
    public void warmUp() {
        send(START, 'Q', END);
        send(START, 'C', 'O', 'L', 'D', END);
        send(START, '!', END);
    }

    /** Blowing, the two capture frames, stop blowing. */
    public void blow() {
        send(START, '1', END);
        send(START, 'C', 'A', 'P', END);
        send(START, 'C', 'A', 'P', '2', END);
        send(START, 'A', END);
    }

    /** The result frame: the value in thousandths as digits, each plus one. */
    public void result(double value) {
        String digits = String.format("%03d", Math.round(value * 1000));
        List<Integer> frame = new ArrayList<Integer>();
        frame.add(START);
        frame.add((int) 'a');
        frame.add(digits.length());
        for (char digit : digits.toCharArray()) {
            frame.add(digit - '0' + 1);
        }
        frame.add(END);
        send(toArray(frame));
    }

    public void error(int kind) {
        send(START, 'q', 4, kind, kind, kind, kind, END);
    }

    /** Reads the app's return-to-default frame and acknowledges it. */
    public int[] finish() throws IOException {
        int[] frame = readFrame();
        send(START, END);
        return frame;
    }

    /** The tester goes off: its radio thread ends. */
    public void disconnect() throws InterruptedException {
        mOutbox.add(STOP_RADIO);
        mRadio.join();
    }

    public void send(int... frame) {
        mOutbox.add(frame);
    }

    /** The next frame the app wrote, from start to end byte, waiting ten seconds at most. */
    public int[] readFrame() throws IOException {
        List<Integer> frame = new ArrayList<Integer>();
        for (int value = readByte(); value != END || frame.isEmpty(); value = readByte()) {
            if (value == START || !frame.isEmpty()) {
                frame.add(value);
            }
        }
        frame.add(END);
        return toArray(frame);
    }

    private static int[] toArray(List<Integer> frame) {
        int[] raw = new int[frame.size()];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = frame.get(i);
        }
        return raw;
    }

    private int readByte() throws IOException {
        long end = System.currentTimeMillis() + 10000;
        while (mFromApp.available() == 0) {
            if (System.currentTimeMillis() > end) {
                throw new IOException("the app sent nothing");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return mFromApp.read();
    }
}
