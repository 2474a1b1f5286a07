/*
 * Tests MacNative's wrappers by checking them against Java's own view of the same data:
 * ProcessHandle for process ids and the unix:ino attribute for inodes. Error cases are expected to
 * raise IOException. Before each test, the @Before method creates a fresh temp file under
 * target/test-files. The flag test finds the raw descriptor of an open stream through
 * /proc/self/fd, so the descriptor-based calls can be checked too.
 */
package net.norravio.macnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;

public class MacNativeTest {

  private File file;

  @Before
  public void createFile() throws IOException {
    Path dir = Files.createDirectories(Paths.get("target", "test-files"));
    file = Files.createTempFile(dir, "macnative", ".txt").toFile();
    file.deleteOnExit();
  }

  @Test
  public void processIds() {
    ProcessHandle self = ProcessHandle.current();
    assertEquals(self.pid(), MacNative.getpid());
    // parent().get() throws NoSuchElementException if the process has no parent handle.
    assertEquals(self.parent().get().pid(), MacNative.getppid());
  }

  @Test
  public void extendedAttributes() throws IOException {
    String path = file.getPath();
    MacNative.setxattr(path, "com.example.tag", "ab", MacNative.XATTR_CREATE);
    byte[] data = {0, 1, 2};
    MacNative.setxattr(file, "com.example.data", data, 0);

    assertArrayEquals("ab".getBytes("UTF-8"), MacNative.getxattr(path, "com.example.tag", 0));
    assertArrayEquals(data, MacNative.getxattr(file, "com.example.data", 0));
    assertEquals(3, MacNative.sizexattr(file, "com.example.data", 0));
    String[] names = MacNative.listxattr(file, 0);
    // Sorting makes the comparison independent of the order listxattr returns names in.
    Arrays.sort(names);
    assertArrayEquals(new String[] {"com.example.data", "com.example.tag"}, names);

    // XATTR_CREATE must fail because com.example.tag already exists.
    assertThrows(IOException.class,
        () -> MacNative.setxattr(path, "com.example.tag", "c", MacNative.XATTR_CREATE));
    // XATTR_REPLACE must fail because com.example.new does not exist yet.
    assertThrows(IOException.class,
        () -> MacNative.setxattr(path, "com.example.new", "c", MacNative.XATTR_REPLACE));

    MacNative.removexattr(file, "com.example.tag", 0);
    assertArrayEquals(new String[] {"com.example.data"}, MacNative.listxattr(path, 0));
    // Reading a removed name must fail rather than return an empty array.
    assertThrows(IOException.class, () -> MacNative.getxattr(path, "com.example.tag", 0));
  }

  @Test
  public void fileFlags() throws IOException {
    MacNative.chflags(file, MacNative.UF_NODUMP);
    assertEquals(MacNative.UF_NODUMP, MacNative.rdflags(file));
    MacNative.chflags(file, 0);
    assertEquals(0, MacNative.rdflags(file.getPath()));

    try (FileOutputStream out = new FileOutputStream(file)) {
      // The stream must stay open here, or no descriptor for the file would exist to find.
      int fd = descriptorOf(file.toPath());
      MacNative.fchflags(fd, MacNative.UF_NODUMP);
      assertEquals(MacNative.UF_NODUMP, MacNative.frdflags(fd));
      MacNative.fchflags(fd, 0);
      assertEquals(0, MacNative.frdflags(fd));
    }

    assertThrows(IOException.class, () -> MacNative.rdflags(new File(file.getPath() + ".missing")));
  }

  /**
   * Returns the first entry in /proc/self/fd whose link target equals the file's real path. If
   * several descriptors are open on the file, any one of them may be returned.
   */
  private static int descriptorOf(Path path) throws IOException {
    // The entries in /proc/self/fd point at absolute, resolved paths, while the temp file path is
    // relative to the working directory, so it must be resolved before comparing.
    Path real = path.toRealPath();
    for (File link : new File("/proc/self/fd").listFiles()) {
      if (real.toString().equals(Files.readSymbolicLink(link.toPath()).toString())) {
        return Integer.parseInt(link.getName());
      }
    }
    throw new IOException("no descriptor for " + path);
  }

  @Test
  public void inodeNumbers() throws IOException {
    Path target = file.toPath();
    Path link = Paths.get(file.getPath() + ".link");
    // The link name is derived from the temp file, so a leftover from an earlier run is removed
    // first.
    Files.deleteIfExists(link);
    // An absolute target is needed because a relative target is resolved from the link's own
    // directory. With a relative target, target/test-files/x would point to
    // target/test-files/target/test-files/x.
    Files.createSymbolicLink(link, target.toAbsolutePath());
    link.toFile().deleteOnExit();

    long inode = (Long) Files.getAttribute(target, "unix:ino");
    assertEquals(inode, MacNative.readInodeNumber(target.toString(), true));
    // With true the link is followed, so it reports the target's inode.
    assertEquals(inode, MacNative.readInodeNumber(link.toString(), true));
    long linkInode = (Long) Files.getAttribute(link, "unix:ino", LinkOption.NOFOLLOW_LINKS);
    assertNotEquals(inode, linkInode);
    // With false the link itself is examined, so its own distinct inode is expected.
    assertEquals(linkInode, MacNative.readInodeNumber(link.toString(), false));
  }

  @Test
  public void systemSettings() throws IOException {
    assertTrue(MacNative.kextstat("kernel"));
    assertFalse(MacNative.kextstat("com.example.unknown"));

    // AppleInterfaceStyle and CSR_ACTIVE_CONFIG are set in the pom's test configuration
    assertEquals("Dark", MacNative.appleInterfaceStyle());
    assertTrue(MacNative.isDarkMode());
    assertTrue(MacNative.csrCheck(MacNative.CSR_ALLOW_UNTRUSTED_KEXTS));
    assertFalse(MacNative.csrCheck(0x2));
  }

  @Test
  public void selectors() {
    AtomicInteger runs = new AtomicInteger();
    try (ObjcSelector selector = MacNative.runnableToSelector(runs::incrementAndGet)) {
      MacNative.objcSelectorTest(selector);
      assertEquals(1, runs.get());
      // The same selector can be invoked again, and each invocation runs the Runnable once more,
      // taking the count from 1 to 2.
      MacNative.objcSelectorTest(selector);
      assertEquals(2, runs.get());
    }
    // A null Runnable is rejected when the selector is created, not later when it is invoked.
    assertThrows(NullPointerException.class, () -> MacNative.runnableToSelector(null));
  }
}
