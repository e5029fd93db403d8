/*
 * Checks what a plain launch shows, building MainActivity directly with no paired cells and
 * without AppTest's setup: seven disconnected slots titled Load cell, a four-entry unit spinner on
 * N, the ACT label and an eight-item menu.
 */
package eu.pelnerix.pauger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.pelnerix.slcmlib.activities.CellFragment;
import eu.pelnerix.slcmlib.activities.MainActivityCommon;
import eu.pelnerix.slcmlib.communication.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSevenDisconnectedCellsToolbarAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup, so all seven fragments have
        // views before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(7, MainActivityCommon._fragList.size());
        for (CellFragment frag : MainActivityCommon._fragList) {
            assertEquals("Load cell", ((TextView) frag.getView().findViewById(R.id.tv_frag_name)).getText().toString());
            assertEquals(ConnectionState.DISCONNECTED, frag.getConnectionState());
            ImageView state = frag.getView().findViewById(R.id.conn_state);
            // The connection icon is checked by the drawable resource it was created from, not
            // only by the fragment's state.
            assertEquals(R.drawable.disconnected, shadowOf(state.getDrawable()).getCreatedFromResId());
        }
        Spinner unit = activity.findViewById(R.id.toolbar_unit);
        assertEquals(4, unit.getCount());
        assertEquals("N", unit.getSelectedItem().toString());
        assertEquals("ACT", ((TextView) activity.findViewById(R.id.toolbar_act)).getText().toString());
        assertEquals(8, activity.menu_2.size());
    }
}
