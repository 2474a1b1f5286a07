/*
 * Gives Java access to macOS native calls: extended attributes, BSD file flags, process ids,
 * kernel-extension lookup and the interface style setting. Each public method encodes its path,
 * attribute name or string value as UTF-8 bytes and hands them to a private native method. File
 * overloads resolve the file to an absolute path and delegate to the String forms. The static
 * initializer must finish loading the library and calling init() before any native method can run;
 * if it fails, the class fails to initialize and cannot be used.
 */
package net.norravio.macnative;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class MacNative {
    /** do not follow symlinks */
    public final static int XATTR_NOFOLLOW = 0x0001;
    /** set the value, fail if attr already exists */
    public final static int XATTR_CREATE = 0x0002;
    /** update value, fail if attr does not exist */
    public final static int XATTR_REPLACE = 0x0004;
    /** expose the compression extended attributes */
    public final static int XATTR_SHOWCOMPRESSION = 0x0020;

    // XATTR_CREATE and XATTR_REPLACE are exclusive

    /* flags to chflags(2) */
    public final static int UF_NODUMP = 0x1;
    /** immutable file */
    public final static int UF_IMMUTABLE = 0x2;
    /** writes to file may only append */
    public final static int UF_APPEND = 0x4;
    /** directory is opaque wrt. union */
    public final static int UF_OPAQUE = 0x8;
    /** file is compressed */
    public final static int UF_COMPRESSED = 0x20;
    public final static int UF_TRACKED = 0x40;
    /** hint that the item should not be shown in a GUI */
    public final static int UF_HIDDEN = 0x8000;

    /**
     * Charset name used for every string sent to native code. UTF-8 is a charset every Java
     * platform must support, so the UnsupportedEncodingException declared below is not expected in
     * practice.
     */
    public final static String UTF_8 = "UTF-8";

    static {
        // The load must come before init(), because init is itself native and cannot link until
        // the library is present. Only Exception subclasses are wrapped here; an
        // UnsatisfiedLinkError from the loader is an Error and escapes unwrapped, and either way
        // class initialization fails.
        try {
            LibLoader.loadlib("macnative");
            init();
        } catch (Exception e) {
            throw new RuntimeException("ERROR: Failed to load library", e);
        }
    }

    /**
     * A null argument stops here as a NullPointerException, before any native method is reached.
     */
    static public void checkNotNull(Object inst) {
        if (inst == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Both arguments are checked, so a null path, name or string value anywhere in the public
     * methods surfaces as a NullPointerException from here.
     */
    private static byte[] getBytes(String str, String encoding) throws UnsupportedEncodingException {
        checkNotNull(str);
        checkNotNull(encoding);
        return str.getBytes(encoding);
    }

    private static byte[] stringToUTF8Bytes(String s) throws UnsupportedEncodingException {
        return getBytes(s, UTF_8);
    }

    public static byte[] getxattr(String path,
            String name,
            int options) throws IOException {
        return _getxattr(stringToUTF8Bytes(path),
                stringToUTF8Bytes(name), options);
    }

    /**
     * getAbsolutePath resolves a relative file against the current working directory, so the
     * String overload receives an absolute path.
     */
    public static byte[] getxattr(File file,
            String name,
            int options) throws IOException {
        checkNotNull(file);
        return getxattr(file.getAbsolutePath(), name, options);
    }

    public static void setxattr(String path,
            String name,
            byte[] value,
            int options) throws IOException {
        checkNotNull(value);
        _setxattr(stringToUTF8Bytes(path),
                stringToUTF8Bytes(name),
                value,
                options);
    }

    public static void setxattr(File file,
            String name,
            byte[] value,
            int options) throws IOException {
        checkNotNull(file);
        setxattr(file.getAbsolutePath(), name, value, options);
    }

    public static void setxattr(String path,
            String name,
            String value,
            int options) throws IOException {
        // Path and name are checked before the value is encoded, so a null for either fails first;
        // a null value then fails inside stringToUTF8Bytes. Delegating to the byte[] overload
        // means a string value is stored as its UTF-8 bytes, exactly as if the caller had encoded
        // it.
        checkNotNull(path);
        checkNotNull(name);
        setxattr(path, name, stringToUTF8Bytes(value), options);
    }

    public static void setxattr(File file,
            String name,
            String value,
            int options) throws IOException {
        checkNotNull(file);
        setxattr(file.getAbsolutePath(), name, value, options);
    }

    public static void removexattr(String path,
            String name,
            int options) throws IOException {
        _removexattr(stringToUTF8Bytes(path),
                stringToUTF8Bytes(name),
                options);
    }

    public static void removexattr(File file,
            String name,
            int options) throws IOException {
        checkNotNull(file);
        removexattr(file.getAbsolutePath(), name, options);
    }

    public static String[] listxattr(String path,
            int options) throws IOException {
        return _listxattr(stringToUTF8Bytes(path),
                options);
    }

    public static String[] listxattr(File file,
            int options) throws IOException {
        checkNotNull(file);
        return listxattr(file.getAbsolutePath(), options);
    }

    public static long sizexattr(String path,
            String name,
            int options) throws IOException {
        return _sizexattr(stringToUTF8Bytes(path),
                stringToUTF8Bytes(name),
                options);
    }

    public static long sizexattr(File file,
            String name,
            int options) throws IOException {
        checkNotNull(file);
        return sizexattr(file.getAbsolutePath(), name, options);
    }

    /**
     * Called once, from the static initializer, right after the library loads.
     */
    private static native void init();

    private static native byte[] _getxattr(byte[] path,
            byte[] name,
            int options) throws IOException;

    private static native void _setxattr(byte[] path,
            byte[] name,
            byte[] value,
            int options) throws IOException;

    private static native void _removexattr(byte[] path,
            byte[] name,
            int options) throws IOException;

    private static native String[] _listxattr(byte[] path,
            int options) throws IOException;

    private static native long _sizexattr(byte[] path,
            byte[] name,
            int options) throws IOException;

    public static int getpid() {
        return _getpid();
    }

    public static int getppid() {
        return _getppid();
    }

    /**
     * Any IOException from the lookup, including a failed encoding, is reported as false, so an
     * absent bundle and a lookup error look the same to callers. A null bundleId still throws
     * NullPointerException, which is not an IOException and is not caught.
     */
    public static boolean kextstat(String bundleId) {
        try {
            return _kextstat(stringToUTF8Bytes(bundleId));
        } catch (IOException e) {
            return false;
        }
    }

    private static native int _getpid();

    private static native int _getppid();

    private static native boolean _kextstat(byte[] bundleName) throws IOException;

    public static void chflags(String path,
            int flags) throws IOException {
        _chflags(stringToUTF8Bytes(path), flags);
    }

    public static void chflags(File file,
            int flags) throws IOException {
        checkNotNull(file);
        chflags(file.getAbsolutePath(), flags);
    }

    public static void fchflags(int fd,
            int flags) throws IOException {
        _fchflags(fd, flags);
    }

    private static native void _chflags(byte[] path,
            int flags) throws IOException;

    private static native void _fchflags(int fd,
            int flags) throws IOException;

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

    private static native int _rdflags(byte[] path) throws IOException;

    private static native int _frdflags(int fd) throws IOException;

    public static String appleInterfaceStyle() {
        return _appleInterfaceStyle();
    }

    public static boolean isDarkMode() {
        // The comparison starts from the literal and ignores case, so a null returned by the
        // native call yields false instead of throwing.
        return "dark".equalsIgnoreCase(_appleInterfaceStyle());
    }

    private static native String _appleInterfaceStyle();
}
