/*
 * Declares the Room database holding the news table and hands out one shared instance.
 */
package it.bradavel.mysilcaremote.data.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;

import it.bradavel.mysilcaremote.data.room.dao.NewsDao;
import it.bradavel.mysilcaremote.data.room.entity.News;

@Database(entities = News.class, version = 1)
public abstract class RoomDatabase extends androidx.room.RoomDatabase {

    /**
     * Room supplies the body. The implementing class caches one NewsDao per database.
     */
    public abstract NewsDao mNewsDao();

    private static final String DATABASE_NAME = "roomDatabase";
    private static volatile RoomDatabase sInstance;
    private static final Object LOCK = new Object();

    /**
     * Double-checked locking on a volatile field builds the database only once. No migrations are
     * added to the builder for this version-1 schema.
     */
    public static RoomDatabase getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = Room.databaseBuilder(context.getApplicationContext(),
                            RoomDatabase.class, DATABASE_NAME)
                            .build();
                }
            }
        }
        return sInstance;
    }
}
