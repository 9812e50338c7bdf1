package com.zenmerel.ridviewer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/** Records the text drawn on it and where, which Robolectric's default graphics mode does not keep. */
final class TextCanvas extends Canvas {
    final List<String> texts = new ArrayList<>();
    final List<PointF> positions = new ArrayList<>();

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
        positions.add(new PointF(x, y));
    }
}
