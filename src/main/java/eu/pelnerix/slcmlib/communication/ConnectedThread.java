/*
 * The constructor takes the socket streams and clears the slot's queues. run() starts the
 * keep-alive timer, sends the start/stop command chosen by stp, and reads until a read throws.
 * Incoming lines are dropped until the device sends a line "*"; after that, each line of two or
 * more characters goes to MainActivityCommon._queueList for the slot and to the handler. cancel()
 * stops the timer and closes the streams and the socket.
 */
package eu.pelnerix.slcmlib.communication;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import eu.pelnerix.slcmlib.activities.MainActivityCommon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads CR/LF-terminated lines for slot _tag, queues each one and posts it to the CellHandler as
 * message 3. It also sends "$" every second.
 */
public class ConnectedThread extends Thread {
	private BluetoothSocket mmSocket;
	private InputStream mmInStream;
	private OutputStream mmOutStream;
	private CellHandler mmHandler;
	private Queue<String> lineQueue;
	/**
	 * Gates write(): it is true only while run() is reading, so timer ticks before start, after a
	 * read failure or after cancel send nothing.
	 */
	private boolean bEnabled = false;
	private Timer mTimer3 = null;
	/**
	 * Collects the printable bytes of the line being read; mIndex is its fill count and drops back
	 * to 0 at each CR or LF.
	 */
	private byte[] mCollectBuff = new byte[1024];
	private int mIndex = 0;
	private int mmStp;
	private int _tag;
	/**
	 * Set once a line equal to "*" arrives and never cleared afterwards, so every line before that
	 * is discarded.
	 */
	private boolean mEnabled;
	
	ConnectedThread (BluetoothSocket socket, CellHandler pHandler, int tag, int stp)
	{
		mmStp = stp;
		bEnabled = false;
		mEnabled = false;
		mmSocket = socket;
		_tag     = tag;
		if (pHandler != null)
			mmHandler = pHandler;
		lineQueue = mmHandler.passQueue ();
		mIndex = 0;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		// Get the input and output streams
		try {
			tmpIn = socket.getInputStream ();
			tmpOut = socket.getOutputStream ();
			// Clears lines left from an earlier connection on this slot so they are not read as
			// new data.
			lineQueue.clear ();
			MainActivityCommon._queueList.get (tag).clear ();
		} catch (IOException e)
		{
			Log.d("ConnectedThread", "ctor: " + e.getMessage ());
		}

		mmInStream = tmpIn;
		mmOutStream = tmpOut;
	}

	public void run()
	{
		byte[] buffer = new byte[1024];  // buffer store for the stream
		bEnabled = true;

		try {
			mIndex = 0;
			lineQueue.clear();
			MainActivityCommon._queueList.get(_tag).clear();
		} catch (Exception e)
		{
			Log.d("ConnectedThread", "run#1: " + e.getMessage());
		}
		try {
			mTimer3 = new Timer ();
			// A delay of 0 and a period of 1000 ms send the first "$" at once and then one every
			// second.
			mTimer3.schedule (new TimerTask ()
			{
				@Override
				public void run ()
				{
					try {
						byte[] bytes = "$\r\n".getBytes ();
						write (bytes);
					} catch (Exception e)
					{
						Log.d ("ConnectedThread", "Timer: " + e.getMessage ());
					}
				}
			}, 0, 1000);
		} catch (Exception e)
		{
			Log.d("ConnectedThread", "run#2: " + e.getMessage());
		}
		// Writes straight to mmOutStream, so the command is sent without the bEnabled check.
		sensorStartStop (mmStp);

		// read until the stream fails
		while (true)
		{
			int bytes;
			try {
				// Only an IOException leaves the loop; a count of zero or less is skipped and
				// reading continues.
				bytes = mmInStream.read (buffer);
			} catch (IOException e)
			{
				bEnabled = false;
				Log.d("ConnectedThread", "run#4: " + e.getMessage());
				break;
			}
			if (0 < bytes)
			{
				for (int i=0; i<bytes; i++)
				{
					byte curChar = buffer [i];
					// NUL bytes are ignored entirely and do not end a line.
					if (curChar == 0)
						continue;
					switch (curChar)
					{
						// For "AB\r\n", 'A' and 'B' fill the buffer (mIndex 2), '\r' emits "AB",
						// and '\n' then finds mIndex 0 and emits nothing, so CRLF gives one line.
						case '\r':
						case '\n':
						{
							int len = mIndex;
							mIndex = 0;
							if (len > 0)
							{
								String strTmp = new String(mCollectBuff, 0, len);
								if (mEnabled) {
									try {
										// One-character lines, such as a repeated "*", are dropped
										// once reading is enabled.
										if (1 < strTmp.length ())
											synchronized (MainActivityCommon.getO (_tag)) {
												MainActivityCommon._queueList.get (_tag).add (strTmp);
												// Message what 3, arg1 1 and arg2 -1 carry the line
												// as obj.
												mmHandler.obtainMessage (3, 1, -1, strTmp).sendToTarget ();
											}
									} catch (Exception e) {
										Log.d ("ConnectedThread", "run#3: " + e.getMessage ());
									}
								}
								else
								{
									if (strTmp.equals ("*"))
										mEnabled = true;
								}
							}
							break;
						}
						default:
							// Java bytes are signed, so 0x80 and above are negative and fail the
							// 32 test just like control characters; for example, 0xC3 reads as -61
							// and is dropped. Past 1023 stored bytes the rest of the line is
							// discarded.
							if (mIndex < 1023 && 32 <= curChar)
							{
								mCollectBuff[mIndex++] = curChar;
							}
							break;
					}
				}
			}
		}
		// Stops the keep-alive once reading has ended.
		bEnabled = false;
		if (mTimer3 != null)
		{
			mTimer3.cancel ();
			mTimer3 = null;
		}

		Log.d("ConnectedThread", "run() finished");
	}

	private void write(byte[] bytes)
	{
		if (bEnabled)
		{
			try
			{
				mmOutStream.write (bytes);
			} catch (IOException e)
			{
				Log.d("ConnectedThread", "write: " + e.getMessage());
			}
		}
	}

	public void cancel()
	{
		bEnabled = false;
		if (mTimer3 != null)
		{
			mTimer3.cancel ();
			mTimer3 = null;
		}
		try {
			// Closing the input stream unblocks the pending read in run(), which then takes the
			// exit path.
			mmInStream.close();
		} catch (IOException e)
		{
			Log.d("ConnectedThread", "cancel#1: " + e.getMessage());
		}
		try {
			mmOutStream.close ();
			mmOutStream = null;
		} catch (IOException e)
		{
			Log.d("ConnectedThread", "cancel#2: " + e.getMessage());
		}
		try {
			mmSocket.close ();
			mmSocket = null;
		} catch (IOException e)
		{
			Log.d("ConnectedThread", "cancel#3: " + e.getMessage());
		}
	}

	private void sensorStartStop (int stp)
	{
		switch (stp) {
			case 0:
				try {
					byte[] bytes = "@P:!\r\n".getBytes();
					mmOutStream.write(bytes);
				} catch (IOException e) {
					Log.d ("ConnectedThread", "St/Sp: " + e.getMessage ());
				}
				break;
			case 1:
				try {
					byte[] bytes = "@T:!\r\n".getBytes();
					mmOutStream.write(bytes);
				} catch (IOException e) {
					Log.d ("ConnectedThread", "St/Sp: " + e.getMessage ());
				}
				break;
		}
	}

	/**
	 * Adds CRLF and writes directly without the bEnabled check, so it works whenever the output
	 * stream exists.
	 */
	public void sensorMessage (String text)
	{
		try
		{
			byte[] bytes = (text + "\r\n").getBytes ();
			mmOutStream.write (bytes);
		} catch (IOException e)
		{
			Log.d("ConnectedThread", "sensorMessage: " + e.getMessage());
		}
	}

}
