/*
 * Shows outline entries in a list, one row per OutlineItem, with the title indented by its nesting
 * level and the page shown one-based, so stored page 0 reads as 1. Row views are inflated only
 * when the framework passes no view to reuse. getItem and getItemId carry no data, so rows are
 * known only by position.
 */
package unnamed;

import com.artifex.mupdf.OutlineItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belroto.meb.R;

public final class OutlineAdapter extends BaseAdapter 
{
	private final OutlineItem[] entries;
	private final LayoutInflater inflater;

	public OutlineAdapter(LayoutInflater inflater, OutlineItem[] items) 
	{
		this.inflater = inflater;
		entries = items;
	}

	public final int getCount() 
	{
		return entries.length;
	}

	public final Object getItem(int arg0)
	{
		return null;
	}

	public final long getItemId(int arg0)
	{
		return 0;
	}

	public final View getView(int position, View view, ViewGroup parent) 
	{
		if (view == null) 
		{
			view = inflater.inflate(R.layout.outline_entry, null);
		}
		// Indentation is capped at 8 levels of three spaces each, so an entry at level 10 is
		// clamped to 8 and gets 24 leading spaces.
		final int indentMax = 8;
		int indent = entries[position].level;
		if (indent > indentMax) 
		{
			indent = indentMax;
		}
		String space = "";
		for (int i = 0; i < indent; i++)
		{
			space += "   ";
		}
		((TextView)view.findViewById(R.id.title)).setText(space+ entries[position].title);
		((TextView)view.findViewById(R.id.page)).setText(String.valueOf(entries[position].page + 1));
		return view;
	}
}
