/*
 * Plain mutable holder for four pixel margins and a notch status; setters store any value
 * unchecked, negatives included, and an instance never set reports 0 for every margin.
 */
package com.calbetor.lib.base;

/**
 * Screen margins in pixels; notchStatus is 0 when a cutout was reported, else -1.
 */
public class DisplayMarginSize {
    private int top, left, bootom, right;
    /**
     * Starts at -1, so a fresh instance reads as no cutout reported.
     */
    private int notchStatus = -1;

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getBootom() {
        return bootom;
    }

    public void setBootom(int bootom) {
        this.bootom = bootom;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setNotchStatus(int notchStatus) {
        this.notchStatus = notchStatus;
    }
}
