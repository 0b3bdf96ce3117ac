/* Stand-in for the outside load-test data model: a recorded web page. */
package com.webperfcenter.net;

import com.webperformanceinc.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A recorded web page: the HTTP transactions that loading it made.
 */
public class WebPage {

    private final List<HttpTransaction> transactions = new ArrayList<>();

    /** Creates a page with no transactions. */
    public WebPage() {
    }

    /** Adds a recorded transaction at the end. */
    public void addTransaction(HttpTransaction transaction) {
        transactions.add(Objects.requireNonNull(transaction, "transaction"));
    }

    /** The recorded transactions in the order added (read only). */
    public List<HttpTransaction> getTransactions() {
        return Collections.unmodifiableList(transactions);
    }
}
