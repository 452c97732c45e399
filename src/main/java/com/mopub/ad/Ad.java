/*
 * Base for ad objects, holding a public state field that starts at STATE_NONE (0).
 */
package com.mopub.ad;

public abstract class Ad {
	public static final int STATE_NONE=0;
	public static final int STATE_LOADING=1;
	public static final int STATE_LOADSUCESS=2;
	public static final int STATE_LOADFAIL=3;
	public static final int STATE_CANNOTGET=4;
	public int state=STATE_NONE;
}
