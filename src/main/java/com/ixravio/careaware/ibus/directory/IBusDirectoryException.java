package com.ixravio.careaware.ibus.directory;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;

/**
 * An exception that is thrown when there is a problem accessing
 * the directory.
 */
public class IBusDirectoryException extends IBusConnectionException {

  /**
   * Keep this value fixed so serialized instances stay compatible across builds.
   */
  private static final long serialVersionUID = 524161590052951720L;

  /**
   * All constructors pass straight through to IBusConnectionException.
   */
  public IBusDirectoryException() {
    super();
  }

  public IBusDirectoryException(final String message) {
    super(message);
  }

  public IBusDirectoryException(final Throwable cause) {
    super(cause);
  }

  public IBusDirectoryException(final String message, final Throwable cause) {
    super(message, cause);
  }

}
