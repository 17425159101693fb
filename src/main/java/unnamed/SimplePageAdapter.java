/*
 * Supplies page views for a single MuPDFCore, one list position per page. Each view stays blank
 * until its page size is known. Sizes are computed once on a background AsyncTask and cached in
 * pageSizes, and each one is applied only if the view still shows that page when the result
 * arrives.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFPageView;

import java.util.concurrent.RejectedExecutionException;

public final class SimplePageAdapter extends BaseAdapter 
{
	private final Context context;
	private final MuPDFCore core;
	private final SparseArray<PointF> pageSizes = new SparseArray<PointF>();

	public SimplePageAdapter(Context c, MuPDFCore core)
	{
		context = c;
		this.core = core;
	}

	/**
	 * Asks the core for its page count on every call instead of caching it.
	 */
	public final int getCount()
	{
		return core.countPages();
	}

	public final Object getItem(int arg0)
	{
		return null;
	}

	public final long getItemId(int arg0)
	{
		return 0;
	}

	/**
	 * A convertView is cast straight to MuPDFPageView, so the list must only hand back views this
	 * adapter created.
	 */
	public final View getView(final int position, View convertView, ViewGroup parent)
	{
		final MuPDFPageView pageView;
		if (convertView == null)
		{
			pageView = new MuPDFPageView(context, core, new Point(parent.getWidth(), parent.getHeight()));
		}
		else
		{
			pageView = (MuPDFPageView)convertView;
		}
		
		PointF pageSize = pageSizes.get(position);
		if (pageSize != null)
		{
			pageView.setPage(position, pageSize, false);
		} 
		else
		{
			pageView.a(position);
			AsyncTask<Void,Void,PointF> sizingTask = new AsyncTask<Void,Void,PointF>() 
			{
				@Override
				protected final PointF doInBackground(Void... arg0)
				{
					return core.getPageSize(position);
				}

				@Override
				protected final void onPostExecute(PointF result)
				{
					super.onPostExecute(result);
					// Cached even when the view has moved on, so the next getView for this
					// position sets the size directly.
					pageSizes.put(position, result);
					if (pageView.k() == position)
					{
						pageView.setPage(position, result, false);
					}
				}
			};

			try
			{
				sizingTask.execute((Void)null);
			}
			catch (RejectedExecutionException e)
			{
				// With the executor refusing work, the size is read on the calling thread instead.
				final PointF size = core.getPageSize(position);
				pageSizes.put(position, size);
				if (pageView.k() == position) 
				{
					pageView.setPage(position, size, false);
				}
			}
		}

		return pageView;
	}
}
