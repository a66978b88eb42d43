package com.ixlara.book.a;

import com.ixlara.book.d.BookDataStore;

/** Counts reading events by kind; events of local books are kept apart, at kind + 1000. */
public class ReadStatsReporter {
    /**
     * For example, kind 5 from a local book is counted under 1005.
     */
    public static void report(boolean online, int kind) {
        BookDataStore.addStat(online ? kind : kind + 1000, 1L);
    }
}
