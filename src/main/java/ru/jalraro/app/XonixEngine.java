/*
 * Runs a grid capture game. The border starts SAFE, and the player leaves TRAIL across EMPTY
 * cells. Reaching SAFE again turns the trail and every enemy-free pocket into SAFE. Enemies bounce
 * off SAFE cells and the grid edge, and touching any trail costs a life. tick moves the player
 * once and then each enemy once, and boardRevision rises whenever cells change.
 */
package ru.jalraro.app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class XonixEngine {
    static final byte EMPTY = 0, SAFE = 1, TRAIL = 2;
    final int width, height;
    final byte[][] cells;
    final List<Enemy> enemies = new ArrayList<>();
    final Random random;
    int x, y, dx, dy, safeX, safeY, level = 1, lives = 3, score, boardRevision;
    boolean over;

    XonixEngine(int width, int height, Random random) {
        if (width < 10 || height < 10) throw new IllegalArgumentException();
        this.width = width; this.height = height; this.random = random;
        cells = new byte[height][width];
        resetLevel();
    }

    void restart() { level = 1; lives = 3; score = 0; over = false; resetLevel(); }

    void resetLevel() {
        for (int r = 0; r < height; r++) for (int c = 0; c < width; c++)
            cells[r][c] = r == 0 || c == 0 || r == height - 1 || c == width - 1 ? SAFE : EMPTY;
        boardRevision++;
        // The player starts in the middle of the top border, which is also the respawn point until
        // another SAFE cell is reached.
        x = safeX = width / 2; y = safeY = 0; dx = dy = 0;
        enemies.clear();
        // Level 1 gets two enemies, with one more per level up to seven. They are placed at
        // 2..size-3, so never on or beside the border.
        for (int i = 0; i < Math.min(7, level + 1); i++)
            enemies.add(new Enemy(random.nextInt(width - 4) + 2, random.nextInt(height - 4) + 2,
                random.nextBoolean() ? 1 : -1, random.nextBoolean() ? 1 : -1));
    }
    void direction(int nextX, int nextY) {
        // Only the four unit directions are accepted; (0,0) and diagonals throw.
        if (Math.abs(nextX) + Math.abs(nextY) != 1) throw new IllegalArgumentException();
        dx = nextX; dy = nextY;
    }

    int percent() {
        int safe = 0;
        for (int r = 1; r < height - 1; r++) for (int c = 1; c < width - 1; c++)
            if (cells[r][c] == SAFE) safe++;
        // Gives the floored percentage of interior cells that are SAFE: on a 10x10 grid, 48 of 64
        // cells gives 75.
        return safe * 100 / ((width - 2) * (height - 2));
    }

    void tick() {
        if (over) return;
        if (dx != 0 || dy != 0) {
            int nextX = x + dx, nextY = y + dy;
            if (nextX < 0 || nextY < 0 || nextX >= width || nextY >= height) dx = dy = 0;
            else {
                byte next = cells[nextY][nextX];
                if (next == TRAIL) { loseLife(); return; }
                boolean closing = cells[y][x] == TRAIL;
                x = nextX; y = nextY;
                if (next == SAFE) {
                    // Stepping from trail onto SAFE closes the loop. At 75 percent the player
                    // scores level*1000 and moves to the next level, and enemies do not move this
                    // tick.
                    if (closing) { capture(); if (percent() >= 75) { score += level * 1000; level++; resetLevel(); return; } }
                    safeX = x; safeY = y;
                } else {
                    cells[y][x] = TRAIL; boardRevision++;
                    for (Enemy e : enemies) if (e.x == x && e.y == y) { loseLife(); return; }
                }
            }
        }
        for (Enemy e : enemies) {
            if (cells[e.y][e.x] == TRAIL) { loseLife(); return; }
            int nx = e.x + e.dx, ny = e.y + e.dy;
            // Each axis reverses if its neighbour is SAFE or off-grid. If the diagonal target is
            // still blocked, as in a corner, both axes reverse. An enemy whose target stays
            // blocked waits in place.
            if (safe(nx, e.y)) e.dx = -e.dx;
            if (safe(e.x, ny)) e.dy = -e.dy;
            nx = e.x + e.dx; ny = e.y + e.dy;
            if (safe(nx, ny)) { e.dx = -e.dx; e.dy = -e.dy; nx = e.x + e.dx; ny = e.y + e.dy; }
            if (trail(nx, e.y) || trail(e.x, ny) || trail(nx, ny)) { loseLife(); return; }
            if (!safe(nx, ny)) { e.x = nx; e.y = ny; }
        }
    }

    private boolean safe(int tx, int ty) {
        return tx < 0 || ty < 0 || tx >= width || ty >= height || cells[ty][tx] == SAFE;
    }

    private boolean trail(int tx, int ty) {
        return tx >= 0 && ty >= 0 && tx < width && ty < height && cells[ty][tx] == TRAIL;
    }

    void loseLife() {
        lives--;
        // All trail is erased and the player returns to the last SAFE cell reached; the game ends
        // when lives reach zero.
        for (byte[] row : cells) for (int i = 0; i < row.length; i++) if (row[i] == TRAIL) row[i] = EMPTY;
        boardRevision++;
        x = safeX; y = safeY; dx = dy = 0;
        over = lives <= 0;
    }

    void capture() {
        for (byte[] row : cells) for (int i = 0; i < row.length; i++)
            if (row[i] == TRAIL) { row[i] = SAFE; score += level; }
        boolean[][] outside = new boolean[height][width];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // A flood fill runs from each enemy standing on EMPTY, through interior EMPTY cells only.
        // Cells are packed as y*width+x, so with width 20, cell 45 is row 2, column 5.
        for (Enemy e : enemies) if (cells[e.y][e.x] == EMPTY && !outside[e.y][e.x]) {
            outside[e.y][e.x] = true; queue.add(e.y * width + e.x);
        }
        int[][] moves = {{1,0},{-1,0},{0,1},{0,-1}};
        while (!queue.isEmpty()) {
            int cell = queue.remove(), cy = cell / width, cx = cell % width;
            for (int[] move : moves) {
                int tx = cx + move[0], ty = cy + move[1];
                if (tx > 0 && ty > 0 && tx < width - 1 && ty < height - 1
                        && !outside[ty][tx] && cells[ty][tx] == EMPTY) {
                    outside[ty][tx] = true; queue.add(ty * width + tx);
                }
            }
        }
        // EMPTY cells the fill never reached have no enemy, so they become SAFE and each scores
        // level points.
        for (int r = 1; r < height - 1; r++) for (int c = 1; c < width - 1; c++)
            if (cells[r][c] == EMPTY && !outside[r][c]) { cells[r][c] = SAFE; score += level; }
        boardRevision++;
    }

    static final class Enemy {
        int x, y, dx, dy;
        Enemy(int x, int y, int dx, int dy) { this.x = x; this.y = y; this.dx = dx; this.dy = dy; }
    }
}
