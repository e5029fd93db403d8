/*
 * Records readings from the LoadCell stubs, saves them to the app's database and reads them back
 * through myDBClass, the History screen and the XML export. record() sets both cells' raw counts,
 * lets 200 ms pass, then records for 400 ms before stopping. save() types a comment into the save
 * dialog and confirms it. With the cells' scale of 1000 N over 20000 counts, raws of 10000 and
 * 4000 give maxima of 500.0 and 200.0.
 */
package eu.pelnerix.pauger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.LineGraphSeries;

import eu.pelnerix.slcmlib.activities.HistoryActivity;
import eu.pelnerix.slcmlib.activities.SetupActivity;
import eu.pelnerix.slcmlib.utils.DatabaseDump;
import eu.pelnerix.slcmlib.utils.myDBClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;

public class RecordTest extends AppTest {

    private void record(int raw1, int raw2) {
        cell1.setRaw(raw1);
        cell2.setRaw(raw2);
        host.pass(200);
        host.menu("Start recording");
        host.pass(400);
        host.menu("Stop recording");
    }

    private void save(String comment) {
        host.menu("Save");
        ((EditText) host.view("editTextCom1")).setText(comment);
        host.tap(host.view("buttonComOk"));
    }

    private myDBClass db() {
        return new myDBClass(host.app);
    }

    @Test
    public void savingARecordingWritesTheRecordAndARowPerCell() throws Exception {
        start();
        connect(1, cell1);
        connect(2, cell2);
        // Saving before any recording writes no row, so the table stays empty.
        save("nothing recorded");
        assertTrue(db().isTableEmpty(myDBClass.DATABASE_TABLE));

        record(10000, 4000);
        save("two cells");
        // Row 1 is the first saved record; Setup is not visited here, so the sum stays off and
        // data_numberSum is "0".
        ContentValues row = db().getRow(1);
        assertEquals("two cells", row.get("comment"));
        assertEquals("N", row.get("unit"));
        assertEquals("0", row.get("data_numberSum"));
        // Each slot has its own table, DEVICE1 for slot 1, holding the cell name, peak, range,
        // frame colour and a comma-separated sample list with ", 500.0, " inside it.
        ContentValues device1 = db().getDeviceData("DEVICE1", 1);
        assertEquals("[RD]Cell 1", device1.get("device"));
        assertEquals("500.0", device1.get("max"));
        assertEquals("1000.0", device1.get("natR"));
        assertEquals(String.valueOf(Color.RED), device1.get("color"));
        int samples = Integer.parseInt(device1.getAsString("data_number"));
        assertTrue(samples > 0);
        assertTrue(device1.getAsString("data").contains(", 500.0, "));
        assertEquals("200.0", db().getDeviceData("DEVICE2", 1).get("max"));
        // Slot 3 has no cell, so its table has no max for record 1.
        assertNull(db().getDeviceData("DEVICE3", 1).get("max"));

        // a second recording holds only its own samples
        record(2000, 3000);
        save("second");
        ContentValues second1 = db().getDeviceData("DEVICE1", 2);
        ContentValues second2 = db().getDeviceData("DEVICE2", 2);
        // 2000 and 3000 counts give 100.0 and 150.0, and neither list holds the first recording's
        // values.
        assertEquals("100.0", second1.get("max"));
        assertEquals("150.0", second2.get("max"));
        assertFalse(second1.getAsString("data").contains("500.0"));
        assertFalse(second2.getAsString("data").contains("200.0"));
        // After two saves the static table list holds exactly seven entries.
        assertEquals(7, myDBClass._tableList.size());
    }

    @Test
    public void autosaveWithSumSavesWhenRecordingStops() throws Exception {
        start();
        host.menu("Setup");
        assertTrue(host.top() instanceof SetupActivity);
        // checkBoxSV16 turns on autosave and checkBoxSV23 the sum; with both, stopping a recording
        // saves without the comment dialog, and the main screen stays on top.
        host.tap(host.view("checkBoxSV16"));
        host.tap(host.view("checkBoxSV23"));
        host.tap(host.view("buttonSOK"));
        connect(1, cell1);
        connect(2, cell2);
        record(10000, 4000);
        assertTrue(host.waitFor(() -> !db().isTableEmpty(myDBClass.DATABASE_TABLE)));
        assertTrue(host.top() instanceof MainActivity);
        ContentValues row = db().getRow(1);
        // The sum is 500.0 + 200.0 = 700.0, and the record's data holds it too.
        assertEquals("700.0", row.get("sum"));
        assertTrue(row.getAsString("data").contains("700.0"));
    }

    @Test
    public void historyShowsASumWithoutCell1AndACellOfNoRange() throws Exception {
        // Set before start, so cell 1 answers "0" to "@<M:" from its first connect; its max in
        // slot 3 then shows as "500" with no decimals.
        cell1.set("@<M:", "0");
        start();
        host.menu("Setup");
        host.tap(host.view("checkBoxSV23"));
        host.tap(host.view("buttonSOK"));
        // Cell 2 goes in slot 2 and cell 1 in slot 3, leaving slot 1 empty.
        connect(2, cell2);
        connect(3, cell1);
        record(10000, 4000);
        save("slots 2 and 3");
        host.menu("History");
        assertTrue(host.top() instanceof HistoryActivity);
        assertEquals("200.0", shown("textViewMHCH2"));
        assertEquals("500", shown("textViewMHCH3"));
        // the sum takes the first recorded cell's format
        assertEquals("700.0", shown("textViewMHSum"));
    }

    @Test
    public void historyBrowsesRecordsShowsTracesAndDeletes() throws Exception {
        start();
        host.menu("History");
        // With no records, History only toasts, and the main screen stays on top.
        assertTrue(host.toasts().contains("History is empty"));
        assertTrue(host.top() instanceof MainActivity);

        connect(1, cell1);
        for (int i = 1; i <= 3; i++) {
            // Raws of 5000, 10000 and 15000 give records 1 to 3 with maxima 250.0, 500.0 and
            // 750.0; History opens on the newest.
            record(5000 * i, 0);
            save("record " + i);
        }
        host.menu("History");
        HistoryActivity history = (HistoryActivity) host.top();
        assertEquals("3", host.text(history.getWindow().getDecorView(), "tvID"));
        assertEquals("record 3", host.text(history.getWindow().getDecorView(), "tvC"));
        assertEquals("750.0", host.text(history.getWindow().getDecorView(), "textViewMHCH1"));
        // The channel title drops the bracketed prefix of "[RD]Cell 1".
        assertEquals("Cell 1", host.text(history.getWindow().getDecorView(), "textViewMTCH1"));

        LineGraphSeries<?> trace = (LineGraphSeries<?>) ((GraphView) host.view("imageView")).getSeries().get(0);
        // A trace starts transparent; tapping its channel row switches it to the cell's red frame
        // colour, and a second tap switches it back.
        assertEquals(Color.TRANSPARENT, trace.getColor());
        host.tap(host.view("llCH1"));
        assertEquals(Color.RED, trace.getColor());
        host.tap(host.view("llCH1"));
        assertEquals(Color.TRANSPARENT, trace.getColor());

        // btnL steps back one record and btnR steps forward one.
        host.tap(host.view("btnL"));
        assertEquals("2", host.text(history.getWindow().getDecorView(), "tvID"));
        // a swipe to the right over the record's header shows the previous record
        long t = SystemClock.uptimeMillis();
        host.view("RL01").dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
        host.view("RL01").dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 5, 0));
        host.view("RL01").dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 5, 0));
        assertEquals("1", host.text(history.getWindow().getDecorView(), "tvID"));
        host.tap(host.view("btnR"));
        assertEquals("2", host.text(history.getWindow().getDecorView(), "tvID"));

        // A tap on btnDel deletes the shown record 2 and shows record 1; a long press asks first
        // and, on Yes, empties the table and returns to the main screen.
        host.tap(host.view("btnDel"));
        assertFalse(db().rowisExists(2));
        assertEquals("1", host.text(history.getWindow().getDecorView(), "tvID"));

        host.hold(host.view("btnDel"));
        host.button("Yes");
        assertTrue(db().isTableEmpty(myDBClass.DATABASE_TABLE));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void exportWritesTheDatabaseToADatedXmlFile() throws Exception {
        start();
        connect(1, cell1);
        record(10000, 0);
        save("exported");
        host.menu("Export");
        File[] files = host.app.getExternalFilesDir(null).listFiles();
        assertEquals(1, files.length);
        // The only file in the app's external files folder is named as eight digits, an
        // underscore, six digits and .xml.
        assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.xml"));
        String xml = new String(Files.readAllBytes(files[0].toPath()));
        // The dump opens with the database and main table names and writes each column as a col
        // element named after it.
        assertTrue(xml.startsWith("<export-database name='MEASURES_multi.db'><table name='MEASURES_multi'><row><col name='_id'>1</col>"));
        assertTrue(xml.contains("<col name='comment'>exported</col>"));
        assertTrue(xml.contains("<table name='DEVICE1'>"));
        // The exported file is passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        // exportData returns false when the target folder does not exist.
        assertFalse(new DatabaseDump(db()).exportData(new File(files[0].getParentFile(), "missing/x.xml").getPath()));
    }
}
