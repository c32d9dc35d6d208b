/*
 * Holds a package-wide default priority constant of zero.
 */
package com.bramemex.dancemonkeytonesandi;

final class HelperConstants {
  static final int DEFAULT_PRIORITY = 0;
}
