/*
 * Loads a JNI library by name, first from the system library path and otherwise from a copy
 * bundled as a class-loader resource. The bundled copy is extracted to a temporary file and then
 * loaded by its absolute path.
 */
package net.norravio.macnative;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class LibLoader {
    private LibLoader() {
    }

    public static void loadlib(String libname) throws IOException,
            UnsatisfiedLinkError,
            SecurityException,
            NullPointerException {

        // Only UnsatisfiedLinkError leads to the fallback; null and security failures are rethrown
        // unchanged.
        try {
            System.loadLibrary(libname);
            return;
        } catch (UnsatisfiedLinkError e) {
            // not on the library path; fall back to the copy bundled in the jar
        } catch (NullPointerException | SecurityException e) {
            throw e;
        }

        // mapLibraryName adds the platform prefix and suffix; on macOS, for example, "macnative"
        // becomes "libmacnative.dylib".
        String sysLibName = System.mapLibraryName(libname);
        Package pkg = LibLoader.class.getPackage();
        String pkgPrefix = "";
        if (pkg != null) {
            // Resource path mirrors the package, e.g. net/norravio/macnative/ followed by the
            // mapped name.
            pkgPrefix = pkg.getName().replace('.', File.separatorChar) + File.separatorChar;
        }
        InputStream in = LibLoader.class
                .getClassLoader()
                .getResourceAsStream(pkgPrefix + sysLibName);
        if (in == null) {
            throw new IOException(sysLibName + " not found in resource");
        }

        // Splitting at the last dot keeps the extension on the temp file. For example,
        // "libmacnative.dylib" gives the prefix "libmacnative" and the suffix ".dylib", and
        // createTempFile adds random characters between them.
        int idx = sysLibName.lastIndexOf('.');
        File jniLibFile = File.createTempFile(sysLibName.substring(0, idx),
                sysLibName.substring(idx));
        // The extracted copy is removed when the JVM exits normally.
        jniLibFile.deleteOnExit();

        OutputStream out = null;
        try {
            byte[] buf = new byte[4096];
            out = new FileOutputStream(jniLibFile);
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            throw new IOException("I/O error occurred when copying "
                    + sysLibName + " inside the jar");
        } finally {
            // Both streams are closed whether or not the copy succeeded, so the file is flushed
            // before it is loaded.
            in.close();
            if (out != null) {
                out.close();
            }
        }

        try {
            // System.load needs an absolute path, unlike loadLibrary above. Link errors pass
            // through as they are; other failures become an IOException with the cause attached.
            System.load(jniLibFile.getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed to load library inside jar package",
                    e);
        }
    }
}
