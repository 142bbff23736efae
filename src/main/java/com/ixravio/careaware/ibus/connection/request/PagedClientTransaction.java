package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * A client transaction that is based upon paged reply cursors. Any subclasses should implement
 * method(s) to call request to get the next or previous page. This does not strictly have to be
 * paged reply but a method name should fit the intent.
 *
 */
public abstract class PagedClientTransaction<P, Q extends PagedClientTransaction.Request, A extends PagedClientTransaction.Reply, T extends PagedClientTransaction<P, Q, A, T>>
        extends CustomClientTransaction<P, Q, A, T> {

    /**
     * Creates a new paged transaction.
     *
     * @param connection
     *            The connection
     * @param factory
     *            The factory.
     */
    public PagedClientTransaction(
            IBusConnection connection,
            IBusClientFactory factory) {

        super(connection, factory);
    }

    /**
     * Creates a new paged transaction.
     *
     * @param connection
     *            The connection
     * @param factory
     *            The factory.
     * @param requestPayloads
     *            The request payloads to be added.
     */
    public PagedClientTransaction(
            IBusConnection connection,
            IBusClientFactory factory,
            Object... requestPayloads) {

        super(connection, factory, requestPayloads);
    }

    /**
     * Returns the next cursor (page) to make the request for.
     *
     * @return The next cursor or null if there are no further pages.
     */
    public String getNextCursor() {
        // An empty cursor is reported as null, so callers only need to test for null.
        return hasReply() && !IBusUtils.isEmpty(reply.nextCursor) ? reply.nextCursor : null;
    }

    /**
     * Moves to the next page by setting the request cursor to {@link #getNextCursor()}.
     *
     * @return True if the request cursor was set, false if there is a reply without a next cursor.
     */
    public boolean next() {
        // Before any reply arrives, this returns true and sets the cursor to null, which requests
        // the first page. previous() returns false in the same situation.
        if (hasReply() && getNextCursor() == null) {
            return false;
        } else {
            requestCursor(getNextCursor());
            return true;
        }
    }

    /**
     * @return the previous cursor or null if there is none.
     */
    protected String getPreviousCursor() {
        // An empty cursor is reported as null, as in getNextCursor().
        return hasReply() && !IBusUtils.isEmpty(reply.previousCursor) ? reply.previousCursor : null;
    }

    /**
     * Moves to the previous page by setting the request cursor to {@link #getPreviousCursor()}.
     *
     * @return True if the request cursor was set, false otherwise.
     * @see #next()
     */
    protected boolean previous() {
        // Without a reply there is no previous page, so the cursor is left unchanged.
        if (hasReply() && getPreviousCursor() != null) {
            requestCursor(getPreviousCursor());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves to the first page by clearing the request cursor.
     *
     * @return Always true. This is provided so that it is consistent with {@link #next()} and
     *         {@link #previous()}.
     */
    public boolean first() {
        // A null cursor asks for the first page.
        requestCursor(null);
        return true;
    }

    /**
     * @return The current request cursor or null if it has not yet been set.
     */
    public String getRequestCursor() {
        return request.cursor;
    }

    /**
     * Sets the current request cursor.
     *
     * @param cursor
     *            The cursor for the current request.
     * @return The current client transaction for chaining.
     */
    public T requestCursor(String cursor) {
        request.cursor = cursor;
        // This unchecked cast holds only if each subclass passes itself as T.
        return (T) this;
    }

    /**
     * @return The current limit.
     */
    public Integer getLimit() {
        // Null if limit(int) has never been called.
        return request.limit;
    }

    /**
     * Sets the current limit.
     *
     * @param limit
     *            The limit.
     * @return The current client transaction for chaining.
     */
    public T limit(int limit) {
        request.limit = limit;
        return (T) this;
    }

    /**
     * A paged request.
     *
     */
    public static abstract class Request extends CustomClientTransaction.Request {
        public String cursor;
        public Integer limit;
    }

    /**
     * A paged reply.
     */
    public static abstract class Reply extends CustomClientTransaction.Reply {
        public String nextCursor;
        public String previousCursor;
    }
}
