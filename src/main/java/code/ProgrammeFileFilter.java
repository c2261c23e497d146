package code;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the programme files that DownloadTask writes: "<title> [pid].mp4" or "<title> [pid].flv".
 */
public class ProgrammeFileFilter implements FileFilter
{
    public boolean accept(File file)
    {
        String name = file.getName();
        return file.isFile() && name.matches(".*\\[[^\\[\\]]+\\]\\.(mp4|flv)");
    }
}
