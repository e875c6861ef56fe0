/*
 * Wraps a connected Bluetooth socket as a message channel. Open takes the socket streams and
 * starts a reader thread. That thread cuts incoming bytes into frames running from a BYTE_FROM_AV
 * start byte to a BYTE_TO_AV end byte, and hands each frame to every registered listener as an
 * IBACMessage. Send writes a message's raw ints to the socket. A read or write failure, or end of
 * stream, closes the channel, calls messageChannelClosed on the listeners and closes the traffic
 * log. When Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS is set, sent messages, received bytes and trace
 * text are appended to the file named by LogActivity.LOG_FILE, so setContext must be called before
 * any channel is constructed.
 */
package com.enterprise.alcosystems.MessageUtils;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.enterprise.alcosystems.LogActivity;
import com.enterprise.alcosystems.MessageUtils.interfaces.IMessageChannel;
import com.enterprise.alcosystems.MessageUtils.interfaces.IMessageListener;
import com.enterprise.alcosystems.Session;
import com.enterprise.alcosystems.utility.ALLogging;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BluetoothMessageChannel implements IMessageChannel {
	private static final String TAG = "IBAC BluetoothMessageChannel";
	
	private final BluetoothSocket mBtSocket;
	private InputStream mBtInStream = null;
	private OutputStream mBtOutStream = null;

	private boolean mIsOpen = false;
	/**
	 * Set by Close and by the reader on an I/O error; the reader loop checks it before each read.
	 */
	private boolean mExit = false;

	/**
	 * Kept in registration order; RegisterMessageListener skips duplicates, so each listener is
	 * told once per event.
	 */
	private final List<IMessageListener> mRegisteredListeners;

	private final ChannelReader mReader;

	/**
	 * Static so setContext can supply it before construction; initOutputFile dereferences it when
	 * logging is on.
	 */
	static Context ctx;
	FileOutputStream fo;
	OutputStreamWriter osr;
	/**
	 * True when the next received byte must start a new timestamped "Received Seq" line;
	 * SaveTrafficOut sets it and SaveTrafficIn clears it.
	 */
	boolean firstReceived = true;

	public BluetoothMessageChannel(BluetoothSocket socket) {
		mBtSocket = socket;
		mRegisteredListeners = new ArrayList<IMessageListener>(10);
		mReader = new ChannelReader();

		// traffic logger for debugging
		initOutputFile();
	}

	public static void setContext(Context context) {
		ctx = context;
	}

	/**
	 * Opens the log in append mode and writes a header line with the current day in dd-MM-yyyy
	 * between tildes; errors are only printed.
	 */
	private void initOutputFile() {
		if (Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			try {
				fo = ctx.getApplicationContext().openFileOutput(LogActivity.LOG_FILE, Context.MODE_APPEND);
				osr = new OutputStreamWriter(fo);
				osr.append(System.getProperty("line.separator"));
				osr.append("~~~~~~ ");
				osr.append((sdf.format(new Date())));
				osr.append(" ~~~~~~");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * OutputStreamWriter may hold text in its buffer, so the flush here is what makes the last log
	 * lines reach the file.
	 */
	public void shutOutputFile() {
		if (Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS) {
			try {
				osr.flush();
				osr.close();
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the reader thread for each complete frame and passes null as the first argument; an
	 * exception from a listener ends this loop and reaches the reader's generic handler.
	 */
	protected void FireMessageReceived(IBACMessage message) {
		for (IMessageListener listener : mRegisteredListeners) {
			listener.messageReceived(null, message);
		}
	}

	/**
	 * Closes the socket first, only logging errors, then tells every listener, then closes the
	 * log; both the reader and Send use it on I/O failure.
	 */
	private void FireChannelClosed() {
		try {
			Close();
		} catch (Exception e) {
			ALLogging.e("FireChannelClosed Exception:\n", e);
		}

		for (IMessageListener listener : mRegisteredListeners) {
			listener.messageChannelClosed();
		}
		
		shutOutputFile();
	}

	@Override
	public void Open() throws Exception {
		if (!IsOpen()) {
			mExit = false;
			SaveCustomText("Channel open mExit = false");

			mBtInStream = mBtSocket.getInputStream();
			mBtOutStream = mBtSocket.getOutputStream();
			mIsOpen = true;
			mReader.start();
		}
	}

	@Override
	public void Close() throws Exception {
		if (IsOpen()) {
			mExit = true;
			SaveCustomText("Channel close mExit = true");
			mIsOpen = false;
			mBtInStream.close();
			mBtOutStream.close();
			mBtSocket.close();
			shutOutputFile();
		}
	}

	@Override
	public boolean IsOpen() {
		return mIsOpen;
	}

	@Override
	public void Send(IBACMessage message) {
		if (mIsOpen) {
			SaveTrafficOut(message.getRawMessage()); // traffic logger for
														// debugging

			for (int toSend : message.getRawMessage()) {
				try {
					mBtOutStream.write(toSend);
				} catch (IOException e) {
					FireChannelClosed();
					ALLogging.e("Error sending message:\n", e);
					break;
				}
			}
		}
	}

	@Override
	public void RegisterMessageListener(IMessageListener listener) {
		if (!mRegisteredListeners.contains(listener)) {
			mRegisteredListeners.add(listener);
		}
	}

	public void UnRegisterMessageListener(IMessageListener listener) {
		if (mRegisteredListeners.contains(listener)) {
			mRegisteredListeners.remove(listener);
		}
	}

	/**
	 * Frame assembler. i is the next write index into buffer, and a frame is emitted as
	 * buffer[0..i] when the end byte lands at i. A frame that fills all 20 slots without an end
	 * byte is discarded at the top of the next pass.
	 */
	private class ChannelReader extends Thread {
		@Override
		public void run() {
			int[] buffer = new int[20];
			int i = 0;
			// this flag helps to distinguish whether this was the 255th blow :)
			boolean fixFlag = false;

			while (!mExit) {
				if (i >= buffer.length) {
					// frame too long without end character, start again
					i = 0;
					for (int j = 0; j < buffer.length; j++) {
						buffer[j] = 0;
					}
				}
				try {
					// A negative return means end of stream, which closes the channel like a read
					// error.
					buffer[i] = mBtInStream.read();
					if (buffer[i] >= 0) {
						/* traffic logger for debugging */
						if (i == 0 && buffer[i] != Messages.BYTE_FROM_AV)
							SaveTrafficIn(buffer[i], true);
						else
							SaveTrafficIn(buffer[i], false);

						/* traffic logger for debugging */
						String bbLog = "0x" + Integer.toHexString(buffer[i]) + " ";
						SaveCustomText("bbLog = " + bbLog);

						// checking if the blow count has the value 255
						if (i == 5 && buffer[5] == 0x00 && fixFlag == true) {
							// Worked case: 0x01 at index 4 arms fixFlag and 0x00 follows at index
							// 5. Both bytes are rewritten to 0xFF, the end byte is placed at index
							// 6 and i jumps to 6. The end-byte branch below then emits a 7-int
							// frame without waiting for more input.
							SaveCustomText("if(i == 5 && ba[5] == 0x00 && fixFlag == true)");
							Log.d(TAG,
									"Uups, this is the 255th blow issue... doing the work-around :) "
											+ buffer[4] + "," + buffer[5]);

							// check at this point if this is the 255th blow
							// by setting it to 0xFF,0xFF
							buffer[4] = 0xFF;
							buffer[5] = 0xFF;
							buffer[6] = Messages.BYTE_TO_AV;

							// we jump to the end in order to have the message
							// processed right now
							i = 6;
						}

						// Seeing 0x01 at index 4 arms the workaround for this frame; the next
						// start byte clears it.
						if (i == 4 && buffer[4] == 0x1) {
							SaveCustomText("if(i == 4 && ba[4] == 0x1)");
							Log.d(TAG,
									"Ok, here might be an issue with the blow count, setting fixFlag = true");
							// we have to start playing with the blow count
							fixFlag = true;
							i++;
						} else if (i != 0 && buffer[i] != Messages.BYTE_TO_AV && (buffer[i] != Messages.BYTE_FROM_AV || i == 4 || i == 5)) {
							// A start byte starts a new frame, except at index 4 and 5, where the
							// version frame's calibration count bytes may take its value.
							SaveCustomText("else if (i != 0 && ba[i] != 127)");
							// Ordinary body byte: keep it and read the next one without running
							// the checks below.
							i++;
							continue;
						} else if (i != 0 && buffer[i] == Messages.BYTE_FROM_AV) {
							SaveCustomText("else if (i != 0 && ba[i] == 126)");

							// messaging broke, we can start again from this start byte
							i = 0;
							// The start byte stays at index 0 with i at 0, so the check below
							// treats it as a fresh frame start and clears fixFlag.
							for (int j = 0; j < buffer.length; j++) {
								buffer[j] = 0;
							}
							buffer[0] = Messages.BYTE_FROM_AV;
						}

						if (i == 0 && buffer[i] == Messages.BYTE_FROM_AV) {
							SaveCustomText("if (i == 0 && ba[i] == 126)");
							// A new frame disarms the blow-count workaround.
							fixFlag = false;
							i++;
						} else if (i == 0 && buffer[i] != Messages.BYTE_FROM_AV) {
							SaveCustomText("else if (i == 0 && ba[i] != 126)");

							// A non-start byte at index 0 is dropped: i stays 0 and the next read
							// overwrites it.
							for (int j = 0; j < buffer.length; j++) {
								// messaging broke, we lost the first character
								// 0x7e so just drop this
								// continuing as is is not useful
								buffer[j] = 0;
							}
						} else if (buffer[i] == Messages.BYTE_TO_AV) {
							SaveCustomText("else if (ba[i] == 127)");

							// Copies exactly i+1 ints, start byte through end byte; an end byte at
							// index 6 gives a 7-int frame.
							int[] msgArray = new int[i + 1];
							System.arraycopy(buffer, 0, msgArray, 0, i + 1);
							IBACMessage message = new IBACMessage(msgArray);
							FireMessageReceived(message);
							// reset array and marker
							i = 0;
							for (int j = 0; j < buffer.length; j++) {
								buffer[j] = 0;
							}
						}
					} else {
						throw new IOException("end of stream");
					}
				} catch (IOException e) {
					// Stops the loop; FireChannelClosed then closes the socket and notifies
					// listeners from this reader thread.
					mExit = true;
					SaveCustomText("IOException mExit = true");
					SaveCustomText("IOException details: " + e.toString());

					FireChannelClosed();
					ALLogging.i("Error while retreiving messages:\n"
							+ e.toString());
				} catch (Exception e) {
					// Any other exception, including one from a listener, is only logged and
					// reading goes on.
					ALLogging.e("Error while retreiving messages:\n", e);
				}
			}
		}
	}

	/* traffic logger for debugging */

	public void SaveTrafficOut(int[] msgOut) {
		if (Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS) {
			try {
				StringBuilder sb = new StringBuilder();
				for (int mByte : msgOut) {
					sb.append(Integer.toHexString(mByte)).append("-");
				}
				// Joins the ints as lowercase hex with dashes, then drops the last dash; {1, 171,
				// 15} gives "1-ab-f", logged as "1-AB-F". An empty array makes substring throw
				// StringIndexOutOfBoundsException, which the IOException catch does not handle.
				String msg = sb.toString().substring(0,
						sb.toString().length() - 1);
				osr.append(System.getProperty("line.separator"));
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

				osr.append("[ " + sdf.format(new Date()) + " ] ");
				osr.append("Sent Message: " + msg.toUpperCase());
				// The next received byte starts a new timestamped line.
				firstReceived = true;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The reader passes isASCII true for a non-start byte at frame index 0, which is written as
	 * its ASCII character. Other bytes are written as upper-case hex joined by dashes, so 10 then
	 * 255 give "A-FF".
	 */
	public void SaveTrafficIn(int byteIn, boolean isASCII) {
		if (Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS) {
			try {			
				if (firstReceived) {
					osr.append(System.getProperty("line.separator"));
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					osr.append("[ " + sdf.format(new Date()) + " ] ");

					osr.append("Received Seq: ");
				}

				if (isASCII) {
					byte[] data = new byte[1];
					data[0] = (byte) byteIn;

					String msg = new String(data, "ASCII");
					osr.append(msg);
				} else {
					if (!firstReceived)
						osr.append("-");

					osr.append(Integer.toHexString(byteIn).toUpperCase());
				}
				firstReceived = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The reader calls this for every byte, so enabled logging adds file work to each read.
	 */
	public void SaveCustomText(String text) {
		if (Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS) {
			try {
				osr.append(System.getProperty("line.separator"));
				osr.append("custom: " + text);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
