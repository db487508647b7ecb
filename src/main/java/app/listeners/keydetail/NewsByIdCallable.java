/*
 * Callable that loads one News row from the Room database. It uses the integer NEWS extra of the
 * owning activity's launch intent as the id, and passes -1 when that extra is absent.
 */
package app.listeners.keydetail;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.NewsActivity;
import it.bradavel.mysilcaremote.data.room.entity.News;

import java.util.concurrent.Callable;

public final class NewsByIdCallable implements Callable<News> {
    public final NewsActivity owner;

    public NewsByIdCallable(NewsActivity newsActivity) {
        this.owner = newsActivity;
    }

    @Override
    public final News call() {
        return App.getInstance().getDatabase().mNewsDao().getNewsById(owner.getIntent().getIntExtra("NEWS", -1));
    }
}
