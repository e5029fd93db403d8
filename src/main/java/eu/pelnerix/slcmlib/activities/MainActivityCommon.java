/*
 * Keeps per-slot state for up to seven load cells in static lists indexed by tag and drives their
 * Bluetooth links and recordings. Fragments reach it through Instance: a tap calls goConnected,
 * which marks the slot INTERSTATE and starts a ConnectThread with a CellHandler for that tag. A
 * device picked in ConnectActivity returns through onActivityResult, which maps the request code
 * back to a tag. updateConnectionState pushes each slot's state, name, frame colour and number
 * format to its fragment on the UI thread. The menu starts and stops ModeManager recordings, and
 * save writes them to the database.
 */
package eu.pelnerix.slcmlib.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.communication.ConnectThread;
import eu.pelnerix.slcmlib.communication.ConnectedThread;
import eu.pelnerix.slcmlib.communication.ConnectionState;
import eu.pelnerix.slcmlib.communication.CellHandler;
import eu.pelnerix.slcmlib.modemanager.ModeData;
import eu.pelnerix.slcmlib.modemanager.ModeManager;
import eu.pelnerix.slcmlib.settings.CellSettings;
import eu.pelnerix.slcmlib.settings.MainSettings;
import eu.pelnerix.slcmlib.utils.DatabaseDump;
import eu.pelnerix.slcmlib.utils.Utils;
import eu.pelnerix.slcmlib.utils.myDBClass;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

/**
 * Main screen shared by the apps: the state of the seven cell slots, their connections, the main
 * settings and the options menu. Every per-slot list is indexed by the slot's tag and rebuilt in
 * onCreate, so a new activity starts clean.
 */
public class MainActivityCommon extends AppCompatActivity {

    /**
     * Set at the start of onCreate, so it always points at the newest main screen; fragments call
     * goConnected, cancelConnection and deleteFragment through it.
     */
    public static MainActivityCommon Instance;
    public static String VERSION = "0.1.0";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Kept apart from the ConnectActivity codes 2 to 8 and the enable-Bluetooth code 1, so
     * onActivityResult can tell a comment result from a device choice.
     */
    private static final int REQUEST_COMMENT = 20;

    public static List<CellFragment> _fragList = new ArrayList<>();
    public static List<CellSettings> _cellSettList = new ArrayList<>();
    public static List<ConnectedThread> _ctList = new ArrayList<>();
    public static List<Boolean> _isConList = new ArrayList<>();
    /**
     * Polled by CellFragment's turn-off retry, which disconnects once the slot's entry is true and
     * then resets it to false.
     */
    public static List<Boolean> _turnOffList = new ArrayList<>();
    public static List<Boolean> _tareOkList = new ArrayList<>();
    public static List<Queue<String>> _queueList = new ArrayList<>();
    /** ConnectActivity request code of each slot; 1 stays the request to enable Bluetooth. */
    public static List<Integer> _btSppList = new ArrayList<>();
    /**
     * A null entry means the slot has no stored address, so a tap has nothing to reconnect to.
     */
    public static List<String> _lastAddrList = new ArrayList<>();
    /** Preferences file of each slot that keeps the slot's last address. */
    public static List<String> _fileSetupList = new ArrayList<>();
    /**
     * One lock object per slot, handed out by getO.
     */
    private static List<Object> _lockList = new ArrayList<>();

    /** Milliseconds between two turn-off commands. */
    public static int timer0Interval = 500;
    /** Samples History shows at once. */
    public static int viewportWidth = 1000;
    /** ADC counts per mV/V at gain 64: 32768 counts span 1000 mV / 64 = 15.625 mV/V. */
    public static float volt = 32768f / 15.625f;
    public static boolean tare_f = false;
    public static boolean reset_f = false;
    public static boolean mVLast_f = false;

    public MainSettings _mainSettings;
    public DecimalFormatSymbols sym;
    public boolean night_f = false;
    public boolean run_f = false;
    public String cellType = "";
    public Menu menu_2;
    private String comment = "";
    private boolean recording = false;

    /**
     * tag must be 0 to 6, the range onCreate fills.
     */
    public static Object getO(int tag) {
        return _lockList.get(tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The slots are set up before super.onCreate, which recreates the cell fragments after a
        // rotation; each of them takes its slot back from these lists.
        Instance = this;
        // US symbols with '.' as separator keep the decimal point the same whatever the device
        // locale.
        sym = new DecimalFormatSymbols(Locale.US);
        sym.setDecimalSeparator('.');
        tare_f = false;
        reset_f = false;
        mVLast_f = false;

        _mainSettings = new MainSettings();
        // When nothing is read for "Main", the settings keep that same name as their address.
        if (!_mainSettings.ReadStored("Main"))
            _mainSettings.address = "Main";
        cellType = _mainSettings.cellType;

        // New lists are made rather than cleared, so the static fields stop pointing at a previous
        // activity's fragments and threads.
        _fragList = new ArrayList<>();
        _cellSettList = new ArrayList<>();
        _ctList = new ArrayList<>();
        _isConList = new ArrayList<>();
        _turnOffList = new ArrayList<>();
        _tareOkList = new ArrayList<>();
        _queueList = new ArrayList<>();
        _btSppList = new ArrayList<>();
        _lastAddrList = new ArrayList<>();
        _fileSetupList = new ArrayList<>();
        _lockList = new ArrayList<>();
        // Seven slots with tags 0 to 6: slot 0 gets request code 2 and file "Setup1", slot 6 gets
        // code 8 and "Setup7".
        for (int i = 0; i < 7; i++) {
            _ctList.add(null);
            _isConList.add(false);
            _turnOffList.add(false);
            _tareOkList.add(false);
            _queueList.add(new LinkedList<String>());
            _btSppList.add(i + 2);
            _lockList.add(new Object());
            _fileSetupList.add("Setup" + (i + 1));
            // The slot's settings are read from its last address, so a tap can reconnect.
            String lastAddr = getSharedPreferences(_fileSetupList.get(i), Context.MODE_PRIVATE)
                    .getString(getString(R.string.stored_address), null);
            _lastAddrList.add(lastAddr);
            CellSettings cs = new CellSettings();
            // Without a stored address the slot keeps a default CellSettings.
            if (lastAddr != null)
                cs.ReadStored(lastAddr);
            _cellSettList.add(cs);
        }
        super.onCreate(savedInstanceState);
    }

    /** The next main screen starts with every slot disconnected, so this one's links close. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only slots flagged connected with a thread are cancelled.
        for (int i = 0; i < _ctList.size(); i++) {
            if (_isConList.get(i) && _ctList.get(i) != null)
                _ctList.get(i).cancel();
        }
    }

    public List<CellFragment> getFragList() {
        return _fragList;
    }

    public void initializeModeMan(int i) {
        // Replaces any earlier manager, so data recorded in this slot is dropped; a fragment must
        // already exist at index i.
        _fragList.get(i).setModeManager(new ModeManager(0, _mainSettings.dispRate, _cellSettList.get(i), i));
    }

    /**
     * The unit picked in the toolbar is handed to every cell, whose range conversion reads it.
     */
    public void displayFormatFrags() {
        for (CellFragment frag : _fragList) {
            // The unit is set before displayFormat, which converts the range and saves the
            // settings.
            frag.getCellSettings().dispUnit = _mainSettings.dispUnit;
            frag.displayFormat(this);
        }
    }

    public void goConnected(BluetoothDevice device, int tag, int stp) {
        // The handler is bound to this tag, so messages from the thread reach the right slot.
        CellHandler handler = new CellHandler(this, this, tag);
        // a fresh ModeManager averages over the cell's own sample rate
        initializeModeMan(tag);
        // INTERSTATE is set before the thread starts, so fragment taps and long presses are
        // ignored until the connection settles.
        _fragList.get(tag).setConnectionState(ConnectionState.INTERSTATE);
        updateConnectionState(tag);
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // stp is passed through unchanged: 1 from a tap reconnect, 0 after a device is picked in
        // ConnectActivity.
        new ConnectThread(device, adapter, SPP_UUID, handler, tag, stp).start();
    }

    public void cancelConnection(int tag) {
        // The thread stays in _ctList after cancel; _isConList is what marks the slot as down.
        if (_ctList.get(tag) != null)
            _ctList.get(tag).cancel();
        _isConList.set(tag, false);
        // The bound check covers slots without a fragment, such as a deleted last slot.
        if (tag < _fragList.size()) {
            _fragList.get(tag).setConnectionState(ConnectionState.DISCONNECTED);
            updateConnectionState(tag);
        }
    }

    /**
     * Removes the slot's fragment and forgets its cell, so no tap reconnects it.
     */
    public void deleteFragment(int tag) {
        // Cancelled first, while the fragment is still in _fragList, so its state is updated
        // before removal.
        cancelConnection(tag);
        getSupportFragmentManager().beginTransaction().remove(_fragList.get(tag)).commit();
        // Removing by index shifts later fragments down, which is why only the last fragment
        // offers deletion.
        _fragList.remove(tag);
        _cellSettList.set(tag, new CellSettings());
        _lastAddrList.set(tag, null);
        // Clearing the file means the next onCreate finds no stored address for this slot.
        getSharedPreferences(_fileSetupList.get(tag), Context.MODE_PRIVATE).edit().clear().apply();
    }

    public void updateConnectionState(final int tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips deleted slots and fragments whose view is not yet created.
                if (tag >= _fragList.size() || _fragList.get(tag).getView() == null)
                    return;
                CellFragment frag = _fragList.get(tag);
                CellSettings cs = _cellSettList.get(tag);
                frag.ShowConnectionState_frag();
                frag.ShowDeviceName_frag(cs.name.length() > 0 ? cs.name : getString(R.string.cellname));
                // FRAMES has seven entries, one per tag 0 to 6.
                frag.changeDrawableColor(FRAMES[tag], cs.frame_color);
                cs.dispUnit = _mainSettings.dispUnit;
                // displayFormat also saves the cell settings, so every state update writes them.
                frag.displayFormat(MainActivityCommon.this);
            }
        });
    }

    /** Each slot's own frame, so one slot's colour does not show on another. */
    private static final int[] FRAMES = {R.drawable.border_square1, R.drawable.border_square2,
            R.drawable.border_square3, R.drawable.border_square4, R.drawable.border_square5,
            R.drawable.border_square6, R.drawable.border_square7};

    public void saveMainSettings(MainSettings ms) {
        // Copied into the existing object, so holders of _mainSettings see the new values; then
        // every cell is reformatted for the new unit.
        _mainSettings.copyFrom(ms);
        _mainSettings.SaveSettings();
        displayFormatFrags();
    }

    public void saveLastAddress(int tag) {
        // Writes the same stored_address key that onCreate reads back for this slot.
        String address = _cellSettList.get(tag).address;
        _lastAddrList.set(tag, address);
        getSharedPreferences(_fileSetupList.get(tag), Context.MODE_PRIVATE).edit()
                .putString(getString(R.string.stored_address), address).apply();
    }

    /**
     * Slots that are not connected or have no thread get nothing.
     */
    public void sensorMessageAll(String text) {
        for (int i = 0; i < _ctList.size(); i++) {
            if (_isConList.get(i) && _ctList.get(i) != null)
                _ctList.get(i).sensorMessage(text);
        }
    }

    private boolean hasData() {
        for (CellFragment frag : _fragList) {
            if (frag.getModeManager() != null && frag.getModeManager().modeData.MeasuredData.size() > 0)
                return true;
        }
        return false;
    }

    /**
     * Writes one MEASURES_multi row, with the sum trace when Sum is on, and one DEVICEn row for each
     * cell that recorded data. Nothing is written without data.
     */
    public void save() {
        if (!hasData())
            return;
        // Traces are summed element by element from index 0, so shorter traces only add to early
        // positions: [1, 2, 3] and [4, 5] give [5, 7, 3].
        List<Float> sumData = new ArrayList<>();
        float sumMax = 0;
        if (_mainSettings.Sum) {
            for (CellFragment frag : _fragList) {
                if (frag.getModeManager() == null)
                    continue;
                int k = 0;
                for (Float value : frag.getModeManager().modeData.MeasuredData) {
                    if (k < sumData.size())
                        sumData.set(k, sumData.get(k) + value);
                    else
                        sumData.add(value);
                    k++;
                }
            }
            // sumMax keeps the sign of the largest magnitude: [5, -7, 3] gives -7. With Sum off it
            // stays 0 and the row stores an empty trace.
            for (Float value : sumData) {
                if (Math.abs(value) > Math.abs(sumMax))
                    sumMax = value;
            }
        }
        myDBClass db = new myDBClass(this);
        // The returned id links each device row below to this measurement row.
        long id = db.createRow(Utils.date(), comment, String.valueOf(_mainSettings.dispRate),
                _mainSettings.dispUnit, String.valueOf(_mainSettings.trigger), String.valueOf(sumMax),
                String.valueOf(sumData.size()), sumData.toString());
        for (int i = 0; i < _fragList.size(); i++) {
            ModeManager mm = _fragList.get(i).getModeManager();
            if (mm == null || mm.modeData.MeasuredData.size() == 0)
                continue;
            ModeData md = mm.modeData;
            CellSettings cs = _cellSettList.get(i);
            // Each slot writes to its own table, chosen by index i.
            db.saveDeviceData(myDBClass._tableList.get(i), id, cs.name, cs.calDate,
                    String.valueOf(md.MeasuredData.size()), String.valueOf(md.max1),
                    String.valueOf(cs.natRange), String.valueOf(cs.dispConv), md.MeasuredData.toString(),
                    String.valueOf(md.lastX), String.valueOf(cs.frame_color));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled activity, or one returning no data, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        if (requestCode == REQUEST_COMMENT) {
            // save uses the comment just entered; it is kept for the next save only when itemSave
            // is true.
            comment = data.getStringExtra("itemValue");
            save();
            if (!data.getBooleanExtra("itemSave", false))
                comment = "";
            return;
        }
        // indexOf maps codes 2 to 8 back to tags 0 to 6; any other code, such as 1, gives -1 and
        // returns.
        int tag = _btSppList.indexOf(requestCode);
        String address = data.getStringExtra("result");
        if (tag < 0 || address == null || address.length() == 0)
            return;
        // ReadSettings gets the chosen address and name before goConnected, which uses stp 0
        // rather than the 1 of a tap reconnect.
        new CellHandler(this, this, tag).ReadSettings(address, data.getStringExtra("name"));
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        goConnected(adapter.getRemoteDevice(address), tag, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_record) {
            recording = !recording;
            if (recording) {
                // each recording starts from empty data in every slot
                for (int i = 0; i < _fragList.size(); i++) {
                    // Each recording starts from a fresh manager in every slot, but only connected
                    // slots are started.
                    initializeModeMan(i);
                    if (_fragList.get(i).getConnectionState() == ConnectionState.CONNECTED)
                        _fragList.get(i).getModeManager().start();
                }
                item.setTitle("Stop recording");
            } else {
                for (CellFragment frag : _fragList) {
                    // Managers still in state_null were never started and are left as they are.
                    if (frag.getModeManager() != null && frag.getModeManager().mState != ModeManager.states.state_null)
                        frag.getModeManager().mState = ModeManager.states.state_finished1;
                }
                item.setTitle("Start recording");
            }
        } else if (id == R.id.menu_save) {
            Intent i = new Intent(this, itemComActivity.class);
            i.putExtra("itemName", "Comment");
            i.putExtra("itemValue", comment);
            startActivityForResult(i, REQUEST_COMMENT);
        } else if (id == R.id.menu_history) {
            myDBClass db = new myDBClass(this);
            if (db.isTableEmpty(myDBClass.DATABASE_TABLE))
                Toast.makeText(this, "History is empty", Toast.LENGTH_SHORT).show();
            else {
                Intent i = new Intent(this, HistoryActivity.class);
                // History opens on the newest row.
                i.putExtra("_id", (long) db.getLastId());
                startActivity(i);
            }
        } else if (id == R.id.menu_export) {
            // The file goes to the app's external files folder, named after the export date.
            String path = new File(getExternalFilesDir(null), Utils.date_export() + ".xml").getPath();
            if (new DatabaseDump(new myDBClass(this)).exportData(path)) {
                // The file is scanned only after a successful export, so a failed export is never
                // offered.
                Utils.scanFile(this, path);
                Toast.makeText(this, "Exported to " + path, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, "Export failed", Toast.LENGTH_LONG).show();
        } else if (id == R.id.menu_setup) {
            startActivity(new Intent(this, SetupActivity.class));
        } else if (id == R.id.menu_check) {
            startActivity(new Intent(this, CheckActivity.class));
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.menu_night) {
            night_f = !night_f;
            // The root background follows the mode: black at night, white by day.
            findViewById(android.R.id.content).setBackgroundColor(night_f ? Color.BLACK : Color.WHITE);
            for (int i = 0; i < _fragList.size(); i++) {
                _fragList.get(i).changeCellNightmode(night_f);
                // Re-applied per slot because changeCellNightmode may swap a black or white
                // frame_color, and updateConnectionState redraws the frame from it.
                updateConnectionState(i);
            }
        } else
            return super.onOptionsItemSelected(item);
        // Handled items return true; unknown ones go to the superclass.
        return true;
    }
}
