/*
 * Handles a tap on a news row and opens the news screen for that entry. The tapped position
 * indexes the list given at construction, so it must match the adapter's row order.
 */
package app.listeners.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import it.bradavel.mysilcaremote.activity.NewsActivity;
import it.bradavel.mysilcaremote.data.room.entity.News;
import it.bradavel.mysilcaremote.fragment.NewsFragment;

import java.util.List;

public final class NewsItemClickListener implements AdapterView.OnItemClickListener {
    public final NewsFragment fragment;
    public final List<News> newsList;

    public NewsItemClickListener(NewsFragment fragment, List<News> newsList) {
        this.fragment = fragment;
        this.newsList = newsList;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        Intent intent = new Intent(fragment.getActivity(), NewsActivity.class);
        // Only the entry's id travels with the intent, under the NEWS extra, not the News object
        // itself.
        intent.putExtra("NEWS", newsList.get(position).id);
        fragment.startActivity(intent);
    }
}
