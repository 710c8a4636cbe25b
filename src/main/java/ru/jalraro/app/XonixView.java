/*
 * Draws a Xonix board and drives its timing from Choreographer frame callbacks, turning swipes and
 * D-pad keys into direction changes on the shared XonixEngine. Each frame asks the clock for a
 * step count, runs game.tick() that many times, and stores the fraction of the next period as
 * blend. Positions saved before each tick let onDraw slide the player and enemies from their old
 * cell to the current one. The board is rebuilt into two Paths only when boardRevision changes.
 * Frames are posted only while unpaused, attached and not over, and queued keeps at most one
 * callback pending.
 */
package ru.jalraro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

final class XonixView extends View implements Choreographer.FrameCallback {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path safePath = new Path();
    private final Path trailPath = new Path();
    private final XonixClock clock = new XonixClock();
    /**
     * Enemy cells saved before the latest tick, in the same order as game.enemies. Only the first
     * enemyCount entries are valid.
     */
    private final int[] enemyX = new int[7];
    private final int[] enemyY = new int[7];
    private final Runnable stepped;
    private final Runnable directionChanged;
    final XonixEngine game;
    private float cell;
    private float left;
    private float top;
    private float touchX;
    private float touchY;
    private int previousX;
    private int previousY;
    private int enemyCount;
    /**
     * Revision that safePath and trailPath were built from. Setting it to -1 here and in
     * onSizeChanged forces a rebuild on the next draw.
     */
    private int cachedRevision = -1;
    /**
     * Progress from the saved positions to the current ones, where 1 draws everything at its
     * current cell.
     */
    private float blend = 1f;
    /**
     * Starts true, so no frame runs until setPaused(false) is called.
     */
    private boolean paused = true;
    /**
     * True while a frame callback is posted and has not yet run.
     */
    private boolean queued;

    XonixView(Context context, XonixEngine game, Runnable directionChanged, Runnable stepped) {
        super(context);
        this.game = game;
        this.directionChanged = directionChanged;
        this.stepped = stepped;
        setContentDescription("Поле Xonix. Управление стрелками под полем или свайпами.");
        setFocusable(true);
        rememberPositions();
    }

    void setPaused(boolean value) {
        // Pausing again only snaps the drawing to current positions. Resuming again does nothing.
        if (paused == value) {
            if (value) {
                blend = 1f;
                rememberPositions();
                invalidate();
            }
            return;
        }
        paused = value;
        clock.reset();
        blend = 1f;
        rememberPositions();
        if (paused) cancelFrame(); else requestFrame();
        invalidate();
    }

    private void requestFrame() {
        // Each reason to stop ends the frame loop here. setPaused, onAttachedToWindow or the next
        // doFrame restart it.
        if (paused || game.over || !isAttachedToWindow() || queued) return;
        queued = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    private void cancelFrame() {
        if (!queued) return;
        Choreographer.getInstance().removeFrameCallback(this);
        queued = false;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        clock.reset();
        requestFrame();
    }

    @Override protected void onDetachedFromWindow() {
        cancelFrame();
        clock.reset();
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // The smaller ratio keeps cells square and centres the board. A 1080x1500 view with a
        // 40x30 board gives cell 27, left 0 and top (1500-810)/2 = 345.
        cell = Math.min(w / (float) game.width, h / (float) game.height);
        left = (w - cell * game.width) / 2f;
        top = (h - cell * game.height) / 2f;
        // Path rectangles are stored in pixels, so a size change makes them stale.
        cachedRevision = -1;
    }

    @Override public void doFrame(long nowNanos) {
        // The posted callback has been used up, so the requestFrame at the end may post a new one.
        queued = false;
        if (paused || game.over || !isAttachedToWindow()) return;
        // The period starts at 80 ms and drops 3 ms per level down to a floor of 45 ms. Level 5
        // gives 65 ms, and level 12 or higher gives 45 ms.
        long period = Math.max(45L, 80L - game.level * 3L) * 1_000_000L;
        int steps = clock.advance(nowNanos, period);
        for (int i = 0; i < steps && !game.over; i++) {
            // Saving positions before every tick means the interpolation covers only the last
            // tick.
            rememberPositions();
            int lives = game.lives;
            int level = game.level;
            game.tick();
            // After a lost life or a new level, a fresh snapshot makes old and current positions
            // equal, so nothing glides from its old cell.
            if (game.lives != lives || game.level != level) rememberPositions();
        }
        blend = clock.fraction(period);
        if (steps > 0) stepped.run();
        // Game over stops the loop and shows final positions. requestFrame below then returns
        // early.
        if (game.over) {
            paused = true;
            blend = 1f;
            cancelFrame();
        }
        invalidate();
        requestFrame();
    }

    private void rememberPositions() {
        previousX = game.x;
        previousY = game.y;
        enemyCount = game.enemies.size();
        for (int i = 0; i < enemyCount; i++) {
            XonixEngine.Enemy enemy = game.enemies.get(i);
            enemyX[i] = enemy.x;
            enemyY[i] = enemy.y;
        }
    }

    private void cacheBoard() {
        if (cachedRevision == game.boardRevision) return;
        safePath.rewind();
        trailPath.rewind();
        for (int y = 0; y < game.height; y++) {
            int x = 0;
            while (x < game.width) {
                byte value = game.cells[y][x];
                // Merge a horizontal run of equal cells into one rectangle.
                int end = x + 1;
                while (end < game.width && game.cells[y][end] == value) end++;
                // Empty cells draw nothing, safe cells go to the safe path and any other value goes
                // to the trail path.
                if (value != XonixEngine.EMPTY) {
                    Path target = value == XonixEngine.SAFE ? safePath : trailPath;
                    // Each rectangle extends half a pixel to the right and down so that it
                    // overlaps its neighbours, and fractional cell sizes leave no gaps.
                    target.addRect(left + x * cell, top + y * cell, left + end * cell + 0.5f,
                            top + (y + 1) * cell + 0.5f, Path.Direction.CW);
                }
                x = end;
            }
        }
        cachedRevision = game.boardRevision;
    }

    /**
     * Linear interpolation. With old 4, current 5 and blend 0.25, the result is 4.25.
     */
    private float between(int old, int current) { return old + (current - old) * blend; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        cacheBoard();
        canvas.drawColor(0xff081b31);
        // Board paths are drawn without antialiasing and the round shapes with it.
        paint.setAntiAlias(false);
        paint.setColor(0xff167387);
        canvas.drawPath(safePath, paint);
        paint.setColor(0xffffc869);
        canvas.drawPath(trailPath, paint);
        paint.setAntiAlias(true);
        paint.setColor(0xffff6473);
        for (int i = 0; i < game.enemies.size(); i++) {
            XonixEngine.Enemy enemy = game.enemies.get(i);
            // Enemies beyond the saved count have no previous cell, so they are drawn at their
            // current one.
            float x = i < enemyCount ? between(enemyX[i], enemy.x) : enemy.x;
            float y = i < enemyCount ? between(enemyY[i], enemy.y) : enemy.y;
            canvas.drawCircle(left + (x + 0.5f) * cell, top + (y + 0.5f) * cell, cell * 0.42f, paint);
        }
        paint.setColor(0xffffffff);
        float x = between(previousX, game.x);
        float y = between(previousY, game.y);
        canvas.drawRoundRect(left + x * cell, top + y * cell, left + (x + 1f) * cell,
                top + (y + 1f) * cell, cell * 0.15f, cell * 0.15f, paint);
        if (game.over) {
            paint.setColor(0xd9081325);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setColor(0xffffffff);
            paint.setTextSize(26 * getResources().getDisplayMetrics().scaledDensity);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Игра окончена", getWidth() / 2f, getHeight() / 2f, paint);
            // The paint is shared between draws, so its alignment goes back to the default.
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                // Keeps parent views from taking over the gesture while the board is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - touchX;
                float dy = event.getY() - touchY;
                float threshold = 10f * getResources().getDisplayMetrics().density;
                // A swipe must move more than 10 dp. The axis with the larger move wins and a tie
                // goes to vertical, so dx = dy = 20 gives direction (0, 1).
                if (Math.max(Math.abs(dx), Math.abs(dy)) > threshold) {
                    game.direction(Math.abs(dx) > Math.abs(dy) ? dx > 0 ? 1 : -1 : 0,
                            Math.abs(dy) >= Math.abs(dx) ? dy > 0 ? 1 : -1 : 0);
                    // Moving the anchor lets one continued drag turn several times.
                    touchX = event.getX();
                    touchY = event.getY();
                    directionChanged.run();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A finished gesture counts as a click for accessibility.
                    performClick();
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: game.direction(-1, 0); break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: game.direction(1, 0); break;
            case KeyEvent.KEYCODE_DPAD_UP: game.direction(0, -1); break;
            case KeyEvent.KEYCODE_DPAD_DOWN: game.direction(0, 1); break;
            // Only the four D-pad arrows are consumed. Other keys go to the default handling.
            default: return super.onKeyDown(keyCode, event);
        }
        directionChanged.run();
        return true;
    }
}
