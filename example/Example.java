/*
 * Exercises the MacNative wrappers in a fixed order against one file. An extended attribute is
 * written, listed, read, sized and removed, then a file flag is set and cleared and the inode is
 * read. Process ids, kext status and system-setting queries follow, and last a Runnable is run
 * through an ObjcSelector.
 */
import java.io.File;
import java.util.Arrays;
import net.norravio.macnative.MacNative;
import net.norravio.macnative.ObjcSelector;

/**
 * Runs each call of MacNative on the file given as the first argument; the second names a kernel
 * extension's bundle id.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    File file = new File(args[0]);
    String bundleId = args[1];

    MacNative.setxattr(file, "com.example.note", "hello", 0);
    System.out.println("listxattr: " + Arrays.toString(MacNative.listxattr(file, 0)));
    byte[] value = MacNative.getxattr(file, "com.example.note", 0);
    // getxattr returns raw bytes, so they are decoded with MacNative.UTF_8 to print the string
    // stored above.
    System.out.println("getxattr: " + new String(value, MacNative.UTF_8));
    System.out.println("sizexattr: " + MacNative.sizexattr(file, "com.example.note", 0));
    MacNative.removexattr(file, "com.example.note", 0);
    System.out.println("after removexattr: " + Arrays.toString(MacNative.listxattr(file, 0)));

    MacNative.chflags(file, MacNative.UF_NODUMP);
    System.out.println("rdflags with UF_NODUMP: " + MacNative.rdflags(file));
    // Passing 0 clears the UF_NODUMP flag set above, so the file is left without it.
    MacNative.chflags(file, 0);
    System.out.println("rdflags cleared: " + MacNative.rdflags(file));
    System.out.println("inode: " + MacNative.readInodeNumber(file.getPath(), true));

    System.out.println("pid: " + MacNative.getpid() + ", ppid: " + MacNative.getppid());
    System.out.println("kextstat " + bundleId + ": " + MacNative.kextstat(bundleId));
    System.out.println("appleInterfaceStyle: " + MacNative.appleInterfaceStyle()
        + ", isDarkMode: " + MacNative.isDarkMode());
    System.out.println("csrCheck(CSR_ALLOW_UNTRUSTED_KEXTS): "
        + MacNative.csrCheck(MacNative.CSR_ALLOW_UNTRUSTED_KEXTS));

    Runnable runnable = () -> System.out.println("run through objc_msgSend");
    // try-with-resources closes the selector when the block ends, even if the call throws.
    try (ObjcSelector selector = MacNative.runnableToSelector(runnable)) {
      MacNative.objcSelectorTest(selector);
    }
  }
}
