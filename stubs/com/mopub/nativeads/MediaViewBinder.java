/* Stand-in for MoPub's MediaViewBinder: with no ad to render, the ids of its views are not kept. */
package com.mopub.nativeads;

public class MediaViewBinder {

    public static final class Builder {
        public Builder(int layoutId) {
        }

        public Builder mediaLayoutId(int id) {
            return this;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public MediaViewBinder build() {
            return new MediaViewBinder();
        }
    }
}
