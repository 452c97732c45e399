/*
 * Holds one drawable resource ID as a compile-time constant.
 */
package app.res;

public final class DrawableRes {
	public final static int drawableId = 0x7f020013;
}
