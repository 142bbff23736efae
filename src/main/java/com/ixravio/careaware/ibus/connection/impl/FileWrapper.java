package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * File Wrapper utility class.
 *
 */
public class FileWrapper implements Closeable {
    private static final I18N I18N = I18NFactory.createI18N(FileWrapper.class);

    /**
     * All fields stay null until init runs.
     */
    private File file;
    private RandomAccessFile randomAccessFile;
    private FileChannel fileChannel;
    private FileLock fileLock;

    /**
     * Creates an uninitialized wrapper; call {@link #init(File, boolean)} before use
     */
    public FileWrapper() {
    }

    /**
     * Public constructor to allow direct access to initialization
     * 
     * @param file
     *     {@link File} to initialize as a {@link FileWrapper}
     * @param readOnly
     *     {@link Boolean}
     * @throws IOException
     *     if an error occurrs
     * @throws IBusConnectionException
     *     if file lock fails to be acquired
     */
    public FileWrapper(File file, boolean readOnly) throws IOException, IBusConnectionException {
        init(file, readOnly);
    }

    /**
     * Initializes the file wrapper for a file
     * 
     * @param file
     *     {@link File} to initialize as a {@link FileWrapper}
     * @param readOnly
     *     {@link Boolean}
     * @throws IBusConnectionException
     *     if file lock fails to be acquired
     * @throws IOException
     *     if an error occurrs
     */
    public void init(final File file, final boolean readOnly) throws IBusConnectionException, IOException {
        // A wrapper is initialized once. A second init throws, even after close.
        if (this.file != null) {
            throw new IllegalStateException(I18N.translate("error.wrapperInitialized",
                "Cannot initialize wrapper for file={0}, already initialized for {1}", file, this.file));
        }

        // File info
        this.file = file;
        // Mode "rw" creates the file if it is missing. Mode "r" fails on a missing file.
        this.randomAccessFile = new RandomAccessFile(file, readOnly ? "r" : "rw");
        this.fileChannel = this.randomAccessFile.getChannel();

        // Set the file lock (shared for read only)
        this.fileLock = this.fileChannel.tryLock(0, readOnly ? file.length() : Long.MAX_VALUE, readOnly);
        // A null lock means another program holds an overlapping lock. A shared lock covers only
        // the current length; an exclusive lock covers every position.
        if (this.fileLock == null) {
            IBusUtils.closeNoLog(this.fileChannel, this.randomAccessFile);
            throw new IBusConnectionException(I18N.translate("error.fileLock", "Could not acquire file lock."));
        }
    }

    /**
     * Gets the internal {@link File} being wrapped
     * 
     * @return {@link File} or null
     */
    public File getFile() {
        return file;
    }

    /**
     * Gets the internal {@link RandomAccessFile} being wrapped
     * 
     * @return {@link RandomAccessFile} or null
     */
    public RandomAccessFile getRandomAccessFile() {
        return randomAccessFile;
    }

    /**
     * Closes and cleans up the connections
     */
    @Override
    public void close() {
        // The lock is released before its channel and file are closed.
        InternalUtils.releaseSilent(this.fileLock);
        IBusUtils.closeNoLog(this.fileChannel, this.randomAccessFile);
    }
}
