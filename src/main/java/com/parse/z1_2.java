/*
 * Declares three asynchronous operations on x1_2.c0_2 objects. Two work on one object, and one
 * takes lists of objects, operations and states and returns a list of results.
 */
package com.parse;

import java.util.List;

/**
 * Saves and deletes objects.
 */
interface z1_2 {

    w0.g_2<x1_2.c0_2> b(final x1_2.c0_2 object, final e2_2 operations, final String sessionToken, final x0_2 state);

    List<w0.g_2<x1_2.c0_2>> c(List<x1_2.c0_2> objects, List<e2_2> operations, String sessionToken,
        List<x0_2> states);

    w0.g_2<Void> a(final x1_2.c0_2 object, String sessionToken);
}
