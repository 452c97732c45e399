/*
 * Three consecutive integer resource identifiers kept as compile-time constants.
 */
package app.resources;

public final class ResourceIds {
    public static final int idFirst = 2131099837;
    public static final int idSecond = 2131099838;
    public static final int idThird = 2131099839;
}
