/*
 * Supplies one StoreFeatureBookPanel view for each StoreFeature in the list. The panel is built on
 * the first bind and kept on the feature itself, so getView returns that panel rather than reusing
 * the recycled listCell. Each bind reapplies the adapter's text colour and refreshes the panel's
 * books.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.StoreFeatureBookPanel;
import com.belroto.meb.StoreFeatureMainActivity;

import java.util.ArrayList;

public final class StoreFeatureAdapter extends ArrayAdapter<StoreFeature> {
	private Context context;
	private ArrayList<StoreFeature> features;

	public int textColor;

	public StoreFeatureAdapter(Context cdx,
			ArrayList<StoreFeature> features) {

		super(cdx, R.layout.storefeaturelayout, features);
		this.context = cdx;
		this.features = features;
		// Read once from resources; it is public, so a caller may change it, and the change
		// applies on the next bind.
		this.textColor = this.context.getResources().getColor(
				R.color.bookcellrowtextcolor);
		new StringBuilder("StoreFeatureBookArrayAdapter count ").append(features.size());
		GlobalVariables.logFeatureAdapter();
	}

    @Override
    public View getView(int position, View listCell, ViewGroup parent) {

        new StringBuilder("StoreFeatureBookArrayAdapter getView ").append(position);
        GlobalVariables.logFeatureAdapter();
        StoreFeature list = features.get(position);
        // Create the panel once per context and reuse it afterwards
        if (list.panel == null || list.context != context) {
            list.context = context;
            list.panel = new StoreFeatureBookPanel(list.context, list.featureType, list.sortOrder,
                    list.title, list.subtitle, list.books);
            // The cast requires the adapter's context to be a StoreFeatureMainActivity; any other
            // context throws ClassCastException here.
            list.panel.setOnItemClickListener((StoreFeatureMainActivity) list.context);
        }

        StoreFeatureBookPanel panel = list.panel;
        panel.setTextColor(textColor);
        panel.refreshBooks();
        // listCell is ignored, and each position always returns its own cached panel.
        return panel;
    }
	
}
