/*
 * Comment popup that shows the label and text passed in as itemName and itemValue and opens the
 * soft keyboard on the text field. On OK it returns the edited text, the unchanged itemName and
 * the check box state as itemSave, with RESULT_OK. Leaving without OK sets no result, so the
 * caller gets the default canceled result.
 */
package eu.pelnerix.slcmlib.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import eu.pelnerix.slcmlib.R;

public class itemComActivity extends Activity {
    /**
     * Kept from the launching intent so that the result carries the same name back and the caller
     * can tell which field was edited.
     */
    private String _itemName;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        Intent i = getIntent();
        setTitle("Comment");
        final TextView itemLabel = findViewById(R.id.textViewCom1);
        final EditText itemValE = findViewById(R.id.editTextCom1);
        final Button itemOKC = findViewById(R.id.buttonComOk);
        final CheckBox itemCheck = findViewById(R.id.checkBoxComCheck);
        _itemName = i.getStringExtra("itemName");
        itemLabel.setText(_itemName);
        itemValE.setText(i.getStringExtra("itemValue"));

        itemValE.requestFocus();
        // The keyboard request is posted to run 100 ms later, after focus was requested above,
        // instead of being made at once.
        itemValE.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(itemValE, InputMethodManager.SHOW_IMPLICIT);
            }
        },100);
        itemOKC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String origin = itemValE.getText().toString();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("itemName", _itemName);
                returnIntent.putExtra("itemValue", origin);
                // itemSave is a boolean extra, unlike the two string extras.
                returnIntent.putExtra("itemSave", itemCheck.isChecked());
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

    }
    protected void onStart() {
        super.onStart();
    }
}
