/*
 * Carries a BubbleSeekBar's range and float switches along with the options inherited from
 * BubbleParams. BubbleSeekBar.getConfigBuilder fills every field from the bar's current state, and
 * the fluent setters change them. build() hands the builder back through apply(), and applyParams
 * copies the range and switches only because it recognises this type.
 */
package com.rennovan.commonresource.seekbar;

/**
 * Config builder of a BubbleSeekBar (BubbleSeekBar.getConfigBuilder()): the common options plus
 * the float range and the float-type switches. Nothing reaches the seek bar until build() is called.
 */
public class BubbleConfigBuilder extends BubbleParams {
    /**
     * These fields are package-private so BubbleSeekBar can read and write them directly.
     * applyParams raises max to min when max is the lower of the two.
     */
    float min;
    float max;
    boolean floatType;
    boolean showProgressInFloat;

    BubbleConfigBuilder(BubbleSeekBar seekBar) {
        super(seekBar);
    }

    /**
     * Applies this config to the seek bar.
     */
    public void build() {
        apply();
    }

    /**
     * Progress moves in steps of 0.1 instead of whole numbers.
     */
    public BubbleConfigBuilder floatType() {
        // This only sets the flag; without the call, the value is whatever getConfigBuilder copied
        // from the bar.
        this.floatType = true;
        return this;
    }

    public BubbleConfigBuilder max(float max) {
        this.max = max;
        return this;
    }

    public BubbleConfigBuilder min(float min) {
        this.min = min;
        return this;
    }

    /**
     * The value above the thumb is shown with one decimal.
     */
    public BubbleConfigBuilder showProgressInFloat() {
        this.showProgressInFloat = true;
        return this;
    }
}
