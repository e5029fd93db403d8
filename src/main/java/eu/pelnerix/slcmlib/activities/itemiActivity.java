/*
 * Integer popup that shows itemName and the int itemValue through the intFormat string resource.
 * On OK it returns the typed text, not a number, under the same itemName. SetupActivity uses it
 * for the off time in minutes and parses the text with Integer.parseInt.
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

/**
 * Popup to show and enter an integer value
 */
public class itemiActivity extends Activity {
    private String _itemName;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemi);
        Intent i = getIntent();
        setTitle("Measurement Setup");
        final TextView itemLabel = findViewById(R.id.textViewII1);
        final EditText itemValI = findViewById(R.id.editTextII1);
        final Button itemOKI = findViewById(R.id.buttonIIok);
        _itemName = i.getStringExtra("itemName");
        itemLabel.setText(_itemName);
        // A missing or non-int extra reads as 0.
        Integer itemValue = i.getIntExtra("itemValue", 0);
        itemValI.setText(getString(R.string.intFormat, itemValue));
        // The keyboard is requested 100 ms after posting; SHOW_IMPLICIT lets the system decline
        // the request.
        itemValI.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(itemValI, InputMethodManager.SHOW_IMPLICIT);
            }
        },100);
        itemOKI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String origin = itemValI.getText().toString();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("itemName", _itemName);
                    returnIntent.putExtra("itemValue", origin);
                    setResult(Activity.RESULT_OK, returnIntent);
                } catch (Exception ex) {
                    Log.e("itemiActivity", "onClick: " + ex.toString());
                } finally {
                    // Closes from finally even if the result could not be built.
                    finish();
                }
            }
        });
    }
    protected void onStart() {
        super.onStart();
    }
}
