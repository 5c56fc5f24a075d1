/*
 * Describes files either as a serializable bean copied from a File or as string maps built
 * straight from File objects. The bean constructor copies name, absolute path, byte length and
 * file flag at call time, while the static methods skip the bean and turn each File of an array
 * into a map, in array order.
 */
package de.landevex.apps.confluence.logViewer.log;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FileInfo implements Serializable {
    String name;
    String absolutePath;
    long length;
    boolean isFile;

    public FileInfo() {
    }

    public FileInfo(File f) {
        this.name = f.getName();
        this.absolutePath = f.getAbsolutePath();
        this.length = f.length();
        this.isFile = f.isFile();
    }


    /**
     * Each call builds a new map and reads the file system at that moment, so later changes to the
     * file are not reflected in it.
     */
    public static Map<String, String> toMap(File f) {
        Map<String, String> retVal = new HashMap<String, String>() {
            {
                put("name", f.getName());
                put("absolutePath", f.getAbsolutePath());
                // Length is in whole megabytes, truncated: 3,500,000 bytes / 1024 / 1024 gives 3,
                // and a directory reports 0.
                put("length", String.valueOf(f.isFile() ? f.length() / 1024 / 1024 : 0));
                put("isFile", Boolean.toString(f.isFile()));
                put("key2", "value2");
            }
        };
        return retVal;
    }

    public static List<Map<String, String>> toFileInfos(File[] files) {
        // A null array, as File.listFiles returns for a non-directory, yields null rather than an
        // empty list.
        if (files == null) {
            return null;
        }
        List<Map<String, String>> retVal = Arrays.stream(files)
                .map(FileInfo::toMap)
                .collect(Collectors.toList());

        return retVal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setFile(boolean file) {
        isFile = file;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "name='" + name + '\'' +
                ", absolutePath='" + absolutePath + '\'' +
                ", length=" + length +
                ", isFile=" + isFile +
                '}';
    }
}
