/*
 * Keeps outgoing bus messages on disk until they are taken back out, one serialized file per
 * message under a folder built from the persistence path, the configured location and the escaped
 * environment. persistMessage writes a .tmp file and renames it to .msg, so a listing of .msg
 * files never includes a half-written message. removeMessages reads the oldest files first;
 * outside a transaction it deletes them at once, inside one it hides them in the shared taken set
 * until the enlisted Removal commits, deleting them, or rolls back, making them visible again.
 */
package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.data.transaction.DataTransaction;
import com.ixravio.careaware.ibus.data.transaction.annotation.TransactionCommit;
import com.ixravio.careaware.ibus.data.transaction.annotation.TransactionRollback;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

/**
 * The {@link PersistedMessageStore} given by {@link PersistedMessageStoreLoader}: one file per message in
 * {@code <ibus.connection.persist.path>/<persistedMessageStoreLocation>/<escaped env>}, named in arrival order,
 * so messages survive until forwarded. Messages removed inside a {@link DataTransaction} are deleted when it
 * commits and given back when it rolls back.
 */
public class FilePersistedMessageStore implements PersistedMessageStore {
    private static final I18N I18N = I18NFactory.createI18N(FilePersistedMessageStore.class);
    /**
     * Shared by every store in the JVM, so two messages persisted in the same millisecond still
     * get distinct, ordered names.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    @Environment
    private String env;
    @InjectValue("persistedMessageStoreLocation")
    private String location;
    /** Files handed out by a transaction that has not ended yet. */
    private final Set<File> taken = ConcurrentHashMap.newKeySet();

    private File dir() {
        return new File(ConnectionConfig.get(env).clientPersistence().getFilePath(),
                location + File.separator + EnvironmentDetails.fileEscape(env));
    }

    @Override
    public void persistMessage(IBusMessage message) throws IBusConnectionException {
        final File dir = dir();
        // Thirteen-digit zero-padded millis and a nine-digit sequence make name order equal
        // arrival order, e.g. 0000000001000-000000042 sorts before 0000000001001-000000001.
        final String name = String.format("%013d-%09d", System.currentTimeMillis(), SEQUENCE.incrementAndGet());
        final File temp = new File(dir, name + ".tmp");
        try {
            FileUtils.forceMkdir(dir);
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
                out.writeObject(new ArrayList<>(message.getChannels()));
                out.writeObject(new LinkedHashMap<>(message.getProperties()));
                out.writeObject(message.getBytes());
            }
            // The rename runs only after the stream is closed, so a .msg file is written in full.
            FileUtils.moveFile(temp, new File(dir, name + ".msg"));
        } catch (IOException e) {
            FileUtils.deleteQuietly(temp);
            throw new IBusConnectionException(I18N.translate("error.persist", "Unable to persist message in {0}", dir), e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized List<IBusMessage> removeMessages(int count) throws IBusConnectionException {
        final List<File> files = stored();
        // Takes at most count files from the front of the sorted list, e.g. count 5 with 3 stored
        // gives 3; count 0 or an empty folder gives an empty list.
        final List<File> removed = new ArrayList<>(files.subList(0, Math.min(count, files.size())));
        final List<IBusMessage> messages = new ArrayList<>(removed.size());
        for (File file : removed) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                final List<String> channels = (List<String>) in.readObject();
                final Map<String, String> properties = (Map<String, String>) in.readObject();
                final byte[] bytes = (byte[]) in.readObject();
                messages.add(new IBusMessage.Builder(channels) {
                }.payload(bytes, properties.get(IBusPayload.ENCODING)).addProperties(properties).build());
            } catch (IOException | ClassNotFoundException e) {
                // A file that fails to load aborts the whole call before any file is deleted or
                // marked taken, so the batch stays on disk.
                throw new IBusConnectionException(I18N.translate("error.load", "Unable to load message {0}", file), e);
            }
        }
        // Inside a transaction the files are hidden from stored() instead of deleted, so a
        // rollback can hand them back.
        if (DataTransaction.isTransacted()) {
            taken.addAll(removed);
            DataTransaction.enlist(new Removal(removed));
        } else {
            removed.forEach(FileUtils::deleteQuietly);
        }
        return messages;
    }

    @Override
    public int size() {
        return stored().size();
    }

    @Override
    public void cleanup() {
        // Removes the folder once it is empty
        dir().delete();
    }

    private List<File> stored() {
        // listFiles returns null when the folder does not exist yet, which counts as an empty
        // store.
        final File[] files = dir().listFiles((d, name) -> name.endsWith(".msg"));
        final List<File> stored = new ArrayList<>(files == null ? Arrays.asList() : Arrays.asList(files));
        // Leaves out files a pending transaction holds, so they are neither read again nor counted
        // by size.
        stored.removeAll(taken);
        stored.sort(null);
        return stored;
    }

    /** The messages one transaction removed. */
    private class Removal {
        private final Collection<File> files;

        Removal(Collection<File> files) {
            this.files = files;
        }

        @TransactionCommit
        void commit() {
            // Deletes before releasing from taken, so no other call can see a file as stored
            // between the two steps.
            files.forEach(FileUtils::deleteQuietly);
            taken.removeAll(files);
        }

        @TransactionRollback
        void rollback() {
            // Only releases the files; they stay on disk and are read again by the next
            // removeMessages.
            taken.removeAll(files);
        }
    }
}
