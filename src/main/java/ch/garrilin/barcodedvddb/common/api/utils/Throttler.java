package ch.garrilin.barcodedvddb.common.api.utils;

/**
 * Limits calls to maxRequests per window, by default 30 per 10 seconds. The ring buffer holds, for
 * each recent request, the time at which its slot frees up.
 */
public class Throttler {

    private static final int DEFAULT_MAX_REQUESTS = 30; // amount of allowed requests in the amount of seconds given in DEFAULT_SECONDS
    private static final int DEFAULT_SECONDS = 10;      // length of the time period for the allowed requests

    private int milliseconds;

    // the following fields are responsible for counting and checking the time periods during requests
    private long[] throttleRingBuffer;
    private int head;
    private int tail;

    public Throttler() {
        this(DEFAULT_MAX_REQUESTS, DEFAULT_SECONDS);
    }

    public Throttler(int maxRequests, int seconds) {
        // One slot more than maxRequests, as a full ring keeps one slot free.
        this.throttleRingBuffer = new long[maxRequests + 1];
        this.milliseconds = seconds * 1000;
    }

    public void blockUntilAllowedToRun() {
        // We are ready to make a request. Before we send, however, we have to check if an
        // additional request at this point in time would violate the allowed amount of requests within the given time period
        if (!isBufferFull()) {
            // Each entry records when it expires, which is the current time plus the window.
            this.throttleRingBuffer[head++] = System.currentTimeMillis() + this.milliseconds;
        } else {
            // When the buffer is full, the call waits until the oldest entry expires. An interrupt
            // ends the wait early, and the request proceeds anyway.
            long hitTime = this.throttleRingBuffer[tail++];
            long diff = hitTime - System.currentTimeMillis();
            if (diff > 0) {
                // We're going too fast
                try {
                    Thread.sleep(diff);
                } catch (InterruptedException e) {
                }
            }
            this.throttleRingBuffer[head++] = System.currentTimeMillis() + this.milliseconds;
        }

        // wrap head and tail around to the start of the ring buffer
        if (this.tail == this.throttleRingBuffer.length) {
            this.tail = 0;
        }
        if (this.head == this.throttleRingBuffer.length) {
            this.head = 0;
        }
    }

    /**
     * Returns the window length in milliseconds, not the time left to wait.
     */
    public int getMillisToWait() {
        return this.milliseconds;
    }

    private boolean isBufferFull() {
        // The buffer is full when head sits one slot behind tail, counting the wrap from the last
        // index back to 0.
        return (this.head+1 == this.tail) || (this.head == (this.throttleRingBuffer.length-1) && this.tail == 0);
    }
}
