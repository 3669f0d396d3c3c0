/*
 * Posts four tasks to RegisterProcessor.sThrottler after init, then checks that they start in
 * posting order and at least about a third of a second apart. One task throws, and the tasks after
 * it still run.
 */
package com.cyridor.phone.sip;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RegisterThrottleTest {

    @Test
    public void postedRequestsRunInOrderAtMostThreePerSecond() throws Exception {
        RegisterProcessor.init();
        List<Integer> order = new ArrayList<>();
        List<Long> starts = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(4);
        for (int i = 0; i < 4; i++) {
            final int n = i;
            RegisterProcessor.sThrottler.post(() -> {
                order.add(n);
                starts.add(System.nanoTime() / 1000000);
                // countDown comes after both list writes, so once the wait returns, this thread
                // sees the entries.
                done.countDown();
                // a failing request does not stop the ones after it
                if (n == 1) throw new IllegalStateException("send failed");
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[0, 1, 2, 3]", order.toString());
        for (int i = 1; i < 4; i++) {
            long gap = starts.get(i) - starts.get(i - 1);
            // Three per second means starts about 333 ms apart. 325 leaves room for rounding the
            // times to whole milliseconds.
            assertTrue("gap " + gap, gap >= 325);
        }
    }
}
