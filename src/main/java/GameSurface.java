/**
 * Adds no members; everything it offers comes from SurfaceBase.
 */
public final class GameSurface extends SurfaceBase { }
