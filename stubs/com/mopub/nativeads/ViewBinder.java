/* Stand-in for MoPub's ViewBinder: with no ad to render, the ids of its views are not kept. */
package com.mopub.nativeads;

public class ViewBinder {

    public static final class Builder {
        public Builder(int layoutId) {
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder mainImageId(int id) {
            return this;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder();
        }
    }
}
