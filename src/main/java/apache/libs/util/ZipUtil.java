/*
 * Extracts every entry of the zip archive at path + zip_name into path. Directory entries are
 * created with mkdirs, and file entries are written over any existing file. Because names are
 * concatenated, path must end with a separator. Returns false after the first I/O error, leaving
 * already extracted files in place, and true otherwise.
 */
package apache.libs.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil
{
    public ZipUtil()
    {

    }

    public static boolean unpack(String path, String zip_name)
    {
        try
        {
            InputStream is;
            ZipInputStream zis;
            {
                String filename;
                is = new FileInputStream(path + zip_name);
                zis = new ZipInputStream(new BufferedInputStream(is));
                ZipEntry ze;
                byte[] buffer = new byte[1024];
                int count;

                try
                {
                    while ((ze = zis.getNextEntry()) != null)
                    {
                        filename = ze.getName();

                        // Need to create directories if not exists, or
                        // it will generate an Exception...
                        if (ze.isDirectory())
                        {
                            File fmd = new File(path + filename);
                            fmd.mkdirs();
                            continue;
                        }

                        // A file's parent directory must already exist, for example from an
                        // earlier directory entry. Otherwise this throws a FileNotFoundException,
                        // which is an IOException, and the method returns false.
                        FileOutputStream fout = new FileOutputStream(path + filename);

                        try
                        {
                            // On a ZipInputStream, read() returns -1 at the end of the current
                            // entry, not at the end of the archive.
                            while ((count = zis.read(buffer)) != -1)
                            {
                                fout.write(buffer, 0, count);
                            }
                        } finally
                        {
                            fout.close();
                        }
                        zis.closeEntry();
                    }
                } finally
                {
                    // Closing the ZipInputStream also closes the buffered and file streams it
                    // wraps.
                    zis.close();
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
