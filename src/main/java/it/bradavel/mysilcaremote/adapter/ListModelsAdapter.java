/*
 * Shows plain strings, such as model names, in a single text view per row. An item whose text
 * contains the localized "unofficial" label is drawn in a special color, and every other item in
 * black. Rows are reused by inflating only when no view is passed in.
 */
package it.bradavel.mysilcaremote.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.bradavel.mysilcaremote.R;

import java.util.ArrayList;

public class ListModelsAdapter extends ArrayAdapter<String> {
    private Context mContext;

    public ListModelsAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.listview_catalogue_item_row, items);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        String item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_catalogue_item_row, parent, false);
        }
        // Lookup view for data population
        TextView textView = convertView.findViewById(R.id.txt_item_name);
        // This is a substring test against the localized label, so the label can appear anywhere
        // in the item text.
        if(item.contains(mContext.getResources().getString(R.string.label_model_unofficial))){
            textView.setTextColor(mContext.getResources().getColor(R.color.colorLabelUnofficial));
        }else{
            // Black is set explicitly so a reused row does not keep the unofficial color from an
            // earlier item.
            textView.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
        }
        textView.setText(item);

        return convertView;
    }
}
