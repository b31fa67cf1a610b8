package org.hsqldb.types;

/**
 * Key compare for the character columns of IndexHX: a long made from the first four characters of
 * a string, ordered as the collation orders the strings. Only strings whose longs are equal need
 * the full compare.
 */
public final class CollationHX {

    private CollationHX() {}

    /**
     * True for the default collation, which compares by character code with pad space; its longs
     * order exactly as its strings.
     */
    public static boolean isKeyCompare(Collation collation) {
        return collation.isDefaultCollation();
    }

    /**
     * The characters, padded with spaces as the collation pads the shorter of two strings, fill
     * the long from the top; the sign bit is flipped so that the long compares as the characters
     * do.
     */
    public static long getLongKey(Collation collation, String s) {

        long key = 0;

        for (int i = 0; i < 4; i++) {
            key = key << 16 | (i < s.length() ? s.charAt(i)
                                              : ' ');
        }

        return key ^ Long.MIN_VALUE;
    }
}
