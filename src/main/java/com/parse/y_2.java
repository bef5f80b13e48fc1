package com.parse;

import java.util.List;

/**
 * Sends a query to the first controller when the query asks for it, and to the
 * second controller otherwise.
 */
class y_2 extends a_2 {

    private final b0_2 a;
    private final j2_2 b;

    public y_2(b0_2 webController, j2_2 defaultController) {
        this.a = webController;
        this.b = defaultController;
    }

    @Override
    public <T extends x1_2> w0.g_2<List<T>> a(
            final i2_2.g_2<T> query, final f3_2 state, final w0.g_2<Void> ct) {
        // When query.g() is true the query goes to the web controller with query.l(); only the
        // default controller receives ct.
        if (query.g()) {
            return a.C(query.l(), query, state);
        } else {
            return b.a(query, state, ct);
        }
    }
}
