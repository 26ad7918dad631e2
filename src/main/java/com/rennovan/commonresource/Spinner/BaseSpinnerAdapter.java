/*
 * Abstract BaseAdapter base, generic over T, with no members of its own; subclasses supply
 * BaseAdapter's abstract methods.
 */
package com.rennovan.commonresource.Spinner;

import android.widget.BaseAdapter;

public abstract class BaseSpinnerAdapter<T> extends BaseAdapter {
}
