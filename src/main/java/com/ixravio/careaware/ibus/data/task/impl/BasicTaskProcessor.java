/*
 * Polls a task board in batches on worker runnables from a shared daemon thread pool, and passes
 * each batch to the one annotated task handler method. Whatever the handler returns is queued. The
 * thread that calls processUntilComplete drains that queue into the optional result handler until
 * every worker has stopped and the queue is empty, then rethrows any failure a worker recorded.
 * startInBackground repeats such rounds on its own thread, waiting on the notifier between rounds.
 * awaitTermination blocks on a lock condition that is signalled at the end of each round and on
 * shutdown. HandlerMethod resolves the annotated method once by reflection, and HandlerInstance
 * binds it to an object and supplies its other parameters from a loader scope.
 */
package com.ixravio.careaware.ibus.data.task.impl;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.DataGroup;
import com.ixravio.careaware.ibus.core.annotation.DataName;
import com.ixravio.careaware.ibus.core.annotation.NewRelicTrace;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.bind.hook.LifecycleHook;
import com.ixravio.careaware.ibus.core.concurrent.TransactionContext;
import com.ixravio.careaware.ibus.data.task.Task;
import com.ixravio.careaware.ibus.data.task.Tasks;
import com.ixravio.careaware.ibus.data.task.annotation.HandleResult;
import com.ixravio.careaware.ibus.data.task.annotation.HandleTask;
import com.ixravio.careaware.ibus.data.task.board.TaskBoardException;
import com.ixravio.careaware.ibus.data.task.board.TaskProcessor;
import com.ixravio.careaware.ibus.data.transaction.DataTransaction;
import com.ixravio.careaware.ibus.data.transaction.annotation.Transacted;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@link BasicTaskProcessor} polls a {@link TaskBoard} for tasks and processes them through a handler
 * method that must exist in the given implementation class that must have one and only one method that has a parameter
 * that is either a single {@link Task} or a collection of tasks and annotated with {@link HandleTask}. If a handler
 * method returns anything, the {@link TaskProcessor} will attempt to process that return value as one or more results
 * and process it/them with a handler method implementation annotated with {@link HandleResult}. If no class is provided
 * for a result handler, then the returned results are simply ignored.
 *
 * @param <C> the type of objects this type will process
 */
public class BasicTaskProcessor<C> implements TaskProcessor<C>
{
    private static final I18N I18N = I18NFactory.createI18N(BasicTaskProcessor.class);
    /**
     * Static, so every processor draws from one counter and each background thread name gets a
     * distinct numeric suffix.
     */
    private static final AtomicInteger THREAD_INSTANCE_COUNT = new AtomicInteger();

    private final ObjectLoader loader;
    private final BasicTaskNotifier notifier;
    private final BasicTaskBoard<C> board;
    /**
     * Resolved once in the constructor; each worker builds its own HandlerInstance from it in its
     * own loader scope.
     */
    private final HandlerMethod taskHandlerMethod;
    /**
     * Null means the results returned by the task handler are cleared from the queue and never
     * handled.
     */
    private HandlerMethod resultHandlerMethod;

    /**
     * Volatile and read by work() before each poll, so a new value affects the next poll of
     * workers that are already running.
     */
    private volatile int batchSize = 1;
    /**
     * Read once into a local at the start of each processUntilComplete round, so a change takes
     * effect from the next round.
     */
    private volatile int maxThreads = 1;
    /**
     * Zero or less makes work() call the single-argument poll; a positive value is passed to poll
     * as a timeout in nanoseconds.
     */
    private long pollTimeoutNanos = 0L;
    /**
     * Milliseconds the background loop sleeps after an unexpected failure before it tries again;
     * the default is 10000.
     */
    private long haltDuration = TimeUnit.SECONDS.toMillis(10);

    /**
     * Counts processUntilComplete rounds in progress; isIdle, and therefore isTerminated, depend
     * on it reaching zero.
     */
    private final AtomicInteger processCount = new AtomicInteger();
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled through notifyWaiters so that threads blocked in awaitTermination recheck
     * isTerminated.
     */
    private final Condition waiters = lock.newCondition();

    /**
     * Static, so the worker runnables of every processor and board share this one cached pool of
     * daemon threads.
     */
    private static final ExecutorService WORKER_EXECUTOR = IBusUtils.withContext(
            Executors.newCachedThreadPool(IBusUtils.daemonThreadFactory("TaskBoard-Worker")));

    /**
     * Non-null while a background loop thread exists; startInBackground uses it to avoid starting
     * a second thread, and the thread clears it when it exits.
     */
    private volatile Thread startThread;
    /**
     * Only ever set to true, so once shut down, neither startInBackground nor processUntilComplete
     * does any further work.
     */
    private volatile boolean shutdown;

    /**
     * Creates a new processor that delegates the handling of items to the given object. The object can be used to
     * specify dependencies or just a container of methods to be called.
     *
     * @param scope the scope to use for message handling
     * @param owner the owner of the given task handler class
     * @param taskHandler the implementation class of the handler object that will have the {@link HandleTask} methods
     *            invoked
     * @param notifier to be notified of task availability
     * @param taskBoard the task board to interact with
     */
    public BasicTaskProcessor(
            final ObjectLoader scope,
            final Object owner,
            final Class<?> taskHandler,
            final BasicTaskNotifier notifier,
            final BasicTaskBoard<C> taskBoard)
    {
        this.loader = scope;
        this.notifier = notifier;
        this.board = taskBoard;
        // The handler class is not instantiated here but by each worker through its loader, with
        // the owner bound; construction throws IllegalArgumentException unless the class has
        // exactly one @HandleTask method.
        taskHandlerMethod = new HandlerMethod(scope, owner, taskHandler, HandleTask.class, Task.class);
    }

    /**
     *
     * Creates a new processor that processes items using the given handler object.
     *
     * @param scope the scope to use for message handling
     *
     * @param taskHandler the implementation of the task handler that will have the {@link HandleTask} methods invoked
     * @param notifier to be notified of task availability
     * @param board the task board to interact with
     */
    public BasicTaskProcessor(
            final ObjectLoader scope,
            final Object taskHandler,
            final BasicTaskNotifier notifier,
            final BasicTaskBoard<C> board)
    {
        this.loader = scope;
        this.notifier = notifier;
        this.board = board;
        // The given object becomes the HandlerMethod instance, so this one object is invoked
        // concurrently by every worker thread.
        taskHandlerMethod = new HandlerMethod(scope, taskHandler, HandleTask.class, Task.class);
    }

    @Override
    public int getBatchSize()
    {
        return batchSize;
    }

    @Override
    public int getMaxThreads()
    {
        return maxThreads;
    }

    @Override
    public long getPollTimeout(final TimeUnit timeUnit)
    {
        // Stored in nanoseconds, and converting truncates; for example, 1500000 ns read in
        // milliseconds gives 1.
        return timeUnit.convert(pollTimeoutNanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public long getFailureHaltDuration(final TimeUnit timeUnit)
    {
        // Stored in milliseconds, so the 10000 ms default read in seconds gives 10.
        return timeUnit.convert(haltDuration, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean isShutdown()
    {
        return shutdown;
    }

    @Override
    public boolean isIdle()
    {
        // A background thread that is waiting on the notifier between rounds counts as idle,
        // because no round is running.
        return processCount.get() == 0;
    }

    @Override
    public boolean isTerminated()
    {
        // True only after shutdown has been requested and the last running round has decremented
        // processCount.
        return isShutdown() && isIdle();
    }

    @Override
    public TaskProcessor<C> setBatchSize(final int batchSize)
    {
        if (batchSize < 1)
        {
            throw new IllegalArgumentException("Batch size must be at least 1.");
        }
        this.batchSize = batchSize;
        return this;
    }

    @Override
    public TaskProcessor<C> setMaxThreads(final int maxThreads)
    {
        if (maxThreads < 1 || maxThreads > 100)
        {
            throw new IllegalArgumentException("Threads must be between 1 and 100.");
        }

        this.maxThreads = maxThreads;
        return this;
    }

    @Override
    public TaskProcessor<C> setPollTimeout(final long timeout, final TimeUnit timeUnit)
    {
        // A zero or negative timeout makes workers fall back to the poll overload that takes no
        // timeout.
        pollTimeoutNanos = timeUnit.toNanos(timeout);
        return this;
    }

    @Override
    public TaskProcessor<C> setResultHandler(final Object handler, final Class<?> resultClass)
    {
        // A null handler clears any earlier result handler. A non-null object becomes the shared
        // instance, and it is checked at once for exactly one @HandleResult method.
        resultHandlerMethod = handler != null ? new HandlerMethod(loader, handler, HandleResult.class, resultClass)
                : null;
        return this;
    }

    @Override
    public TaskProcessor<C> setResultHandler(final Class<?> handler, final Class<?> resultClass)
    {
        // Passes no owner, so the loader instantiates the class without binding any extra object.
        return setResultHandler(null, handler, resultClass);
    }

    @Override
    public TaskProcessor<C> setResultHandler(
            final Object owner,
            final Class<?> handler,
            final Class<?> resultClass)
    {
        // Building the HandlerMethod here checks the class at once, while a new handler object is
        // created for each round through the round's loader scope.
        resultHandlerMethod =
                handler != null ? new HandlerMethod(loader, owner, handler, HandleResult.class, resultClass) : null;
        return this;
    }

    @Override
    public TaskProcessor<C> setFailureHaltDuration(final long duration, final TimeUnit unit)
    {
        // Converted to milliseconds, so durations shorter than one millisecond become zero and the
        // failure sleep is skipped.
        haltDuration = unit.toMillis(duration);
        return this;
    }

    @Override
    public void startInBackground()
    {
        // Does nothing after shutdown, or while a background thread is still recorded.
        if (isShutdown() || (startThread != null))
        {
            return;
        }

        startThread = IBusUtils.newThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    processInBackground();
                }
                finally
                {
                    // Cleared before waiters are notified, so a later startInBackground call can
                    // create a fresh thread.
                    startThread = null; // reset so we can start again
                    notifyWaiters();
                }
            }
        }, "TaskBoard(" + board.getGroup() + ", " + board.getName() + ")-Background-"
                + THREAD_INSTANCE_COUNT.incrementAndGet());

        // The thread name carries the board group, the board name and the shared counter value.
        startThread.start();
    }

    @Override
    public void processUntilComplete() throws TaskBoardException
    {
        if (isShutdown())
        {
            return;
        }

        // The hook records the objects created in the round scope so that the finally block can
        // release them.
        final LifecycleHook.BasicLifecycleHook processHook = new LifecycleHook.BasicLifecycleHook();
        final ObjectLoader processScope = loader.newLoader().register(processHook);
        // Incremented before any setup, so the processor reports busy for the whole round,
        // including a round that fails while building the result handler.
        processCount.incrementAndGet();

        try
        {
            final HandlerInstance resultHandler;
            try
            {
                // One result handler object per round, created in the round scope and used only by
                // this calling thread.
                resultHandler = resultHandlerMethod != null ? new HandlerInstance(processScope, resultHandlerMethod)
                        : null;
            }
            catch (FailedInstantiationException e)
            {
                throw new TaskBoardException("Unable to setup", e);
            }

            I18N.trace("Processing tasks for {0}, {1}.", board.getGroup(), board.getName());
            TaskProcessingLogic logic = new TaskProcessingLogic();

            // Local copy so that a concurrent setMaxThreads cannot change the loop bound partway
            // through.
            final int max = maxThreads;
            // Stops starting workers early if shutdown is set or an already running worker has
            // recorded a failure; with max 3 and no failure, workers 1, 2 and 3 are submitted.
            for (int i = 1; i <= max && logic.stillGood(); i++)
            {
                // newWorker increments workerCount on this thread before submission, so process()
                // sees active workers even if none has started running yet.
                WORKER_EXECUTOR.execute(logic.newWorker(processScope, i));
            }

            // Blocks until all workers end and the queue is empty, then rethrows the failure that
            // was recorded.
            logic.process(resultHandler);
        }
        finally
        {
            // Decremented before notifyWaiters so a woken awaitTermination sees the processor as
            // idle.
            processCount.decrementAndGet();
            processScope.release(processHook.getObjects());
            notifyWaiters();
        }
    }

    @Override
    public void shutdown()
    {
        // Workers check this volatile flag through stillGood before each poll, so running workers
        // stop after their current batch.
        shutdown = true;

        if (startThread != null)
        {
            // Only the background thread is interrupted, which can break it out of its wait or
            // sleep; pool workers are not interrupted.
            startThread.interrupt();
        }

        notifyWaiters();
    }

    @Override
    public boolean shutdown(final long timeout, final TimeUnit unit)
    {
        try
        {
            I18N.trace("Shutting down task processor.");
            shutdown(); // schedule the shutdown
            if (awaitTermination(timeout, unit)) // wait for shutdown to complete
            {
                return true;
            }

            I18N.error(
                    "error.stop",
                    "Timed out waiting for task processor to stop for TaskBoard({0}, {1})",
                    board.getGroup(), board.getName());
            return false;
        }
        catch (InterruptedException e)
        {
            I18N.trace("Interrupted awaiting termination", e);
            // Restores the interrupt status that the caught exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException
    {
        lock.lock();

        try
        {
            // awaitNanos returns the time that remains, so spurious wakeups do not extend the
            // wait; a 5 s budget woken after 2 s continues with about 3 s.
            long nanos = unit.toNanos(timeout);
            while (!isTerminated())
            {
                if (nanos <= 0)
                {
                    return false;
                }
                nanos = waiters.awaitNanos(nanos);
            }

            return true;
        }
        finally
        {
            lock.unlock();
        }
    }

    protected void processInBackground()
    {
        while (!isShutdown())
        {
            try
            {
                processUntilComplete();

                if (isShutdown())
                {
                    return;
                }

                final long nextAvailableAt;
                // Taking the count before asking the board for the next availability time means a
                // notification recorded after this point leaves the notifier with a count
                // different from the one passed to awaitUntil.
                final long notifyCount = notifier.notifyCount.get();

                nextAvailableAt = board.nextAvailableAt();

                if (!isShutdown())
                {
                    notifier.awaitUntil(nextAvailableAt, notifyCount);
                }
                else
                {
                    return;
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt, such as the one shutdown sends, lands here; the loop then rechecks
                // isShutdown before starting another round.
                I18N.trace("error.interrupted", new Object[] {"The process for {0} was interrupted", e, board.getName()});
            }
            catch (Throwable e)
            {
                // Covers any other failure, including worker failures rethrown by
                // processUntilComplete; the sleep spaces out retries against a failing board.
                I18N.error("error.processThread", "Unable to process tasks for board {0}", e, board.getName());

                // wait for a bit before allowing another try to execute
                IBusUtils.sleep(haltDuration);
            }
        }
    }

    /**
     * signalAll requires holding the lock that owns the condition.
     */
    private void notifyWaiters()
    {
        lock.lock();
        try
        {
            waiters.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Contains the state for all the task processing workers.
     */
    private class TaskProcessingLogic
    {
        /**
         * Counts workers that have been created but have not finished. It also serves as the
         * monitor that workers notify and process() waits on.
         */
        private final AtomicInteger workerCount = new AtomicInteger();
        /**
         * Unbounded queue that collects handler results from all workers; only the calling thread
         * drains it.
         */
        private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

        /**
         * Volatile so that every worker sees a recorded failure in stillGood; a later failure of
         * the same kind overwrites an earlier one.
         */
        private volatile TaskBoardException taskBoardException;
        private volatile RuntimeException runtimeException;
        private volatile Error error;

        private boolean stillGood()
        {
            // A failure recorded by any worker, or by result handling, makes every other worker
            // stop at its next check.
            return !isShutdown() && (runtimeException == null) && (taskBoardException == null) && (error == null);
        }

        private Runnable newWorker(final ObjectLoader processScope, final int index)
        {
            workerCount.incrementAndGet();
            return new Runnable()
            {
                @Override
                public void run()
                {
                    final LifecycleHook.BasicLifecycleHook workerHook = new LifecycleHook.BasicLifecycleHook();
                    // Each worker gets a child loader, so the objects it creates, including its
                    // handler instance, are released when the worker ends.
                    final ObjectLoader workerScope = processScope.newLoader().register(workerHook);

                    try
                    {
                        I18N.trace("Starting worker thread {0}", index);
                        // Binds the board into the worker scope so that the handler and its loaded
                        // parameters can receive it.
                        workerScope.bind(board);
                        final HandlerInstance handler = new HandlerInstance(workerScope,
                                taskHandlerMethod);
                        // A worker ends when its poll returns an empty batch, even while other
                        // workers are still busy.
                        while (stillGood() && work(handler, index))
                        {
                            ;
                        }
                    }
                    catch (TaskBoardException e)
                    {
                        taskBoardException = e;
                    }
                    catch (RuntimeException e)
                    {
                        runtimeException = e;
                    }
                    catch (Error e)
                    {
                        error = e;
                    }
                    catch (Exception e)
                    {
                        // Checked exceptions, such as those from reflective invocation, are
                        // wrapped so that process() can rethrow them.
                        taskBoardException = new TaskBoardException("Unable to process tasks", e);
                    }
                    finally
                    {
                        workerScope.release(workerHook.getObjects());
                        // Decremented before notifying under the monitor, so process() wakes up
                        // and sees the lower count.
                        workerCount.decrementAndGet();
                        synchronized (workerCount)
                        {
                            workerCount.notifyAll();
                        }
                        I18N.trace("Stopping worker thread {0}", index);
                    }
                }
            };
        }

        private boolean work(final HandlerInstance processorInstance, final int index) throws Exception
        {
            // Each batch runs in its own data transaction, which is transactional only if the task
            // handler method carries @Transacted.
            DataTransaction.begin(BasicTaskProcessor.this.loader, taskHandlerMethod.transacted);
            try
            {
                final List<? extends Task<C>> batch;
                if (pollTimeoutNanos > 0)
                {
                    batch = board.poll(batchSize, pollTimeoutNanos, TimeUnit.NANOSECONDS);
                }
                else
                {
                    batch = board.poll(batchSize);
                }

                // An empty batch is reported as false, which ends this worker's loop.
                boolean success = batch.size() > 0;

                if (I18N.getTracer().isEnabled())
                {
                    // Collecting the task IDs is skipped unless tracing is enabled.
                    I18N.trace("Task worker thread {0} found work for {1}", index, Tasks.getIDs(batch));
                }

                if (success)
                {
                    queue.addAll(processorInstance.invokeHandlerMethod(batch));
                    // Wakes process() so it can drain the new results without waiting out its
                    // timeout.
                    synchronized (workerCount)
                    {
                        workerCount.notifyAll();
                    }
                }
                // Reached only if the poll and the handler did not throw; end() in finally runs in
                // either case.
                DataTransaction.commit();
                return success;
            }
            finally
            {
                DataTransaction.end();
            }
        }

        private void process(final HandlerInstance handler) throws TaskBoardException
        {
            // Keeps going while any worker is active or results remain, so results queued by the
            // last worker are still handled before returning.
            while ((workerCount.get() > 0 || queue.size() > 0))
            {
                if (handler == null)
                {
                    queue.clear(); // don't care about returns so nothing to do, just prevent memory leak
                }
                else
                {
                    try
                    {
                        final List<Object> results = new ArrayList<Object>();
                        queue.drainTo(results);

                        if (results.size() > 0)
                        {
                            handleResults(handler, results);
                        }
                    }
                    catch (Exception e)
                    {
                        // Recording the failure also makes stillGood false, so workers stop; this
                        // loop continues until they have exited.
                        taskBoardException = new TaskBoardException("Unable to process results", e);
                    }
                }

                synchronized (workerCount)
                {
                    try
                    {
                        // The wait is bounded at 5000 ms, so a notification that is missed still
                        // delays draining by no more than that.
                        if (workerCount.get() > 0 && queue.size() == 0)
                        {
                            workerCount.wait(5000); // make sure to clear out queue if item added between check and wait
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // Some other thread interuppted us, just continue
                    }
                }
            }

            // Only one failure is thrown, checked in this order: task board failure, then runtime
            // exception, then error.
            if (taskBoardException != null)
            {
                throw taskBoardException;
            }
            if (runtimeException != null)
            {
                throw runtimeException;
            }
            if (error != null)
            {
                throw error;
            }
        }

        private void handleResults(final HandlerInstance handler, final List<Object> results) throws Exception
        {
            DataTransaction.begin(BasicTaskProcessor.this.loader, handler.method.transacted);
            try
            {
                handler.invokeHandlerMethod(results);
                DataTransaction.commit();
            }
            finally
            {
                DataTransaction.end();
            }
        }
    }

    /**
     * Tracks of details for a method on the scope object that will handle a subset of process items.
     */
    private static class HandlerMethod
    {
        private final Object owner;
        private final Method method;
        /**
         * Position of the parameter that receives the task or the batch, or -1 if the method has
         * no such parameter.
         */
        private final int index;
        final Object instance;
        final Class<?> klass;
        /**
         * Types of the remaining parameters, in declaration order, aligned index by index with
         * annotations; the loader supplies them at each call.
         */
        final Class<?>[] otherTypes;
        final Annotation[][] annotations;
        /**
         * True when the matched parameter accepts one item, so the handler is called once per item
         * instead of once per batch.
         */
        final boolean single;
        final boolean transacted;

        HandlerMethod(
                final ObjectLoader scope,
                final Object owner,
                final Class<?> implementationClass,
                final Class<? extends Annotation> annotationClass,
                final Class<?> type)
        {
            this(scope, owner, implementationClass, annotationClass, type, null);
        }

        HandlerMethod(
                final ObjectLoader scope,
                final Object instance,
                final Class<? extends Annotation> annotationClass,
                final Class<?> type)
        {
            // Object-based form: there is no owner, and the runtime class of the given object is
            // searched for the annotated method.
            this(scope, null, instance.getClass(), annotationClass, type, instance);
        }

        private HandlerMethod(
                final ObjectLoader scope,
                final Object owner,
                final Class<?> implementationClass,
                final Class<? extends Annotation> annotationClass,
                final Class<?> type,
                final Object instance)
        {
            this.owner = owner;
            this.klass = implementationClass;
            this.instance = instance;

            final List<Method> methods = scope.discoverMethodsWith(implementationClass, annotationClass);
            if (methods.size() != 1)
            {
                throw new IllegalArgumentException("The class " + implementationClass
                        + " must implement one (and only one) method annotated with @" + annotationClass.getName());
            }

            method = methods.get(0);
            transacted = method.isAnnotationPresent(Transacted.class);

            boolean single = false;
            int temp = -1;
            int count = 0;
            final Class<?>[] params = method.getParameterTypes();
            for (int i = 0; i < params.length; i++)
            {
                final Class<?> param = params[i];
                // A parameter matches if it can take the type directly, or is exactly List or
                // Collection. For example, with type Task, (Task, Foo) gives index 0 and single
                // true, while (List) gives single false. An Object parameter also matches.
                if (param.isAssignableFrom(type) || param == List.class || param == Collection.class)
                {
                    temp = i;
                    count++;
                    // Reflects the last matching parameter; that is the only one, because more
                    // than one match throws below.
                    single = param.isAssignableFrom(type);
                }
            }
            this.single = single;

            // -1 when nothing matches; the handler is then invoked without the batch being passed
            // in.
            index = temp;

            if (count > 1)
            {
                throw new IllegalArgumentException(
                        method + " may have one parameter that is either a single " + type.getName()
                        + " or a collection or list of " + type.getSimpleName() + "s.");
            }

            // Removing the matched position leaves the other parameter types and their annotations
            // in the same order.
            final List<? extends Class<?>> classList = IBusUtils.asList(method.getParameterTypes());
            if (index >= 0)
            {
                classList.remove(index);
            }
            otherTypes = classList.toArray(new Class<?>[classList.size()]);

            final List<Annotation[]> annotationList = IBusUtils.asList(method.getParameterAnnotations());
            if (index >= 0)
            {
                annotationList.remove(index);
            }
            annotations = annotationList.toArray(new Annotation[annotationList.size()][]);
        }

        /**
         * With no stored instance, each call builds a new object through the loader, using a child
         * loader with the owner bound when there is one.
         */
        Object getInstance(ObjectLoader localLoader) throws FailedInstantiationException
        {
            if (instance == null)
            {
                if (owner != null)
                {
                    localLoader = localLoader.newLoader();
                    localLoader.bind(owner);
                }
                return localLoader.newInstance(klass);
            }
            else
            {
                return instance;
            }
        }
    }

    private static class HandlerInstance
    {
        private final ObjectLoader loader;
        private final HandlerMethod method;
        private final Object handler;

        HandlerInstance(final ObjectLoader scope, final HandlerMethod method) throws FailedInstantiationException
        {
            this.loader = scope;
            this.method = method;
            // The handler object is obtained once, so every invocation through this
            // HandlerInstance reuses it.
            this.handler = method.getInstance(scope);
        }

        /**
         * In single mode, a batch of 3 tasks leads to 3 invocations, with their results
         * concatenated in batch order; otherwise one invocation receives the whole list.
         */
        List<Object> invokeHandlerMethod(final List<?> batch) throws Exception
        {
            final List<Object> results = new ArrayList<Object>();

            if (!method.single)
            {
                results.addAll(invokeMethodInternal(batch));
            }
            else
            {
                for (final Object single : batch)
                {
                    results.addAll(invokeMethodInternal(single));
                }
            }

            return results;
        }

        @NewRelicTrace(dispatcher = true, metricName = "/TaskBoard/handleTask")
        private Collection<?> invokeMethodInternal(final Object param) throws Exception
        {
            // Context values are set before each invocation, so a per-item call in single mode
            // reports a taskCount of 1.
            TransactionContext.Advanced.setContext("dataGroup", (String) loader.lookupByAnnotation(DataGroup.class));
            TransactionContext.Advanced.setContext("dataName", (String) loader.lookupByAnnotation(DataName.class));
            TransactionContext.Advanced.setContext("taskCount",
                    (param instanceof List) ? Integer.toString(((List<?>) param).size()) : "1");

            // The other parameters are resolved from the loader again on every invocation.
            final Object[] params = loader.loadParameters(handler, handler.getClass(), method.otherTypes,
                    method.annotations);
            final List<Object> paramList = IBusUtils.asList(params);

            if (method.index >= 0)
            {
                // Inserting at the recorded index restores the declared order; for (Foo, Task,
                // Bar) with index 1, [foo, bar] becomes [foo, task, bar].
                paramList.add(method.index, param);
            }

            final Object result = method.method.invoke(handler, paramList.toArray());
            // A null result adds nothing, a collection is used as it is, and any other value
            // becomes a one-element list, so the result handler receives the individual elements.
            return result == null ? Collections.emptyList()
                    : (result instanceof Collection) ? (Collection<?>) result : IBusUtils.asList(result);
        }
    }
}
