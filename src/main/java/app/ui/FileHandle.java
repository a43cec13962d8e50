package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import lib.Connector;

// FileHandle.java — wrapper around a FileConnection file/dir handle.
public final class FileHandle extends ConnectionBase {
  /**
   * Null means closed; every method below except isClosed, close and listRoots dereferences it and
   * fails on a handle built with the no-argument constructor or closed.
   */
  private FileConnection fc;

  /** create closed handle */
  public FileHandle() {
  }

  /** create handle */
  public FileHandle(String url, int mode) throws IOException {
    // The connection is opened only while fc is still null, which is always true inside a
    // constructor.
    if (isClosed()) fc = (FileConnection) Connector.open(url, mode);
  }

  public final boolean isClosed() {
    return fc == null;
  }

  public final String[] list() throws IOException {
    return toStringArray(fc.list());
  }

  public final boolean exists() {
    return fc.exists();
  }

  public final long fileSize() throws IOException {
    return fc.fileSize();
  }

  public final long directorySize() throws IOException {
    return fc.directorySize(true);
  }

  public final InputStream openInputStream() throws IOException {
    return fc.openInputStream();
  }

  public final OutputStream openOutputStream() throws IOException {
    return fc.openOutputStream();
  }

  /** open stream at offset */
  public final OutputStream openOutputAt(long offset) throws IOException {
    // The offset is passed through to the connection, which positions the stream there instead of
    // at the start of the file.
    return fc.openOutputStream(offset);
  }

  public final void close() throws IOException {
    // A closed handle forgets its connection, so isClosed reports true and a second close does
    // nothing, as with the connection itself.
    if (isClosed()) return;
    fc.close();
    fc = null;
  }

  public final void delete() throws IOException {
    fc.delete();
  }

  public final void create() throws IOException {
    fc.create();
  }

  public final boolean isDirectory() {
    return fc.isDirectory();
  }

  public final boolean canRead() {
    return fc.canRead();
  }

  public final boolean canWrite() {
    return fc.canWrite();
  }

  public final boolean isHidden() {
    return fc.isHidden();
  }

  public final long lastModified() {
    return fc.lastModified();
  }

  public final void rename(String newName) throws IOException {
    fc.rename(newName);
  }

  public final String[] listRoots() {
    // Reads the roots from the registry and never touches fc, so it also works on a closed handle.
    return toStringArray(FileSystemRegistry.listRoots());
  }

  public final long getAvailableSize() {
    return fc.availableSize();
  }
}
