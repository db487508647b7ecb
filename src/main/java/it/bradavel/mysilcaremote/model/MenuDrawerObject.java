/*
 * Pairs a menu title with an int icon value, both set once by the constructor.
 */
package it.bradavel.mysilcaremote.model;

public class MenuDrawerObject {
    public String title;
    public int icon;

    public MenuDrawerObject(int icon, String title){
        this.icon = icon;
        this.title = title;
    }

}
