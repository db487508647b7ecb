/*
 * Shows news entries as rows with a date and a title. The stored date string has eight digits
 * (year, month, day) and is shown using the medium date pattern of the device locale.
 * changeDateFormat returns empty text for a null, empty or unparsable date, so such rows show no
 * date. Rows are reused through a ViewHolder kept in the view tag.
 */
package it.bradavel.mysilcaremote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.common.base.Strings;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.data.room.entity.News;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ListAdapterNews extends ArrayAdapter<News> {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;

    public ListAdapterNews(Context context, int resource, List<News> objects) {
        super(context, resource, objects);
        mContext = context;
    }

    public static class ViewHolder {
        public TextView date;
        public TextView title;
    }

    /**
     * Takes an eight-digit yyyyMMdd string and returns it in the locale's medium date pattern, or
     * "" when it cannot be read.
     */
    private String changeDateFormat(String date) {
        SimpleDateFormat f = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM,Locale.getDefault());
        // The medium format for the default locale is used only for its pattern, which then builds
        // the output formatter.
        String patt = f.toLocalizedPattern();
        if(Strings.isNullOrEmpty(date))
            return "";

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat(patt);
        Date parsedDate = null;
        try {
            parsedDate = inputFormat.parse(date);
        } catch (ParseException e) {
            // When parsing fails, the stack trace is printed and parsedDate stays null, so the
            // check below returns an empty string.
            e.printStackTrace();
        }

        if(parsedDate == null)
            return "";
        else
            return outputFormat.format(parsedDate);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        News dataModel = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_news_row, null);
            viewHolder = new ViewHolder();
            viewHolder.date = convertView.findViewById(R.id.txt_news_date);
            viewHolder.title = convertView.findViewById(R.id.txt_news_title);
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The raw stored date goes through changeDateFormat on every bind, and new formatters are
        // created each time.
        viewHolder.date.setText(changeDateFormat(dataModel.date));
        viewHolder.title.setText(dataModel.newstitle);

        return convertView;
    }

}
