package it.bradavel.mysilcaremote.model;

/**
 * Plain holder of one news item's date, title and text as strings.
 */
public class NewsModel {
    public String date;
    public String title;
    public String text;

    public NewsModel(String date, String title, String text) {
        this.date = date;
        this.title = title;
        this.text = text;
    }
}
