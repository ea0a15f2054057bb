package com.brareno.ui.widget;

/**
 * One link shown with a label: the visible text and the link location, both as resource ids.
 */
public interface PPLabelLinkItem {
    /**
     * @return string resource id of the visible label
     */
    int getLabelRes();

    /**
     * @return string resource id of the link URL
     */
    int getUrlRes();
}
