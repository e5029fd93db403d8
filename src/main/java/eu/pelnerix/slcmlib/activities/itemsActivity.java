/*
 * Text popup titled with the calib_password string. It shows itemName and the itemValue string,
 * opens the keyboard, and on OK returns the typed text unchanged under the same itemName with
 * RESULT_OK.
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

public class itemsActivity extends Activity {
    private String _itemName;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);
        Intent i = getIntent();
        // The title comes from a string resource, while the other popups set theirs as fixed text.
        setTitle(R.string.calib_password);
        final TextView itemLabel = findViewById(R.id.textViewIS1);
        final EditText itemValS = findViewById(R.id.editTextIS1);
        final Button itemOKI = findViewById(R.id.buttonISok);
        _itemName = i.getStringExtra("itemName");
        itemLabel.setText(_itemName);
        itemValS.setText(i.getStringExtra("itemValue"));
        itemValS.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(itemValS, InputMethodManager.SHOW_IMPLICIT);
            }
        },100);
        itemOKI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String origin = itemValS.getText().toString();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("itemName", _itemName);
                    returnIntent.putExtra("itemValue", origin);
                    setResult(Activity.RESULT_OK, returnIntent);
                } catch (Exception ex) {
                    // Errors are logged and the popup still closes in finally; setResult is the
                    // last step of the try, so no result is set then.
                    Log.e("itemeActivity", "onClick: " + ex.toString());
                } finally {
                    finish();
                }
            }
        });

    }
    protected void onStart() {
        super.onStart();

    }

}
