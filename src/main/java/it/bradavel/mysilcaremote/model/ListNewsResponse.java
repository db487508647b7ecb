package it.bradavel.mysilcaremote.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.bradavel.mysilcaremote.data.room.entity.News;

import java.util.List;

/**
 * Gson model of the news response. The "news" array maps to News rows; getNews returns null when
 * the field is absent.
 */
public class ListNewsResponse {
    @SerializedName("news")
    @Expose
    private List<News> news;

    public List<News> getNews() {
        return news;
    }
}
