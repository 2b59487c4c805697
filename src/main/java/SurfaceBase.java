class SurfaceBase
{
    // effect 0: the player bets, raises or calls; 1: the player's turn; 2: hand over or game menu
    private static final String[] soundPaths = { "/bet.wav", "/turn.wav", "/end.wav" };
    private static final String[] musicPaths = { "/title.mid" };

    public static int getSoundCount()
    {
        return soundPaths.length;
    }

    public static String getSoundPath(int n)
    {
        return soundPaths[n];
    }

    public static String getMusicPath(int n)
    {
        return musicPaths[n];
    }
}
