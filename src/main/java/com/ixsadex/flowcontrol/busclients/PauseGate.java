/*
 * Lets a sending thread hold itself back while its topic is paused. A PauseResumeActor listens on
 * the flow-control bus and calls pause or resume as the matching messages arrive, which raises or
 * lowers the flag. Each call to pauseIfNeeded sleeps for one pause period while the flag is up, so
 * a long pause shows up as repeated naps across the caller's loop.
 */
package com.ixsadex.flowcontrol.busclients;

import com.ixsadex.flowcontrol.bus.BusClientType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Communication channel that raises/lowers a flag if corresponding pause/resume messages arrive from the main bus.
 */
public class PauseGate {
    private static final Logger logger = LoggerFactory.getLogger(PauseGate.class);
    /**
     * Written from the bus callbacks and read by the thread calling pauseIfNeeded; volatile makes
     * each write visible there without a lock.
     */
    private volatile boolean pauseFlag;
    private final PauseResumeActor pauseResumeActor;
    private final long pausePeriod;
    private final String pauseInfo;

    public PauseGate(BusClientType busClientType, String topic, String appId, String sessionId, long pausePeriod) {
        // An absent part becomes an empty string, e.g. only topic "orders" gives "topic: orders"
        // followed by two spaces.
        this.pauseInfo = String.format("%s %s %s",
            topic != null ? "topic: " + topic : "",
            appId != null ? "appId: " + appId : "",
            sessionId != null ? "sessionId: " + sessionId : ""
        );
        this.pausePeriod = pausePeriod;
        this.pauseResumeActor = new PauseResumeActor(busClientType, topic, appId, sessionId, this::pause, this::resume);
    }

    public void close() {
        this.pauseResumeActor.close();
    }

    public void pauseIfNeeded() {
        if (this.pauseFlag) {
            nap();
        }
    }

    /**
     * Returns Void so the method reference fits Callable<Void>.
     */
    private Void pause() {
        this.pauseFlag = true;
        logger.trace("Pausing - {}", this.pauseInfo);
        return null;
    }

    private Void resume() {
        this.pauseFlag = false;
        logger.trace("Resuming - {}", this.pauseInfo);
        return null;
    }

    private void nap() {
        try {
            Thread.sleep(this.pausePeriod);
        } catch (InterruptedException e) {
            // Restores the interrupt status that sleep cleared, so callers can still see it; the
            // nap just ends early.
            Thread.currentThread().interrupt();
        }
    }

}
