// Stand-in for the maker's bus directory client: an IBusDirectory whose store is the DirectoryStore kept by
// the LocalBroker at the environment's URL. Entry values travel Java-serialized.
package com.ixravio.careaware.ibus.connection.local;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.directory.IBusDirectory;
import com.ixravio.careaware.ibus.directory.IBusDirectoryException;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

public class LocalIBusDirectory extends IBusDirectory {
    private static final I18N I18N = I18NFactory.createI18N(LocalIBusDirectory.class);

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public LocalIBusDirectory(@Environment String environment) {
        super(environment, true);
    }

    /** In downtime while no broker of the environment answers. */
    @Override
    public synchronized boolean isInDowntime() {
        if (socket == null) {
            try {
                final Socket opened = LocalIBusConnection.open(ConnectionConfig.get(env));
                in = new DataInputStream(new BufferedInputStream(opened.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(opened.getOutputStream()));
                socket = opened;
            } catch (IBusConnectionException | IOException e) {
                I18N.trace("No directory for env={0}", e, env);
                return true;
            }
        }
        return false;
    }

    @PreDestroy
    synchronized void close() {
        IBusUtils.closeNoLog(socket);
        socket = null;
    }

    @Override
    protected boolean internalIsDir(String path) throws IBusDirectoryException {
        return (Boolean) call(DirectoryStore.IS_DIR, path, null, null);
    }

    @Override
    protected void internalCreateDir(String path) throws IBusDirectoryException {
        call(DirectoryStore.CREATE_DIR, path, null, null);
    }

    @Override
    protected void internalDeleteDir(String path) throws IBusDirectoryException {
        call(DirectoryStore.DELETE_DIR, path, null, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<String> internalListSubDirs(String path) throws IBusDirectoryException {
        return (List<String>) call(DirectoryStore.LIST_DIRS, path, null, null);
    }

    @Override
    protected boolean internalSetEntry(String path, String entry, Object value) throws IBusDirectoryException {
        return (Boolean) call(DirectoryStore.SET, path, entry, value);
    }

    @Override
    protected boolean internalDeleteEntry(String path, String entry) throws IBusDirectoryException {
        return (Boolean) call(DirectoryStore.DELETE, path, entry, null);
    }

    @Override
    protected Object internalGetEntry(String path, String entry) throws IBusDirectoryException {
        return fromBytes((byte[]) call(DirectoryStore.GET, path, entry, null));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Map<String, Object> internalListEntries(String path) throws IBusDirectoryException {
        final Map<String, Object> entries = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : ((Map<String, byte[]>) call(DirectoryStore.LIST, path, null, null))
                .entrySet()) {
            entries.put(entry.getKey(), fromBytes(entry.getValue()));
        }
        return entries;
    }

    private synchronized Object call(String op, String path, String entry, Object value) throws IBusDirectoryException {
        if (isInDowntime()) {
            throw new IBusDirectoryException(I18N.translate("error.notConnected",
                    "Bus Directory is not connected for env={0}", env));
        }
        try {
            final Frame frame = new Frame(Frame.DIRECTORY);
            frame.text = op;
            frame.channels = Arrays.asList(path, entry);
            if (value != null) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) {
                    objects.writeObject(value);
                }
                frame.bytes = bytes.toByteArray();
            }
            frame.write(out);
            return Frame.read(in).value;
        } catch (IOException e) {
            close();
            throw new IBusDirectoryException(I18N.translate("error.directory", "Directory {0} failed for path={1}", op,
                    path), e);
        }
    }

    private static Object fromBytes(byte[] bytes) throws IBusDirectoryException {
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return objects.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IBusDirectoryException(e);
        }
    }
}
