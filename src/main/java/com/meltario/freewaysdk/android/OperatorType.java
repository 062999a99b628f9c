/*
 * Operator categories with a case-insensitive name lookup; unknown or null names map to
 * NOT_SUPPORTED.
 */
package com.meltario.freewaysdk.android;

/**
 * Type of operator.
 */
public enum OperatorType {

  SPONSORED,// sponsored
  SPONSORED_WWAN,
  NON_SPONSORED,
  NOT_SUPPORTED;

  public static OperatorType getOperatorType(String raw) {

    for (OperatorType item : OperatorType.values()) {

      if (item.name().equalsIgnoreCase(raw)) {
        return item;
      }
    }

    return NOT_SUPPORTED;
  }

}
