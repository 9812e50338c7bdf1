/*
 * Keeps the latest aircraft snapshots in one static, process-wide list. Writers swap the whole
 * list with replace, and readers fetch it with current. Snapshots have only final fields, and the
 * published list can't be modified, so a reader can iterate one result while another thread
 * publishes the next.
 */
package com.zenmerel.ridviewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class RidAircraftStore {
    static final class AircraftSnapshot {
        final String id;
        final String name;
        final String uas;
        final double latitude;
        final double longitude;
        final boolean hasAbsoluteAltitude;
        final double absoluteAltitudeMeters;
        final double relativeHeightMeters;
        final double speedMetersPerSecond;
        final double headingDegrees;
        final int color;
        final long updatedAtMillis;

        AircraftSnapshot(String id, String name, String uas, double latitude,
                         double longitude, boolean hasAbsoluteAltitude,
                         double absoluteAltitudeMeters, double relativeHeightMeters,
                         double speedMetersPerSecond, double headingDegrees, int color,
                         long updatedAtMillis) {
            this.id = id;
            this.name = name;
            this.uas = uas;
            this.latitude = latitude;
            this.longitude = longitude;
            this.hasAbsoluteAltitude = hasAbsoluteAltitude;
            this.absoluteAltitudeMeters = absoluteAltitudeMeters;
            this.relativeHeightMeters = relativeHeightMeters;
            this.speedMetersPerSecond = speedMetersPerSecond;
            this.headingDegrees = headingDegrees;
            this.color = color;
            this.updatedAtMillis = updatedAtMillis;
        }
    }

    /**
     * volatile makes a list published by replace on one thread visible to current on another.
     * Swapping the reference means a reader never sees a half-built set. It starts empty, so
     * current never returns null.
     */
    private static volatile List<AircraftSnapshot> snapshots =
            Collections.emptyList();

    private RidAircraftStore() {}

    static void replace(List<AircraftSnapshot> next) {
        // The copy keeps later edits to the caller's list out of the store. A null argument throws
        // NullPointerException from the ArrayList constructor.
        snapshots = Collections.unmodifiableList(new ArrayList<>(next));
    }

    /**
     * Two calls may return different lists if replace runs in between, so take one reference per
     * pass.
     */
    static List<AircraftSnapshot> current() {
        return snapshots;
    }
}
