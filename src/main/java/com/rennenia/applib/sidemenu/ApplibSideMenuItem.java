package com.rennenia.applib.sidemenu;

import android.graphics.drawable.Drawable;

/**
 * One row of the side menu, as ApplibSideMenuAdapter binds it.
 */
public class ApplibSideMenuItem {

	/**
	 * Plain fields with no checks: a null icon or text reaches the adapter as it is.
	 */
	public Drawable itemIcon;
	public String itemText;
	public int itemTextColor;
	public boolean itemHasSeparatorBelow;
}
