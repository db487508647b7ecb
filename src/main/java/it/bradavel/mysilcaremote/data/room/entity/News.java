/*
 * Room row of the news table. id is the primary key, and the other fields map to same-named
 * columns.
 */
package it.bradavel.mysilcaremote.data.room.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "news")
public class News {
    @PrimaryKey
    public int id;
    public String date;
    public String newstitle;
    public String newsText;
    public String language;
}
