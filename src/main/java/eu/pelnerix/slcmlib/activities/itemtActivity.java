/*
 * Lets the user edit one named value and hands it back to the caller. It reads the "itemName" and
 * "itemValue" extras, shows the name in a label and the value in an edit field, and raises the
 * soft keyboard shortly after the screen opens. Pressing OK returns both under the same keys with
 * RESULT_OK and closes the screen.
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

public class itemtActivity extends Activity {

    /**
     * Kept from the incoming intent so the OK handler can send it back unchanged, telling the
     * caller which item the returned value belongs to.
     */
    private String _itemName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemt);

        final Intent intent = getIntent();
        setTitle ("Measurement Setup");

        final TextView   tvItemName  = findViewById(R.id.textViewIE1);
        final EditText   itemValE= findViewById(R.id.editTextIE1);
        final Button     btnOk   = findViewById (R.id.buttonIEok);

        _itemName =  intent.getStringExtra ("itemName");
        tvItemName.setText(_itemName);
        itemValE.setText(intent.getStringExtra ("itemValue"));
        // The keyboard request waits 100 ms so it runs after the layout is up rather than inside
        // onCreate.
        itemValE.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(itemValE, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
        btnOk.setOnClickListener(new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                try
                {
                    String s = itemValE.getText ().toString ();

                    Intent intent = new Intent ();
                    intent.putExtra ("itemName", _itemName);
                    intent.putExtra ("itemValue", s);
                    // The returned value is the field text as typed; no parsing or checking
                    // happens here.
                    setResult (RESULT_OK, intent);
                }
                catch(Exception e)
                {
                    Log.e("itemeActivity", "onClick: " + e.toString ());
                }
                finally
                {
                    // The screen closes even if building the result throws, and the caller then
                    // gets the default RESULT_CANCELED.
                    finish();
                }
            }
        });
    }
    @Override
    protected void onStart ()
    {
        super.onStart ();
    }
}
