package com.zalnorio.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

/**
 * Turns the sensor's rotation into portrait or landscape and reports each change.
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
        if (orientation != previousOrientation) {
            previousOrientation = orientation;
            if (listener != null) {
                listener.onOrientationChanged(orientation);
            }
        }
    }
}
