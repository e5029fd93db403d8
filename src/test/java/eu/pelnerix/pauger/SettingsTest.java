/*
 * Drives the Setup, Check, calibration, Factory, About and Day / night screens with LoadCell
 * stubs, checking both what the screens show and the lines each cell receives. pin() opens Check,
 * taps its calibrate button and types a PIN, and the PIN picks the screen: 84326501 for mV/V
 * calibration, 10562348 for load calibration, 10293856 for Factory. point() feeds one constant raw
 * count, waits until the calibration screen shows that count and confirms it with OK. Screens that
 * read raw counts must unregister their receiver when left, which rawReceivers() checks.
 */
package eu.pelnerix.pauger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import eu.pelnerix.slcmlib.activities.AboutActivity;
import eu.pelnerix.slcmlib.activities.CalibActivity;
import eu.pelnerix.slcmlib.activities.CalibManualActivity;
import eu.pelnerix.slcmlib.activities.Calibration1dirActivity;
import eu.pelnerix.slcmlib.activities.CalibrationActivity;
import eu.pelnerix.slcmlib.activities.CheckActivity;
import eu.pelnerix.slcmlib.activities.FactoryActivity;
import eu.pelnerix.slcmlib.activities.MainActivityCommon;
import eu.pelnerix.slcmlib.activities.SetupActivity;
import eu.pelnerix.slcmlib.settings.CellSettings;
import eu.pelnerix.stubs.Host;
import eu.pelnerix.stubs.LoadCell;

import org.junit.Test;
import org.robolectric.shadows.ShadowGradientDrawable;

import java.io.File;

public class SettingsTest extends AppTest {

    private void pin(String pin) {
        host.menu("Check");
        host.tap(host.view("buttonHCalib"));
        enter("textViewIS1", "editTextIS1", pin, "buttonISok");
    }

    @Test
    public void setupSendsTheRateCapsTheOffTimeAndSavesOnOk() throws Exception {
        start();
        connect(1, cell1);
        host.menu("Setup");
        assertTrue(host.top() instanceof SetupActivity);
        assertEquals("t", ((Spinner) host.view("spinnerSV04")).getItemAtPosition(3).toString());
        // Picking 25 in spinnerSV12 reaches the connected cell straight away as "@|F:3", before
        // OK.
        select("spinnerSV12", "25");
        assertTrue(host.waitFor(() -> cell1.received.contains("@|F:3")));
        // 121 is over the limit, so the editor toasts and puts in the maximum of 120.
        enter("textViewSV15", "editTextII1", "121", "buttonIIok");
        assertTrue(host.toasts().contains("Value too big: the maximum is set"));
        assertEquals("120", shown("textViewSV15"));
        host.tap(host.view("checkBoxSV16"));
        host.tap(host.view("buttonSOK"));
        assertTrue(host.top() instanceof MainActivity);
        // The off time of 120 is stored as 120 × 60000 = 7200000 and sent to the cell as
        // "@|S:7200000"; checkBoxSV16 turned autosave on.
        assertEquals(7200000, (int) MainActivityCommon.Instance._mainSettings.offTime);
        assertTrue(MainActivityCommon.Instance._mainSettings.autoSave);
        assertTrue(host.waitFor(() -> cell1.received.contains("@|S:7200000")));

        host.menu("Setup");
        assertEquals("120", shown("textViewSV15"));
        // buttonSClr resets the off time to 0 on screen; leaving with back then finds slot 1
        // disconnected.
        host.tap(host.view("buttonSClr"));
        assertEquals("0", shown("textViewSV15"));
        host.back();
        assertEquals("disconnected", state(1));
    }

    @Test
    public void checkShowsRawAndMvTogglesTheRangeTaresAndAsksForThePin() throws Exception {
        // Cell 1 answers "kg" to "@<C:", yet the range line starts as "1,000 N", and only the tap
        // on textViewHT01 converts it to 101.97 kg.
        cell1.set("@<C:", "kg");
        start();
        connect(1, cell1);
        connect(2, cell2);
        assertTrue(shows(1, cell1, 10000, "500.0"));
        assertTrue(shows(2, cell2, 4000, "200.0"));
        host.menu("Check");
        assertTrue(host.top() instanceof CheckActivity);
        // textViewHV03 shows slot 1's raw count of 10000 once raw broadcasts arrive.
        assertTrue(host.waitFor(() -> "10000".equals(shown("textViewHV03"))));
        assertEquals("4.7684", shown("textViewHV05"));
        assertEquals("1,000 N", shown("textViewHV01"));
        host.tap(host.view("textViewHT01"));
        assertEquals("101.97 kg", shown("textViewHV01"));

        // Tare sends a line starting "@<E:" to both cells and clears tare_f when done; afterwards
        // both slots read 0.0.
        host.tap(host.view("buttonHTare"));
        assertTrue(host.waitFor(() -> !MainActivityCommon.tare_f));
        assertTrue(host.waitFor(() -> cell1.received.stream().anyMatch(line -> line.startsWith("@<E:"))
                && cell2.received.stream().anyMatch(line -> line.startsWith("@<E:"))));
        host.tap(host.view("buttonHCalib"));
        // A wrong PIN leaves Check open with a toast.
        enter("textViewIS1", "editTextIS1", "1234", "buttonISok");
        assertTrue(host.toasts().contains("Wrong PIN"));
        host.back();
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        // After two backs no raw receiver is left registered with the local broadcast manager.
        assertNull(rawReceivers());
        assertTrue(host.waitFor(() -> "0.0".equals(value(1)) && "0.0".equals(value(2))));
    }

    @Test
    public void mvCalibrationNeedsAnMvCalibrationAndSendsItsPoints() throws Exception {
        start();
        connect(1, cell1);
        pin("84326501");
        // Without an mV/V calibration in the cell, this PIN opens nothing and Check stays on top.
        assertTrue(host.toasts().contains("The cell has no mV/V calibration"));
        assertTrue(host.top() instanceof CheckActivity);
        host.back();

        host.hold(host.cell(1));
        host.button("Disconnect");
        // Set while disconnected, these values are read when the tap reconnects, which gives the
        // cell an mV/V calibration.
        cell1.set("@<5:", "2.0");
        cell1.set("@<6:", "0.0005");
        cell1.set("@<3:", "-20001");
        host.tap(host.cell(1));
        assertTrue(host.waitFor(() -> "connected".equals(state(1))));
        pin("84326501");
        assertTrue(host.top() instanceof CalibManualActivity);
        // The 2.5 entered for the first point becomes raw full 5000, sent as "@<1:5000" and stored
        // in the cell settings.
        enter("textViewCMV1", "editTextIF1", "2.5", "buttonIFok");
        // a point of four decimals comes back unchanged from its editor
        host.tap(host.view("textViewCMV3"));
        host.tap(host.view("buttonIFok"));
        host.tap(host.view("buttonCStart"));
        assertTrue(host.top() instanceof CheckActivity);
        assertTrue(host.waitFor(() -> cell1.received.contains("@<1:5000")));
        // The cell's own "@<3:-20001" goes back unchanged, followed by a line starting "@|D:".
        assertTrue(cell1.received.contains("@<3:-20001"));
        assertTrue(cell1.received.stream().anyMatch(line -> line.startsWith("@|D:")));
        host.back();
        assertNull(rawReceivers());
        CellSettings stored = new CellSettings();
        assertTrue(stored.ReadStored(cell1.address));
        assertEquals(5000L, (long) stored.rawFull);
    }

    private void point(int raw, String shownId) {
        cell1.setRaw(raw);
        assertTrue(host.waitFor(() -> String.valueOf(raw).equals(shown(shownId))));
        host.tap(host.view("buttonOk"));
    }

    @Test
    public void loadCalibrationAveragesRawCountsAndSendsThePoints() throws Exception {
        start();
        connect(1, cell1);
        pin("10562348");
        assertTrue(host.top() instanceof CalibActivity);
        select("spinnerCV03", "kg");
        // Choosing kg is sent as "@<C:kg" at once.
        assertTrue(host.waitFor(() -> cell1.received.contains("@<C:kg")));
        enter("textViewCV05", "editTextIC1", "100", "buttonICok");
        // 100 kg is sent in newtons: 100 × 9.807 = 980.7, so only the start "@<N:980." is matched.
        assertTrue(host.waitFor(() -> cell1.received.stream().anyMatch(line -> line.startsWith("@<N:980."))));

        // The four-point screen asks for positive full, positive zero, negative full and negative
        // zero, in that order.
        host.tap(host.view("buttonCStartCh1"));
        assertTrue(host.top() instanceof CalibrationActivity);
        point(16000, "tVPMax");
        // after a pause the screen still asks for the current step
        host.pauseAndResume();
        assertEquals("Remove the load, then press OK", shown("textViewInst"));
        point(100, "tVPZero");
        point(-16000, "tVNMax");
        point(-100, "tVNZero");
        assertTrue(host.top() instanceof CalibActivity);
        // Once the "@<3:" line has arrived, the other three points must already be there; each
        // sent count equals the raw fed at its step.
        assertTrue(host.waitFor(() -> cell1.received.contains("@<3:-16000")));
        assertTrue(cell1.received.contains("@<0:100"));
        assertTrue(cell1.received.contains("@<1:16000"));
        assertTrue(cell1.received.contains("@<2:-100"));
        host.back();
        host.back();
        // The anonymous subclass reads the stored settings in its initialiser; rawFull 16000 was
        // saved for the address.
        assertEquals(16000L, (long) new CellSettings() {{ ReadStored(cell1.address); }}.rawFull);

        // a cell calibrated in one direction takes two points
        host.hold(host.cell(1));
        host.button("Disconnect");
        // After reconnecting with "@<I:" answered as "1", the start button opens
        // Calibration1dirActivity.
        cell1.set("@<I:", "1");
        host.tap(host.cell(1));
        assertTrue(host.waitFor(() -> "connected".equals(state(1))));
        pin("10562348");
        host.tap(host.view("buttonCStartCh1"));
        assertTrue(host.top() instanceof Calibration1dirActivity);
        point(12000, "tVPMax");
        // OK waits for the zero point's own average
        cell1.setRaw(200);
        host.tap(host.view("buttonOk"));
        assertTrue(host.top() instanceof Calibration1dirActivity);
        point(200, "tVPZero");
        assertTrue(host.top() instanceof CalibActivity);
        // The negative full point sent is 2 × 200 − 12000 = −11600, taken from the two points.
        assertTrue(host.waitFor(() -> cell1.received.contains("@<3:-11600")));
        host.back();
        host.back();
        assertNull(rawReceivers());
    }

    @Test
    public void factoryAppliesItsValuesAndRefusesARangeOfZero() throws Exception {
        start();
        connect(1, cell1);
        pin("10293856");
        assertTrue(host.top() instanceof FactoryActivity);
        // OK is refused while the range is still 0, so no line starting "@|X" reaches the cell
        // within 200 ms.
        enter("textViewSV01", "editTextIE1", "NEWCELL", "buttonIEok");
        assertEquals("NEWCELL", shown("textViewSV01"));
        host.tap(host.view("buttonSOK"));
        assertTrue(host.toasts().contains("Check the range: it must not be 0"));
        assertTrue(host.top() instanceof FactoryActivity);
        host.pass(200);
        assertFalse(cell1.received.stream().anyMatch(line -> line.startsWith("@|X")));

        // With range 2000 and type M, OK opens Check and sends the range, the type, the unit Nm
        // and the name, which gets a suffix after "NEWCELL-".
        enter("textViewSV36", "editTextIF1", "2000", "buttonIFok");
        // another type brings its own units
        select("spinnerSV38", "M");
        host.tap(host.view("buttonSOK"));
        assertTrue(host.top() instanceof CheckActivity);
        assertTrue(host.waitFor(() -> cell1.received.contains("@|X1R:2000.0")));
        assertTrue(cell1.received.contains("@|X1T:M"));
        assertTrue(cell1.received.contains("@|X1U:Nm"));
        assertTrue(cell1.received.stream().anyMatch(line -> line.startsWith("@|X0N:NEWCELL-")));
    }

    @Test
    public void aboutListsConnectedCellsAndOpensTheManual() throws Exception {
        start();
        // Cell 1 goes in slot 2, so About hides row 1 and shows row 2 with the name without its
        // prefix, the firmware, the software and the red frame.
        connect(2, cell1);
        host.menu("About");
        assertTrue(host.top() instanceof AboutActivity);
        assertEquals("0.1.0", shown("textViewAB11"));
        assertEquals(View.INVISIBLE, host.view("tableRowA1").getVisibility());
        assertEquals(View.VISIBLE, host.view("tableRowA2").getVisibility());
        assertEquals("Cell 1", shown("textViewName2"));
        assertEquals("9.1.2.3", shown("textViewFirm2"));
        assertEquals("4.1", shown("textViewSoft2"));
        assertEquals(Color.RED, ((ShadowGradientDrawable) shadowOf(host.view("tableRowA2").getBackground())).getStrokeColor());

        // Help writes the manual PDF to external storage and asks the system to view it through a
        // content URI.
        host.tap(host.view("buttonABhelp"));
        File manual = new File(Environment.getExternalStorageDirectory(), "manual_SLC_M_v1.0.pdf");
        assertTrue(manual.length() > 0);
        Intent view = host.systemRequests.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());

        // With activity checks on, no viewer resolves for the intent, and About toasts instead.
        shadowOf(host.app).checkActivities(true);
        host.tap(host.view("buttonABhelp"));
        assertTrue(host.toasts().contains("No Application Available to View PDF"));
    }

    @Test
    public void dayNightSwitchesTextFramesAndBatteryIcons() throws Exception {
        // A cell whose name has no bracketed prefix takes the text colour as its frame, white at
        // night and black by day, while cell 1 keeps red.
        LoadCell plain = new LoadCell("Cell 3", "00:11:22:33:44:03");
        Host.pair(cell1, plain);
        host = Host.launch();
        connect(1, cell1);
        connect(2, plain);
        host.menu("Day / night");
        TextView value = host.cell(2).findViewById(host.id("tv_frag"));
        assertEquals(Color.WHITE, value.getCurrentTextColor());
        assertEquals(Color.BLACK, ((ColorDrawable) host.view("fragment0_lay").getRootView().findViewById(android.R.id.content).getBackground()).getColor());
        assertEquals(Color.WHITE, frame(2));
        assertEquals(Color.RED, frame(1));
        // A fresh report of 2700 after each switch lets the battery icon be redrawn in that mode's
        // variant.
        plain.set("@|B:", "2700");
        assertTrue(host.waitFor(() -> "full_bat_w".equals(host.image(host.cell(2), "imageViewBat"))));

        host.menu("Day / night");
        assertEquals(Color.BLACK, value.getCurrentTextColor());
        assertEquals(Color.BLACK, frame(2));
        plain.set("@|B:", "2700");
        assertTrue(host.waitFor(() -> "full_bat".equals(host.image(host.cell(2), "imageViewBat"))));
    }

    private int frame(int n) {
        // The frame colour is the stroke of the slot's layout_fragment background drawable.
        return ((ShadowGradientDrawable) shadowOf(host.cell(n).findViewById(host.id("layout_fragment")).getBackground())).getStrokeColor();
    }
}
