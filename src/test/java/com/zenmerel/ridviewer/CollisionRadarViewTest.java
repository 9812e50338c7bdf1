/*
 * Tests CollisionRadarView by drawing it at 400x300 into a TextCanvas and checking the labels and
 * where they are drawn. Each scenario is a list of aircraft points, a list of risk links, a range
 * in metres and the id of the centre point. A missing altitude or height gap prints as "--", a
 * null scenario shows the waiting message, and a point outside the range is held on the outer
 * ring.
 */
package com.zenmerel.ridviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CollisionRadarViewTest {
    private final CollisionRadarView radar = new CollisionRadarView(RuntimeEnvironment.getApplication());

    @Test
    public void drawsTheScenario() {
        radar.setScenario(Arrays.asList(
                point("me", "本机", 0, 0, 50, true),
                point("a1", "UAS-01", 120, 150, 62, false),
                point("a2", "UAS-02", -300, 200, Double.NaN, false)), Arrays.asList(
                new CollisionRadarView.RiskLink("me", "a1", 192, 12, CollisionRadarView.LEVEL_WARNING),
                new CollisionRadarView.RiskLink("me", "a2", 1250, Double.NaN,
                        CollisionRadarView.LEVEL_MONITOR)), 500, "me");
        // Distance 1250 prints as 1.3km, and a NaN height or height gap prints as "--".
        assertTrue(draw().texts.containsAll(Arrays.asList("阈值 333m", "500m", "本机", "H 50m",
                "UAS-01", "H 62m", "UAS-02", "H --", "192m  ΔH 12m", "1.3km  ΔH --")));
        // Passing null for everything clears the scenario, and the view falls back to its waiting
        // text.
        radar.setScenario(null, null, 500, null);
        assertTrue(draw().texts.contains("等待有效位置数据"));
    }

    @Test
    public void clampsFarPointsToTheRingAndSkipsLinksWithoutBothEnds() {
        radar.setScenario(Arrays.asList(point("me", "本机", 0, 0, 50, true),
                point("far", "FAR", 2000, 0, 50, false)), Collections.singletonList(
                new CollisionRadarView.RiskLink("me", "gone", 80, 5, CollisionRadarView.LEVEL_CRITICAL)),
                500, "me");
        TextCanvas canvas = draw();
        // A 400x300 view at mdpi has its centre at x 200 and a radar radius of 117 px.
        assertEquals(317f, canvas.positions.get(canvas.texts.indexOf("FAR")).x, 0.01f);
        assertFalse(canvas.texts.contains("80m  ΔH 5m"));
    }

    private static CollisionRadarView.AircraftPoint point(
            String id, String label, double east, double north, double altitude, boolean center) {
        return new CollisionRadarView.AircraftPoint(id, label, east, north, altitude, 0,
                CollisionRadarView.LEVEL_SAFE, center);
    }

    private TextCanvas draw() {
        radar.layout(0, 0, 400, 300);
        TextCanvas canvas = new TextCanvas();
        radar.draw(canvas);
        return canvas;
    }
}
