/*
 * Edits a working copy of the main settings on one screen and applies it only when OK is pressed.
 * onCreate copies the shared settings into the static _tmpSettings and attaches the two spinners.
 * onResume wires the buttons and check boxes and calls showTmpSettings, which redraws every
 * control from that copy. Unit and sample-rate choices arrive through onItemSelected, while the
 * off time is edited in itemiActivity and comes back through onActivityResult. OK saves the copy,
 * hands it to MainActivityCommon and sends the off time to the sensors; Clear calls ClearSettings
 * and rereads the "Main" settings into a new copy.
 */
package eu.pelnerix.slcmlib.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.settings.MainSettings;
import eu.pelnerix.slcmlib.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Listens to its own two spinners; onItemSelected tells them apart by comparing the parent view.
 */
public class SetupActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Static working copy edited by the controls. ReadSettings replaces it wholesale and onDestroy
     * sets it to null, so most handlers test it for null first.
     */
    private static MainSettings _tmpSettings;
    private Spinner _spinner4;
    private Spinner _spinnerB;
    /**
     * Last display unit handled by the unit spinner, so choosing the same entry again is ignored.
     * It starts empty so that the first real choice counts.
     */
    private String _lastUnit = "";
    /**
     * Arming flags for the two spinners. showTmpSettings and the lifecycle methods reset them to
     * false, and onItemSelected then only arms the flag on the next callback instead of acting on
     * it. A selection the code sets itself is therefore not taken as a user change.
     */
    private boolean bSpinEnab4 = false;
    private boolean bSpinEnabB = false;
    /**
     * The US locale keeps a dot as decimal separator and commas for grouping, whatever the device
     * locale.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        bSpinEnab4 = false;
        bSpinEnabB = false;
        // Starts from the shared settings; OK passes the edited object back through
        // saveMainSettings.
        _tmpSettings = new MainSettings();
        _tmpSettings.copyFrom(MainActivityCommon.Instance._mainSettings);
        _spinner4 = findViewById(R.id.spinnerSV04);
        // This force-unit adapter is only a starting point; showTmpSettings swaps in the force,
        // torque or pressure list according to cellType.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner4.setAdapter(adapter);
        _spinner4.setOnItemSelectedListener(this);
        _spinnerB = findViewById(R.id.spinnerSV12);
        ArrayAdapter<CharSequence> adapterB = ArrayAdapter.createFromResource(this, R.array.sampleRate_array, android.R.layout.simple_spinner_item);
        adapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerB.setAdapter(adapterB);
        _spinnerB.setOnItemSelectedListener(this);
    }
    protected void onResume(){
        super.onResume();
        bSpinEnab4 = false;
        bSpinEnabB = false;
        TextView textViewSV15 = findViewById(R.id.textViewSV15);
        Button buttonSOK = findViewById(R.id.buttonSOK);
        Button buttonSClr = findViewById(R.id.buttonSClr);
        CheckBox checkBoxSV16 = findViewById(R.id.checkBoxSV16);
        CheckBox checkBoxSV23 = findViewById(R.id.checkBoxSV23);
        textViewSV15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    // Open the off-time dialog (value in minutes)
                    Intent i = new Intent(SetupActivity.this, itemiActivity.class);
                    i.putExtra("itemName", getResources().getString(R.string.setup_offTime));
                    // Off time is held in milliseconds and edited in whole minutes, e.g. 300000 ms
                    // goes out as 5. Request code 4 routes the answer to the off-time branch of
                    // onActivityResult.
                    i.putExtra("itemValue", _tmpSettings.offTime / 60000);
                    startActivityForResult(i, 4);
                }
            }
        });
        buttonSOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    // The address is forced to "Main" before saving, the same name that Clear
                    // passes to ClearSettings and ReadSettings.
                    _tmpSettings.address = "Main";
                    _tmpSettings.SaveSettings();
                    MainActivityCommon.Instance.saveMainSettings(_tmpSettings);
                    // The value is sent in milliseconds, e.g. "@|S:300000" for five minutes.
                    MainActivityCommon.Instance.sensorMessageAll("@|S:" + _tmpSettings.offTime); // Send off time to sensor
                }
                // Closes even when the copy is null, and nothing is saved then.
                finish();
            }
        });
        buttonSClr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    // Connections are cancelled only when the copy has a non-empty address; each
                    // index of the shared connection list is cancelled in turn.
                    if (_tmpSettings.address != null && _tmpSettings.address.length() > 0) {
                        for (int i = 0; i < MainActivityCommon._ctList.size(); i++) {
                            MainActivityCommon.Instance.cancelConnection(i);
                        }
                    }
                    _tmpSettings.ClearSettings("Main", getResources().getString(R.string.file_setup_main));
                    // ReadSettings replaces the static copy with a new object, and the handlers
                    // here read the static field, so they pick it up without being wired again.
                    ReadSettings("Main", "Main");
                    // Redraws even though ReadSettings already does so when stored settings are
                    // found; on the not-found path this is the only redraw.
                    showTmpSettings();
                }
            }
        });
        checkBoxSV16.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Check boxes write straight into the copy; nothing reaches the stored settings
                // before OK.
                _tmpSettings.autoSave = isChecked;
            }
        });
        checkBoxSV23.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _tmpSettings.Sum = isChecked;
            }
        });
        // Draw the copy first, then enable the controls.
        showTmpSettings();
        enableSettings(true);
    }
    /**
     * Clearing the static copy turns the null-guarded handlers into no-ops; a later instance makes
     * a new copy in onCreate.
     */
    public void onDestroy(){
        super.onDestroy();
        _tmpSettings = null;
        finish();
    }
    /**
     * Handles both spinners. On the unit spinner, a new choice replaces dispUnit and, for "mV/V",
     * zeroes the trigger and sets the shared mVLast_f flag, which is cleared for any other unit.
     * On the rate spinner, the text is stored as dispRate and mapped to a code from 1 to 7 that is
     * sent to the first connection.
     */
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        Button buttonSOK = findViewById(R.id.buttonSOK);
        if (parent.equals(_spinner4)) {
            if (bSpinEnab4) {
                String selItem = parent.getItemAtPosition(position).toString();
                if (selItem.equals(_lastUnit) == false) {
                    // The flag is dropped first so that only an mV/V choice leaves it set.
                    if (MainActivityCommon.mVLast_f)
                        MainActivityCommon.mVLast_f = false;
                    _lastUnit = selItem;
                    if (_tmpSettings != null) {
                        _tmpSettings.dispUnit = selItem;
                        if (_tmpSettings.dispUnit.equals("mV/V")) {
                            _tmpSettings.trigger = 0f;
                            MainActivityCommon.mVLast_f = true;
                        }
                        // Rebuilding the controls resets both arming flags, so the callback that
                        // the rebuild raises is swallowed too.
                        showTmpSettings();
                    }
                    buttonSOK.requestFocus();
                }
            }
            else
                bSpinEnab4 = true;
        }
        else if (parent.equals(_spinnerB)) {
            if (bSpinEnabB) {
                String selItem = parent.getItemAtPosition(position).toString();
                if (_tmpSettings != null) {
                    try {
                        // The entry text decides the code: "1" and "6.25" both give 1, and
                        // anything unlisted gives 5. For example "25" yields 3 and the message
                        // "@|F:3".
                        int _sampleRate = 5;
                        // Parsed before the switch, so text that is not a number throws and leaves
                        // dispRate unchanged. dispRate is already set if the send below then
                        // fails.
                        _tmpSettings.dispRate = Float.parseFloat(selItem);
                        switch (selItem) {
                            case ("1"):
                                _sampleRate = 1;
                                break;
                            case ("6.25"):
                                _sampleRate = 1;
                                break;
                            case "12.5":
                                _sampleRate = 2;
                                break;

                            case "25":
                                _sampleRate = 3;
                                break;
                            case "50":
                                _sampleRate = 4;
                                break;
                            case "100":
                                _sampleRate = 5;
                                break;
                            case "200":
                                _sampleRate = 6;
                                break;
                            case "400":
                                _sampleRate = 7;
                                break;
                            default:
                                _sampleRate = 5;
                                break;
                        }
                        // Only the first entry in the connection list receives the rate. An empty
                        // list throws, the catch swallows it and the redraw is skipped.
                        switch (_sampleRate) {
                            case (1):
                                MainActivityCommon._ctList.get(0).sensorMessage("@|F:1");
                                break;
                            case (2):
                                MainActivityCommon._ctList.get(0).sensorMessage("@|F:2");
                                break;
                            case (3):
                                MainActivityCommon._ctList.get(0).sensorMessage("@|F:3");
                                break;
                            case (4):
                                MainActivityCommon._ctList.get(0).sensorMessage("@|F:4");
                                break;
                            case (5):
                                MainActivityCommon._ctList.get(0).sensorMessage("@|F:5");
                                break;
                            case (6):
                                MainActivityCommon._ctList.get(0).sensorMessage("@|F:6");
                                break;
                            case (7):
                                MainActivityCommon._ctList.get(0).sensorMessage("@|F:7");
                                break;
                            default:
                                MainActivityCommon._ctList.get(0).sensorMessage("@|F:5");
                                break;
                        }
                        showTmpSettings();
                    } catch (Exception ex) {
                        dummyCatch();
                    }
                }
                buttonSOK.requestFocus();
            }
            else
                bSpinEnabB = true;
        }

    }
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 || requestCode == 4) {
            if (RESULT_OK == resultCode) {
                try {
                    String itemName = data.getStringExtra("itemName");
                    // Values come back from the popup as text and are parsed here. Bad text
                    // throws, is dropped by dummyCatch and leaves the copy unchanged.
                    String itemValue = data.getStringExtra("itemValue");
                    if (_tmpSettings != null) {
                        if (itemName.equals(getResources().getString(R.string.setup_trigger))) {
                            _tmpSettings.trigger = Float.parseFloat(itemValue);
                        }
                        else if (itemName.equals(getResources().getString(R.string.setup_offTime))) {
                            int minutes = Integer.parseInt(itemValue);
                            // Caps the off time at 120 minutes. For example, 150 shows a toast and
                            // stores 7200000 ms, while 30 stores 30 × 60000 = 1800000 ms; any
                            // value up to 120, zero included, is simply multiplied.
                            if (minutes > 120) {
                                Utils.showCustomToast(MainActivityCommon.Instance,R.string.msg_value_too_big);
                                _tmpSettings.offTime = 7200000;
                            }
                            else
                                _tmpSettings.offTime = minutes * 60000;
                        }
                        showTmpSettings();
                    }
                } catch (Exception ex) {
                    dummyCatch();
                }
            }
        }
    }
    /**
     * Replaces the static copy with a new object loaded from storage under addr. When nothing is
     * stored, the new object keeps what its constructor set, takes addr and newName, and a
     * not-found toast is shown.
     */
    private void ReadSettings(String addr, String newName) {
        _tmpSettings = new MainSettings();
        if (_tmpSettings.ReadStored(addr)) {
            // Settings file exists so we can use it.
            showTmpSettings();
        }
        else {
            // No local settings file exists so set up a default values
            _tmpSettings.address = addr;
            _tmpSettings.name = newName;
            Utils.showCustomToast(MainActivityCommon.Instance,R.string.msg_not_found);
        }
    }
    /**
     * Toggles the unit and rate spinners, the off-time field, OK and the auto-save check box;
     * Clear and checkBoxSV23 are not touched. It is only called with true here.
     */
    private void enableSettings(boolean en) {
        Spinner spinnerSV04 = findViewById(R.id.spinnerSV04);
        Spinner spinnerSV12 = findViewById(R.id.spinnerSV12);

        TextView textViewSV15 = findViewById(R.id.textViewSV15);
        Button buttonSOK = findViewById(R.id.buttonSOK);
        CheckBox checkBoxSV16 = findViewById(R.id.checkBoxSV16);

        spinnerSV04.setEnabled(en);
        spinnerSV12.setEnabled(en);
        textViewSV15.setEnabled(en);
        buttonSOK.setEnabled(en);
        checkBoxSV16.setEnabled(en);


    }
    /**
     * Redraws every control from _tmpSettings. Both arming flags are reset first, because
     * setAdapter and setSelection below can raise selection callbacks that must not be taken as
     * user choices.
     */
    private void showTmpSettings() {
        bSpinEnab4 = false;
        bSpinEnabB = false;
        Spinner spinner4 = findViewById (R.id.spinnerSV04);
        ArrayAdapter<CharSequence> adapter = null;
        // cellType picks the unit list; any other value leaves the spinner's current adapter and
        // selection as they are.
        switch (_tmpSettings.cellType) {
            case "F":
                adapter = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
                break;
            case "M":
                adapter = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item);
                break;
            case "P":
                adapter = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item);
                break;
            default:
                break;
        }
        if (adapter != null) {
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner4.setAdapter(adapter);
            // ArrayAdapter.getPosition gives -1 when dispUnit is not in the chosen list.
            spinner4.setSelection(adapter.getPosition(_tmpSettings.dispUnit));
        }
        Spinner spinner12 = findViewById(R.id.spinnerSV12);
        final String[] list = getResources().getStringArray(R.array.sampleRate_array);
        final List<String> asList = new ArrayList<>(Arrays.asList(list));
        // Entries above 400 stay in the list but are disabled and drawn grey. Every entry must
        // parse as a number, or isEnabled and getDropDownView throw.
        final ArrayAdapter<CharSequence> adapterB = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, list) {
            @Override
            public boolean isEnabled(int position) {
                float numVal = Float.parseFloat(asList.get(position)) ;
                return (numVal <= 400) ;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                float numVal = Float.parseFloat(asList.get(position)) ;
                if (numVal > 400) {
                    // Set the disable item text color
                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
            }
        };

        adapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner12.setAdapter(adapterB);
        // Position 0 first, then the stored rate's position below.
        spinner12.setSelection(0);
        Integer ratePosition = 0;
        String rate = _tmpSettings.dispRate.toString();
        // Whole rates are stored as e.g. "25.0"; strip the ".0" to match the list entries
        switch (rate) {
            case "6.25":
                ratePosition = adapterB.getPosition(rate);
                break;
            case "12.5":
                ratePosition = adapterB.getPosition(rate);
                break;
            default:
                // For example, 100f gives "100.0", which becomes "100". A value with other
                // fraction digits, such as 3.125, is cut to "3.1" and not found.
                ratePosition = adapterB.getPosition(rate.substring(0 ,rate.length() - 2));
                break;
        }
        // A rate missing from the list falls back to position 2.
        if (ratePosition >= 0) spinner12.setSelection(ratePosition);
        else
            spinner12.setSelection(2);

        TextView textViewSV15 = findViewById(R.id.textViewSV15);
        // Shown in whole minutes, e.g. 7200000 ms shows as "120".
        textViewSV15.setText(formatter.format(_tmpSettings.offTime / 60000));

        CheckBox checkBoxSV16 = findViewById(R.id.checkBoxSV16);
        checkBoxSV16.setChecked(_tmpSettings.autoSave);

        CheckBox checkBoxSV23 = findViewById(R.id.checkBoxSV23);
        checkBoxSV23.setChecked(_tmpSettings.Sum);
    }
    /**
     * Empty: errors from parsing and sending in the callbacks above end here and are dropped.
     */
    private void dummyCatch() {

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
