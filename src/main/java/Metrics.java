/**
 * Chains constants from GameCanvas.unitSize and gridSize, each built by adding a fixed step to the
 * one before it.
 */
interface Metrics {

    static final int scaleBase = 1 * GameCanvas.unitSize;

    static final int scaleStep = scaleBase + 9;

    static final int scaleOffset = scaleStep + 2;

    static final int scaleLimit = scaleOffset + 6;

    static final int scaleSpan = scaleLimit + 4;

    static final int scaleFactor = 3 * GameCanvas.gridSize;

    static final int scaleExtra = scaleSpan + scaleFactor;

    static final int scaleTotal = scaleExtra + 4;

    static final int scaleStride = 8 * GameCanvas.unitSize;

    /**
     * Works out to 9 * unitSize + 3 * gridSize + 25.
     */
    static final int scaleBound = scaleTotal + scaleStride;
}
