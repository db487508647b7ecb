/*
 * Room access to the news table: insert or replace by id, list newest first by the date column,
 * fetch one row by id, and read the largest date.
 */
package it.bradavel.mysilcaremote.data.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import it.bradavel.mysilcaremote.data.room.entity.News;

import java.util.List;

@Dao
public interface NewsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertNews(News news);

    @Query("SELECT * FROM news ORDER BY date DESC")
    List<News> getAllNews();

    @Query("SELECT * FROM news WHERE id = :id")
    News getNewsById(int id);

    @Query("SELECT MAX(date) FROM news")
    long getMaxDate();
}
