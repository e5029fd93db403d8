/*
 * Drives the main screen's cell slots end to end against LoadCell stubs: picking a bonded device,
 * turning raw counts into displayed values, switching act/peak and the display unit, reconnecting,
 * turning off, deleting and clearing a slot. Each test calls start() first, so both cells are
 * paired and the app is launched before connect() or the long-press menu reaches a slot. Slot n
 * maps to index n - 1 of the static lists in MainActivityCommon. Raw counts are scaled by what
 * cell 1 reports at connect, natRange 1000 over rawFull 20000, so 10000 counts read 500.0.
 */
package eu.pelnerix.pauger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.Spinner;

import eu.pelnerix.slcmlib.activities.CellFragment;
import eu.pelnerix.slcmlib.activities.ConnectActivity;
import eu.pelnerix.slcmlib.activities.MainActivityCommon;
import eu.pelnerix.slcmlib.communication.BTDevice;
import eu.pelnerix.slcmlib.settings.CellSettings;
import eu.pelnerix.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class CellTest extends AppTest {

    @Test
    public void selectDeviceConnectsReadsAndSavesTheCellSettings() throws Exception {
        start();
        host.hold(host.cell(1));
        host.button("Select device");
        // Select device opens the device list instead of connecting at once; pick() then clicks
        // the entry whose name matches.
        assertTrue(host.top() instanceof ConnectActivity);
        pick(cell1.name);
        assertTrue(host.waitFor(() -> "connected".equals(state(1))));

        // The slot title keeps the full device name, bracketed prefix included.
        assertEquals("[RD]Cell 1", host.text(host.cell(1), "tv_frag_name"));
        assertTrue(cell1.received.contains("@P:!"));
        // Slot 1 is index 0 of the static settings list, filled from the values cell 1 reported
        // while connecting.
        CellSettings cs = MainActivityCommon._cellSettList.get(0);
        assertEquals(Color.RED, cs.frame_color);
        assertEquals(1000f, cs.natRange, 0);
        assertEquals(20000L, (long) cs.rawFull);
        assertEquals(-20000L, (long) cs.rawNFull);
        assertEquals("9.1.2.3", cs.firmware);
        CellSettings stored = new CellSettings();
        // A fresh CellSettings that reads back range 1000 by address shows that connect also wrote
        // the settings to storage.
        assertTrue(stored.ReadStored(cell1.address));
        assertEquals(1000f, stored.natRange, 0);
        assertEquals(cell1.address, MainActivityCommon._lastAddrList.get(0));
    }

    @Test
    public void selectDeviceAsksToEnableBluetoothOrSaysNoDevicesFound() throws Exception {
        start();
        BluetoothAdapter adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter off, Select device sends the system enable request instead of opening
        // the list, so the main activity stays on top.
        shadowOf(adapter).setEnabled(false);
        host.hold(host.cell(1));
        host.button("Select device");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.systemRequests.get(0).getAction());
        assertTrue(host.top() instanceof MainActivity);

        shadowOf(adapter).setEnabled(true);
        // With nothing bonded, the list holds one placeholder entry, and clicking it must not
        // count as a device, so ConnectActivity stays open.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        host.hold(host.cell(1));
        host.button("Select device");
        ListView list = (ListView) host.view("listView1");
        assertEquals(1, list.getCount());
        assertEquals("No devices found", ((BTDevice) list.getItemAtPosition(0)).getName());
        list.performItemClick(list, 0, 0);
        host.settle();
        assertTrue(host.top() instanceof ConnectActivity);

        // a caller's own placeholder text is not taken as a device either
        Intent custom = new Intent(host.app, ConnectActivity.class).putExtra("no_devices_found", "None");
        // Built directly with the no_devices_found extra, the activity uses that text as its
        // placeholder and still ignores clicks on it.
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, custom).setup().get();
        ListView customList = connect.findViewById(R.id.listView1);
        assertEquals("None", ((BTDevice) customList.getItemAtPosition(0)).getName());
        customList.performItemClick(customList, 0, 0);
        assertFalse(connect.isFinishing());

        // a device without a name can be picked
        host.back();
        // getRemoteDevice gives a device with an address but no name; picking it still closes the
        // list and stores its address in slot 1's settings.
        BluetoothDevice nameless = adapter.getRemoteDevice("00:11:22:33:44:09");
        shadowOf(adapter).setBondedDevices(Collections.singleton(nameless));
        host.hold(host.cell(1));
        host.button("Select device");
        list = (ListView) host.view("listView1");
        list.performItemClick(list, 0, 0);
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("00:11:22:33:44:09", MainActivityCommon._cellSettList.get(0).address);
    }

    @Test
    public void rawCountsShowInTheDisplayUnitWithTheDeadBandAndBattery() throws Exception {
        start();
        connect(1, cell1);
        // 10000 × 1000 / 20000 = 500.0 N.
        assertTrue(shows(1, cell1, 10000, "500.0"));
        // 0.5 % of 1000 N is the dead band: 3 N reads 0
        assertTrue(shows(1, cell1, 60, "0.0"));
        assertEquals("full_bat", host.image(host.cell(1), "imageViewBat"));
        // A battery report of 2300 switches the icon from full_bat to low_bat.
        cell1.set("@|B:", "2300");
        assertTrue(host.waitFor(() -> "low_bat".equals(host.image(host.cell(1), "imageViewBat"))));
    }

    @Test
    public void actPeakLabelSwitchesCellsToTheirPeak() throws Exception {
        start();
        connect(1, cell1);
        assertTrue(shows(1, cell1, 10000, "500.0"));
        // In PEAK the slot keeps its highest value, so a drop to 2000 counts over 500 ms still
        // shows 500.0.
        host.tap(host.view("toolbar_act"));
        assertEquals("PEAK", host.text(host.top().getWindow().getDecorView(), "toolbar_act"));
        cell1.setRaw(2000);
        host.pass(500);
        assertEquals("500.0", value(1));
        host.tap(host.view("toolbar_act"));
        assertEquals("ACT", host.text(host.top().getWindow().getDecorView(), "toolbar_act"));
        // Back in ACT the current count shows again: 2000 × 1000 / 20000 = 100.0.
        assertTrue(host.waitFor(() -> "100.0".equals(value(1))));
    }

    @Test
    public void displayUnitKgConvertsValuesAndIsSaved() throws Exception {
        start();
        connect(1, cell1);
        ((Spinner) host.view("toolbar_unit")).setSelection(1);
        host.settle();
        // 1000 N is 1000 / 9.807 kg, in kg's two decimals
        assertTrue(shows(1, cell1, 20000, "101.97"));
        // The chosen unit is written to the Main preferences under DisplayUnit as soon as it is
        // picked.
        assertEquals("kg", host.app.getSharedPreferences("Main", Context.MODE_PRIVATE).getString("DisplayUnit", ""));
        // the next start shows the stored unit
        host = Host.launch();
        assertEquals("kg", ((Spinner) host.view("toolbar_unit")).getSelectedItem().toString());
        // Launching again does not overwrite the stored unit.
        assertEquals("kg", host.app.getSharedPreferences("Main", Context.MODE_PRIVATE).getString("DisplayUnit", ""));
    }

    @Test
    public void tapReconnectsADisconnectedCellToItsStoredAddress() throws Exception {
        start();
        connect(1, cell1);
        host.hold(host.cell(1));
        host.button("Disconnect");
        // Disconnect shows the disconnected icon at once, with no wait, unlike connect.
        assertEquals("disconnected", state(1));
        // a turned screen keeps each slot's cell
        host.rotate();
        // Rotation recreates the activity; the seven slots and slot 1's name must survive it, and
        // a tap on a disconnected slot reconnects to its remembered cell.
        assertEquals(7, MainActivityCommon._fragList.size());
        assertEquals("[RD]Cell 1", host.text(host.cell(1), "tv_frag_name"));
        host.tap(host.cell(1));
        assertTrue(host.waitFor(() -> "connected".equals(state(1))));
        host.hold(host.cell(1));
        host.button("Disconnect");
        // the next start reads the slot's settings from its last address
        host = Host.launch();
        assertEquals("[RD]Cell 1", host.text(host.cell(1), "tv_frag_name"));
        host.tap(host.cell(1));
        assertTrue(host.waitFor(() -> "connected".equals(state(1))));
        // Reconnecting by tap must send the "@T:!" line to the cell.
        assertTrue(cell1.received.contains("@T:!"));
    }

    @Test
    public void connectedCellTurnsOffAndTheLastCellIsDeleted() throws Exception {
        start();
        connect(1, cell1);
        host.hold(host.cell(1));
        host.button("Turn off");
        assertTrue(host.waitFor(() -> "disconnected".equals(state(1))));
        // Turn off sends "@|O"; afterwards slot 1's entry in the turn-off list is false again.
        assertTrue(cell1.received.contains("@|O"));
        assertFalse(MainActivityCommon._turnOffList.get(0));

        // Slot 7 is the last one; deleting it shrinks the fragment list from seven to six.
        connect(7, cell2);
        CellFragment seventh = MainActivityCommon._fragList.get(6);
        host.hold(host.cell(7));
        host.button("Delete cell");
        assertEquals(6, MainActivityCommon._fragList.size());
        // values that still reach the removed cell are dropped
        seventh.ShowMeasuredValue_frag(1f, 1f);
        seventh.ShowBatStatus_frag(2700);
        // The removed slot has no view any more, and its connected flag at index 6 is false
        // although cell 2 was connected there.
        assertNull(host.cell(7));
        assertFalse(MainActivityCommon._isConList.get(6));
    }

    @Test
    public void clearCellSettingsForgetsTheCell() throws Exception {
        start();
        connect(1, cell1);
        host.hold(host.cell(1));
        host.button("Disconnect");
        host.hold(host.cell(1));
        // Clearing removes the stored settings and the last address, so the later tap has nothing
        // to reconnect to and slot 1 stays disconnected.
        host.button("Clear cell settings");
        assertFalse(new CellSettings().ReadStored(cell1.address));
        assertNull(MainActivityCommon._lastAddrList.get(0));
        host.tap(host.cell(1));
        assertEquals("disconnected", state(1));
    }
}
