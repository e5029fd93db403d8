/*
 * Shows and edits the calibration settings of the cell at index 0 of
 * MainActivityCommon._cellSettList: the range, the calibration unit picked in a spinner and the
 * calibration load. Unit and load changes are sent to the sensor at once as "@<C:" and "@<N:"
 * messages through MainActivityCommon._ctList.get(0) and set bNeedSave, so onStop or onDestroy
 * saves the settings once. The start button opens a one- or two-direction calibration screen
 * depending on direction, and while the activity is resumed a local broadcast receiver shows each
 * raw reading.
 */
package eu.pelnerix.slcmlib.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.settings.CellSettings;
import eu.pelnerix.slcmlib.utils.ApplicationConstants;

import java.text.NumberFormat;
import java.util.Locale;

public class CalibActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
	
   	/**
   	 * Static, and taken from index 0 of MainActivityCommon._cellSettList in onCreate; it is the
   	 * same object as that list entry, so edits made here change the shared settings.
   	 */
   	private static CellSettings _mainSettings;
    private String _lastUnit = "";
    private Spinner _spinner53;
	/**
	 * Chooses whether the range line shows natRange with natUnit or dispRange with dispUnit.
	 */
	private boolean bRangeNative = true;
	/**
	 * Set by any change of unit or load; onStop or onDestroy saves when it is set and then clears
	 * it.
	 */
	private boolean bNeedSave = false;
	/**
	 * False while the spinner is being (re)filled; setAdapter and setSelection fire
	 * onItemSelected, and that event must not be taken as a user choice, which would send unit
	 * messages to the sensor.
	 */
	private boolean bSpinEnabled = false;
	/**
	 * The US locale gives '.' as decimal point whatever the device locale, with grouping commas,
	 * so 1234.5 prints as "1,234.5".
	 */
	NumberFormat formatter = NumberFormat.getInstance(Locale.US);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calib);
		bSpinEnabled = false;
        _spinner53 = findViewById(R.id.spinnerCV03);
        // Filled with force units first; showMainSettings later replaces the adapter according to
        // the cell type.
        ArrayAdapter<CharSequence> dataAdapter53 = ArrayAdapter.createFromResource(this,R.array.force_array, android.R.layout.simple_spinner_item);
        dataAdapter53.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner53.setAdapter(dataAdapter53);
        _spinner53.setOnItemSelectedListener(this);		
        {
           	_mainSettings = MainActivityCommon._cellSettList.get(0);
        }
	}

	@Override
	protected void onResume(){
		
		super.onResume();
		bSpinEnabled = false;
		if(null != _mainSettings){
			// The settings are converted again on every resume, before any value is shown.
			_mainSettings.convertCheck();
			_mainSettings.convertCalib();
		}
		
		TextView ct = findViewById(R.id.textViewCT01);
		TextView cv05 = findViewById(R.id.textViewCV05);
		
		Button cb = findViewById(R.id.buttonCStartCh1);

		ct.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				TextView cv = findViewById(R.id.textViewCV01);
				
				if(null != _mainSettings){
					if(bRangeNative){
						// Tapping the title rewrites the range line the same way showMainSettings
						// does.
						cv.setText(formatter.format(_mainSettings.natRange)+" "+_mainSettings.natUnit);
					}else{
						cv.setText(formatter.format(_mainSettings.dispRange)+" "+_mainSettings.dispUnit);
					}
				}
			}
		});
				
		cv05.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(null != _mainSettings){
					bNeedSave = true;
					Intent intent1 = new Intent(CalibActivity.this, itemcActivity.class);
					intent1.putExtra("itemName", getResources().getString(R.string.calib_load));
					// The load is passed in the calibration unit, calNominal times calConv, the
					// same value shown in textViewCV05; the reply returns to onActivityResult
					// under request code 4.
					intent1.putExtra("itemValue", _mainSettings.calNominal*_mainSettings.calConv);
					intent1.putExtra("itemUnit", _mainSettings.calUnit);
					startActivityForResult(intent1, 4);
				}
			}
		});
		
		cb.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v){
				// CALIB
				if(_mainSettings.direction == 1){
					// ONE DIRECTION CALIB
					Intent one = new Intent(CalibActivity.this, Calibration1dirActivity.class);
					// Request codes 10 here and 7 below have no branch in onActivityResult.
					startActivityForResult(one,10);
				}else {
					// TWO DIRECTIONS CALIB
					Intent two = new Intent(CalibActivity.this, CalibrationActivity.class);
					startActivityForResult(two,7);
				}
			}			
				
		});
		
		cb.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				// A long press opens a text entry with an empty value under request code 5, which
				// onActivityResult does not handle.
				Intent intent1 = new Intent(CalibActivity.this, itemsActivity.class);
				intent1.putExtra("itemName", getResources().getString(R.string.title_activity_vcalib1));
				intent1.putExtra("itemValue", "");
				
				startActivityForResult(intent1, 5);
				return true;
			}
		});
		
		// MESSAGE_1 broadcasts are received only between onResume and onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(calReceiver,
				new IntentFilter(ApplicationConstants.MESSAGE_1));
		if (null != _mainSettings)
			showMainSettings();
			
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Registered again in onResume, so no reading is handled twice.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(calReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (true == bNeedSave){
			_mainSettings.SaveSettings(_mainSettings.address);
			// Clearing the flag keeps onDestroy from saving the same settings a second time.
			bNeedSave = false;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (true == bNeedSave){
			_mainSettings.SaveSettings(_mainSettings.address);
			bNeedSave = false;
		}

		finish();
	}
	
	void dummyCatch(){
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// the first selection event after (re)filling the spinner is ignored
		if (bSpinEnabled) {
			if (parent.equals(_spinner53)) {

				String newUnit = parent.getItemAtPosition(position).toString();

				// _lastUnit starts empty, so the first unit the user picks is always sent.
				if (!newUnit.equals(_lastUnit)) {
					_lastUnit = newUnit;
					if (null != _mainSettings) {
						bNeedSave = true;
						// The unit is sent first and calNominal only after convertCalib has run,
						// so the nominal sent is the value as it stands after conversion for the
						// new unit.
						MainActivityCommon._ctList.get(0).sensorMessage("@<C:" + newUnit);
						_mainSettings.calUnit = newUnit;
						_mainSettings.chkUnit = newUnit;

						_mainSettings.convertCalib();
						MainActivityCommon._ctList.get(0).sensorMessage("@<N:" + _mainSettings.calNominal);

						showMainSettings();
					}
					Button cb = findViewById(R.id.buttonCStartCh1);
					cb.requestFocus();
				}
			}
		}else{
			bSpinEnabled = true;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 4){
			if (Activity.RESULT_OK == resultCode){
				try {
					 
					String itemName = data.getStringExtra("itemName");
					String itemValue = data.getStringExtra("itemValue");
					
					if(itemName.equals(getResources().getString(R.string.calib_load))){
						bNeedSave = true;
						// The entered load is in the calibration unit and is stored divided by
						// calConv: with calConv 2, an entry of "10" stores 5, and the screen shows
						// 5 × 2 = 10 again.
						_mainSettings.calNominal = Float.parseFloat(itemValue)/_mainSettings.calConv;

						MainActivityCommon._ctList.get(0).sensorMessage("@<N:" + _mainSettings.calNominal);

					}

				showMainSettings();
				}
				catch (Exception e)
				{
					// A null reply, a missing name or a value that is not a number ends here,
					// leaving calNominal unchanged and the screen not refreshed.
					dummyCatch();
				}

		}
		}
	}
	
	private void showMainSettings() {
		
		bSpinEnabled = false;
		if(_mainSettings != null){
			if(bRangeNative)
				((TextView) findViewById(R.id.textViewCV01)).setText(formatter.format(_mainSettings.natRange)+" "+_mainSettings.natUnit);
			else
				((TextView) findViewById(R.id.textViewCV01)).setText(formatter.format(_mainSettings.dispRange)+" "+_mainSettings.dispUnit);
			
	        ArrayAdapter<CharSequence> dataAdapter53 = null;
	        Spinner spin53 = findViewById(R.id.spinnerCV03);
			String cellType = _mainSettings.cellType;
			// Cell type "F", "M" or "P" picks the force, torque or pressure unit list; any other
			// type keeps the adapter already set, and the spinner is set to calUnit only when a
			// list was picked.
			switch (cellType) {
	    	case "F":
	 	        dataAdapter53 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
	    		break;
	    	case "M":
	 	        dataAdapter53 = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item);
	    		break;
	    	case "P":
	 	        dataAdapter53 = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item);
	    		break;
	    	}
	        if(null != dataAdapter53){
		        dataAdapter53.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spin53.setAdapter(dataAdapter53);
		        spin53.setSelection(dataAdapter53.getPosition(_mainSettings.calUnit));
	        }
			TextView cv05 = findViewById(R.id.textViewCV05);

			cv05.setText(formatter.format(_mainSettings.calNominal*_mainSettings.calConv));
		}

		
	}
	private void showMeasuredValue (final int iVal) {
		// The text view update is posted to the UI thread, so it works whichever thread calls this
		// method.
		runOnUiThread(new Runnable() {
			public void run() {		
				TextView iTextView = findViewById(R.id.textViewCV08);
				iTextView.setText(getString (R.string.intFormat, iVal));
			}
		});
	}

	private BroadcastReceiver calReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a "raw" extra shows 0; the short is widened to int for the
			// format string.
			short ch = intent.getShortExtra("raw", (short) 0);
			showMeasuredValue(ch);
		}
	};

	
}
