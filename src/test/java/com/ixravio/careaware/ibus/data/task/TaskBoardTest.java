/*
 * Tests task boards injected by group and name, fed by each task factory and drained by processors
 * that call @HandleTask methods and pass results to @HandleResult methods. It checks that
 * recurring tasks are re-posted for their next run while one-off tasks are removed, and that a
 * handler's own injected board differs from the board being processed. It also checks that a
 * failing @Transacted handler leaves its task in place, and it covers recurrence edge cases:
 * minimum delay, whole-week rates, overflowing lifetimes and string round trips. Static RESULTS
 * and processed carry data from handler instances back to the tests.
 */
package com.ixravio.careaware.ibus.data.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.task.annotation.HandleResult;
import com.ixravio.careaware.ibus.data.task.annotation.HandleTask;
import com.ixravio.careaware.ibus.data.task.annotation.InjectTaskBoard;
import com.ixravio.careaware.ibus.data.task.board.TaskBoard;
import com.ixravio.careaware.ibus.data.task.board.TaskBoardException;
import com.ixravio.careaware.ibus.data.task.board.TaskProcessor;
import com.ixravio.careaware.ibus.data.transaction.annotation.Transacted;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@SuppressWarnings("deprecation")
class TaskBoardTest {
    /**
     * Copy-on-write because the background processor adds to it while the test thread reads its
     * size.
     */
    static final Set<String> RESULTS = new CopyOnWriteArraySet<>();

    /**
     * Each test builds a fresh Owner to get its boards; each test uses its own board name.
     */
    public static class Owner {
        @InjectTaskBoard(group = "test", name = "jobs")
        TaskBoard<String> jobs;
        @InjectTaskBoard(group = "test", name = "failing")
        TaskBoard<String> failing;
        @InjectTaskBoard(group = "test", name = "orders")
        TaskBoard<String> orders;
        @InjectTaskBoard(group = "test", name = "shipping")
        TaskBoard<String> shipping;
    }

    /**
     * Set by OrderHandler so the test can check which board was handed to the handler.
     */
    static TaskBoard<String> processed;

    /** Handles an order by posting a follow-up task to the board its field names. */
    public static class OrderHandler {
        @InjectTaskBoard(group = "test", name = "shipping")
        TaskBoard<String> shipping;

        @HandleTask
        public void handle(Task<String> task, TaskBoard<String> board) throws Exception {
            // Posts to its injected shipping field, so the follow-up does not land on the orders
            // board being processed; the ID becomes "ship-o1".
            shipping.post(Tasks.newBasicFactory().newTask("ship-" + task.getID(), task.getContent()));
            processed = board;
        }
    }

    public static class Handler {
        @HandleTask
        public String handle(Task<String> task) {
            return task.getContent() + " done";
        }
    }

    /**
     * Collects every result batch into RESULTS.
     */
    public static class Results {
        @HandleResult
        public void handle(List<String> results) {
            RESULTS.addAll(results);
        }
    }

    public static class FailingHandler {
        @Transacted
        @HandleTask
        public void handle(Task<String> task) {
            throw new IllegalStateException("fails");
        }
    }

    private static Owner owner() throws Exception {
        return ObjectLoader.DEFAULT.newLoader().newInstance(Owner.class);
    }

    @Test
    void tasksFromEachFactoryAreHandled() throws Exception {
        // With availableAt(0) in the post below, the scheduled task runs at once, while the
        // original keeps its computed 03:00 time for comparison.
        TaskBoard<String> board = owner().jobs;
        Task<String> scheduled = Tasks.newDailyScheduledTaskFactory(3, 0).newTask("scheduled", "s");
        // One task from each factory: fixed rate, daily schedule, fixed time 50 ms ahead and a 100
        // ms delay.
        board.post(Arrays.asList(Tasks.newFixedRateFactory(200, TimeUnit.MILLISECONDS).newTask("rate", "r"),
                new Task.Builder<>(scheduled).availableAt(0).build(),
                Tasks.newFixedTimeFactory().availableAt(System.currentTimeMillis() + 50).newTask("fixed", "f"),
                Tasks.newDelayedFactory().availableAfter(100).newTask("delayed", "d")));

        TaskProcessor<String> processor = board.newProcessor(Handler.class).setResultHandler(Results.class, String.class);
        processor.startInBackground();
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for all four results, then shuts down, asserting that the processor
        // stops within 5 s.
        while (RESULTS.size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(processor.shutdown(5, TimeUnit.SECONDS));

        assertEquals(Set.of("r done", "s done", "f done", "d done"), RESULTS);
        // recurring tasks are back for their next run, the others gone
        assertEquals(scheduled.getAvailableAt(), board.getByID("scheduled").getAvailableAt());
        // The rate task is re-posted for a later run, so its time is after a point 200 ms in the
        // past.
        assertTrue(board.getByID("rate").getAvailableAt() > System.currentTimeMillis() - 200);
        assertNull(board.getByID("fixed"));
        // Only the two recurring tasks remain; fixed and delayed were removed after running.
        assertEquals(2, board.size());
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // the follow-up tasks must not land on the processed board
    void handlerGetsTheBoardItsAnnotationNames() throws Exception {
        Owner owner = owner();
        owner.orders.post(Tasks.newBasicFactory().newTask("o1", "book"));
        // Runs until the orders board is empty, on the calling thread.
        owner.orders.newProcessor(OrderHandler.class).processUntilComplete();
        assertEquals(0, owner.orders.size());
        assertEquals("book", owner.shipping.getByID("ship-o1").getContent());
        // The board parameter is the one being processed, while the field stays the shipping
        // board.
        assertSame(owner.orders, processed);
    }

    @Test
    void failingTransactedHandlerLeavesTaskOnBoard() throws Exception {
        TaskBoard<String> board = owner().failing;
        board.post(Tasks.newBasicFactory().newTask("t1", "x"));
        // The handler's IllegalStateException surfaces as a TaskBoardException.
        assertThrows(TaskBoardException.class, () -> board.newProcessor(FailingHandler.class).processUntilComplete());
        assertNotNull(board.getByID("t1"));
        // The task is still on the board and can be taken again, not just left as a record.
        assertNotNull(board.poll());
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a rate of whole weeks must not hang
    void fixedRateKeepsItsMinimumDelayAndEndsOnWholeWeeks() {
        long now = System.currentTimeMillis();
        // A 1-minute rate with a 5-minute minimum delay must place the first run at least 5
        // minutes out.
        Task<String> task = Tasks.newFixedRateFactory(1, TimeUnit.MINUTES).minDelay(5, TimeUnit.MINUTES).newTask("a", "x");
        assertTrue(task.getAvailableAt() - now >= TimeUnit.MINUTES.toMillis(5));
        // Each weekday from SUNDAY to SATURDAY must produce a task with a 14-day rate.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            assertNotNull(Tasks.newFixedRateFactory(14, TimeUnit.DAYS).daysOfWeek(day).newTask("w" + day, "x"));
        }
    }

    @Test
    void hugeRecurrenceLifetimeNeverExpires() {
        // Long.MAX_VALUE days cannot be expressed in milliseconds; the expected expiry is
        // Long.MAX_VALUE, meaning never, rather than an overflowed value.
        Task<String> scheduled = Tasks.newScheduledTaskFactory().hoursOfDay(3).minutesOfHour(0)
                .expireRecurrenceAfter(Long.MAX_VALUE, TimeUnit.DAYS).newTask("s", "x");
        Task<String> rate = Tasks.newFixedRateFactory(1, TimeUnit.MINUTES)
                .expireRecurrenceAfter(Long.MAX_VALUE, TimeUnit.DAYS).newTask("r", "x");
        assertEquals(Long.MAX_VALUE, scheduled.getRecurrence().expireRecurrenceAt());
        assertEquals(Long.MAX_VALUE, rate.getRecurrence().expireRecurrenceAt());
    }

    @Test
    void recurrenceStringsParseBack() {
        // Uses a fixed expiry in milliseconds so that the string form is identical on every run.
        TaskRecurrence rate = Tasks.newFixedRateFactory(5, TimeUnit.MINUTES).daysOfWeek(2, 4)
                .expireRecurrenceAt(4102444800000L).newTask("a").getRecurrence();
        TaskRecurrence schedule = Tasks.newScheduledTaskFactory().minutesOfHour(0, 30).hoursOfDay(2).daysOfWeek(2, 3)
                .timeZone(TimeZone.getTimeZone("America/Chicago")).expireRecurrenceAt(4102444800000L).newTask("b")
                .getRecurrence();
        for (TaskRecurrence recurrence : Arrays.asList(rate, schedule)) {
            // Parsing toString must give back an equal recurrence with the same text, including
            // the days, minutes, hours and time zone of the schedule.
            TaskRecurrence parsed = Tasks.parseRecurrence(recurrence.toString());
            assertEquals(recurrence, parsed);
            assertEquals(recurrence.toString(), parsed.toString());
        }
    }
}
