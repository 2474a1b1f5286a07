/*
 * Wraps a native library in static Java entry points for BSD-style file and system calls: extended
 * attributes, file flags, process ids, kernel extension status, inode numbers, the interface style
 * and CSR checks. A static block loads the library and calls init() during class initialization,
 * before any other native method runs. Public methods encode String paths and keys as UTF-8 byte
 * arrays, rejecting nulls with NullPointerException, then delegate to a private native
 * counterpart. File overloads first resolve to the absolute path. Runnables can be turned into
 * ObjcSelector handles, whose id is later freed through release.
 */
package net.norravio.macnative;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * MacNative
 * Provides native functionality
 * - Extended file attributes
 * - File flags
 * - Process IDs
 * - Kernel KEXT Status
 */
public final class MacNative {

  // XATTR option flags (BSD)
  public static final int XATTR_NOFOLLOW = 0x0001;
  /**
   * Options are single bits that combine with OR, e.g. XATTR_NOFOLLOW | XATTR_REPLACE gives
   * 0x0005, and the combined value is passed unchanged as flags to the native xattr calls.
   */
  public static final int XATTR_CREATE = 0x0002;
  public static final int XATTR_REPLACE = 0x0004;
  public static final int XATTR_SHOWCOMPRESSION = 0x0020;

  // UF file flags (BSD)
  public static final int UF_NODUMP = 0x0001;
  public static final int UF_IMMUTABLE = 0x0002;
  public static final int UF_APPEND = 0x0004;
  public static final int UF_OPAQUE = 0x0008;
  public static final int UF_COMPRESSED = 0x0020;
  public static final int UF_TRACKED = 0x0040;
  public static final int UF_HIDDEN = 0x8000;

  // Charsets
  public static final String UTF_8 = "UTF-8";

  // CSR options
  public static int CSR_ALLOW_UNTRUSTED_KEXTS = 0x0001;

  static {
    // Loading happens before init() because init is itself native; if either throws an Exception,
    // the wrapping RuntimeException surfaces as an ExceptionInInitializerError and later uses of
    // the class fail with NoClassDefFoundError.
    try {
      LibLoader.loadlib("macnative");
      init();
    } catch (Exception e) {
      throw new RuntimeException("ERROR: Failed to load library", e);
    }
  }

  /**
   * Private and called only from the static block, right after the library that provides it has
   * loaded.
   */
  private static native void init();

  /*
   * Charset Conversion Functions
   */

  /**
   * Helper function to throw NullPointerExceptions
   *
   * @param reference
   *            checked object
   */
  public static void checkNotNull(Object reference) {
    // Throws with no message, so a null argument fails on the Java side instead of reaching native
    // code.
    if (reference == null) {
      throw new NullPointerException();
    }
  }

  /**
   * Encodes a String with the given charset, rejecting null arguments
   *
   * @param str
   *            String to catch null references
   * @param charsetName
   *            String to catch null references
   *
   * @return byte[]
   *
   * @throws UnsupportedEncodingException
   */
  private static byte[] getBytes(String str, String charsetName) throws UnsupportedEncodingException {
    // Both arguments are checked first, so a null path or key from any public wrapper fails here
    // with NullPointerException before any native call.
    checkNotNull(str);
    checkNotNull(charsetName);
    // UTF-8 is a charset every Java platform must support, so the UnsupportedEncodingException
    // declared here does not occur for the UTF_8 calls this class makes.
    return str.getBytes(charsetName);
  }

  /**
   * Converts a String into UTF-8 bytes
   *
   * @throws UnsupportedEncodingException
   */
  private static byte[] stringToUTF8Bytes(String str) throws UnsupportedEncodingException {
    return getBytes(str, UTF_8);
  }

  /**
   * xattr utilities
   */
  private static native byte[] _getxattr(byte[] path, byte[] key, int flags) throws IOException;

  private static native void _setxattr(byte[] path, byte[] key, byte[] data, int flags) throws IOException;

  private static native void _removexattr(byte[] path, byte[] key, int flags) throws IOException;

  private static native String[] _listxattr(byte[] path, int flags) throws IOException;

  private static native long _sizexattr(byte[] path, byte[] key, int flags) throws IOException;

  public static byte[] getxattr(String path, String key, int flags) throws IOException {
    return _getxattr(stringToUTF8Bytes(path), stringToUTF8Bytes(key), flags);
  }

  public static byte[] getxattr(File file, String key, int flags) throws IOException {
    checkNotNull(file);
    // getAbsolutePath resolves a relative File against the current user directory, so the native
    // call always receives an absolute path.
    return getxattr(file.getAbsolutePath(), key, flags);
  }


  public static void setxattr(String path, String key, byte[] data, int flags) throws IOException {
    // data needs its own check because it is passed through without encoding; path and key are
    // checked inside stringToUTF8Bytes.
    checkNotNull(data);
    _setxattr(stringToUTF8Bytes(path), stringToUTF8Bytes(key), data, flags);
  }

  public static void setxattr(File file, String key, byte[] data, int flags) throws IOException {
    checkNotNull(file);
    setxattr(file.getAbsolutePath(), key, data, flags);
  }

  public static void setxattr(String path, String key, String string, int flags) throws IOException {
    // path and key are checked before string is encoded, and the encoded value then goes through
    // the byte[] overload, which checks them again while encoding.
    checkNotNull(path);
    checkNotNull(key);
    setxattr(path, key, stringToUTF8Bytes(string), flags);
  }

  public static void setxattr(File file, String key, String data, int flags) throws IOException {
    checkNotNull(file);
    setxattr(file.getAbsolutePath(), key, data, flags);
  }

  public static void removexattr(String path, String key, int flags) throws IOException {
    _removexattr(stringToUTF8Bytes(path), stringToUTF8Bytes(key), flags);
  }

  public static void removexattr(File file, String key, int flags) throws IOException {
    checkNotNull(file);
    removexattr(file.getAbsolutePath(), key, flags);
  }

  /**
   * Returns a String array of all extended attribute names (keys)
   *
   * @throws IOException
   */
  public static String[] listxattr(String path, int flags) throws IOException {
    // Only the path needs encoding; the native side returns the attribute names already as
    // Strings.
    return _listxattr(stringToUTF8Bytes(path), flags);
  }

  /**
   * Returns a String array of all extended attribute names (keys)
   *
   * @throws IOException
   */
  public static String[] listxattr(File file, int flags) throws IOException {
    checkNotNull(file);
    return listxattr(file.getAbsolutePath(), flags);
  }

  public static long sizexattr(String path, String key, int flags) throws IOException {
    return _sizexattr(stringToUTF8Bytes(path), stringToUTF8Bytes(key), flags);
  }

  public static long sizexattr(File file, String key, int flags) throws IOException {
    checkNotNull(file);
    return sizexattr(file.getAbsolutePath(), key, flags);
  }

  /**
   * Get PIDS
   */
  private static native int _getpid();

  private static native int _getppid();

  /**
   * Each call asks the native side again; nothing is cached in Java.
   */
  public static int getpid() {
    return _getpid();
  }

  public static int getppid() {
    return _getppid();
  }

  /**
   *  Kernel Extensions
   */
  private static native boolean _kextstat(byte[] bundleid) throws IOException;

  /**
   * Any IOException, including UnsupportedEncodingException, yields false, so a failed lookup
   * cannot be told apart from a false native result; a null bundleid still throws
   * NullPointerException.
   */
  public static boolean kextstat(String bundleid) {
    try {
      return _kextstat(stringToUTF8Bytes(bundleid));
    } catch (IOException exception) {
      return false;
    }
  }

  /**
   * File flags (chflags)
   */

  private static native void _chflags(byte[] path, int mask) throws IOException;

  private static native void _fchflags(int fd, int mask) throws IOException;

  private static native int _rdflags(byte[] path) throws IOException;

  private static native int _frdflags(int fd) throws IOException;

  /**
   * mask is handed to the native call unchanged; no existing flags are read back or merged here,
   * so callers wanting to keep them can combine rdflags(path) with new bits, e.g. rdflags(path) |
   * UF_HIDDEN.
   */
  public static void chflags(String path, int mask) throws IOException {
    _chflags(stringToUTF8Bytes(path), mask);
  }

  public static void chflags(File file, int mask) throws IOException {
    checkNotNull(file);
    chflags(file.getAbsolutePath(), mask);
  }

  /**
   * Works on an already open descriptor, so there is no path to encode and no null check.
   */
  public static void fchflags(int fd, int mask) throws IOException {
    _fchflags(fd, mask);
  }

  public static int rdflags(String path) throws IOException {
    return _rdflags(stringToUTF8Bytes(path));
  }

  public static int rdflags(File file) throws IOException {
    checkNotNull(file);
    return rdflags(file.getAbsolutePath());
  }

  public static int frdflags(int fd) throws IOException {
    return _frdflags(fd);
  }

  /**
   * Theme
   */
  private static native String _appleInterfaceStyle();

  public static String appleInterfaceStyle() {
    return _appleInterfaceStyle();
  }

  /**
   * Queries the native side on every call; a null style yields false because
   * equalsIgnoreCase(null) is false, and "Dark" or "DARK" count as dark.
   */
  public static boolean isDarkMode() {
    return "dark".equalsIgnoreCase(_appleInterfaceStyle());
  }

  /**
   * Selectors
   */
  private static native ObjcSelector _runnableToSelector(Runnable runnable);

  private static native void _objcSelectorTest(long id, long sel);

  public static native void _release(long id);

  /**
   * The returned selector's id should later go to release, which ObjcSelector.close does.
   */
  public static ObjcSelector runnableToSelector(Runnable runnable) {
    checkNotNull(runnable);
    return _runnableToSelector(runnable);
  }

  public static void release(long id) {
    _release(id);
  }


  // Test helper
  public static void objcSelectorTest(ObjcSelector objsel) {
    checkNotNull(objsel);
    // Passes both raw handles of the selector to the native test routine.
    MacNative._objcSelectorTest(objsel.id, objsel.sel);
  }

  /**
   * INODE
   */
  private static native long _readInodeNumber(byte[] path, boolean followLinks) throws IOException;

  public static long readInodeNumber(String path, boolean followLinks) throws IOException {
    // followLinks is forwarded unchanged to the native call; a null path fails with
    // NullPointerException during encoding.
    return _readInodeNumber(stringToUTF8Bytes(path), followLinks);
  }

  /**
   * CSR Check
   */
  private static native boolean _csrCheck(int mask) throws IOException;

  public static boolean csrCheck(int mask) throws IOException {
    // mask is forwarded unchanged, e.g. CSR_ALLOW_UNTRUSTED_KEXTS gives 0x0001, and the boolean
    // comes straight from the native check.
    return _csrCheck(mask);
  }
}
