/*
 * Holds a drawable resource id, a title and a selected flag, all fixed at construction because the
 * class has no setters.
 */
package com.eldatia.caogen.smartlock.model;

/**
 * A row of the home screen's drawer menu.
 */
public class MenuBean {
    private int drawableId;
    private String title;
    private boolean isSelected;

    public MenuBean(int drawableId, String title, boolean isSelected) {
        this.drawableId = drawableId;
        this.title = title;
        this.isSelected = isSelected;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public String getTitle() {
        return title;
    }
}
