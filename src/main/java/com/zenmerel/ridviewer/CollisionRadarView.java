/*
 * Draws a rounded radar card that places aircraft around a center by their east and north offsets
 * in meters, with colored risk lines between pairs. Callers push data through setScenario, which
 * copies the lists, floors the range at 1 m, flags whether any link is at warning level or above,
 * and requests a redraw. Each onDraw paints the card and grid, then projects every point into a
 * shared id-to-screen map. The link and aircraft passes both read that map, so projection must run
 * before them. One Paint and one Path are reused by every pass, so each step sets the style, color
 * and text settings it relies on.
 */
package com.zenmerel.ridviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CollisionRadarView extends View {
    /**
     * Levels are ordered: checks use >= for warning, and colorForLevel maps anything at or above 3
     * to critical. Any value other than 1, 2 or at least 3, including negatives, renders as safe.
     */
    public static final int LEVEL_SAFE = 0;
    public static final int LEVEL_MONITOR = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_CRITICAL = 3;

    /**
     * A point's id keys the screen map. If two points share an id, the later one's projection
     * overwrites the earlier, so both glyphs and any links land at the later position. A NaN
     * altitude prints "H --" and a NaN heading draws the glyph unrotated.
     */
    public static class AircraftPoint {
        public final String id;
        public final String label;
        public final double eastMeters;
        public final double northMeters;
        public final double altitudeMeters;
        public final double headingDegrees;
        public final int level;
        public final boolean center;

        public AircraftPoint(String id, String label, double eastMeters, double northMeters,
                             double altitudeMeters, double headingDegrees, int level,
                             boolean center) {
            this.id = id;
            this.label = label;
            this.eastMeters = eastMeters;
            this.northMeters = northMeters;
            this.altitudeMeters = altitudeMeters;
            this.headingDegrees = headingDegrees;
            this.level = level;
            this.center = center;
        }
    }

    /**
     * A link is drawn only when both fromId and toId match projected points; otherwise it is
     * skipped. A NaN height difference prints "--" in its label.
     */
    public static class RiskLink {
        public final String fromId;
        public final String toId;
        public final double distanceMeters;
        public final double heightDifferenceMeters;
        public final int level;

        public RiskLink(String fromId, String toId, double distanceMeters,
                        double heightDifferenceMeters, int level) {
            this.fromId = fromId;
            this.toId = toId;
            this.distanceMeters = distanceMeters;
            this.heightDifferenceMeters = heightDifferenceMeters;
            this.level = level;
        }
    }

    private static final int COLOR_SAFE = 0xFF20B26B;
    private static final int COLOR_MONITOR = 0xFFF0B429;
    private static final int COLOR_WARNING = 0xFFF57C00;
    private static final int COLOR_CRITICAL = 0xFFE5484D;
    private static final int COLOR_ACCENT = 0xFF1398F5;
    private static final int COLOR_GRID = 0xFFDCE6EF;
    private static final int COLOR_TEXT = 0xFF162033;
    private static final int COLOR_MUTED = 0xFF7B8799;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path aircraftPath = new Path();
    private final List<AircraftPoint> points = new ArrayList<>();
    private final List<RiskLink> links = new ArrayList<>();
    /**
     * Rebuilt on every frame by projectPoints; entries keep the order of points.
     */
    private final Map<String, PointF> screenPoints = new LinkedHashMap<>();

    /**
     * Meters shown at the outer ring. setScenario keeps it at least 1, so projectPoints never
     * divides by zero or by a negative range.
     */
    private double rangeMeters = 500.0;
    private String centerId = "";
    /**
     * True when any link is at warning level or above; onDraw uses it to keep scheduling frames
     * for the pulse.
     */
    private boolean hasActiveRisk;

    public CollisionRadarView(Context context) {
        super(context);
        initialize();
    }

    public CollisionRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        setClickable(false);
        setFocusable(false);
        // Software rendering lets the shadow layers set on the card and the aircraft discs show;
        // older hardware-accelerated Android draws shadows only on text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * A null list is treated as empty. The lists are copied, so later changes to the caller's
     * lists don't reach drawing until the next call. A range of 0 or below becomes 1 m, and a null
     * center id becomes "".
     */
    public void setScenario(List<AircraftPoint> aircraftPoints, List<RiskLink> riskLinks,
                            double visibleRangeMeters, String selectedCenterId) {
        points.clear();
        if (aircraftPoints != null) {
            points.addAll(aircraftPoints);
        }
        links.clear();
        if (riskLinks != null) {
            links.addAll(riskLinks);
        }
        rangeMeters = Math.max(1.0, visibleRangeMeters);
        centerId = selectedCenterId == null ? "" : selectedCenterId;
        hasActiveRisk = false;
        for (RiskLink link : links) {
            if (link.level >= LEVEL_WARNING) {
                hasActiveRisk = true;
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        float radius = 18f * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF8FAFC);
        paint.setShadowLayer(12f * density, 0f, 4f * density, 0x16000000);
        canvas.drawRoundRect(new RectF(1f, 1f, width - 1f, height - 1f), radius, radius, paint);
        paint.clearShadowLayer();

        float centerX = width / 2f;
        // The center sits 7 dp below the middle to leave room for the "N" label above the ring.
        // Example: a 400x300 px view gives radarRadius = min(168, 117) = 117 px.
        float centerY = height / 2f + 7f * density;
        float radarRadius = Math.min(width * 0.42f, height * 0.39f);

        drawGrid(canvas, centerX, centerY, radarRadius, density);
        projectPoints(centerX, centerY, radarRadius);
        drawLinks(canvas, density);
        drawAircraft(canvas, density);

        // Drawn after the other passes, so the empty-data message sits on top of the grid.
        if (points.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLOR_MUTED);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(14f * density);
            canvas.drawText("等待有效位置数据", centerX, centerY + 5f * density, paint);
        }

        // Keep redrawing while a warning is active so the pulse animates
        if (hasActiveRisk && isShown()) {
            // Frames stop once no link is at warning level or the view is hidden. A warning-level
            // point still gets its halo, but the halo only animates while some link is also at
            // warning level.
            postInvalidateOnAnimation();
        }
    }

    /**
     * The three rings sit at thirds of the radius. The middle ring is orange and labelled as the
     * threshold, range × 2/3; a 600 m range reads 400 m. The outer ring's full range is printed at
     * the bottom right.
     */
    private void drawGrid(Canvas canvas, float centerX, float centerY, float radius,
                          float density) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x111398F5);
        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        for (int i = 1; i <= 3; i++) {
            paint.setStrokeWidth((i == 2 ? 1.6f : 1.0f) * density);
            paint.setColor(i == 2 ? 0x66F57C00 : COLOR_GRID);
            canvas.drawCircle(centerX, centerY, radius * i / 3f, paint);
        }
        paint.setStrokeWidth(1.0f * density);
        paint.setColor(COLOR_GRID);
        canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, paint);
        canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_MUTED);
        paint.setTextSize(10f * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("N", centerX, centerY - radius - 8f * density, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(COLOR_WARNING);
        canvas.drawText("阈值 " + formatRange(rangeMeters * 2.0 / 3.0),
                centerX + 2f * radius / 3f + 3f * density,
                centerY - 4f * density, paint);

        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(COLOR_MUTED);
        canvas.drawText(formatRange(rangeMeters), centerX + radius - 3f * density,
                centerY + radius - 4f * density, paint);
    }

    /**
     * Offsets are divided by the range so the outer ring is 1.0, and north is subtracted from y
     * because screen y grows downward. Example with range 500 and radius 117: east 300, north 400
     * gives (0.6, 0.8), so x = cx + 70.2 and y = cy − 93.6. East 600, north 800 gives distance 2
     * and is scaled back to that same ring point, keeping its bearing.
     */
    private void projectPoints(float centerX, float centerY, float radius) {
        screenPoints.clear();
        for (AircraftPoint point : points) {
            double east = point.eastMeters / rangeMeters;
            double north = point.northMeters / rangeMeters;
            double distance = Math.hypot(east, north);
            // Clamp points outside the visible range onto the outer ring
            if (distance > 1.0) {
                east /= distance;
                north /= distance;
            }
            screenPoints.put(point.id, new PointF(
                    centerX + (float) east * radius,
                    centerY - (float) north * radius));
        }
    }

    /**
     * Runs before drawAircraft so the glyphs cover the line ends. Warning-level links are thicker
     * and more opaque than the rest.
     */
    private void drawLinks(Canvas canvas, float density) {
        for (RiskLink link : links) {
            PointF a = screenPoints.get(link.fromId);
            PointF b = screenPoints.get(link.toId);
            if (a == null || b == null) {
                continue;
            }
            int color = colorForLevel(link.level);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((link.level >= LEVEL_WARNING ? 2.4f : 1.4f) * density);
            paint.setColor(withAlpha(color, link.level >= LEVEL_WARNING ? 0xE8 : 0x88));
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);

            float midX = (a.x + b.x) / 2f;
            float midY = (a.y + b.y) / 2f;
            String label = formatRange(link.distanceMeters) + "  ΔH "
                    + (Double.isNaN(link.heightDifferenceMeters)
                    ? "--"
                    : String.format(Locale.US, "%.0fm", link.heightDifferenceMeters));
            paint.setTextSize(9f * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // The label is measured first so its white rounded backing box is 5 dp wider than the
            // text on each side.
            float width = paint.measureText(label);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xEEFFFFFF);
            canvas.drawRoundRect(new RectF(midX - width / 2f - 5f * density,
                            midY - 10f * density, midX + width / 2f + 5f * density,
                            midY + 4f * density),
                    6f * density, 6f * density, paint);
            paint.setColor(color);
            canvas.drawText(label, midX, midY, paint);
        }
    }

    private void drawAircraft(Canvas canvas, float density) {
        // The pulse swings from 0 to 1 about every 1.5 s (2π × 240 ms). The halo alpha then ranges
        // from 24 to 64, and its radius from outer + 5 dp to outer + 12 dp.
        final float pulse = (float) ((Math.sin(SystemClock.uptimeMillis() / 240.0) + 1.0) / 2.0);
        for (AircraftPoint point : points) {
            PointF pos = screenPoints.get(point.id);
            if (pos == null) {
                continue;
            }
            int color = point.center ? COLOR_ACCENT : colorForLevel(point.level);
            float outer = (point.center ? 13f : 10f) * density;
            if (point.level >= LEVEL_WARNING) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(withAlpha(color, (int) (24f + 40f * pulse)));
                canvas.drawCircle(pos.x, pos.y, outer + (5f + 7f * pulse) * density, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            paint.setShadowLayer(6f * density, 0f, 2f * density, 0x28000000);
            // A white disc with a soft shadow sits behind each glyph so it stands out from the
            // links under it.
            canvas.drawCircle(pos.x, pos.y, outer + 3f * density, paint);
            paint.clearShadowLayer();

            // save and restore limit the translate and rotate to the glyph, so the labels below
            // stay upright. The path points toward −y (north), and positive rotation turns it
            // clockwise, so a heading of 90 points east.
            canvas.save();
            canvas.translate(pos.x, pos.y);
            canvas.rotate(Double.isNaN(point.headingDegrees)
                    ? 0f
                    : (float) point.headingDegrees);
            aircraftPath.reset();
            aircraftPath.moveTo(0f, -outer);
            aircraftPath.lineTo(0.72f * outer, 0.72f * outer);
            aircraftPath.lineTo(0f, 0.35f * outer);
            aircraftPath.lineTo(-0.72f * outer, 0.72f * outer);
            aircraftPath.close();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(aircraftPath, paint);
            canvas.restore();

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(10f * density);
            paint.setColor(COLOR_TEXT);
            canvas.drawText(point.label == null ? "--" : point.label,
                    pos.x, pos.y + outer + 15f * density, paint);
            paint.setTextSize(9f * density);
            paint.setColor(COLOR_MUTED);
            String height = Double.isNaN(point.altitudeMeters)
                    ? "H --"
                    : String.format(Locale.US, "H %.0fm", point.altitudeMeters);
            canvas.drawText(height, pos.x, pos.y + outer + 27f * density, paint);
        }
    }

    /**
     * Any level of 3 or above is critical; values not matched by a check fall through to safe.
     */
    private int colorForLevel(int level) {
        if (level >= LEVEL_CRITICAL) {
            return COLOR_CRITICAL;
        }
        if (level == LEVEL_WARNING) {
            return COLOR_WARNING;
        }
        if (level == LEVEL_MONITOR) {
            return COLOR_MONITOR;
        }
        return COLOR_SAFE;
    }

    private int withAlpha(int color, int alpha) {
        // Replaces only the top byte. For example, COLOR_WARNING with alpha 0x88 gives 0x88F57C00.
        return (alpha & 0xFF) << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Values from 1000 m up print in km with one decimal, so 1500 becomes "1.5km". Smaller values
     * round to whole meters, so 999.6 prints "1000m" rather than switching units.
     */
    private String formatRange(double meters) {
        if (meters >= 1000) {
            return String.format(Locale.US, "%.1fkm", meters / 1000.0);
        }
        return String.format(Locale.US, "%.0fm", meters);
    }
}
