package com.ixravio.careaware.ibus.container;

import java.io.File;
import java.util.Comparator;

/**
 * Data bean describing a file available for download: its name, location, size in bytes and last modified time. The
 * bean is comparable.
 */
public class FileDownloadInfo implements Comparable<FileDownloadInfo> {
    private final String fileName;
    private final String fileLocation;
    private final long fileSizeInBytes;
    private final long fileLastModified;

    /**
     * Constructs the new instance of file download info
     * 
     * @param file
     *            the file
     */
    public FileDownloadInfo(File file) {
        // All four values are captured once, here. Later changes to the file on disk are not
        // reflected. Per java.io.File, a missing file gives a length and modified time of 0.
        this.fileName = file.getName();
        this.fileLocation = file.getPath();
        this.fileSizeInBytes = file.length();
        this.fileLastModified = file.lastModified();
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public long getFileSizeInBytes() {
        return fileSizeInBytes;
    }

    public long getFileLastModified() {
        return fileLastModified;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded into an int by XOR-ing its high and low halves, so both halves
        // affect the hash.
        result = prime * result + (int) (this.fileLastModified ^ (this.fileLastModified >>> 32));
        result = prime * result + this.fileLocation.hashCode();
        result = prime * result + (this.fileName.isEmpty() ? 0 : this.fileName.hashCode());
        result = prime * result + (int) (this.fileSizeInBytes ^ (this.fileSizeInBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // The exact class must match, so an instance of a subclass never equals a plain instance.
        if (this.getClass() != o.getClass()) {
            return false;
        }
        if (!this.fileName.equals(((FileDownloadInfo) o).fileName)) {
            return false;
        }
        if (!this.fileLocation.equals(((FileDownloadInfo) o).fileLocation)) {
            return false;
        }
        if (this.fileSizeInBytes != ((FileDownloadInfo) o).fileSizeInBytes) {
            return false;
        }
        if (this.fileLastModified != ((FileDownloadInfo) o).fileLastModified) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "FileDownloadInfo [fileName=" + this.fileName + ", fileLocation=" + this.fileLocation
                + ", fileSizeInBytes=" + this.fileSizeInBytes + ", fileLastModified=" + this.fileLastModified + "]";
    }

    @Override
    public int compareTo(FileDownloadInfo o) {
        // The natural order uses the file name only. Size and modified time do not affect it.
        return Comparators.NAME.compare(this, o);
    }

    /**
     * Comparators for file download info which sort files by some of the object's values
     */
    public static class Comparators {

        /**
         * Compare the files by name<br>
         * File 1 = abc.zip<br>
         * File 2 = bcd.zip<br>
         * This is the default comparator of file download info
         */
        public final static Comparator<FileDownloadInfo> NAME = new Comparator<FileDownloadInfo>() {
            @Override
            public int compare(FileDownloadInfo o1, FileDownloadInfo o2) {
                return o1.getFileName().compareTo(o2.getFileName());
            }
        };

        /** Compare the files by byte size */
        public final static Comparator<FileDownloadInfo> BYTE = new Comparator<FileDownloadInfo>() {
            @Override
            public int compare(FileDownloadInfo o1, FileDownloadInfo o2) {
                // Explicit comparisons are used instead of subtracting the sizes. Casting a long
                // difference to int can overflow and flip the sign.
                return o1.getFileSizeInBytes() < o2.getFileSizeInBytes()
                        ? -1
                        : (o1.getFileSizeInBytes() > o2.getFileSizeInBytes() ? 1 : 0);

            }
        };

        /** Compare the files by last modified time */
        public final static Comparator<FileDownloadInfo> DATE = new Comparator<FileDownloadInfo>() {
            @Override
            public int compare(FileDownloadInfo o1, FileDownloadInfo o2) {
                return o1.getFileLastModified() < o2.getFileLastModified()
                        ? -1
                        : (o1.getFileLastModified() > o2.getFileLastModified() ? 1 : 0);
            }
        };
    }
}
