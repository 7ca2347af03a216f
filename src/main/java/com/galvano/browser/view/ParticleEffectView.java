/*
 * Draws fading blue dots that travel along short curved trails. initPaths builds eight small
 * quadratic curves once. Each Particle picks one by shape, scales and rotates it for its
 * orientation and start point, and on each onDraw steps further along it while shrinking and
 * fading. onDraw advances and draws every live particle and drops finished ones; each advance
 * invalidates the view, so frames keep coming while any particle remains.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galvano.browser.utils.UIUtil;

import java.util.Iterator;
import java.util.LinkedList;

/*
 * Draws particles that move along short curved trails.
 */
public class ParticleEffectView extends View {

    static final float DOT_SIZES[] = {8, 6, 4};

    final Paint paint = new Paint();
    final Path trailPathA = new Path();
    final Path trailPathB = new Path();
    final Path trailPathC = new Path();
    final Path trailPathD = new Path();
    final Path trailPathE = new Path();
    final Path trailPathF = new Path();
    final Path trailPathG = new Path();
    final Path trailPathH = new Path();

    /**
     * Live particles; onDraw removes each one once it reports finished.
     */
    final LinkedList<Particle> particles = new LinkedList<>();

    public ParticleEffectView(Context context) {
        super(context);
        initPaths();
    }

    public ParticleEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaths();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Removing through the iterator lets finished particles be dropped during the same pass
        // without a ConcurrentModificationException.
        Iterator<Particle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            if (!particle.isFinished()) {
                particle.draw(canvas);
            } else {
                iterator.remove();
            }
        }
    }

    private void initPaths() {
        paint.setColor(0xFF1898DC);
        paint.setStyle(Paint.Style.FILL);

        // Each trail starts at the origin and ends within about ten units; the matrix in advance
        // scales these units up to dp-sized trails.
        trailPathA.moveTo(0.0f, 0.0f);
        trailPathA.quadTo(2.0f, 1.0f, -10.0f, 2.0f);

        trailPathB.moveTo(0.0f, 0.0f);
        trailPathB.quadTo(1.9f, -0.85f, -9.0f, -1.7f);

        trailPathC.moveTo(0.0f, 0.0f);
        trailPathC.quadTo(1.1f, 0.8f, -7.8f, 1.6f);

        trailPathD.moveTo(0.0f, 0.0f);
        trailPathD.quadTo(1.3f, -1.05f, -9.5f, -2.1f);

        trailPathE.moveTo(0.0f, 0.0f);
        trailPathE.quadTo(2.0f, 0.6f, -5.8f, 1.2f);

        trailPathF.moveTo(0.0f, 0.0f);
        trailPathF.quadTo(1.0f, -0.9f, -7.5f, -1.8f);

        trailPathG.moveTo(0.0f, 0.0f);
        trailPathG.quadTo(2.3f, -0.75f, -8.9f, -1.5f);

        trailPathH.moveTo(0.0f, 0.0f);
        trailPathH.quadTo(1.4f, 1.3f, -7.6f, 2.6f);
    }

    public class Particle {
        ParticleEffectView owner = ParticleEffectView.this;
        private boolean finished;
        private int step;
        private float x, y;
        private Matrix matrix = new Matrix();
        private Path path = new Path();
        private PathMeasure pathMeasure = new PathMeasure();
        private int alpha;
        private float width;
        private RectF drawBounds = new RectF();
        private RectF bounds;
        private int orientation;
        private int shape;

        public void advance() {
            // Orientation 0 stretches the trail 80 by 35 dp and flips it vertically; any other
            // value uses 90 by 15 dp with no flip. setScale resets the matrix, so nothing builds
            // up between steps.
            if (orientation == 0) {
                matrix.setScale(UIUtil.dpToPx(owner.getContext(), 80.0f), UIUtil.dpToPx(owner.getContext(), 35.0f));
                matrix.preScale(1.0f, -1.0f);
            } else {
                matrix.setScale(UIUtil.dpToPx(owner.getContext(), 90.0f), UIUtil.dpToPx(owner.getContext(), 15.0f));
            }

            // For a shape outside 0 to 7 no trail is copied and path keeps its previous contents.
            if (shape == 0) {
                path.set(owner.trailPathA);
            } else if (shape == 1) {
                path.set(owner.trailPathB);
            } else if (shape == 2) {
                path.set(owner.trailPathC);
            } else if (shape == 3) {
                path.set(owner.trailPathD);
            } else if (shape == 4) {
                path.set(owner.trailPathE);
            } else if (shape == 5) {
                path.set(owner.trailPathF);
            } else if (shape == 6) {
                path.set(owner.trailPathG);
            } else if (shape == 7) {
                path.set(owner.trailPathH);
            }

            // After scaling, the trail is rotated by -90 degrees and moved so its start sits at
            // the particle's x, y.
            matrix.postRotate(-90.0f);
            matrix.postTranslate(x, y);

            path.transform(matrix);
            pathMeasure.setPath(path, false);
            // The divisor drops by 10 per step, floored at 20, so the particle speeds up: the
            // position is distance times step, e.g. step 10 sits at 10/350 of the path length.
            int length = 450;
            length -= step * 10;
            if (length < 20) {
                length = 20;
            }
            float distance = pathMeasure.getLength() / length;
            // Only the position flag is requested, so matrix becomes a translation to the point on
            // the path, replacing the scale and rotation.
            pathMeasure.getMatrix(distance * step, matrix, PathMeasure.POSITION_MATRIX_FLAG);

            drawBounds.setEmpty();
            // A width-by-width square at the origin with top and bottom swapped; mapRect sorts its
            // result, so drawBounds is that square moved to the path point.
            bounds = new RectF(0.0f, width, width, 0.0f);

            // The paint is shared by all particles, so alpha is set here, just before draw uses
            // it.
            owner.paint.setAlpha(alpha);

            matrix.mapRect(drawBounds, bounds);
            owner.invalidate();

            step++;
            // Example: alpha falls 5 per step and reaches 0 at step 51; width falls 0.3 px per
            // step, so a 6 px dot reaches 0 after about 20 steps. Whichever hits 0 first ends the
            // particle.
            alpha = 255 - step * 5;
            if (alpha < 0) {
                alpha = 0;
            }
            width = bounds.width() - 0.3f;
            if (width < 0.0f) {
                width = 0.0f;
            }

            if (alpha == 0 || width == 0.0f) {
                finished = true;
            }
        }

        public boolean isFinished() {
            return finished;
        }

        public void draw(Canvas canvas) {
            advance();
            // A particle that finishes during this advance is not drawn, and onDraw removes it on
            // the next pass.
            if (finished || drawBounds == null) {
                return;
            }
            canvas.drawRect(drawBounds, owner.paint);
        }
    }
}
