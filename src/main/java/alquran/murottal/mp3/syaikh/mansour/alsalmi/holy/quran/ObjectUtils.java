package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import java.util.Arrays;

public class ObjectUtils {

    /**
     * True when both are null or equal; arrays are compared by content.
     */
    public static boolean equal(Object a, Object b) {
        return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
    }
}
