/*
 * Sends the three managed-dialog calls of every Activity in Robolectric tests past
 * ShadowActivity's own dialog bookkeeping and into the framework's real Activity methods, calling
 * them on the shadowed instance through a reflector interface.
 */
package com.zaltavio.Hi1Music;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets an activity's managed dialogs behave as on a device, for the tests and the start example:
 * Robolectric's ShadowActivity keeps dialogs of its own, prepares a dialog only when it first
 * creates it, and forgets one on removeDialog without dismissing it. Here Activity's own code runs,
 * so every show prepares the dialog, removeDialog dismisses it, and the dialogs are saved with the
 * activity's state and shown again after it is recreated. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // realActivity is the activity this shadow is bound to; the reflector reaches its real
        // showDialog, so ShadowActivity's dialog map is never filled.
        return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
