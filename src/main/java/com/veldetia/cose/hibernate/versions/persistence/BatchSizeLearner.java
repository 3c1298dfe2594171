package com.veldetia.cose.hibernate.versions.persistence;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchSizeLearner {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchSizeLearner.class);

    private final String name;
    private final AtomicInteger successfulBatches = new AtomicInteger(0);
    private final AtomicInteger batchesToSkip = new AtomicInteger(0);

    public BatchSizeLearner(String name) {
        if (name == null)
            throw new IllegalArgumentException("BatchSizeLearner: missing name");
        this.name = name;
    }

    /**
     * @return
     *         true if should use batches; false if rather use a single query
     */
    public boolean shouldBatch() {
        // Decrements on every call, so the counter keeps falling below zero until a failure
        // overwrites it.
        return batchesToSkip.getAndDecrement() <= 0;
    }

    public void addSuccessfulBatch() {
        successfulBatches.incrementAndGet();
    }

    /**
     * Lowers the success count; once it is negative, that many upcoming batches are skipped.
     */
    public void addUnsuccessfulBatch() {
        final int successfulBatchesNow = successfulBatches.decrementAndGet();

        if (successfulBatchesNow < 0) {
            // Overwrites any pending skips. Example: success count 0, one failure makes it -1, so
            // the next shouldBatch returns false and the following one true.
            batchesToSkip.lazySet(-successfulBatchesNow);
            LOGGER.debug("Skipping {} batches: {}", -successfulBatchesNow, this.name);
        } else {
            LOGGER.debug("Batch size {}: {}", Integer.valueOf(1), this.name);
        }
    }

}
