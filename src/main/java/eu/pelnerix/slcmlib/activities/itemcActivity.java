/*
 * Numeric popup with a unit label. It shows itemName, itemUnit and the float itemValue, formatted
 * with a US NumberFormat. On OK it returns the typed text unparsed under the same itemName, so the
 * caller gets any grouping commas the format put in.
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
 * Popup to show and enter a numeric value with its unit
 */
public class itemcActivity extends Activity {
    private String _itemName;
    /**
     * The default US number format groups thousands and keeps at most three fraction digits, e.g.
     * 1234.5678 shows as "1,234.568".
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemc);
        Intent i = getIntent();
        setTitle("Measurement Setup");
        final TextView itemLabel = findViewById(R.id.textViewIC1);
        final EditText itemValC = findViewById(R.id.editTextIC1);
        final TextView itemUnit = findViewById(R.id.textViewICU);
        final Button itemOKI = findViewById(R.id.buttonICok);
        _itemName = i.getStringExtra("itemName");
        itemLabel.setText(_itemName);
        itemUnit.setText(i.getStringExtra("itemUnit"));
        // A missing extra shows as 0.
        Float itemValue = i.getFloatExtra("itemValue", 0);
        itemValC.setText(formatter.format(itemValue));
        itemValC.requestFocus();
        itemValC.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(itemValC, InputMethodManager.SHOW_IMPLICIT);
            }
        },100);
        itemOKI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String origin = itemValC.getText().toString();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("itemName", _itemName);
                    returnIntent.putExtra("itemValue", origin);
                    setResult(Activity.RESULT_OK, returnIntent);
                } catch (Exception ex) {
                    Log.e("itemcActivity", "onClick: " + ex.toString());
                } finally {
                    // finish in finally closes the popup even if building the result throws, and
                    // no result is set then.
                    finish();
                }
            }
        });

    }
    protected void onStart() {
        super.onStart();
    }

}
