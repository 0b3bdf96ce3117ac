/* Stand-in for the outside load-test data model: text forms of the facades' figures. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import com.webperformanceinc.datamodel.goals.NoPageDurationGoal;
import com.webperformanceinc.datamodel.goals.PageDurationGoal;
import com.webperformanceinc.net.http.HttpTransaction;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Text forms shared by the facades (durations, sizes, goals) and the facts they read from
 * recorded transactions (URL, response size).
 */
final class DisplayText {

    /** Text for "no goal". */
    static final String NO_GOAL = "-";

    private DisplayText() {
    }

    /** A duration in seconds, e.g. 1250 ms gives "1.25 sec" and 1234500 ms "1,234.50 sec". */
    static String duration(long ms) {
        return String.format(Locale.ROOT, "%,.2f sec", ms / 1000.0);
    }

    /** A size in bytes, e.g. "12,345 bytes". */
    static String size(long bytes) {
        return String.format(Locale.ROOT, "%,d bytes", bytes);
    }

    /** A goal, e.g. {@code "< 2.5 sec"}; NO_GOAL for none (null or a NoPageDurationGoal). */
    static String goal(PageDurationGoal goal) {
        if (goal == null || goal instanceof NoPageDurationGoal) {
            return NO_GOAL;
        }
        return "< " + (goal.getMaxDuration() / 1000.0) + " sec";
    }

    /** Size of a recorded response body in UTF-8 bytes; 0 without a response or body. */
    static long responseBytes(HttpTransaction transaction) {
        if (transaction == null || transaction.getResponse() == null) {
            return 0;
        }
        String body = transaction.getResponse().getTextContent(Integer.MAX_VALUE);
        return body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
    }

    /** URL of a recorded request; null without a request or request line. */
    static String url(HttpTransaction transaction) {
        if (transaction == null || transaction.getRequest() == null
                || transaction.getRequest().getRequestLine() == null) {
            return null;
        }
        return transaction.getRequest().getRequestLine().getUrlString();
    }
}
