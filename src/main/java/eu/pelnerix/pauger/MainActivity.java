/*
 * Main screen that hosts up to seven load-cell fragments, one in each container layout. It has a
 * toolbar unit spinner and a live/peak toggle. `onCreate` collects the containers and fills the
 * spinner from the stored unit. Each `onResume` adds fragments for any empty slots and wires the
 * toggle, which pushes the peak mode to every fragment. Picking a different unit saves it and
 * reformats all fragments.
 */
package eu.pelnerix.pauger;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import eu.pelnerix.slcmlib.activities.CellFragment;
import eu.pelnerix.slcmlib.activities.MainActivityCommon;
import eu.pelnerix.slcmlib.communication.ConnectionState;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends MainActivityCommon implements AdapterView.OnItemSelectedListener {

    public static String VERSION = "0.1.0";

    /**
     * Array resource that supplies the spinner's unit names.
     */
    private int _unitArray = R.array.force_array_basic;
    private String _lastUnitSpinner = "";
    private ArrayAdapter<CharSequence> _adapterUnit;
    private Spinner _spinnerUnit;
    /**
     * Index i holds the container for the fragment with tag i.
     */
    List<LinearLayout> _fragContainerList;
    public boolean peakMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set before anything else uses it, so code such as the fragment's reconnect call reaches
        // this activity through the static `Instance`.
        Instance = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // The order of the adds must match the fragment tags 0 to 6.
        _fragContainerList = new ArrayList<>();
        _fragContainerList.add(findViewById(R.id.fragment0_lay));
        _fragContainerList.add(findViewById(R.id.fragment1_lay));
        _fragContainerList.add(findViewById(R.id.fragment2_lay));
        _fragContainerList.add(findViewById(R.id.fragment3_lay));
        _fragContainerList.add(findViewById(R.id.fragment4_lay));
        _fragContainerList.add(findViewById(R.id.fragment5_lay));
        _fragContainerList.add(findViewById(R.id.fragment6_lay));

        _adapterUnit = ArrayAdapter.createFromResource(this, _unitArray, R.layout.menu_spinner);
        _spinnerUnit = findViewById(R.id.toolbar_unit);
        _adapterUnit.setDropDownViewResource(R.layout.menu_spinner_dropdown_item);
        _spinnerUnit.setAdapter(_adapterUnit);
        // The spinner starts on the stored unit and reports that initial item too, which is
        // already _lastUnitSpinner, so the stored unit is kept.
        _spinnerUnit.setSelection(Math.max(0, _adapterUnit.getPosition(_mainSettings.dispUnit)));
        // Recorded before the listener is attached, so the first selection callback matches and
        // does not trigger a save.
        _lastUnitSpinner = _spinnerUnit.getSelectedItem().toString();
        _spinnerUnit.setOnItemSelectedListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is set again on every resume and replaces the earlier one; `peakMode`
        // starts false.
        final TextView tv = findViewById(R.id.toolbar_act);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (peakMode) {
                    peakMode = false;
                    tv.setText(getString(R.string.textview_act));
                } else {
                    peakMode = true;
                    tv.setText(getString(R.string.textview_peak));
                }
                setPeakModeOfFrags(peakMode);
            }
        });
        layoutInit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu_pauger, menu);
        menu_2 = menu;
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
        String spinnerPos;
        // Only the unit spinner is handled here.
        if (parent == _spinnerUnit) {
            spinnerPos =  parent.getItemAtPosition(i).toString();
            // Reselecting the current unit does nothing, so no save and no redraw take place.
            if (!spinnerPos.equals(_lastUnitSpinner)) {
                _lastUnitSpinner = spinnerPos;
                _mainSettings.dispUnit = spinnerPos;
                _mainSettings.SaveSettings();
                displayFormatFrags();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The fragment's tag string is its index, and it is placed in the container with that layout
     * id.
     */
    void addFrag(int index, LinearLayout rootLay) {
        getSupportFragmentManager().beginTransaction()
                .add(rootLay.getId(), CellFragmentPauger
                                .newInstance(index, _cellSettList.get(index)),
                        "" + index).commit();
        initializeModeMan(index);
    }

    private void layoutInit() {
        if ( _mainSettings != null ) {
            for (int i=0; i<7; i++) {
                if (_fragList.size() == i) {
                    addFrag(i, _fragContainerList.get(i));
                    _fragList.get(i).setConnectionState(ConnectionState.DISCONNECTED);
                }
            }
        }
    }


    private void setPeakModeOfFrags(boolean peakMode) {
        // Every fragment in `_fragList` gets the same mode.
        for (CellFragment frag : _fragList
        ) {
            frag.setPeakMode(peakMode);
        }
    }
}
