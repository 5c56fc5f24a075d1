/*
 * Describes a file for listings in two forms. One is a serializable bean with name, absolute path,
 * byte length and isFile; the other is a string map that toMap builds for each entry of an array.
 * The bean constructor reads all four values from the file once, so later changes to the file are
 * not reflected.
 */
package de.landevex.apps.jira.logViewer.log;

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

    public FileInfo(File file) {
        this.name = file.getName();
        this.absolutePath = file.getAbsolutePath();
        this.length = file.length();
        this.isFile = file.isFile();
    }

    public static Map<String, String> toMap(File file) {
        Map<String, String> retVal = new HashMap<String, String>() {{
            put("name", file.getName());
            put("absolutePath", file.getAbsolutePath());
            // Size in whole megabytes by integer division; e.g. 5,500,000 bytes gives 5.
            // Directories report 0 here, unlike the bean's raw byte length.
            put("length", String.valueOf(file.isFile() ? file.length() / 1024 / 1024 : 0));
            put("isFile", Boolean.toString(file.isFile()));
            put("key2", "value2");
        }};
        return retVal;
    }

    public static List<Map<String, String>> toFileInfos(File[] files) {
        // A null array, as File.listFiles returns when listing fails, gives null rather than an
        // empty list.
        if (files == null) {
            return null;
        }
        List<Map<String, String>> retVal = Arrays.stream(files).map(file -> FileInfo.toMap(file)).collect(Collectors.toList());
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
