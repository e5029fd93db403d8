package eu.pelnerix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Host stand-in: the part of Android that Robolectric leaves to the caller. It launches the app's
 * launcher activity as a launcher would, starts the activities the app asks for, hands results
 * back to the caller when one finishes, lets time pass for the Bluetooth threads, and gives the
 * user's touches (taps, long presses, dialog buttons, menu items, Back), and turns the screen or
 * switches it off and on (rotate, pauseAndResume). Intents no activity of
 * the app handles are kept in systemRequests. It creates no app class by hand.
 */
public class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    public final List<Intent> systemRequests = new ArrayList<>();
    public final Application app = RuntimeEnvironment.getApplication();

    /** Bluetooth on, and the given cells bonded to this phone. */
    public static void pair(LoadCell... cells) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (LoadCell cell : cells) {
            BluetoothDevice device = adapter.getRemoteDevice(cell.address);
            shadowOf(device).setName(cell.name);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Starts the activity that the manifest names as the launcher's. */
    @SuppressWarnings("unchecked")
    public static Host launch() throws ClassNotFoundException {
        Host host = new Host();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        ResolveInfo info = host.app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(host.app, info.activityInfo.name);
        host.stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), intent).setup());
        host.requestCodes.add(-1);
        host.settle();
        return host;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs what is queued, and starts and finishes activities until nothing changes. */
    @SuppressWarnings("unchecked")
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (started.getComponent() == null || !started.getComponent().getPackageName().equals(app.getPackageName()))
                    systemRequests.add(started);
            }
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                try {
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
                    stack.get(stack.size() - 1).pause().stop();
                    stack.add(Robolectric.buildActivity(type, next.intent).setup());
                    requestCodes.add(next.requestCode);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            if (stack.size() > 1 && top().isFinishing()) {
                ShadowActivity child = shadowOf(top());
                int requestCode = requestCodes.remove(stack.size() - 1);
                stack.remove(stack.size() - 1).pause().stop().destroy();
                ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
                caller.restart();
                if (requestCode >= 0)
                    shadowOf(caller.get()).callOnActivityResult(requestCode, child.getResultCode(), child.getResultIntent());
                caller.resume();
                continue;
            }
            return;
        }
    }

    /** Lets this much time pass for the app, the Bluetooth threads and the cells. */
    public void pass(long ms) {
        for (long t = 0; t < ms; t += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            settle();
        }
    }

    /** Lets time pass until the condition holds, for at most ten seconds. */
    public boolean waitFor(BooleanSupplier condition) {
        for (int t = 0; t < 10000; t += 20) {
            if (condition.getAsBoolean())
                return true;
            pass(20);
        }
        return condition.getAsBoolean();
    }

    public View view(String idName) {
        View root = dialog() != null && dialog().findViewById(id(idName)) != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        return root.findViewById(id(idName));
    }

    public int id(String idName) {
        return app.getResources().getIdentifier(idName, "id", app.getPackageName());
    }

    /** The view of cell slot n (1 to 7) on the main screen. */
    public View cell(int n) {
        ViewGroup container = (ViewGroup) view("fragment" + (n - 1) + "_lay");
        return container.getChildCount() > 0 ? container.getChildAt(0) : null;
    }

    public String text(View root, String idName) {
        return ((TextView) root.findViewById(id(idName))).getText().toString();
    }

    /** The resource name of what an ImageView shows, or "" when it shows nothing. */
    public String image(View root, String idName) {
        ImageView image = root.findViewById(id(idName));
        if (image == null || image.getDrawable() == null)
            return "";
        return app.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    public void tap(View v) {
        v.performClick();
        settle();
    }

    public void hold(View v) {
        v.performLongClick();
        settle();
    }

    /** The dialog showing, or null. */
    public AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps the showing dialog's button with this text. */
    public void button(String text) {
        AlertDialog d = dialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (d.getButton(which) != null && d.getButton(which).getVisibility() == View.VISIBLE
                    && d.getButton(which).getText().toString().equals(text)) {
                tap(d.getButton(which));
                return;
            }
        }
        throw new IllegalArgumentException("no button " + text);
    }

    /** Picks the top activity's options menu item with this title. */
    public void menu(String title) {
        Menu menu = shadowOf(top()).getOptionsMenu();
        if (menu == null)
            menu = toolbar(top().getWindow().getDecorView()).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                top().onOptionsItemSelected(item);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /** An activity that sets a Toolbar as its action bar keeps its options menu there. */
    private static Toolbar toolbar(View v) {
        if (v instanceof Toolbar)
            return (Toolbar) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** The screen turns: Android recreates the top activity from its saved state. */
    public void rotate() {
        stack.get(stack.size() - 1).recreate();
        settle();
    }

    /** The screen goes off and on again: the top activity pauses and resumes. */
    public void pauseAndResume() {
        stack.get(stack.size() - 1).pause().resume();
        settle();
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /** The texts of the toasts shown so far, a custom toast's by its text view. */
    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            View v = toast.getView();
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof TextView)
                texts.add(((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString());
            else
                texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return texts;
    }
}
