/*
 * Collects settings for a BubbleSeekBar. The setters store values and return the same object so
 * calls can be chained. apply() hands the whole object back to the seek bar it was built for,
 * through applyParams.
 */
package com.rennovan.commonresource.seekbar;

public class BubbleParams {
    private BubbleSeekBar seekBar;

    int currentProgress;
    boolean showProgressText;
    int textPadding;
    int progressColor;

    int trackColor;

    int trackHeight;

    float thumbRadius;

    int thumbColor;

    boolean showThumbText;

    float paddingStart;
    float padding;


    boolean showSectionMark;

    int sectionCount;
    boolean sectionSpacing;

    int sectionMarkVisible;
    boolean sectionLabelVisible;

    boolean showBubbleText;
    int bubbleSize;
    int bubbleColor;

    boolean bubbleEnabled;

    boolean continuousUpdate;
    long minUpdateInterval;
    boolean floatingBubble;
    int bubbleOffset;
    long animDuration;
    int sectionTextSize;
    int sectionTextColor;
    int thumbSize;
    int minProgress;
    boolean reversed;
    int maxProgress;
    boolean reverseOrder;
    int sectionTextPosition;
    boolean autoAdjust;
    boolean touchToSeek;


    /**
     * Package-private, so instances are created within this package; the seek bar passed here is
     * the one apply() later targets.
     */
    BubbleParams(BubbleSeekBar seekBar) {
        this.seekBar = seekBar;
    }

    /**
     * Values set on this object reach the seek bar only through this call, which passes this
     * object itself to applyParams.
     */
    public void apply() {
        seekBar.applyParams(this);
    }

    public BubbleParams enableBubble() {
        this.bubbleEnabled = true;
        return this;
    }

    public boolean isBubbleEnabled() {
        return this.bubbleEnabled;
    }

    public BubbleParams setThumbRadius(float thumbRadius) {
        this.thumbRadius = thumbRadius;
        return this;
    }

    /**
     * One value sets both padding and paddingStart, so setPadding(8f) leaves both at 8.
     */
    public BubbleParams setPadding(float padding) {
        this.padding = padding;
        this.paddingStart = padding;
        return this;
    }

    public BubbleParams enableAutoAdjust() {
        this.autoAdjust = true;
        return this;
    }
}
