package code;

/**
 * How often the download manager checks its series for new episodes.
 */
public enum CheckInterval {
    MIN_15(15), MIN_30(30), HOUR_1(60), HOUR_6(360), HOUR_12(720), DAY_1(1440);

    private final long minutes;

    CheckInterval(long minutes) {
        this.minutes = minutes;
    }

    /**
         * @return the length of the interval in milliseconds.
         */
    public long getMillis() {
        return minutes * 60 * 1000;
    }
}
