/*
 * Holds the values of one list row, set once in the constructor and then only read by
 * ListViewAdapter to fill the row's icon, title and counter.
 */
package com.galvarix.mkpay;

/**
 * A row of ListViewAdapter: an item with its icon, title and counter.
 */
public class ListViewModel {
    private int id;
    private int icon;
    private String title;
    /**
     * Kept as a String so the adapter's setText shows it as text; an int passed there would be
     * taken as a string resource id.
     */
    private String counter;
    private boolean showCounter;
    private boolean isGroupHeader = false;

    public ListViewModel(int id, int icon, String title, String counter, boolean showCounter) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.counter = counter;
        this.showCounter = showCounter;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getCounter() {
        return counter;
    }

    public boolean isShowCounter() {
        return showCounter;
    }

    public boolean isGroupHeader() {
        return isGroupHeader;
    }
}
