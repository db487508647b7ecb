/*
 * Builds catalogue rows from KeyModel items: brand with region, model, frequency, button count, a
 * reference line, an image, an optional copy counter and an "unofficial" marker. The reference
 * line depends on the global App state (whether the Bluetooth type is selected, and the brand),
 * and that state is read again on every getView call. The image is decoded from a PNG in the app's
 * files directory, with a built-in placeholder when the file is missing. Rows are reused through a
 * ViewHolder kept in the view tag. The counterVisible flag, fixed at construction, decides whether
 * the counter view is looked up and filled.
 */
package it.bradavel.mysilcaremote.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.model.KeyModel;

import java.io.File;
import java.util.List;

public class ListAdapterKeys extends ArrayAdapter<KeyModel> {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    /**
     * When this is false, the ViewHolder's counter field stays null and is never touched, so the
     * lookup and the fill below must check the same flag.
     */
    private boolean counterVisible;

    public ListAdapterKeys(Context context, int resource, List<KeyModel> objects, boolean counterVisible) {
        super(context, resource, objects);
        mContext = context;
        this.counterVisible= counterVisible;
    }

    public static class ViewHolder {
        public TextView brand;
        public TextView model;
        public TextView frequency;
        public TextView reference;
        public LinearLayout refLayout;
        public TextView numButtons;
        public ImageView image;
        public TextView counter;
        public TextView unofficial;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        KeyModel dataModel = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            // With a null root, the layout parameters declared on the row's root element are not
            // applied.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_catalogue_keys_row, null);
            viewHolder = new ViewHolder();
            viewHolder.brand = convertView.findViewById(R.id.txt_key_auto_brand);
            viewHolder.model = convertView.findViewById(R.id.txt_key_auto_model);
            viewHolder.frequency = convertView.findViewById(R.id.txt_key_freq);
            viewHolder.reference = convertView.findViewById(R.id.txt_ref);
            viewHolder.numButtons = convertView.findViewById(R.id.txt_key_num_buttons);
            viewHolder.image = convertView.findViewById(R.id.img_key_category);
            viewHolder.refLayout = convertView.findViewById(R.id.ly_ref);
            viewHolder.unofficial = convertView.findViewById(R.id.txt_unofficial);
            if(counterVisible){
                viewHolder.counter = convertView.findViewById(R.id.txt_counter);
            }
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A brand "X" with region "EU" is shown as "X - EU".
        viewHolder.brand.setText(dataModel.getmBrand() + " - " + dataModel.getmRegion());
        viewHolder.model.setText(dataModel.getmModel());
        viewHolder.frequency.setText(dataModel.getmFreq());
        // String.valueOf turns the count into text. TextView.setText(int) would look up a string
        // resource instead.
        viewHolder.numButtons.setText(String.valueOf(dataModel.getmNumButtons()));
        // Bluetooth type selected: brand 0 always shows the Bradavel reference. Other brands show the
        // Ilco reference when it is non-empty, otherwise they fall back to the Bradavel reference.
        // The row is made visible first, since a recycled row may come with it hidden.
        viewHolder.refLayout.setVisibility(View.VISIBLE);
        if(App.getInstance().isBluetoothTypeSelected()){
            int brand = App.getInstance().getBrand();
            if(brand == Constants.BRAND_BRADAVEL){
                // Html.fromHtml turns the <b> tags around the reference into bold text after the
                // localized label.
                viewHolder.reference.setText(Html.fromHtml(mContext.getString(R.string.key_remote_ref)+ " <b>"+ dataModel.getmBradavelRemoteref()+"</b>"));
            }else if(dataModel.getmIlcoRemoteref() != null && !dataModel.getmIlcoRemoteref().equals("")){
                viewHolder.reference.setText(Html.fromHtml(mContext.getString(R.string.key_remote_ref)+ " <b>"+ dataModel.getmIlcoRemoteref()+"</b>"));
            }else{
                viewHolder.reference.setText(Html.fromHtml(mContext.getString(R.string.key_remote_ref)+ " <b>"+ dataModel.getmBradavelRemoteref()+"</b>"));
            }
        }else{
            // When the Bluetooth type is not selected, the MiniKd reference is only checked for
            // presence. If it is present, a fixed "Universal Remote" label is shown instead of the
            // reference value, and if it is missing the whole reference row is hidden.
            if (dataModel.getMiniKdBradavelRemoteRef() == null || dataModel.getMiniKdBradavelRemoteRef().equals("" ))
                viewHolder.refLayout.setVisibility(View.GONE);
            else
                viewHolder.reference.setText(Html.fromHtml(mContext.getString(R.string.label_remoteref) + ": <b>Universal Remote</b>"));
        }

        // The path is the files directory, then "/images/", then the model's filename with ".png"
        // added. A filename "k12" maps to <filesDir>/images/k12.png, and the file is decoded again
        // each time the row is bound.
        File f = new File(mContext.getApplicationContext().getFilesDir().getAbsolutePath()+ "/images/" + dataModel.getmFilename()+".png");
        if(f.exists()) {
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
            viewHolder.image.setImageBitmap(b);
        }else {
            // Setting the placeholder stops a reused row from keeping the previous item's image.
            viewHolder.image.setImageResource(R.drawable.placeholder);
        }
        if(counterVisible) {
            viewHolder.counter.setText(mContext.getString(R.string.label_copies) + ": " + dataModel.getmCount());
            // Visibility is set on every bind, because the counter is made visible only in this
            // branch.
            viewHolder.counter.setVisibility(View.VISIBLE);
        }

        // Both branches set the visibility, so a reused row does not carry over the previous
        // item's marker.
        if(dataModel.ismUnofficial()){
            viewHolder.unofficial.setVisibility(View.VISIBLE);
        }else{
            viewHolder.unofficial.setVisibility(View.GONE);
        }

        return convertView;
    }

}
