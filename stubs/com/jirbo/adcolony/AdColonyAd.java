/* Stand-in for AdColony's record of one ad attempt. */
package com.jirbo.adcolony;

public class AdColonyAd {
    private final boolean shown;
    private final boolean noFill;

    AdColonyAd(boolean shown, boolean noFill) {
        this.shown = shown;
        this.noFill = noFill;
    }

    public boolean shown() {
        return shown;
    }

    public boolean notShown() {
        return !shown;
    }

    /**
     * Always false here; AdColony reports whether the viewer skipped.
     */
    public boolean skipped() {
        return false;
    }

    public boolean canceled() {
        return false;
    }

    public boolean noFill() {
        return noFill;
    }
}
