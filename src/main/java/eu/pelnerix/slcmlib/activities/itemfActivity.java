/*
 * Numeric popup like the unit one, with a calibration mode. For the item names RawFull, RawZero,
 * RawNFull and RawNZero, the float is shown with String.valueOf instead of the grouped US format.
 * Either way, OK returns the field's text under the original itemName and closes the popup.
 */
package eu.pelnerix.slcmlib.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.pelnerix.slcmlib.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * called to show and enter a numeric values through a popup window
 */

public class itemfActivity extends Activity {
    private String _itemName;
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemf);
        setTitle("Measurement Setup");
        Intent i = getIntent();
        final TextView itemLabel = findViewById(R.id.textViewIF1);
        final EditText itemValF = findViewById(R.id.editTextIF1);
        final TextView itemUnit = findViewById(R.id.textViewIFU);
        final Button itemOKI = findViewById(R.id.buttonIFok);
        _itemName = i.getStringExtra("itemName");
        itemLabel.setText(_itemName);
        itemUnit.setText(i.getStringExtra("itemUnit"));
        Float itemValue = i.getFloatExtra("itemValue", 0);
        // Decided from the exact name passed in; any other name uses the formatter. For example,
        // 1234567f shows as "1,234,567" normally and "1234567.0" in calibration mode. 0.00012f
        // shows as "0" normally because the format keeps only three fraction digits.
        boolean calibrateMode = (_itemName.equals("RawFull") || _itemName.equals("RawZero") || _itemName.equals("RawNFull") || _itemName.equals("RawNZero"));
        if (!calibrateMode) {
            itemValF.setText(formatter.format(itemValue));
        } else {
            // Raw calibration values are shown in full, without grouping, so OK returns them
            // unchanged.
            itemValF.setText(String.valueOf(itemValue));
        }
        itemValF.requestFocus();
        itemValF.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(itemValF, InputMethodManager.SHOW_IMPLICIT);
            }
        },100);
        itemOKI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The text is returned unparsed, so any grouping commas the format added stay
                    // in it; raw calibration values have none.
                    String origin = itemValF.getText().toString();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("itemName", _itemName);
                    returnIntent.putExtra("itemValue", origin);
                    setResult(Activity.RESULT_OK, returnIntent);
                } catch (Exception ex) {
                    Log.e("itemfActivity", "onClick: " + ex.toString());
                } finally {
                    // finish runs from finally, so the popup closes even when the result could not
                    // be built.
                    finish();
                }
            }
        });

    }
    protected void onStart() {
        super.onStart();

    }

}
