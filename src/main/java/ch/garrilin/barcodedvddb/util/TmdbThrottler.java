package ch.garrilin.barcodedvddb.util;

public class TmdbThrottler {

	/*
	 * Default: 30 requests per 10 seconds
	 */
	private final static int DEFAULT_SECONDS = 10;
	private final static int DEFAULT_MAX_REQUESTS = 30;

	private int milliseconds;
	/**
	 * Each entry is the time a request's window ends. With the defaults, a request at t=0 holds
	 * its slot until t=10000 ms.
	 */
	private long[] throttleRingBuffer;
	private int head;
	private int tail;

	public TmdbThrottler() {
		this(DEFAULT_MAX_REQUESTS, DEFAULT_SECONDS);
	}

	public TmdbThrottler(int maxRequests, int seconds) {
		this.throttleRingBuffer = new long[maxRequests];
		milliseconds = seconds * 1000;
	}

	public void blockUntilAllowedToRun() {
		if (!isBufferFull()) {
			// insert new timestamp
			throttleRingBuffer[head++] = System.currentTimeMillis()
					+ milliseconds;
		} else {
			// get difference to the tail
			long difference = throttleRingBuffer[tail++]
					- System.currentTimeMillis();

			// if positive timeWindow not elapsed
			if (difference > 0) {
				try {
					Thread.sleep(difference);
				} catch (InterruptedException e) {
				}
			}

			// set new timestamp for time window to elapse
			throttleRingBuffer[head++] = System.currentTimeMillis()
					+ milliseconds;
		}

		// ring buffer maintenance
		if (tail == throttleRingBuffer.length)
			tail = 0;

		if (head == throttleRingBuffer.length)
			head = 0;
	}

	/**
	 * One slot always stays empty, so head == tail can only mean empty.
	 */
	private boolean isBufferFull() {
		return head + 1 == tail
				|| ((head == throttleRingBuffer.length - 1) && tail == 0);
	}

}
