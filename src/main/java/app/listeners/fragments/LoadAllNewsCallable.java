package app.listeners.fragments;

import it.bradavel.mysilcaremote.activity.App;

import java.util.concurrent.Callable;

public final class LoadAllNewsCallable implements Callable {
    public static final LoadAllNewsCallable instance = new LoadAllNewsCallable();

    @Override
    public final Object call() {
        // Room rejects main-thread queries by default, so call this off the main thread.
        return App.getInstance().getDatabase().mNewsDao().getAllNews();
    }
}
