/*
 * Checked exception for board operations; each of the four constructors forwards its message and
 * cause to Exception.
 */
package com.ixravio.careaware.ibus.data.task.board;

public class TaskBoardException extends Exception {
	private static final long serialVersionUID = 1L;

	public TaskBoardException() {
		super();
	}

	public TaskBoardException(String message) {
		super(message);
	}

	public TaskBoardException(Throwable cause) {
		super(cause);
	}

	public TaskBoardException(String message, Throwable cause) {
		super(message, cause);
	}
}
