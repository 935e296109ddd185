/*
 * Robolectric only records the intents an activity starts, so Start keeps its own stack of
 * activity controllers. settle turns each recorded start into a new controller on top, pops
 * finishing activities and passes their results back to the activity below. Each step acts on the
 * top activity, or on a dialog that is showing, which covers it. The order status service is built
 * when MapPendingOrder starts and is registered so that binding to it reaches that instance.
 * Screens are printed, not asserted, and a step that throws a RuntimeException is reported while
 * the run goes on.
 */
package org.ta.easy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.activity.Loader;
import org.ta.easy.activity.MapPendingOrder;
import org.ta.easy.service.StatusObserver;
import org.ta.easy.service.GcmInstanceMessageService;
import org.ta.stub.TaxiServer;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start command: starts the replacement server, then the app from its launcher activity as
 * Android does, runs the steps of -Dsteps and prints each screen reached with its visible text.
 * Run: mvn -q test -Dtest=Start -Dsteps="type:numberField=501234567;click:agree;click:action;..."
 * -Dsetup='{"payment_system":5}' puts settings into the service's login reply;
 * -Dcode.handback=false keeps the sign-in code out of the server's reply (it is only logged).
 * Steps: type:ID=TEXT (ID or an empty field's hint), click:ID or click:TEXT, back, menu:ID
 * (toolbar item), nav:ID (drawer item), map:LAT,LNG (drag the map there), wait:MS, push:TEXT (a
 * push message as Firebase hands it to the app). Location permission is granted as the user allows
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {

    /**
     * The top is the screen in front; the Loader at the bottom is never popped, because popping
     * stops at one controller.
     */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    /**
     * Null until MapPendingOrder is first started.
     */
    private ServiceController<StatusObserver> mStatus;

    @Test
    public void start() throws Exception {
        TaxiServer server = new TaxiServer();
        // The JSON text is stored as given; the server puts it into the login reply.
        if (System.getProperty("setup") != null) {
            server.state.put("setup", System.getProperty("setup"));
        }
        if (System.getProperty("code.handback") != null) {
            // Boolean.getBoolean is true only for the text "true" in any case, so any other value
            // stores false.
            server.state.put("code.handback", Boolean.getBoolean("code.handback"));
        }
        // Port 0 lets the server take a free port; the address start returns is set as taxi.hosts
        // before the app launches.
        System.setProperty("taxi.hosts", server.start(Integer.getInteger("port", 0)));
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, so no permission request interrupts the steps.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Loader.class);
        mStack.push(Robolectric.buildActivity(Loader.class, launcher).setup());
        // Gives the launcher activity two seconds to load and to start its next screen.
        settle(2000);
        print();
        // An empty property gives a single empty step, which is skipped below.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            System.out.println("\n> " + step);
            try {
                run(step.trim());
            } catch (RuntimeException e) {
                System.out.println("  step failed: " + e.getMessage());
            }
            settle(1500);
            print();
        }
        server.stop();
    }

    /**
     * The order status service as Android runs it for the pending order screen, which starts it
     * and binds to it: a new one once the last has stopped itself.
     */
    private void statusService() {
        Application app = RuntimeEnvironment.getApplication();
        // Reuses the running service and replaces it only after it has stopped itself.
        if (mStatus == null || shadowOf(mStatus.get()).isStoppedBySelf()) {
            // Delivers a start with flags 0 and start id 1, as a first startService call would.
            mStatus = Robolectric.buildService(StatusObserver.class).create().startCommand(0, 1);
            // Registers this instance's binder so that the screen's bindService call connects to
            // it.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StatusObserver.class),
                    mStatus.get().onBind(new Intent(app, StatusObserver.class)));
        }
    }

    private Activity current() {
        return mStack.peek().get();
    }

    private void run(String step) throws Exception {
        // The limit 2 keeps later colons in the argument; "click:OK" gives "click" and "OK", and
        // "back" gives an empty argument.
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog covers the activity, so steps look for views in the dialog.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
        switch (parts[0]) {
            case "type":
                // "numberField=501234567" gives the field and its text; without "=", the field is
                // cleared.
                String[] kv = arg.split("=", 2);
                ((EditText) find(root, kv[0])).setText(kv.length > 1 ? kv[1] : "");
                break;
            case "click":
                View view = find(root, arg);
                // A label found by its text may sit inside a clickable row, so the click goes to
                // the nearest clickable ancestor, or to the topmost view if none is.
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                break;
            case "map":
                String[] latLng = arg.split(",");
                SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) current())
                        .getSupportFragmentManager().findFragmentById(R.id.map);
                // Keeps the current zoom and sets tilt and bearing to 0; only the target moves.
                fragment.getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                        new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])), map.getCameraPosition().zoom, 0, 0))));
                break;
            case "back":
                // Back closes a showing dialog first; otherwise the activity gets a full down and
                // up key press.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } else {
                    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            case "menu":
                shadowOf(current()).clickMenuItem(id(arg));
                break;
            case "nav":
                NavigationView navigation = findNavigation(current().getWindow().getDecorView());
                // The drawer is taken to be the NavigationView's direct parent; any other parent
                // fails the cast, which is reported as a failed step.
                DrawerLayout drawer = (DrawerLayout) navigation.getParent();
                drawer.openDrawer(GravityCompat.START);
                // Opens the drawer before choosing the item, as a user would.
                navigation.getMenu().performIdentifierAction(id(arg), 0);
                break;
            case "push":
                Bundle data = new Bundle();
                // The message carries the fields type and body.
                data.putString("type", "notification");
                data.putString("body", arg);
                // A fresh service instance handles each push.
                Robolectric.setupService(GcmInstanceMessageService.class).onMessageReceived(new RemoteMessage(data));
                NotificationManager manager = (NotificationManager) current().getSystemService(Context.NOTIFICATION_SERVICE);
                // Prints every notification posted so far, not only those from this push.
                for (Notification shown : shadowOf(manager).getAllNotifications()) {
                    System.out.println("  notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                break;
            case "wait":
                settle(Integer.parseInt(arg));
                break;
            default:
                // Reported by the catch in start as a failed step.
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Runs the main looper for a while, starting each activity the app starts. */
    private void settle(long ms) throws InterruptedException {
        // Uses wall-clock time, since the server and network work run on real threads.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Each recorded start is handed out once, so every start becomes one new controller.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    // The service must exist before the screen is set up, so that its bind finds
                    // it.
                    if (type == MapPendingOrder.class) {
                        statusService();
                    }
                    mStack.push(Robolectric.buildActivity(type, next).setup());
                } catch (ClassNotFoundException e) {
                    // An activity class that is not on the test classpath is only printed and not
                    // pushed.
                    System.out.println("(starts " + next.getComponent().getClassName() + ", not in the build)");
                }
                // Goes straight to the time check without popping or sleeping, so further recorded
                // starts are handled first.
                continue;
            }
            // Pops finishing activities down to the bottom one and delivers each result to the
            // activity that is then on top.
            while (mStack.size() > 1 && current().isFinishing()) {
                ActivityController<? extends Activity> done = mStack.pop();
                Intent result = shadowOf(done.get()).getResultIntent();
                int code = shadowOf(done.get()).getResultCode();
                done.pause().stop().destroy();
                // Takes the request the caller made with startActivityForResult, if any, which
                // also consumes it.
                Intent request = shadowOf(current()).peekNextStartedActivityForResult() == null ? null
                        : shadowOf(current()).getNextStartedActivityForResult().intent;
                if (request != null || result != null) {
                    // Without a recorded request, the finished activity's own intent stands in as
                    // the request.
                    shadowOf(current()).receiveResult(request != null ? request : done.getIntent(), code, result);
                }
                // The activity under the finished one returns to the foreground.
                mStack.peek().resume();
            }
            // The short sleep lets background threads answer before the looper runs again.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void print() {
        Activity activity = current();
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        dump(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            dump(dialog.getWindow().getDecorView());
        }
        // Reset after printing, so the same toast is not printed after the next step.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private void dump(View view) {
        // Invisible or gone views are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Shows the text, else the hint in parentheses, else nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            // Edit fields are printed even when empty, so they can be named in type steps.
            if (!shown.isEmpty() || view instanceof EditText) {
                System.out.println("  [" + name(view) + "] " + shown.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i));
            }
        }
    }

    private String name(View view) {
        // Prints the resource entry name that steps use, or the class name for views without an
        // id.
        return view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                : view.getResources().getResourceEntryName(view.getId());
    }

    private int id(String name) {
        // getIdentifier returns 0 when no id has this name.
        return current().getResources().getIdentifier(name, "id", current().getPackageName());
    }

    private View find(View root, String idOrText) {
        int id = id(idOrText);
        // Id 0 means the name is no id, so lookup goes straight to the text search.
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null) {
            view = findText(root, idOrText);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idOrText);
        }
        return view;
    }

    private View findText(View view, String text) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            // the text shown: an empty field shows its hint
            CharSequence shown = ((TextView) view).length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            // The comparison ignores case, and the search is depth-first, so the first match in
            // view order wins.
            if (shown != null && text.equalsIgnoreCase(shown.toString())) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private NavigationView findNavigation(View view) {
        // Returns the first NavigationView found depth-first, or null, which makes a nav step
        // fail.
        if (view instanceof NavigationView) {
            return (NavigationView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NavigationView found = findNavigation(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
