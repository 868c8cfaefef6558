package com.mivorio.dev137436.app222557.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

/**
 * Stand-in for the device's handling of a screen's managed dialogs, where Robolectric's differs: a device
 * prepares a dialog each time it is shown (onPrepareDialog), and removeDialog also takes it off the screen.
 * Used by Device and by the screens' tests (@Config(shadows = DeviceActivityShadow.class)). Nothing here is app code.
 */
@Implements(Activity.class)
public class DeviceActivityShadow extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            try {
                Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                prepare.setAccessible(true);
                prepare.invoke(realActivity, id, dialog, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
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
