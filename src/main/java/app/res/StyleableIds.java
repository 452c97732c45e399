/*
 * Resource attribute ID arrays, each paired with named index constants for picking out a single
 * entry.
 */
package app.res;

public final class StyleableIds {
	/**
	 * The attrIndex constants select entries of attrIds, which has two.
	 */
	public final static int attrIndex0 = 0;
	public final static int attrIndex1 = 1;

	/**
	 * The styleIndex constants, 0 to 6, select the seven entries of styleableIds.
	 */
	public final static int styleIndex0 = 0;
	public final static int styleIndex1 = 1;
	public final static int styleIndex2 = 2;
	public final static int styleIndex3 = 3;
	public final static int styleIndex4 = 4;
	public final static int styleIndex5 = 5;
	public final static int styleIndex6 = 6;

	public final static int[] attrIds = { 0x7f02001e, 0x7f020038, };

	public final static int[] styleableIds = { 0x010100b3, 0x7f02001f,
			0x7f020020, 0x7f020021, 0x7f020022, 0x7f020023, 0x7f020024, };
}
