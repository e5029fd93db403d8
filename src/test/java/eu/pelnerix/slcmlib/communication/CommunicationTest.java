package eu.pelnerix.slcmlib.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import eu.pelnerix.pauger.AppTest;
import eu.pelnerix.slcmlib.activities.MainActivityCommon;
import eu.pelnerix.slcmlib.settings.CellSettings;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CommunicationTest extends AppTest {

    private long starts() {
        return cell1.received.stream().filter("@T:"::equals).count();
    }

    @Test
    public void handlerParsesParametersValuesAndRearmsOnStar() throws Exception {
        start();
        connect(1, cell1);
        // the first "<" line after "*" ran convert once, which sends "@T:"
        assertTrue(shows(1, cell1, 10000, "500.0"));
        assertTrue(host.waitFor(() -> starts() == 1));
        // a line starting with "*" rearms it for the next value line only
        cell1.send("*A");
        assertTrue(host.waitFor(() -> starts() == 2));
        host.pass(300);
        assertEquals(2, starts());
        // a value that does not parse is skipped; the hex count is a signed 16-bit one
        cell1.send("@<M:abc");
        assertTrue(shows(1, cell1, -10000, "-500.0"));
        assertEquals(1000f, MainActivityCommon._cellSettList.get(0).natRange, 0);

        // a second cell of another type than the first is dropped
        cell2.set("@<Y:", "M");
        host.hold(host.cell(2));
        host.button("Select device");
        pick(cell2.name);
        assertTrue(host.waitFor(() -> host.toasts().contains("The type of [BE]Cell 2 does not match the first cell")));
        assertEquals("disconnected", state(2));
        assertEquals("F", MainActivityCommon.Instance._mainSettings.cellType);
    }

    @Test
    public void connectedThreadSplitsLinesAfterTheStar() throws Exception {
        start();
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        ConnectedThread thread = new ConnectedThread(socket, new CellHandler(MainActivityCommon.Instance, host.app, 0), 0, 0);
        thread.start();
        BufferedReader sent = new BufferedReader(new InputStreamReader(link.getOutputStreamSink()));
        assertEquals("@P:!", sent.readLine());

        // before "*" lines are dropped; then CR or LF ends a line, NUL and control bytes are
        // skipped, and one-character lines are dropped
        link.getInputStreamFeeder().write("@<L:3\r\n*\r\n@<M:7\r\n@\r\n@<U:\0kg\r@<N:\u000112\n".getBytes());
        CellSettings cs = MainActivityCommon._cellSettList.get(0);
        assertTrue(host.waitFor(() -> cs.calNominal == 12f));
        assertEquals(7f, cs.natRange, 0);
        assertEquals("kg", cs.natUnit);
        assertEquals(0f, cs.holdZ1, 0);
        thread.cancel();
    }
}
