package com.elritia.assist;

final class VideoRecovery {
  private int failures;
  private long nextAttempt;

  VideoRecovery(long now) {
    nextAttempt = now + 10_000L;
  }

  boolean due(long now, boolean healthy, boolean canNegotiate) {
    // Health resets the backoff to its first 10s step.
    if (healthy) {
      failures = 0;
      nextAttempt = now + 10_000L;
      return false;
    }
    if (!canNegotiate || now < nextAttempt) {
      return false;
    }
    // Back off 10s, 20s, 40s, then stay at the 60s cap.
    long delay = Math.min(60_000L, 10_000L << Math.min(failures, 3));
    // The shift is clamped, so an ever-growing count never overflows the delay.
    failures++;
    nextAttempt = now + delay;
    return true;
  }
}
