/*
 * Shows the news entries produced by LoadAllNewsCallable in a list. onCreateView inflates an empty
 * list, onActivityCreated starts the load, and populateList fills the list with an adapter and a
 * click listener once the data arrives. The subscription ties the load to the view's lifetime.
 */
package it.bradavel.mysilcaremote.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.listeners.fragments.LoadAllNewsCallable;
import app.listeners.fragments.NewsItemClickListener;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.adapter.ListAdapterNews;
import it.bradavel.mysilcaremote.data.room.entity.News;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NewsFragment
    extends Fragment
{
    public static final int DEFAULT_VALUE = 0;

    public ListView newsListView;

    /**
     * Set in onActivityCreated and used by onDestroyView to cancel the load.
     */
    private Subscription subscription;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads on the io scheduler and delivers on the main thread. By then onCreateView has run,
        // so newsListView is set when populateList uses it. onDestroyView drops a load still
        // running.
        subscription = Observable.fromCallable(LoadAllNewsCallable.instance)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::populateList);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        subscription.unsubscribe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the catalogue layout shared with the key lists; only its list_view is looked up.
        View layoutView =  inflater.inflate(R.layout.fragment_catalogue, container, false);

        newsListView = (ListView) layoutView.findViewById(R.id.list_view);

        return layoutView;
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().trackScreenView("News list",  getActivity());
    }

    /**
     * Runs on the main thread; the adapter and the listener share newsList, so a tapped position
     * picks the item shown at that row.
     */
    private void populateList(List<News> newsList) {
        ListAdapterNews adapter = new ListAdapterNews(getActivity(), R.layout.listview_news_row, newsList);

        newsListView.setAdapter(adapter);
        newsListView.setOnItemClickListener(new NewsItemClickListener(this, newsList));
    }
}
