/*
 * Only holds constants; final fixes each array reference, but any caller can still overwrite the
 * elements.
 */
package app.style;

// Styleable attribute id arrays.
public final class StyleIds {

    public static final int[] tripleAttrs = new int[]{2130903475, 2130903476, 2130903477};
    public static final int[] spacedPairAttrs = new int[]{2130903350, 2130903549};
    public static final int[] adjacentPairAttrs = new int[]{2130903597, 2130903598};
}
