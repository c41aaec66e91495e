package com.fenrotec.dev;

public final class R {
    public static final class attr {
        public static final int aspectHeight = 2130772176;
        public static final int aspectWidth = 2130772175;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837661;
    }
    public static final class layout {
        public static final int main = 2130903111;
    }
    public static final class array {
        public static final int apiEndpoint = 2131623941;
        public static final int cameraBitrate = 2131623938;
        public static final int cameraFps = 2131623937;
        public static final int cameraOrientation = 2131623940;
        public static final int cameraType = 2131623939;
        public static final int videoResolutions = 2131623936;
    }
    public static final class string {
        public static final int app_name = 2131492924;
    }
    public static final class styleable {
        /**
         * Attributes that can be used with a AspectFrameLayout.
         * @see #AspectFrameLayout_aspectHeight
         * @see #AspectFrameLayout_aspectWidth
         */
        public static final int[] AspectFrameLayout = {
            0x7f0100cf, 0x7f0100d0
        };
        /**
         * <p>This symbol is the offset where the {@link com.fenrotec.dev.R.attr#aspectHeight}
         * attribute's value can be found in the {@link #AspectFrameLayout} array.
          */
        public static final int AspectFrameLayout_aspectHeight = 1;
        /**
         * <p>This symbol is the offset where the {@link com.fenrotec.dev.R.attr#aspectWidth}
         * attribute's value can be found in the {@link #AspectFrameLayout} array.
          */
        public static final int AspectFrameLayout_aspectWidth = 0;
    };
}
