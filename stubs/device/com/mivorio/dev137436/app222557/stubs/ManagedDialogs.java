package com.mivorio.dev137436.app222557.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the device's managed dialogs (Activity.showDialog and removeDialog) as Android runs
 * them: every showDialog prepares the dialog again before it shows, and removeDialog dismisses the
 * dialog it forgets. Robolectric's ShadowActivity prepares a dialog only when it makes it, and
 * forgets a removed one while it stays on screen. The Device and the screens' tests take it with
 * {@code @Config(shadows = ManagedDialogs.class)}. Nothing here is app code.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        // The screens show their dialogs without args.
        if (dialog != null) {
            // Android calls onPrepareDialog(id, dialog, args), which by default passes on to this
            // two-argument form; calling it directly here skips any override of the three-argument
            // one.
            reflector(ActivityReflector.class, realActivity).onPrepareDialog(id, dialog);
        }
        return super.showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
