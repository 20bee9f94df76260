/*
 * Runs as a Robolectric test only in order to print. It starts a SignInServer and points VKConnect
 * at it. It then launches the activity the manifest marks as launcher, runs queued main-thread
 * work, and writes the visible text of the screen and of any open dialog to standard output.
 * Nothing is asserted.
 */
package tr.com.valmevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vk.SignInServer;

/** The README's start, not a test: opens the launcher activity with the VK sign-in stand-in and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        SignInServer server = new SignInServer();
        System.setProperty(VKConnect.SERVER, server.address());
        Context app = RuntimeEnvironment.getApplication();
        // Taken from the launch intent rather than a fixed class, so it follows whatever the
        // manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs work posted during setup, such as a dialog shown afterwards, before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen:");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        server.stop();
    }

    private static void print(View view) {
        // A hidden view is skipped along with all of its children, since recursion only happens
        // below this return.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextInputLayout) // its field's hint stands above the field
            System.out.println("  " + ((TextInputLayout) view).getHint() + ":");
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so blank inputs still show what they ask
            // for.
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println("  " + shown);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i));
    }
}
