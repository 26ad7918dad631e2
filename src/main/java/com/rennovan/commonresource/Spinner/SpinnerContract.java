/*
 * Public interface with no methods, implemented by DefaultSpinner.
 */
package com.rennovan.commonresource.Spinner;

public interface SpinnerContract {
}
