/*
 * Each constant pairs an optional logo resource name with the Android string resource id for its
 * label. valueOf(int) resolves a constant from its ordinal, so the declaration order fixes the
 * numbers: DVD is 0, BOOK 4, OTHER 15 and LASERDISC 16.
 */
package ch.garrilin.barcodedvddb.model;

import ch.garrilin.barcodedvddb.R;

/**
 * This enum contains all supported 
 * disc types of the app.
 * 
 *
 */
public enum ProductType {

	DVD("dvd_white", R.string.disctype_dvd),
	BD("bluray", R.string.disctype_bluray),
	BD3D("bluray3d", R.string.disctype_bluray3d),
	HD("hddvd", R.string.disctype_hd),
	BOOK("books", R.string.disctype_book),
	GAME("games", R.string.disctype_game),
	CD("cd_white", R.string.disctype_cd),
	UMD("umd_white", R.string.disctype_umd),
	MINIDISC("minidisc", R.string.disctype_minidisc),
	MEMORYCARD("memory_card_white", R.string.disctype_memorycard),
    HDD("hdd", R.string.disctype_hdd),
    CARTRIDGE("cartridge", R.string.disctype_cartridge),
	VHS("vhs_white", R.string.disctype_vhs),
	CASSETTE("cassette_white", R.string.disctype_cassette),
	MAGAZINE("magazine", R.string.disctype_magazine),
	/**
	 * Has no logo name, so getResourceLogoName returns null for it; it is also the fallback for
	 * valueOf.
	 */
	OTHER(null, R.string.tab_other),
	/**
	 * Declared after OTHER. Adding constants only at the end keeps the existing ordinals, and so
	 * the valueOf results, unchanged.
	 */
	LASERDISC("laserdisc_white", R.string.disctype_laserdisc);
	
	private String resourceLogoName;
	private int stringResourceId;

	ProductType(String resourceName, int stringResourceId) {
		this.resourceLogoName = resourceName;
		this.stringResourceId = stringResourceId;
	}
	
	public String getResourceLogoName() {
		return this.resourceLogoName;
	}

	public int getStringResourceId() {
		return this.stringResourceId;
	}
	
	/**
	 * Returns the constant whose ordinal matches, e.g. 6 gives CD and 16 gives LASERDISC, and
	 * OTHER for any value outside the range, such as -1 or 17.
	 */
	public static ProductType valueOf(int discTypeValue) {
		for (ProductType dt : values()) {
			if (dt.ordinal() == discTypeValue)
				return dt;
		}
		return OTHER;
	}
}
