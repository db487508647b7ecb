/*
 * Shows one news item. onCreate runs NewsByIdCallable on the IO scheduler, then on the main thread
 * writes the item's date, title and text into the layout and records a screen view with the title.
 * The stored date is text in yyyyMMdd form and is shown in the device's medium date pattern. The
 * subscription made in onCreate is released in onDestroy.
 */
package it.bradavel.mysilcaremote.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.common.base.Strings;

import app.listeners.keydetail.NewsByIdCallable;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.data.room.entity.News;
import it.bradavel.mysilcaremote.utils.AppCompatActivityExt;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NewsActivity extends AppCompatActivityExt {

    private Subscription subscription;

    /**
     * Parses textDate with the fixed yyyyMMdd form (eight digits, no separators) and formats it
     * with the default locale's medium date pattern. Null or empty input returns "". Input that
     * fails to parse prints the stack trace and also returns "".
     */
    private String changeDateFormat(String textDate) {

        String localPattern =
                ((SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())).toLocalizedPattern();

        if (Strings.isNullOrEmpty(textDate))
            return "";

        SimpleDateFormat fromUser = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SimpleDateFormat myFormat = new SimpleDateFormat(localPattern);

        String reformattedStr = "";
        try {
            reformattedStr = myFormat.format(fromUser.parse(textDate));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return reformattedStr;
    }

    /**
     * Called on the main thread from the subscriber in onCreate. Only the date is reformatted; the
     * title and text are set as stored.
     */
    private void populateData(News news) {
        ((TextView) findViewById(R.id.txt_news_date)).setText(changeDateFormat(news.date));
        ((TextView) findViewById(R.id.txt_news_title)).setText(news.newstitle);
        ((TextView) findViewById(R.id.txt_news_text)).setText(news.newsText);

        App.getInstance().trackScreenView("News: " + news.newstitle, this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news);

        getSupportActionBar().setTitle("News");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The callable runs on the IO scheduler. The result is observed on the main thread because
        // populateData touches views. A failed load leaves the fields empty.
        subscription = Observable.fromCallable(new NewsByIdCallable(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(news ->
                {
                    populateData(news);
                }, Throwable::printStackTrace);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // subscription is assigned in onCreate before this can run. Unsubscribing keeps a load
        // that has not finished from reaching populateData after the screen is gone.
        subscription.unsubscribe();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
