/*
 * Holds the shared accent colour, an opaque blue in ARGB.
 */
package cc.dalretra.midiumeditor;

final class NativeTheme {
  static final int BLUE = 0xFF126FAE;

  private NativeTheme() {}
}
