/**
 * Holds one margin: half of what is left of 128 after four grid cells.
 */
interface Layout {

    static final int bufferSize = (4 * 32 - 4 * GameCanvas.gridSize) / 2;
}
