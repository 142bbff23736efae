package com.ixravio.careaware.ibus.directory;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.impl.SerializerCache;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.data.serialize.DataSerializationException;
import com.ixravio.careaware.ibus.data.serialize.DataSerializer;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;

/**
 * A base abstract class for all directories.
 */
@SharedInstance("environment")
public abstract class IBusDirectory {
  /** The property for if bus directory local storage is enabled */
  public static final String LOCAL_STORE_ENABLED = "com.ixravio.edc.conn.busDirStoreEnabled";
  /** The property for the local store location */
  public static final String LOCAL_STORE_PATH = "com.ixravio.edc.conn.busDirStoreLoc";
  /** The property for the local store ttl in days */
  public static final String LOCAL_STORE_TTL = "com.ixravio.edc.conn.busDirStoreTTL";
  /** The property for the name of the implementation class to use when creating a bus directory instance */
  public static final String IMPL_CLASS = "ibus.directory.impl";
  /** The length of the purge sleep time */
  public static final String PURGE_DELAY = "ibus.directory.purge.delay";
  /** The property for whether local store files are resolved to absolute paths */
  public static final String USE_ABSOLUTE_PATHS = "ibus.directory.useRelativePaths";

  private static final I18N I18N = I18NFactory.createI18N(IBusDirectory.class);

  /** True is local directory store is enabled */
  protected boolean localStoreEnabled;
  /** The serializer to use for file contents */
  private DataSerializer serializer;
  /** The directory within which cached directories and files are stored */
  private File localStoreLocation;
  /** The ttl of local store entries/directories in millis */
  private long localStoreTTL;
  /** True if this directory supports local persistence */
  protected final boolean supportLocalStore;
  /** True if local store files are resolved to absolute paths */
  protected boolean useAbsolutePaths;
  /** The environment for this directory */
  protected final String env;

  /**
   * Flag for if the local purge should be run indefinitely or not. If false,
   * then purge will only run once.
   */
  private boolean runPurgeContinuously;

  /** The purger of stale local store entries */
  private final LocalStorePurge purgeThread = new LocalStorePurge();

  /**
   * Create the directory with the specified environment qualifier
   *
   * @param environment The environment to associate with this directory
   * @param supportLocalStore A flag set to true if this directory should support local persistence;
   *        if false, bus directory local store will be disabled.  (to turn local persistence on,
   *        {@link IBusDirectory#LOCAL_STORE_ENABLED} must also be set to true).
   */
  protected IBusDirectory(@Environment final String environment, final boolean supportLocalStore) {
    this.env = environment;
    this.supportLocalStore = supportLocalStore;
  }

  /** Start the purge thread and initialize the local store if enabled */
  @PostConstruct
  void initLocalStore() throws IOException {
    // Local storage needs both the subclass opting in through the constructor flag and
    // LOCAL_STORE_ENABLED set to true for this environment.
    if (supportLocalStore) {
      if (ConnectionConfig.get(env).advanced().get(LOCAL_STORE_ENABLED, false)) {
        // try the xml serializer, then XStream; if neither loads, the local store stays disabled
        try {
          serializer = SerializerCache.getSerializer("ENCODING_XML");
        } catch (DataSerializationException e) {
          try {
            serializer = SerializerCache.getSerializer("XStream131");
          } catch (DataSerializationException e2) {
            I18N.error("error.loadSerializer",
                "Cannot load XStream serializer. Bus directory local store will be disabled.", e2);
          }
        }

        // Read only when local storage is requested. Otherwise it stays false and the store
        // location below is used as built.
        useAbsolutePaths = ConnectionConfig.get(env).advanced().get(USE_ABSOLUTE_PATHS, false);
      }
    }
    // This is the single switch for every local-store read, write and purge. It is true only when
    // a serializer actually loaded, so a failed load turns the store off instead of failing
    // construction.
    localStoreEnabled = serializer != null;

    // The location is computed even when the store is disabled. With the default "." the store
    // sits at ./BusDirStore/<escaped env>, relative to the working directory unless absolute paths
    // are on.
    final String rootLoc = ConnectionConfig.get(env).advanced().get(IBusDirectory.LOCAL_STORE_PATH, ".");
    localStoreLocation = getAbsoluteFile(new File(rootLoc, "BusDirStore" + File.separator + EnvironmentDetails.fileEscape(env)));

    // create directory if not exist
    if (localStoreEnabled) {
      // Creating the directory fails with IOException if the path exists as a regular file or
      // cannot be created. That propagates out of initialization.
      FileUtils.forceMkdir(localStoreLocation);
    }

    // The TTL is configured in days and may be fractional. For example, 7 gives 604,800,000 ms,
    // 0.5 gives 43,200,000 ms, and -1 gives 86,400,000 ms with continuous purging. The cast drops
    // any fractional millisecond.
    final long ttl = (long) (ConnectionConfig.get(env).advanced().get(IBusDirectory.LOCAL_STORE_TTL, 7D) * TimeUnit.DAYS.toMillis(1L));

    // a negative TTL means purge continuously; otherwise run once at process startup
    if (ttl < 0) {
      localStoreTTL = -ttl;
      runPurgeContinuously = true;
    } else {
      localStoreTTL = ttl;
      runPurgeContinuously = false;
    }

    // only run the purger if TTL isn't 0ms (since we won't write anyway)
    if (localStoreEnabled && localStoreTTL != 0) {
      I18N.log("log.cacheOn", "BusDirectory local store is enabled for env={0}", env);
      purgeThread.start();
    }
  }

  /** Stop the purge thread */
  @PreDestroy
  void stopPurge() {
    // Safe to call when the purger was never started. It only clears the flag and wakes any
    // waiter.
    purgeThread.stop();
  }

  /**
   * Get the environment this Bus Directory works with.
   *
   * @return the environment
   */
  public String getEnvironment() {
    return this.env;
  }

  /**
   * Does this directory currently is in offline mode?
   *
   * @return true if the directory is in offline mode, false otherwise
   */
  public abstract boolean isInDowntime();

  /**
   * Check if the specified path is a directory.
   *
   * @param path the path to the directory
   * @return true if the path exists and is a directory, false otherwise
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  public boolean isDirectory(final String path) throws IBusDirectoryException {
    // A null path is treated as "", the store root for the current tenant. In downtime only the
    // local copy is consulted.
    if (isInDowntime()) {
      return localIsDir(path == null ? "" : path);
    } else {
      final boolean retVal = internalIsDir(path == null ? "" : path);
      // Write-through happens only for positive answers. A remote "not a directory" never removes
      // a local copy.
      if (localStoreEnabled && retVal) {
        localWriteDirs(path == null ? "" : path, null);
      }
      return retVal;
    }
  }

  /**
   * Check if the specified path is a directory.
   *
   * @param path the path to the directory
   * @return true if the path exists and is a directory, false otherwise
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  protected abstract boolean internalIsDir(final String path) throws IBusDirectoryException;

  /**
   * Check if the specified path is a directory, via local store.
   *
   * @param path
   *          the path to the directory
   * @return true if the path exists and is a directory, false otherwise
   */
  protected final boolean localIsDir(final String path) {
    // Checks for a directory under the tenant's store root.
    return new File(getLocalStoreLocation(), path).isDirectory();
  }

  /**
   * Create the directory path.
   *
   * @param path the path to create
   * @return true if the path was created false if the path already exists
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  public boolean createDirectory(final String path) throws IBusDirectoryException {
    // An empty path is rejected before the connection check, so it returns false even in downtime.
    if (path == null || path.isEmpty()) {
      return false;
    } else {
      // Writes are refused while offline, so the local store never holds changes the remote
      // directory has not accepted.
      validateWriteConnection();
      if (isDirectory(path)) {
        return false;
      } else {
        internalCreateDir(path);
        if (localStoreEnabled) {
          localWriteDirs(path, null);
        }
        return true;
      }
    }
  }

  /**
   * Create the directory path.
   *
   * @param path the path to create
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  protected abstract void internalCreateDir(final String path) throws IBusDirectoryException;

  /**
   * Delete the directory path.
   *
   * @param path the path to delete
   * @return true if the path was deleted false if the path doesn't exist
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  public boolean deleteDirectory(final String path) throws IBusDirectoryException {
    // Blank, "/" and "\" are refused because each would remove the root. The trimmed forms are
    // checked, so " / " is refused too.
    if (path == null || path.trim().isEmpty() || path.trim().equals("/") || path.trim().equals("\\")) {
      throw new IBusDirectoryException(I18N.translate("error.pathNameEmpty", "Cannot delete root path"));
    } else {
      validateWriteConnection();
      if (!isDirectory(path)) {
        return false;
      } else {
        internalDeleteDir(path);
        if (localStoreEnabled) {
          // The whole local subtree goes, entries included. Any failure is ignored, so the local
          // store may still hold it.
          FileUtils.deleteQuietly(new File(getLocalStoreLocation(), path));
        }
        return true;
      }
    }
  }

  /**
   * Delete the directory path.
   *
   * @param path the path to delete
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  protected abstract void internalDeleteDir(final String path) throws IBusDirectoryException;

  /**
   * List the sub-directory names drectly under the path
   *
   * @param path the path to list its directories
   * @return a list of the subpaths or subdirectories
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  public List<String> listSubDirectories(final String path) throws IBusDirectoryException {
    if (isInDowntime()) {
      return localListSubDirs(path == null ? "" : path);
    } else {
      final List<String> retVal = internalListSubDirs(path == null ? "" : path);
      // This sorts in place, so internalListSubDirs must return a mutable list. An immutable list
      // makes Collections.sort throw UnsupportedOperationException.
      Collections.sort(retVal, String.CASE_INSENSITIVE_ORDER);
      if (localStoreEnabled) {
        localWriteDirs(path == null ? "" : path, retVal);
      }
      return retVal;
    }
  }

  /**
   * List the sub-directory names directly under the path
   *
   * @param path the path to list its directories
   * @return a list of the subpaths or subdirectories
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  protected abstract List<String> internalListSubDirs(final String path) throws IBusDirectoryException;

  /**
   * List the sub-directory names directly under the path via local store
   *
   * @param path
   *          the path to list its directories
   * @return a list of the subpaths or subdirectories
   */
  protected final List<String> localListSubDirs(final String path) {
    // Order follows File.listFiles, which is unspecified. Offline results are therefore not sorted
    // like online ones.
    final List<String> retVal = new ArrayList<>();
    final File dir = new File(getLocalStoreLocation(), path);
    if (dir.isDirectory()) {
      final File[] files = dir.listFiles();
      // listFiles returns null on an I/O error. That case yields an empty list.
      if (files != null) {
        for (final File file : files) {
          if (file.isDirectory()) {
            retVal.add(file.getName());
          }
        }
      }
    }
    return retVal;
  }

  /**
   * Update the local store with the results of a remote call
   *
   * @param parent
   *          the parent directory path
   * @param subDirs
   *          the sub directory names. Or null to only write parent
   */
  private void localWriteDirs(final String parent, final List<String> subDirs) {
    try {
      final File rootDir = new File(getLocalStoreLocation(), parent);
      FileUtils.forceMkdir(rootDir);
      if (subDirs == null) {
        return;
      }
      for (final String subDir : subDirs) {
        final File dir = new File(rootDir, subDir);
        if (!dir.exists()) {
          FileUtils.forceMkdir(dir);
        }
      }
    } catch (Exception e) {
      I18N.error("error.writeDirs", "Error creating local store directories", e);
    }
  }

  /**
   * Set an entry value for the given path.
   *
   * @param path the path to set the entry at
   * @param entry the name of the entry to set
   * @param value the value to set at the entry
   * @return true if the entry was set, false otherwise
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  public boolean setEntry(final String path, final String entry, final Object value) throws IBusDirectoryException {
    validateWriteConnection();
    // The call returns false only when internalSetEntry does. Without a thrown exception the local
    // copy is written whatever that result.
    final boolean retVal = internalSetEntry(path == null ? "" : path, entry, value);
    if (localStoreEnabled) {
      localWriteEntries(path == null ? "" : path, Collections.singletonMap(entry, value));
    }
    return retVal;
  }

  /**
   * Set an entry value for the given path.
   *
   * @param path the path to set the entry at
   * @param entry the name of the entry to set
   * @param value the value to set at the entry
   * @return true if the entry was set, false otherwise
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  protected abstract boolean internalSetEntry(final String path, final String entry, final Object value)
      throws IBusDirectoryException;

  /**
   * Delete an entry for the given path.
   *
   * @param path  the path to delete from, may be an empty string
   * @param entry the name of the entry to delete
   * @return true if the file was deleted, false otherwise
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  public boolean deleteEntry(final String path, final String entry) throws IBusDirectoryException {
    validateWriteConnection();
    final boolean retVal = internalDeleteEntry(path == null ? "" : path, entry);
    if (localStoreEnabled) {
      // Local removal happens after the remote delete, whatever its result. Failures are ignored.
      FileUtils.deleteQuietly(new File(new File(getLocalStoreLocation(), path == null ? "" : path), entry));
    }
    return retVal;
  }

  /**
   * Delete an entry for the given path.
   *
   * @param path  the path to delete from
   * @param entry the name of the entry to delete
   * @return true if the file was deleted, false otherwise
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  protected abstract boolean internalDeleteEntry(final String path, final String entry) throws IBusDirectoryException;

  /**
   * Get an entry value for the specified path.
   *
   * @param path the path to get the entry at
   * @param entry the name of the entry to get
   * @return the value of the entry or null if none exists
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   *           when an exception occurs accessing the file system
   */
  public Object getEntry(final String path, final String entry) throws IBusDirectoryException {
    if (isInDowntime()) {
      return localGetEntry(path == null ? "" : path, entry);
    } else {
      final Object retVal = internalGetEntry(path == null ? "" : path, entry);
      if (localStoreEnabled) {
        // A null remote value is cached as well. The write path stores an empty file when the
        // serializer returns null.
        localWriteEntries(path == null ? "" : path, Collections.singletonMap(entry, retVal));
      }
      return retVal;
    }
  }

  /**
   * Get an entry value for the specified path.
   *
   * @param path the path to get the entry at
   * @param entry the name of the entry to get
   * @return the value of the entry or null if none exists
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  protected abstract Object internalGetEntry(final String path, final String entry) throws IBusDirectoryException;

  /**
   * Get an entry value for the specified path via local store
   *
   * @param path
   *          the path to get the entry at
   * @param entry
   *          the name of the entry to get
   * @return the value of the entry or null if none exists
   * @throws IBusDirectoryException
   *           when an exception occurs accessing the file system
   */
  protected final Object localGetEntry(final String path, final String entry) throws IBusDirectoryException {
    try {
      final File dir = new File(getLocalStoreLocation(), path);
      if (dir.isDirectory()) {
        final File[] files = dir.listFiles();
        if (files != null) {
          for (final File file : files) {
            // Entries are matched by exact file name, so the entry name must be a valid single
            // file name.
            if (file.isFile() && file.getName().equals(entry)) {
              // Touching resets the modification time, so TTL counts from the last offline read
              // rather than from the last remote write.
              FileUtils.touch(file); // for time-to-live
              return serializer.deserialize(FileUtils.readFileToByteArray(file));
            }
          }
        }
      }
      return null;
    } catch (Exception e) {
      throw new IBusDirectoryException(
          I18N.translate("error.getEntry", "Error getting entry={0} from local store for path={1}", entry, path),
          e);
    }
  }

  /**
   * List the entries and their values for the given path.
   *
   * @param path the path to get its entries
   * @return the entries and their values under the path
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   *           when an exception occurs accessing the file system
   */
  public Map<String, Object> listEntries(final String path) throws IBusDirectoryException {
    if (isInDowntime()) {
      return localListEntries(path == null ? "" : path);
    } else {
      final Map<String, Object> retVal = internalListEntries(path == null ? "" : path);
      // write response to local store if enabled
      if (localStoreEnabled) {
        localWriteEntries(path == null ? "" : path, retVal);
      }
      return retVal;
    }
  }

  /**
   * List the entries and their values for the given path.
   *
   * @param path the path to get its entries
   * @return the entries and their values under the path
   * @throws IBusDirectoryException when an exception occurs in an
   *           internal access
   */
  protected abstract Map<String, Object> internalListEntries(final String path) throws IBusDirectoryException;

  /**
   * List the entries and their values for the given path via local store
   *
   * @param path
   *          the path to get its entries
   * @return the entries and their values under the path
   * @throws IBusDirectoryException
   *           when an exception occurs accessing the file system
   */
  protected final Map<String, Object> localListEntries(final String path) throws IBusDirectoryException {
    final Map<String, Object> retVal = new HashMap<>();
    try {
      final File dir = new File(getLocalStoreLocation(), path);
      if (dir.isDirectory()) {
        final File[] files = dir.listFiles();
        if (files != null) {
          for (final File file : files) {
            // ".ts" files are excluded here, and the purger deletes any it finds.
            if (file.isFile() && !file.getName().endsWith(".ts")) {
              FileUtils.touch(file); // for time-to-live
              retVal.put(file.getName(), serializer.deserialize(FileUtils.readFileToByteArray(file)));
            }
          }
        }
      }
      return retVal;
    } catch (Exception e) {
      throw new IBusDirectoryException(
          I18N.translate("error.listEntries", "Error listing local store entries for path={0}", path), e);
    }
  }

  /**
   * Update the local store with the results of a remote call
   *
   * @param path
   *          the path containing the entries to write
   * @param entries
   *          the entries to write
   */
  private void localWriteEntries(final String path, final Map<String, Object> entries) {
    // Each entry name becomes a file name under the path's directory. Existing files are
    // overwritten.
    try {
      final File rootDir = new File(getLocalStoreLocation(), path);
      FileUtils.forceMkdir(rootDir);
      for (final Map.Entry<String, Object> entry : entries.entrySet()) {
        // A per-entry try lets one bad value be skipped without losing the rest. The outer catch
        // covers directory creation.
        try {
          final File entryFile = new File(rootDir, entry.getKey());
          if (!entryFile.exists()) {
            entryFile.createNewFile();
          }
          final byte[] bytes = serializer.serialize(entry.getValue());
          FileUtils.writeByteArrayToFile(entryFile, bytes == null ? new byte[0] : bytes);
        } catch (Exception e) {
          I18N.error("error.writeEntry", "Error writing entry={0} on path={1} to local store", e, entry.getKey(), path);
        }
      }
    } catch (Exception e) {
      I18N.error("error.writeEntries", "Error writing entries on path={0} to local store", e, path);
    }
  }

  /**
   * Check if currently connected, if not it throws an IBusDirectoryException.
   *
   * @throws IBusDirectoryException when not connected
   */
  private void validateWriteConnection() throws IBusDirectoryException {
    // This is the guard every write path calls first. It throws before any remote or local change.
    if (isInDowntime()) {
      throw new IBusDirectoryException(I18N.translate("error.notConnected", "Bus Directory is not connected for env={0}", env));
    }
  }

  /**
   * Returns the local store location for the current tenant context (if any).
   *
   * @return the local store location for the current tenant context (if any).
   */
  private File getLocalStoreLocation() {
    // Each tenant gets its own subdirectory under the environment's store, so tenants never read
    // each other's entries. The purger starts at the shared root and covers all of them.
    return TenantContext.getKey() == null ? localStoreLocation : getAbsoluteFile(new File(localStoreLocation, TenantContext.getKey()));
  }

  /**
   * Returns the appropriate file representation path for this directory based on the configuration of the
   * use absolute path flag.
   *
   * @param file The file to convert. Must not be null
   * @return the appropriate file representation path for this directory based on the configuration of the
   *   use absolute path flag.
   */
  private File getAbsoluteFile(final File file) {
    return useAbsolutePaths ? file.getAbsoluteFile() : file;
  }

  /** purge the local store cache based on TTL, by default waits 30 min before a run */
  private class LocalStorePurge implements Runnable {
    /**
     * Volatile because stop() writes the flag from another thread while run() reads it outside the
     * lock.
     */
    private volatile boolean keepRunning;

    @Override
    public void run() {
      // The run exits at once if the store is off.
      if (!localStoreEnabled) {
        return;
      }

      // The first pass waits PURGE_DELAY, 30 minutes (1,800,000 ms) by default, so a one-shot
      // purge also runs after this delay rather than at startup.
      long sleepTime = ConnectionConfig.get(env).advanced().get(IBusDirectory.PURGE_DELAY,
          TimeUnit.MINUTES.toMillis(30L));

      while (keepRunning) {
        try {
          // The flag is rechecked under the same monitor stop() uses. A stop arriving before the
          // wait therefore skips it, and one arriving during the wait wakes it through notifyAll.
          synchronized (this) {
            if (keepRunning) {
              wait(sleepTime);
            }
          }
          if (!keepRunning) {
            return;
          }
          I18N.trace("Running IBusDirectory LocalStorePurge");
          // The cutoff is now minus the TTL. With a 7-day TTL, any file not modified or read in
          // the last 7 days is deleted. The returned value becomes the next wait.
          sleepTime = checkDirectoryForStale(localStoreLocation, System.currentTimeMillis() - localStoreTTL);
          // never sleep less than one minute between runs
          if (sleepTime < 60000L) {
            sleepTime = 60000L;
          }
        } catch (Exception e) {
          // Any exception ends the purger for good. It is not restarted.
          keepRunning = false;
          I18N.error("error.purge", "Error occurred in bus directory purge thread", e);
        } finally {
          // In one-shot mode the loop ends after the first pass or the first exception.
          if (!runPurgeContinuously) {
            keepRunning = false;
          }
        }
      }
    }

    private long checkDirectoryForStale(final File directory, final long staleTime) throws IOException {
      // The value starts at the full TTL and only ever gets smaller through subdirectories or
      // fresh files. Directories themselves are never deleted.
      long retVal = localStoreTTL;
      if (!directory.isDirectory()) {
        return retVal;
      }
      final File[] children = directory.listFiles();
      if (children != null) {
        for (final File child : children) {
          if (child != null) {
            if (child.isDirectory()) {
              final long temp = checkDirectoryForStale(child, staleTime);
              if (temp < retVal) {
                retVal = temp;
              }
            } else if (child.getName().endsWith(".ts")) {
              // ".ts" files are removed whatever their age.
              FileUtils.deleteQuietly(child);
            } else if (FileUtils.isFileOlder(child, staleTime)) {
              FileUtils.deleteQuietly(child);
            } else {
              final long diff = child.lastModified() - staleTime;
              if (diff < retVal) {
                retVal = diff;
              }
            }
          }
        }
      }
      return retVal;
    }

    synchronized void start() {
      // The flag is set before the thread starts, so run() enters its loop.
      keepRunning = true;
      final Thread t = IBusUtils.newThread(this, "IBusDirectory Purge Thread - " + env);
      // Lowest priority, so purging yields to request threads.
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
    }

    synchronized void stop() {
      keepRunning = false;
      // Wakes a purger blocked in wait so shutdown does not wait out the sleep.
      notifyAll();
    }
  }

}
