/*
 * Lazily created shared holder for outline entries and a selected index, which other code resets
 * by nulling instance.
 */
package unnamed;

import com.artifex.mupdf.OutlineItem;

public final class OutlineHolder 
{
	public static OutlineHolder instance;
	public OutlineItem[] entries;
	public int selected;
	public static OutlineHolder getInstance() 
	{
		if(instance == null)
			instance = new OutlineHolder();
		return instance;
	}
}
