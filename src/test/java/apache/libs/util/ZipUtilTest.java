/*
 * Builds a small zip with a file, a folder entry and a file inside that folder, and checks that
 * ZipUtil.unpack extracts both files into the zip's own folder and returns false for an archive
 * that does not exist.
 */
package apache.libs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void unpackWritesFilesAndFoldersBesideTheZip() throws Exception {
    String path = folder.getRoot() + "/";
    // The try block closes the stream, writing the zip's central directory before unpack reads it.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path + "site.zip"))) {
      zip.putNextEntry(new ZipEntry("index.html"));
      zip.write("home".getBytes());
      zip.putNextEntry(new ZipEntry("css/"));
      zip.putNextEntry(new ZipEntry("css/style.css"));
      zip.write("body {}".getBytes());
    }
    assertTrue(ZipUtil.unpack(path, "site.zip"));
    assertArrayEquals("home".getBytes(), Files.readAllBytes(new File(path, "index.html").toPath()));
    assertArrayEquals("body {}".getBytes(), Files.readAllBytes(new File(path, "css/style.css").toPath()));

    assertFalse(ZipUtil.unpack(path, "missing.zip"));
  }
}
