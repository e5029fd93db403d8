package eu.pelnerix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The start: Robolectric stands in for the Android device. This starts the app from its launcher
 * entry with two load-cell stand-ins bonded, prints what the screen shows, and then takes the
 * user's touches from standard input, one command a line (help lists them).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String HELP = String.join("\n",
            "Commands (cells on the main screen are 1 to 7; views go by their id name):",
            "  show                      print the screen again",
            "  tap CELL|ID               tap a cell or a view",
            "  hold CELL|ID              long-press a cell or a view",
            "  button TEXT               tap the dialog's button with this text",
            "  menu TITLE                pick the options menu item with this title",
            "  type ID TEXT              type into a text field",
            "  pick ID ITEM              pick a list's or spinner's item by its text",
            "  back                      press Back",
            "  rotate                    turn the screen (Android recreates it)",
            "  raw N COUNT               stand-in cell N (1 or 2) now measures COUNT raw counts",
            "  param N KEY VALUE         stand-in cell N's parameter, e.g. param 1 @|B: 2300",
            "  bluetooth on|off          switch Bluetooth",
            "  wait MS                   let time pass",
            "  quit");

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        LoadCell[] cells = {new LoadCell("[RD]Cell 1", "00:11:22:33:44:01"), new LoadCell("[BE]Cell 2", "00:11:22:33:44:02")};
        Host.pair(cells);
        Host host = Host.launch();
        print(host);
        System.out.println("Stand-in cells bonded: " + cells[0].name + ", " + cells[1].name + ". Type help for the commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int toasts = 0;
        String line;
        while (true) {
            System.out.print("> ");
            System.out.flush();
            if ((line = in.readLine()) == null || line.trim().equals("quit"))
                break;
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "": case "show": break;
                    case "help": System.out.println(HELP); continue;
                    case "tap": host.tap(target(host, w[1])); break;
                    case "hold": host.hold(target(host, w[1])); break;
                    case "button": host.button(line.trim().substring(7)); break;
                    case "menu": host.menu(line.trim().substring(5)); break;
                    case "type": ((EditText) host.view(w[1])).setText(w[2]); break;
                    case "pick": pick(host, host.view(w[1]), w[2]); break;
                    case "back": host.back(); break;
                    case "rotate": host.rotate(); break;
                    case "raw": cells[Integer.parseInt(w[1]) - 1].setRaw(Integer.parseInt(w[2])); break;
                    case "param": String[] kv = w[2].split("\\s+", 2); cells[Integer.parseInt(w[1]) - 1].set(kv[0], kv[1]); break;
                    case "bluetooth": shadowOf(((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(w[1].equals("on")); break;
                    case "wait": host.pass(Long.parseLong(w[1])); break;
                    default: System.out.println("Unknown command; type help"); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("Could not do that: " + e);
            }
            host.pass(300);
            List<String> shown = host.toasts();
            for (; toasts < shown.size(); toasts++)
                System.out.println("[message] " + shown.get(toasts));
            for (Intent request : host.systemRequests)
                System.out.println("[system] the app asks Android for: " + request.getAction() + (request.getData() != null ? " " + request.getData() : ""));
            host.systemRequests.clear();
            print(host);
        }
    }

    private static View target(Host host, String name) {
        return name.matches("[1-7]") ? host.cell(Integer.parseInt(name)) : host.view(name);
    }

    /** Picks the item whose text is TEXT, or else the first that holds it. */
    private static void pick(Host host, View list, String text) {
        Adapter adapter = ((AdapterView<?>) list).getAdapter();
        int found = -1;
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            String item = describe(adapter.getView(i, null, (ViewGroup) list));
            if (item.equals(text) || (item.contains(text) && (found < 0 || !describe(adapter.getView(found, null, (ViewGroup) list)).equals(text))))
                found = i;
        }
        if (found < 0)
            throw new IllegalArgumentException("no item " + text);
        if (list instanceof Spinner)
            ((Spinner) list).setSelection(found);
        else
            ((ListView) list).performItemClick(list, found, found);
        host.settle();
    }

    /** The texts a view shows, its children's joined. */
    private static String describe(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s.append(s.length() > 0 ? " " : "").append(describe(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static void print(Host host) {
        System.out.println("== " + host.top().getClass().getSimpleName() + " (" + host.top().getTitle() + ")");
        if (host.view("fragment0_lay") != null) {
            System.out.println("toolbar: unit " + ((Spinner) host.view("toolbar_unit")).getSelectedItem()
                    + " | " + host.text(host.top().getWindow().getDecorView(), "toolbar_act"));
            for (int n = 1; n <= 7; n++) {
                View cell = host.cell(n);
                if (cell == null)
                    System.out.println("cell " + n + ": (empty)");
                else
                    System.out.println("cell " + n + ": " + host.text(cell, "tv_frag_name") + " | " + host.text(cell, "tv_frag")
                            + " | " + host.image(cell, "conn_state") + (host.image(cell, "imageViewBat").isEmpty() ? "" : " | " + host.image(cell, "imageViewBat")));
            }
        } else
            dump(host, host.top().getWindow().getDecorView());
        AlertDialog dialog = host.dialog();
        if (dialog != null) {
            StringBuilder buttons = new StringBuilder();
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
                if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE)
                    buttons.append(" [").append(dialog.getButton(which).getText()).append("]");
            System.out.println("dialog: " + ((ShadowAlertDialog) shadowOf(dialog)).getMessage() + buttons);
        }
    }

    private static void dump(Host host, View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        String name = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : null;
        if (name != null && v instanceof CheckBox)
            System.out.println(name + ": [" + (((CheckBox) v).isChecked() ? "x" : " ") + "] " + ((CheckBox) v).getText());
        else if (name != null && v instanceof TextView)
            System.out.println(name + ": " + ((TextView) v).getText());
        else if (name != null && v instanceof Spinner)
            System.out.println(name + ": " + ((Spinner) v).getSelectedItem());
        else if (name != null && v instanceof ListView) {
            Adapter adapter = ((ListView) v).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                System.out.println(name + " item: " + describe(adapter.getView(i, null, (ViewGroup) v)));
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(host, ((ViewGroup) v).getChildAt(i));
    }
}
