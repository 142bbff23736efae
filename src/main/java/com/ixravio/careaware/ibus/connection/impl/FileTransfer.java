package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.data.serialize.impl.RawBytesSerializer;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.util.Arrays;

/**
 * This is a file transfer utility implementation
 * It will send the file in blocks to the receiving system
 */
public abstract class FileTransfer {
    private static final I18N I18N = I18NFactory.createI18N(FileTransfer.class);
    protected final IBusReplyFactory factory;

    protected FileTransfer() {
        // Replies carry raw bytes, with no object serialization.
        this.factory = IBusReplyFactory.newFactory().serializer(RawBytesSerializer.INSTANCE);
    }

    /**
     * Starts the file transfer.
     * 
     * @param blockSize
     *     block size in bytes
     * @param sendFile
     *     file to transfer
     * @throws Exception
     *     if an error occurrs
     */
    public void performFileTransfer(int blockSize, final File sendFile)
            throws Exception {
        // canRead is false for a missing file too, so both cases give this error.
        if (!sendFile.canRead()) {
            throw new IBusConnectionException(
                I18N.translate("error.cantRead", "File={0} does not exist or can not be opened for read operations.",
                    sendFile.getPath()));
        }

        // Compute the hash
        final String md5Hash = InternalUtils.computeMD5Hash(sendFile);
        // The hash covers the whole file and is passed with every block, so the receiver can check
        // the reassembled file.
        I18N.trace("The sending file MD5 hash={0}", md5Hash);

        // A read-only wrapper takes a shared lock, held until every block is sent.
        try (FileWrapper fileWrapper = new FileWrapper(sendFile, true)) {
            final long fileLen = sendFile.length();
            // Example: a 2500-byte file with 1000-byte blocks gives 2 full blocks and 500 left
            // over, so 3 blocks. An empty file gives 0 blocks and nothing is sent. A block size of
            // 0 throws ArithmeticException.
            final int fullBlocks = (int)(fileLen / blockSize);
            final int leftOver = (int)(fileLen % blockSize);
            int totalBlocks = fullBlocks + ((leftOver > 0) ? 1 : 0);

            // One buffer is reused, and full blocks pass it directly, so sendFileBlock must not
            // keep the array after it returns.
            byte[] buffer = new byte[blockSize];
            byte[] payload;
            int readLen;

            I18N.trace("File={0} will be sent in {1} blocks.", sendFile.getPath(), totalBlocks);

            // Block numbers start at 1 and end at totalBlocks.
            for (int i = 1; i <= totalBlocks; i++) {
                // Decide how many bytes to read
                if (totalBlocks == 1) {
                    // Just take what the total says
                    readLen = (int)fileLen;
                } else if (i == totalBlocks && leftOver > 0) {
                    // This is the last block and there are leftovers
                    readLen = leftOver;
                } else {
                    // This is not the last block
                    readLen = blockSize;
                }

                // Read the bytes
                fileWrapper.getRandomAccessFile().read(buffer, 0, readLen);

                // Redefine the buffer to finalize the payload
                payload = (readLen == blockSize) ? buffer : Arrays.copyOf(buffer, readLen);
                // The block size is passed even for a shorter last block, so payload.length may be
                // smaller.
                sendFileBlock(payload, sendFile, blockSize, i, totalBlocks, md5Hash);
            }
        }
    }

    /**
     * Subclass to send each file block to the receiving system
     * 
     * @param payload
     *     raw bytes for a file
     * @param sendFile
     *     name of file
     * @param blockSize
     *     num bytes per block
     * @param blockNum
     *     index of block being sent
     * @param totalBlocks
     *     number of blocks in file
     * @param md5Hash
     *     md5 checksum
     * @throws Exception
     *     if an error occurrs
     */
    protected abstract void sendFileBlock(final byte[] payload, final File sendFile, final int blockSize,
                                          final int blockNum, final int totalBlocks, final String md5Hash)
            throws Exception;

}
