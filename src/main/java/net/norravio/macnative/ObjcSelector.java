/*
 * Holds two native handles; close, usable in try-with-resources, passes id to MacNative.release.
 */
package net.norravio.macnative;

public final class ObjcSelector implements AutoCloseable {

  public final long id;

  public final long sel;

  public ObjcSelector(long id, long sel) {
    this.id = id;
    this.sel = sel;
  }

  @Override
  public void close() {
    MacNative.release(id);
  }
}
