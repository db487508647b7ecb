/*
 * Loads every stored news entry from the app's Room database. As one shared, stateless Callable,
 * it can be handed to an executor or reactive source so the query runs away from the UI thread.
 */
package app.listeners.fragments;

import it.bradavel.mysilcaremote.activity.App;

import it.bradavel.mysilcaremote.data.room.entity.News;

import java.util.List;
import java.util.concurrent.Callable;

public final class LoadAllNewsCallable implements Callable<List<News>> {
    public static final LoadAllNewsCallable instance = new LoadAllNewsCallable();

    @Override
    public final List<News> call() {
        return App.getInstance().getDatabase().mNewsDao().getAllNews();
    }
}
