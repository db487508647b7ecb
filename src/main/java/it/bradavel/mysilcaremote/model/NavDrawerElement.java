/*
 * Holds the title, icon, text colour and a connectivity flag for one navigation drawer entry. The
 * icon, the colour and the flag can change after construction; the title is set only by the
 * constructor.
 */
package it.bradavel.mysilcaremote.model;

public class NavDrawerElement {
    private String mTitle;
    private int mIcon;
    private int mColorText;
    /**
     * Starts as true for both constructors. The no-argument constructor also leaves the title null
     * and the icon and colour at 0.
     */
    private boolean connectivity = true;

    public NavDrawerElement() {
    }

    public NavDrawerElement(String title, int colorText, int icon) {
        this.mTitle = title;
        this.mIcon = icon;
        this.mColorText = colorText;
    }


    public String getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }

    public void setIcon(int icon) {
        mIcon = icon;
    }

    public boolean getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(boolean connectivity) {
        this.connectivity = connectivity;
    }

    public int getColorText() {
        return mColorText;
    }

    public void setColorText(int mColorText) {
        this.mColorText = mColorText;
    }
}
