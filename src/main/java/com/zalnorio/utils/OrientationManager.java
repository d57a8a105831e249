package com.zalnorio.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

/**
 * Turns the sensor's rotation into portrait or landscape and reports each change: the first
 * reading after a listener is set, then each turn back to the previous orientation, the one
 * the device came from.
 */
public class OrientationManager extends OrientationEventListener {

    public interface OrientationChangeListener {
        void onOrientationChanged(int orientation);
    }

    private OrientationChangeListener listener;
    private int previousOrientation = Configuration.ORIENTATION_UNDEFINED;

    public OrientationManager(Context context) {
        super(context);
    }

    public void setOrientationChangedListener(OrientationChangeListener listener) {
        this.listener = listener;
        previousOrientation = Configuration.ORIENTATION_UNDEFINED;
    }

    public void setPreviousOrientation(int previousOrientation) {
        this.previousOrientation = previousOrientation;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        int orientation = (degrees >= 45 && degrees < 135) || (degrees >= 225 && degrees < 315)
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        if (previousOrientation == Configuration.ORIENTATION_UNDEFINED || orientation == previousOrientation) {
            previousOrientation = orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            if (listener != null) {
                listener.onOrientationChanged(orientation);
            }
        }
    }
}
