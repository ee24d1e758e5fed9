/*
 * Mutable width and height pair of ints, exposed both as public fields and through getters and
 * setters, stored as given without checks.
 */
package com.dravodex.sdk.Banner;

public class CBSize {

    public int width;
    public int height;

    public CBSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }


    public void setHeight(int height) {
        this.height = height;
    }
}
