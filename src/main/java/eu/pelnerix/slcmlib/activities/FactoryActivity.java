/*
 * Lets the user edit a set of factory values for the first entry of the program's cell list, then
 * sends them to the first connection as a series of text commands. onCreate copies the first cell
 * settings into the static _tmpSettings and creates a fresh static FactoryDatas to hold the values
 * being edited. onResume wires text views that open editor activities, whose results come back
 * through onActivityResult, while five spinners report through onItemSelected. Each change is
 * stored in factoryDatas and the screen is redrawn by showTmpSettings. The apply button checks the
 * ranges, sends the commands and closes, and onDestroy clears _tmpSettings, which the editing
 * handlers check before changing anything.
 */
package eu.pelnerix.slcmlib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.settings.CellSettings;
import eu.pelnerix.slcmlib.utils.FactoryDatas;
import eu.pelnerix.slcmlib.utils.Utils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Also acts as the shared selection listener for all five spinners, which onItemSelected tells
 * apart by identity.
 */
public class FactoryActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

	/**
	 * Static, so it is shared with any other instance. It is set in onCreate and cleared in
	 * onDestroy, and is used mostly as a null check that gates edits, plus the address test in
	 * onResume and convertRange on a unit change.
	 */
	private static CellSettings _tmpSettings = null;
	/**
	 * Holds the values being edited and later sent. It is replaced by a fresh instance in every
	 * onCreate, so edits from an earlier opening are not kept in this field.
	 */
	private static FactoryDatas factoryDatas = null;
	/**
	 * Last text handled for each spinner; onItemSelected returns early when a spinner reports the
	 * same text again.
	 */
	private String _lastRate = "";
	private String _lastUnit_ch1 = "";
	private String _lastCal_dir_ch1 = "";
	private String _lastType_ch1 = "";
	private String _lastGain_ch1 = "";
	private Spinner _spinner34;
	private Spinner _spinner38;
	private Spinner _spinner39;
	private Spinner _spinner40;
	private Spinner _spinnerB;

	/**
	 * The US locale fixes the number style for range and holdZ, so 1234.5 is shown as "1,234.5"
	 * and 0.12345 as "0.123" whatever the device locale.
	 */
	NumberFormat formatter = NumberFormat.getInstance(Locale.US);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_factory);

		_tmpSettings = new CellSettings();
		// Works on a copy of the first cell's settings, so the list must be non-empty or get(0)
		// throws.
		_tmpSettings.copyFrom(MainActivityCommon._cellSettList.get(0));

		factoryDatas = new FactoryDatas();
			
		// The unit spinner starts with the force list; showTmpSettings swaps in the torque or
		// pressure list once the type is known.
		_spinner34 = findViewById(R.id.spinnerSV34);
		ArrayAdapter<CharSequence> adapter34 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
		adapter34.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinner34.setAdapter(adapter34);
		_spinner34.setOnItemSelectedListener(this);

		_spinner38 = findViewById(R.id.spinnerSV38);
		ArrayAdapter<CharSequence> adapter38 = ArrayAdapter.createFromResource(this, R.array.type_array, android.R.layout.simple_spinner_item);
		adapter38.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinner38.setAdapter(adapter38);
		_spinner38.setOnItemSelectedListener(this);

		_spinner39 = findViewById(R.id.spinnerSV39);
		ArrayAdapter<CharSequence> adapter39 = ArrayAdapter.createFromResource(this, R.array.cal_dir_array, android.R.layout.simple_spinner_item);
		adapter39.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinner39.setAdapter(adapter39);
		_spinner39.setOnItemSelectedListener(this);

		_spinner40 = findViewById(R.id.spinnerSV40);
		ArrayAdapter<CharSequence> adapter40 = ArrayAdapter.createFromResource(this, R.array.gain_array, android.R.layout.simple_spinner_item);
		adapter40.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinner40.setAdapter(adapter40);
		_spinner40.setOnItemSelectedListener(this);

		// spinnerSV12 holds the sample rate; showTmpSettings rebuilds its adapter again on every
		// redraw.
		_spinnerB = findViewById(R.id.spinnerSV12);
		ArrayAdapter<CharSequence> adapterB = ArrayAdapter.createFromResource(this, R.array.sampleRate_array, android.R.layout.simple_spinner_item);
		adapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinnerB.setAdapter(adapterB);
		_spinnerB.setOnItemSelectedListener(this);
	}

	@Override
	protected void onResume() {
		// Listeners are set on every resume; setOnClickListener replaces the previous one, so
		// repeats do not stack.
		super.onResume();

		// get all buttons and texts
		final TextView text01 = findViewById(R.id.textViewSV01);
		final TextView text32 = findViewById(R.id.textViewSV32);
		final TextView text05 = findViewById(R.id.textViewSV05);
		final TextView textView36 = findViewById(R.id.textViewSV36);
		final TextView textView37 = findViewById(R.id.textViewSV37);


		final Button applyButton = findViewById(R.id.buttonSOK);


		// name changed form text view
		text01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// name
				if (_tmpSettings != null) {
					// All editors share request code 13. onActivityResult tells the fields apart
					// by the itemName string echoed back, so each itemName string must stay
					// distinct.
					Intent intent = new Intent(FactoryActivity.this, itemtActivity.class);
					intent.putExtra("itemName", getResources().getString(R.string.factory_name));
					intent.putExtra("itemValue", factoryDatas.cellName);
					startActivityForResult(intent, 13);
				}
			}
		});

		// design number
		text32.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (_tmpSettings != null) {
					Intent intent = new Intent(FactoryActivity.this, itemtActivity.class);
					intent.putExtra("itemName", getResources().getString(R.string.factory_design));
					intent.putExtra("itemValue", factoryDatas.design);
					startActivityForResult(intent, 13);
				}
			}
		});

		// serial number
		text05.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (_tmpSettings != null) {
					// The serial is edited by itemiActivity rather than itemtActivity, yet its
					// result is stored as a string like the name and design.
					Intent intent = new Intent(FactoryActivity.this, itemiActivity.class);
					intent.putExtra("itemName", getResources().getString(R.string.factory_serial));
					intent.putExtra("itemValue", factoryDatas.serial);
					startActivityForResult(intent, 13);
				}
			}
		});

		// range of sensor 1
		textView36.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_tmpSettings != null) {
					// Range and holdZ go to itemfActivity; their returned text is parsed as a
					// float in onActivityResult.
					Intent intent = new Intent(FactoryActivity.this, itemfActivity.class);
					intent.putExtra("itemName", getResources().getString(R.string.factory_range1));
					intent.putExtra("itemValue", factoryDatas.ch1Range);
					startActivityForResult(intent, 13);
				}
			}
		});

		// holdZ of sensor 1
		textView37.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// holdZ
				if (_tmpSettings != null) {
					Intent intent = new Intent(FactoryActivity.this, itemfActivity.class);
					intent.putExtra("itemName", getResources().getString(R.string.factory_holdZ1));
					intent.putExtra("itemValue", factoryDatas.ch1HoldZ);
					startActivityForResult(intent, 13);
				}
			}
		});

		// apply button
		applyButton.setOnClickListener(new View.OnClickListener() {
			// Channel 1 needs a non-zero range, and channel 2's range is checked only when chanelN
			// is exactly "2". For example, chanelN "1" with ch1Range 50 passes, while chanelN "2"
			// with ch2Range 0 shows the toast and sends nothing. Each command is "@|X", a digit (0
			// for the cell, 1 or 2 for a channel), a letter, ":" and the value; cellName "LC",
			// design "A1" and serial "7" give "@|X0N:LC-A1-7".
			public void onClick(View v) {

				// check if all data correct
				if ((factoryDatas.ch1Range != 0) && (!factoryDatas.chanelN.equals("2") || factoryDatas.ch2Range != 0))
				{
					// write values to cell
					// name, serial and design
					MainActivityCommon._ctList.get(0).sensorMessage("@|X0N:" + factoryDatas.cellName + "-" + factoryDatas.design + "-" + factoryDatas.serial);

					//max rate
					MainActivityCommon._ctList.get(0).sensorMessage("@|X0M:" + factoryDatas.maxRate);
					//chanel number
					MainActivityCommon._ctList.get(0).sensorMessage("@|X0C:" + factoryDatas.chanelN);

					// channel 1
					// type of measured parameters
					MainActivityCommon._ctList.get(0).sensorMessage("@|X1T:" + factoryDatas.ch1Type);
					// range of sensor in measured parameters
					MainActivityCommon._ctList.get(0).sensorMessage("@|X1R:" + factoryDatas.ch1Range);

					//sensor1 units
					MainActivityCommon._ctList.get(0).sensorMessage("@|X1U:" + factoryDatas.ch1Unit);
					// calibration mode
					MainActivityCommon._ctList.get(0).sensorMessage("@|X1C:" + factoryDatas.ch1CalMode);

					//sensor1 gain
					MainActivityCommon._ctList.get(0).sensorMessage("@|X1G:" + factoryDatas.ch1Gain);

					//holdZ
					MainActivityCommon._ctList.get(0).sensorMessage("@|X1L:" + factoryDatas.ch1HoldZ);

					// Channel 2 commands go out for any chanelN other than "1".
					if(!factoryDatas.chanelN.equals("1")) {
						// channel 2
						// type of measured parameters
						MainActivityCommon._ctList.get(0).sensorMessage("@|X2T:" + factoryDatas.ch2Type);
						// range of sensor in measured parameters
						MainActivityCommon._ctList.get(0).sensorMessage("@|X2R:" + factoryDatas.ch2Range);

						//sensor2 units
						MainActivityCommon._ctList.get(0).sensorMessage("@|X2U:" + factoryDatas.ch2Unit);
						// calibration mode
						MainActivityCommon._ctList.get(0).sensorMessage("@|X2C:" + factoryDatas.ch2CalMode);

						//sensor2 gain
						MainActivityCommon._ctList.get(0).sensorMessage("@|X2G:" + factoryDatas.ch2Gain);

						//holdZ
						MainActivityCommon._ctList.get(0).sensorMessage("@|X2L:" + factoryDatas.ch2HoldZ);
					}

					// Closes only on success; the toast path leaves the screen open so the range
					// can be entered.
					finish();
				} else {
					Utils.showCustomToast(MainActivityCommon.Instance, R.string.msg_check_range);
				}
			}
		});

		// Without a settings copy the screen stays as laid out, with no redraw and no change to
		// what is enabled.
		if (_tmpSettings != null) {
			// update screen
			showTmpSettings();

			// Editing is enabled only when the copied settings carry a non-empty address;
			// otherwise every field and the apply button are disabled.
			if ((_tmpSettings.address != null) && (_tmpSettings.address.length() > 0)) {
				enableSettings(true);
			} else {
				enableSettings(false);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Clearing the static copy makes any handler reached after destruction skip its edits.
		super.onDestroy();
		// destroy temp settings
		_tmpSettings = null;
		finish();
	}

	/**
	 * Each branch reads the chosen item's text, returns if it matches the last handled text, and
	 * otherwise stores it into factoryDatas and redraws. The guard matters because showTmpSettings
	 * replaces adapters and selections, which can report the same item again. requestFocus then
	 * moves focus to the apply button after a handled change.
	 */
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

		Button buttonApply = findViewById(R.id.buttonSOK);
		if (parent.equals(_spinner34)) {

			// unit
			String newUnit = parent.getItemAtPosition(position).toString();
			// if same check next
			if (newUnit.equals(_lastUnit_ch1)) {
				return;
			}
			_lastUnit_ch1 = newUnit;

			// A unit change also runs convertRange on the settings copy before redrawing.
			if (_tmpSettings != null) {
				factoryDatas.ch1Unit = _lastUnit_ch1;
				// convert cell range
				_tmpSettings.convertRange();
				// show cell to change
				showTmpSettings();
			}
			buttonApply.requestFocus();
		} else if (parent.equals(_spinner38)) {

			// Type
			String newType = parent.getItemAtPosition(position).toString();
			// if same check next
			if (newType.equals(_lastType_ch1)) {
				return;
			}
			_lastType_ch1 = newType;

			if (_tmpSettings != null) {
				factoryDatas.ch1Type = _lastType_ch1;
				// show cell to change
				showTmpSettings();
			}
			buttonApply.requestFocus();
		} else if (parent.equals(_spinner39)) {

			// calibration mode
			String newCalMode = parent.getItemAtPosition(position).toString();
			// if same check next
			if (newCalMode.equals(_lastCal_dir_ch1)) {
				return;
			}
			_lastCal_dir_ch1 = newCalMode;

			if (_tmpSettings != null) {
				// Only "+/-" (2) and "+" (1) are mapped; any other text leaves ch1CalMode as it
				// was, although the text is still remembered.
				if(_lastCal_dir_ch1.equals("+/-"))
					factoryDatas.ch1CalMode = 2;
				else if(_lastCal_dir_ch1.equals("+"))
					factoryDatas.ch1CalMode = 1;

				// show cell to change
				showTmpSettings();
			}
			buttonApply.requestFocus();
		}else if (parent.equals(_spinner40)) {

			// gain
			String newGain = parent.getItemAtPosition(position).toString();
			// if same check next
			if (newGain.equals(_lastGain_ch1)) {
				return;
			}
			_lastGain_ch1 = newGain;

			if (_tmpSettings != null) {
				factoryDatas.ch1Gain = _lastGain_ch1;
				// show cell to change
				showTmpSettings();
			}
			buttonApply.requestFocus();
		}  else if (parent.equals(_spinnerB)) {

			// rate
			String newRate = parent.getItemAtPosition(position).toString();
			// if same check next
			if (newRate.equals(_lastRate)) {
				return;
			}
			_lastRate = newRate;

			if (_tmpSettings != null) {
				// The rate is kept as the spinner's text; showTmpSettings finds it again by
				// getPosition.
				try {
					factoryDatas.maxRate = _lastRate;
					showTmpSettings();
				} catch (Exception e) {
					dummyCatch();
				}
			}
			buttonApply.requestFocus();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Adds no menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from other request codes, and cancelled edits, are ignored.
		if(requestCode == 13 && Activity.RESULT_OK == resultCode) {
		try {

			String strItemName = data.getStringExtra("itemName");
			String strItemValue = data.getStringExtra("itemValue");

			// The returned itemName picks the field. Range and holdZ go through Float.parseFloat,
			// so text such as "abc" throws; the catch discards it, the field keeps its value and
			// no redraw runs. A null data intent ends the same way. An unmatched name changes
			// nothing but still redraws.
			if (_tmpSettings != null) {
				//name
				if(strItemName.equals(getResources().getString(R.string.factory_name)))
					factoryDatas.cellName = strItemValue;
				//serial
				else if(strItemName.equals(getResources().getString(R.string.factory_serial)))
					factoryDatas.serial = strItemValue;
				//design
				else if(strItemName.equals(getResources().getString(R.string.factory_design)))
					factoryDatas.design = strItemValue;
				// range of sensor 1
				else if(strItemName.equals(getResources().getString(R.string.factory_range1)))
					factoryDatas.ch1Range = Float.parseFloat(strItemValue);
				// holdZ of sensor 1
				else if(strItemName.equals(getResources().getString(R.string.factory_holdZ1)))
					factoryDatas.ch1HoldZ = Float.parseFloat(strItemValue);

				showTmpSettings();
			}
		} catch (Exception e) {
			dummyCatch();
		}
		}
	}

	/**
	 * Turns the five text views, the five spinners and the apply button on or off together.
	 */
	private void enableSettings(boolean en) {

		Button bt = null;
		TextView tv = null;
		Spinner sp = null;

		tv = findViewById(R.id.textViewSV01);
		tv.setEnabled(en);

		sp = findViewById(R.id.spinnerSV34);
		sp.setEnabled(en);

		sp = findViewById(R.id.spinnerSV38);
		sp.setEnabled(en);

		sp = findViewById(R.id.spinnerSV39);
		sp.setEnabled(en);

		sp = findViewById(R.id.spinnerSV40);
		sp.setEnabled(en);

		tv = findViewById(R.id.textViewSV05);
		tv.setEnabled(en);

		tv = findViewById(R.id.textViewSV32);
		tv.setEnabled(en);

		tv = findViewById(R.id.textViewSV36);
		tv.setEnabled(en);

		sp = findViewById(R.id.spinnerSV12);
		sp.setEnabled(en);

		tv = findViewById(R.id.textViewSV37);
		tv.setEnabled(en);

		// button
		bt = findViewById(R.id.buttonSOK);
		bt.setEnabled(en);
	}

	/**
	 * Fills every text view from factoryDatas when the settings copy exists, otherwise with the
	 * val_none text, then reloads the unit and rate spinners.
	 */
	private void showTmpSettings() {
		// set once any field has been filled from the settings
		boolean filled = false;

		// write data in text view
		TextView tv;

		// name field
		tv = findViewById(R.id.textViewSV01);
		if (_tmpSettings != null) {
			tv.setText(factoryDatas.cellName);
			filled = true;
		}
		if (!filled) {
			tv.setText(getResources().getString(R.string.val_none));
		}

		// serial number
		tv = findViewById(R.id.textViewSV05);
		if (_tmpSettings != null) {
			tv.setText(factoryDatas.serial);
			filled = true;
		}
		if (!filled) {
			tv.setText(getResources().getString(R.string.val_none));
		}

		// design number
		tv = findViewById(R.id.textViewSV32);
		if (_tmpSettings != null) {
			tv.setText(factoryDatas.design);
			filled = true;
		}
		if (!filled) {
			tv.setText(getResources().getString(R.string.val_none));
		}

		// sensor 1 range
		tv = findViewById(R.id.textViewSV36);
		if (_tmpSettings != null) {
			tv.setText(formatter.format(factoryDatas.ch1Range));
			filled = true;
		}
		if (!filled) {
			tv.setText(getResources().getString(R.string.val_none));
		}
		if (!filled)
			tv.setText(getResources().getString(R.string.val_none));


		// holdZ
		tv = findViewById(R.id.textViewSV37);
		if (_tmpSettings != null) {
			tv.setText(formatter.format(factoryDatas.ch1HoldZ));
			filled = true;
		}
		if (!filled) {
			tv.setText(getResources().getString(R.string.val_none));
		}
		if (!filled)
			tv.setText(getResources().getString(R.string.val_none));

		// type
		Spinner spinner34 = findViewById(R.id.spinnerSV34);
		ArrayAdapter<CharSequence> adapter = null;
		// The type letter picks the unit list: "F" for force, "M" for torque, "P" for pressure.
		// Any other value keeps the unit spinner's current list and selection.
		switch (factoryDatas.ch1Type) {
			case "F":
				adapter = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
				break;
			case "M":
				adapter = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item);
				break;
			case "P":
				adapter = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item);
				break;
		}
		//unit
		if (adapter != null) {
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner34.setAdapter(adapter);
			// Reselects the stored unit within the newly loaded list. A unit of another type's list
			// gives -1, and the spinner then falls back to the list's first unit and reports it.
			spinner34.setSelection(adapter.getPosition(factoryDatas.ch1Unit));
		}


		// set rate
		Spinner spinnerB = findViewById(R.id.spinnerSV12);
		// The rate spinner gets a fresh adapter on each call. A maxRate that is not in the list
		// gives position -1, and the first rate is selected instead.
		ArrayAdapter<CharSequence> array_adapterB = ArrayAdapter.createFromResource(this, R.array.sampleRate_array, android.R.layout.simple_spinner_item);
		array_adapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerB.setAdapter(array_adapterB);
		spinnerB.setSelection(0);
		Integer rateNumb = array_adapterB.getPosition(factoryDatas.maxRate);
		if (rateNumb >= 0){
			spinnerB.setSelection(rateNumb);
		}
		else {
			spinnerB.setSelection(0);
		}
	}
	
	/**
	 * Does nothing; the catch blocks that call it drop the exception without any message.
	 */
	private void dummyCatch() {
	}
}
