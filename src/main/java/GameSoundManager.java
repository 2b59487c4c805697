/**
 * Adds no members; all sound loading and playback comes from SoundManager.
 */
public final class GameSoundManager extends SoundManager { }
