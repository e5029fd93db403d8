package eu.pelnerix.pauger;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.pelnerix.slcmlib.communication.BTDevice;
import eu.pelnerix.slcmlib.utils.ApplicationConstants;
import eu.pelnerix.stubs.Host;
import eu.pelnerix.stubs.LoadCell;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Starts the app with stand-in cells bonded and connects them as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final LoadCell cell1 = new LoadCell("[RD]Cell 1", "00:11:22:33:44:01");
    protected final LoadCell cell2 = new LoadCell("[BE]Cell 2", "00:11:22:33:44:02");
    protected Host host;

    protected Host start() throws Exception {
        Host.pair(cell1, cell2);
        host = Host.launch();
        return host;
    }

    /** Long-press slot n, "Select device", pick the cell, wait until it is connected. */
    protected void connect(int n, LoadCell cell) {
        host.hold(host.cell(n));
        host.button("Select device");
        pick(cell.name);
        assertTrue(host.waitFor(() -> "connected".equals(state(n))));
    }

    protected void pick(String name) {
        ListView list = (ListView) host.view("listView1");
        for (int i = 0; i < list.getCount(); i++) {
            if (((BTDevice) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(list, i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no device " + name);
    }

    /** Picks the spinner item with this text. */
    protected void select(String spinnerId, String text) {
        Spinner spinner = (Spinner) host.view(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(text)) {
                spinner.setSelection(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Taps a view that opens a one-value editor, types the value and taps OK. */
    protected void enter(String viewId, String editId, String value, String okId) {
        host.tap(host.view(viewId));
        ((EditText) host.view(editId)).setText(value);
        host.tap(host.view(okId));
    }

    protected String shown(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    protected String state(int n) {
        return host.image(host.cell(n), "conn_state");
    }

    protected String value(int n) {
        return host.text(host.cell(n), "tv_frag");
    }

    /** Sets the cell's raw count and waits until slot n shows the expected value. */
    protected boolean shows(int n, LoadCell cell, int raw, String expected) {
        cell.setRaw(raw);
        return host.waitFor(() -> expected.equals(value(n)));
    }

    /** The receivers of the raw readings (local broadcast "31") still registered, or null. */
    protected Object rawReceivers() {
        return ((Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mActions")).get(ApplicationConstants.MESSAGE_1);
    }

    /** Each test is a new app process, with no local broadcast receiver of an earlier one. */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void closeLinks() {
        LoadCell.forgetAll();
    }
}
