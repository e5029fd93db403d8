package eu.pelnerix.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a Bluetooth load cell (a device this machine lacks). It plays the cell's end of the
 * serial line as the app's parser reads it: after "@P:!" or "@T:!" it sends "*", its parameter
 * block and then measurement lines "<" + 4 hex digits of the raw count its caller sets, at its
 * sample rate. It answers "@|O" with "@|O:1", keeps every "@<..:" and "@|..:" value the app sends
 * (calibration points, tare, rate, off time, factory values) for its next parameter block, and
 * never echoes "@|F:". Lines end with CR LF.
 */
public class LoadCell {
    private static final Map<String, LoadCell> cells = new LinkedHashMap<>();
    private static final String CLOSED = new String("closed");

    public final String name;
    public final String address;
    /** The parameter block, in the order the cell sends it. */
    private final Map<String, String> params = new LinkedHashMap<>();
    /** Every line the app sent, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private volatile int raw = 0;
    private volatile LinkedBlockingQueue<String> outbox;

    public LoadCell(String name, String address) {
        this.name = name;
        this.address = address;
        // a 1000 N force cell calibrated 0..20000 counts both ways, 100 samples a second
        String[][] block = {{"@<Y:", "F"}, {"@<U:", "N"}, {"@<M:", "1000"}, {"@<I:", "0"},
                {"@<0:", "0"}, {"@<1:", "20000"}, {"@<2:", "0"}, {"@<3:", "-20000"}, {"@<5:", "0"},
                {"@<C:", "N"}, {"@<N:", "1000"}, {"@<L:", "0.5"}, {"@<V:", "64"}, {"@|F:", "5"},
                {"@|B:", "2700"}, {"@|X:", "1" + ((1 << 24) | (2 << 8) | 3)}, {"@|H:", "1"}};
        for (String[] p : block)
            params.put(p[0], p[1]);
        params.put("@|X:2", "4.1");
        synchronized (cells) {
            cells.put(address, this);
        }
    }

    /** The cell that serves this address, or null. */
    public static LoadCell at(String address) {
        synchronized (cells) {
            return cells.get(address);
        }
    }

    /** Drops every cell, and with it every link still open. */
    public static void forgetAll() {
        synchronized (cells) {
            for (LoadCell cell : cells.values()) {
                LinkedBlockingQueue<String> out = cell.outbox;
                if (out != null)
                    out.add(CLOSED);
            }
            cells.clear();
        }
    }

    /** Sends a line as the cell would, e.g. one the app must drop. */
    public void send(String line) {
        outbox.add(line);
    }

    public void setRaw(int count) {
        raw = count;
    }

    /** Sets a parameter, e.g. set("@<5:", "2.0"); a battery level goes out at once. */
    public void set(String key, String value) {
        synchronized (params) {
            params.put(key, value);
        }
        LinkedBlockingQueue<String> out = outbox;
        if (key.equals("@|B:") && out != null)
            out.add(key + value);
    }

    public String get(String key) {
        synchronized (params) {
            return params.get(key);
        }
    }

    /** Serves one RFCOMM connection: a reader of what the app writes and one writer to it. */
    void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        final OutputStream toApp = shadow.getInputStreamFeeder();
        final PipedInputStream sink = shadow.getOutputStreamSink();
        final BufferedReader fromApp = new BufferedReader(new InputStreamReader(sink));
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        final boolean[] streaming = {false};
        outbox = out;
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = fromApp.readLine()) != null) {
                    if (line.isEmpty() || line.equals("$"))
                        continue;
                    received.add(line);
                    if (line.equals("@P:!") || line.equals("@T:!")) {
                        out.add("*");
                        synchronized (params) {
                            for (Map.Entry<String, String> p : params.entrySet())
                                out.add(p.getKey() + p.getValue());
                        }
                        streaming[0] = true;
                    } else if (line.equals("@|O")) {
                        out.add("@|O:1");
                    } else if ((line.startsWith("@<") || line.startsWith("@|")) && line.indexOf(':') > 0) {
                        int colon = line.indexOf(':') + 1;
                        synchronized (params) {
                            params.put(line.substring(0, colon), line.substring(colon));
                        }
                    }
                }
            } catch (IOException e) {
                // the app closed its end
            }
            out.add(CLOSED);
        }, "load cell reader " + name);
        Thread writer = new Thread(() -> {
            try {
                while (true) {
                    String line = out.poll(samplePeriodMs(), TimeUnit.MILLISECONDS);
                    // A pipe's reader looks for data once a second unless woken; a socket's
                    // reader sees it at once.
                    synchronized (sink) {
                        sink.notifyAll();
                    }
                    if (line == CLOSED)
                        break;
                    if (line == null) {
                        if (!streaming[0])
                            continue;
                        line = String.format("<%04X", raw & 0xffff);
                    }
                    toApp.write((line + "\r\n").getBytes());
                    toApp.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the app's reader is gone
            }
            // Ending this thread without closing the pipe breaks the app's blocked read with an
            // IOException, as a dropped RFCOMM link does.
        }, "load cell writer " + name);
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    /** Rate code n means 6.25 * 2^(n-1) samples a second. */
    private long samplePeriodMs() {
        int code;
        try {
            code = Integer.parseInt(get("@|F:"));
        } catch (NumberFormatException e) {
            code = 5;
        }
        return Math.max(1, Math.round(1000 / (6.25 * Math.pow(2, Math.max(1, Math.min(7, code)) - 1))));
    }
}
