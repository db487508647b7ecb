/*
 * Builds navigation drawer rows from an array of NavDrawerElement, setting each row's icon, title
 * and title color from its element. The same array is given to the ArrayAdapter superclass and
 * also kept here, and getView reads it by position.
 */
package it.bradavel.mysilcaremote.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.model.NavDrawerElement;

public class MenuDrawerItemCustomAdapter extends ArrayAdapter<NavDrawerElement> {

    public Context context;
    public int layoutId;
    public NavDrawerElement[] elements = null;

    public MenuDrawerItemCustomAdapter(Context context, int layoutResourceId, NavDrawerElement[] elements) {

        super(context, layoutResourceId, elements);

        this.layoutId = layoutResourceId;
        this.context = context;
        this.elements = elements;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is never reused. The cast requires
        // the adapter to be built with an Activity context, otherwise it throws
        // ClassCastException.
        View row = ((Activity)context).getLayoutInflater().inflate(layoutId,parent, false);
        ImageView iconImg = row.findViewById(R.id.image_item_icon);
        TextView titleTxt = row.findViewById(R.id.text_item_title);

        NavDrawerElement elem = elements[position];

        iconImg.setImageResource(elem.getIcon());
        titleTxt.setText(elem.getTitle());
        // getColorText is passed to ContextCompat.getColor, which resolves it as a color resource
        // id for the given context.
        titleTxt.setTextColor(ContextCompat.getColor(context,elem.getColorText()));

        return row;
    }
}
