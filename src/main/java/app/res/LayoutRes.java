/*
 * Holds one layout resource ID as a compile-time constant.
 */
package app.res;

public final class LayoutRes {
	public final static int layoutId = 0x7f0c0049;
}
