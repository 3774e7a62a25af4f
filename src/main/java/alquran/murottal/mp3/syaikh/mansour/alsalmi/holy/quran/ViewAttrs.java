package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * Attribute sets of the app's own views (res/values/attrs.xml).
 */
public class ViewAttrs {

    public static class Styleable {
        /**
         * Indices: 0 fitAxes, 1 heightRatio, 2 parentId, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
