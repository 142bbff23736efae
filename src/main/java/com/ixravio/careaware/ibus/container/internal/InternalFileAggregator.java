package com.ixravio.careaware.ibus.container.internal;

import com.ixravio.careaware.ibus.container.ContainerUtils;
import com.ixravio.careaware.ibus.container.FileDownloadInfo;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Internal class that handles zipping files that are requested to be downloaded.
 *
 */
@DefaultBinding(InternalFileAggregator.class)
public class InternalFileAggregator
{
    private static final I18N I18N = I18NFactory.createI18N(InternalFileAggregator.class);

    /**
     * Lists all the files whose name contains a container or service name, found in the directory given by the
     * property 'com.ixravio.edc.logging.filelocationdirectory'
     * 
     * @param containerName Container or service name to filter file names by
     * @return the list of files that contain the given container or service name
     */
    public List<FileDownloadInfo> listFileDownloadInfo(String containerName)
    {
        List<FileDownloadInfo> downloadList = new ArrayList<>();
        // With the property unset the path is empty. listFiles returns null for a path that is not
        // a readable directory, which yields an empty list.
        File[] found = new File(System.getProperty("com.ixravio.edc.logging.filelocationdirectory", "")).listFiles();
        containerName = ContainerUtils.getBaseContainerName(containerName);
        if (found != null)
        {
            for (File file : found)
            {
                // Matching is by substring, so base name "c1" also matches a file named "c10.log".
                if (file.getName().contains(containerName))
                {
                    downloadList.add(new FileDownloadInfo(file));
                }
            }
        }
        return downloadList;
    }

    /**
     * Downloads a .zip file containing all the selected files the user wanted to download
     * 
     * @param containerName - the name of the container
     * @param filesToDownload - the files selected to download
     * @return the .zip file containing the requested files, or null if no files were given
     */
    public FileDownloadInfo downloadLogsZip(String containerName, List<FileDownloadInfo> filesToDownload)
    {
        // A null or empty selection returns null and creates no zip.
        if(filesToDownload == null || filesToDownload.isEmpty())
        {
            return null;
        }
        List<String> realFilePaths = new ArrayList<>();
        // Only locations currently listed for this container are accepted. Each requested location
        // must equal one of them exactly as a string, or the whole request is rejected before
        // anything is written.
        for (FileDownloadInfo info : listFileDownloadInfo(containerName))
        {
            realFilePaths.add(info.getFileLocation());
        }
        for (FileDownloadInfo fdi : filesToDownload)
        {
            // check that none of the files to download are faked so they open as a security threat
            if (!realFilePaths.contains(fdi.getFileLocation()))
            {
                throw new IllegalArgumentException(I18N.translate("error.downloadSecurity",
                    "The requested files contains {0}, which no longer exists or does not belong to this container",
                    fdi.getFileLocation()));
            }
        }
        Date currentDate = new Date();
        // The pattern gives 14 digits of date and time, a dash, then 3 millisecond digits, so zips
        // from the same container made in different milliseconds get distinct names.
        String formattedDate = new SimpleDateFormat("yyyyMMddHHmmss-SSS").format(currentDate);
        // The name is "<base name>_LOGS_<timestamp>.zip" in java.io.tmpdir, which is where the
        // download channel and deleteFile look.
        File zippedLogs = new File(System.getProperty("java.io.tmpdir", ""),
            containerName + "_LOGS_" + formattedDate + ".zip");
        // zipToDisk logs I/O errors and rethrows them unchecked, so no info is returned if
        // zipping failed part way.
        zipToDisk(filesToDownload, zippedLogs.getAbsolutePath());
        // Any zip not removed through deleteFile is removed when the JVM exits.
        zippedLogs.deleteOnExit();
        return new FileDownloadInfo(zippedLogs);
    }

    /**
     * Deletes the file from the system so that the .zip isn't saved permanently. A .zip is created each time files
     * are zipped, so this method is used to remove old .zip files. The files used in the zip are not deleted.
     * 
     * @param fileToClean - the FileDownloadInfo associated with the file to delete
     * @return true - if the file was deleted successfully
     * @return false - if the fileToClean is null or when the file wasn't deleted successfully
     */
    public boolean deleteFile(FileDownloadInfo fileToClean)
    {
        if (fileToClean == null)
        {
            return false;
        }
        File file = new File(fileToClean.getFileLocation());
        // Only a .zip sitting directly in java.io.tmpdir is deleted. The source log files are
        // never touched.
        return isZipInTempDir(file) && file.delete();
    }

    private static boolean isZipInTempDir(File file)
    {
        try
        {
            // Comparing canonical paths resolves "..", "." and links, so a path only counts if it
            // actually resolves to a direct child of the temp directory.
            File expected = new File(System.getProperty("java.io.tmpdir", ""), file.getName());
            return file.getName().endsWith(".zip")
                && file.getCanonicalFile().equals(expected.getCanonicalFile());
        }
        catch (IOException e)
        {
            // If either path cannot be canonicalized, the file is treated as not deletable.
            return false;
        }
    }

    /**
     * Takes a list of FileDownloadInfo and writes each of the files to a .zip on disk
     * 
     * @param fileInfoList - the list of files to be zip downloaded
     * @param outputPath - the path the downloaded zip will be written to
     */
    static void zipToDisk(List<FileDownloadInfo> fileInfoList, String outputPath)
    {
        // One 1 KB buffer is reused for every file copied into the zip.
        byte[] buffer = new byte[1024];
        try
        {
            FileOutputStream fos = new FileOutputStream(outputPath);
            ZipOutputStream zos = new ZipOutputStream(fos);
            try
            {
                for (FileDownloadInfo file : fileInfoList)
                {
                    // The entry name is the bare file name. Two selected files with the same name
                    // cause a duplicate-entry ZipException, which is logged and rethrown by the catch below.
                    ZipEntry ze = new ZipEntry(file.getFileName());
                    // putNextEntry closes the previous entry, so only the last entry needs an
                    // explicit closeEntry after the loop.
                    zos.putNextEntry(ze);
                    FileInputStream in =
                        new FileInputStream(file.getFileLocation());
                    try
                    {
                        int len;
                        while ((len = in.read(buffer)) > 0)
                        {
                            zos.write(buffer, 0, len);
                        }

                    }
                    finally
                    {
                        in.close();
                    }
                }
                zos.closeEntry();
                zos.close();
            }
            finally
            {
                // Runs on success and failure alike so both streams are released even when a copy
                // throws.
                IBusUtils.close(fos, zos);
            }
        }
        catch (IOException ex)
        {
            I18N.error("log.InternalZipUtility", "An error occurred while zipping the desired files", ex);
            new File(outputPath).delete();
            throw new UncheckedIOException(ex);
        }
    }
}
