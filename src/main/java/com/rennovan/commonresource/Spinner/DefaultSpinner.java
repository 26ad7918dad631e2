/*
 * Public class implementing SpinnerContract that declares no members of its own.
 */
package com.rennovan.commonresource.Spinner;

public class DefaultSpinner implements SpinnerContract {
}
