/*
 * Checks that RidAircraftStore.replace keeps its own copy, so a later change to the caller's list
 * does not reach current().
 */
package com.zenmerel.ridviewer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RidAircraftStoreTest {
    @Test
    public void replaceCopiesItsInput() {
        List<RidAircraftStore.AircraftSnapshot> next = new ArrayList<>();
        next.add(new RidAircraftStore.AircraftSnapshot("a", "A", "", 40, 116, false, Double.NaN,
                30, 0, 0, 0, 0L));
        RidAircraftStore.replace(next);
        // Clearing the caller's list must leave the stored entry in place.
        next.clear();
        assertEquals("a", RidAircraftStore.current().get(0).id);
    }
}
