/*
 * Drives incremental resource loading: each step call runs one command from a short table, either
 * loading an image or a bitmap font or setting a state code, and stores the results in static
 * fields of CardStudCanvas. The caller keeps calling step until it returns -1 and can show
 * getProgress meanwhile. The returned state marks milestones: state 1 records the intro start time
 * and state 2 releases the first image.
 */
import javax.microedition.lcdui.Image;

final class ResourceLoader
{
    public ResourceLoader()
    {
        position = 0;
        state    = 0;
    }


    public final int step()
    {
        // Commands are opcode-argument pairs, except opcode 2, which reads two more shorts, so
        // position always lands on the next opcode.
        if (position < commands.length && state != -1)
        {
            short opcode = commands[position++];
            short arg    = commands[position++];
            switch (opcode)
            {
                case 4:
                {
                    // Opcode 4 returns -1 on this same call, and the state check stops any later
                    // command from running.
                    state = -1;
                    break;
                }

                case 0:
                {
                    state = arg;
                    switch (state)
                    {
                        case 1:
                        {
                            CardStudCanvas.introStartTime = System.currentTimeMillis();
                            break;
                        }

                        case 2:
                        {
                            CardStudCanvas.images[0]      = null;
                            break;
                        }
                    }
                    break;
                }

                case 1:
                {
                    loadImage(arg);
                    Runtime.getRuntime().freeMemory();
                    break;
                }

                case 3:
                {
                    switch (arg)
                    {
                        case 0:
                        {
                            CardStudCanvas.fontLargeWhite = new BitmapFont(fontPaths[arg]);
                            break;
                        }

                        case 1:
                        {
                            CardStudCanvas.fontLargeRed = new BitmapFont(fontPaths[arg]);
                            break;
                        }

                        case 2:
                        {
                            CardStudCanvas.fontSmallWhite = new BitmapFont(fontPaths[arg]);
                            break;
                        }

                        case 3:
                        {
                            CardStudCanvas.fontSmallRed = new BitmapFont(fontPaths[arg]);
                            break;
                        }

                        case 4:
                        {
                            CardStudCanvas.fontSmallBlack = new BitmapFont(fontPaths[arg]);
                            break;
                        }
                    }
                    Runtime.getRuntime().freeMemory();
                    break;
                }

                case 2:
                {
                    // For the table's 2, 17, 17, 44 command, lastStage 0 to 2 loads image 17 and
                    // lastStage 3 loads image 44; any other lastStage loads nothing.
                    short stage2Image = commands[position++];
                    short stage3Image = commands[position++];
                    switch (CardStudCanvas.lastStage)
                    {
                        case 3:
                        {
                            loadImage(stage3Image);
                            break;
                        }

                        case 2:
                        {
                            loadImage(stage2Image);
                            break;
                        }

                        case 0:
                        case 1:
                        {
                            loadImage(arg);
                            break;
                        }
                    }
                    break;
                }
            }
            // A garbage collection is requested after every command, between loads.
            System.gc();
            return state;
        }
        return -1;
    }

    final void loadImage(int imageId)
    {
        String path = imagePaths[imageId] + ".png";
        try
        {
            // Images are stored at the same index as their path in imagePaths; a failed load
            // leaves that slot null.
            CardStudCanvas.images[imageId] = Image.createImage(path);
        }
        catch (Exception ex)
        {
            CardStudCanvas.images[imageId] = null;
        }
    }

    // Progress scaled to 0..256
    public final int getProgress()
    {
        // The table holds 52 shorts, so after the first command position 2 gives 512 / 52 = 9, and
        // the end gives 256.
        return (position << 8) / commands.length;
    }

    // Opcodes and their arguments: 0 sets the state, 1 loads an image, 2 loads one of three
    // images chosen by lastStage, 3 loads a font, 4 ends loading
    final short commands[] =
    {
        0, 0, 1, 0, 0, 1, 1, 16, 0, 2, 3, 0, 3,
        1, 3, 2, 3, 3, 3, 4, 1, 2, 1, 3, 1, 9,
        1, 4, 1, 14, 1, 5, 1, 7, 1, 10, 1, 11,
        1, 12, 1, 13, 1, 6, 1, 45, 2, 17, 17,
        44, 4, 0
    };

    /**
     * Indexed by image id from the commands table; ".png" is appended when loading.
     */
    final String imagePaths[] =
    {
        "/logo", "/splash", "/tableL", "/tableR",
        "/cards", "/chips", "/panels", "/player_panel",
        "/showdown_background", "/showdown_panel", "/stage_panel", "/stage_divider",
        "/stage_card", "/ingame_menu", "/ghost_cards", "/fe_background",
        "/fe_logo", "/fe_card", "/fe_backcards", "/fe_numbers",
        "/fe_suits", "/fe_AD", "/fe_JC", "/fe_KH",
        "/fe_KD", "/fe_AC", "/fe_AS", "/tabr",
        "/tabb", "/taby", "/tabw", "/chip2",
        "/chip1", "/chip6", "/chip4", "/chip5",
        "/chip3", "/cash3", "/cash4", "/cash6",
        "/cash1", "/cash2", "/cash5", "/trophey",
        "/trophey_icon", "/arrows", "/chips_live", "/WPT"
    };

    /**
     * Indexed by the argument of opcode 3; each base path names both a .png and a .fnt resource.
     */
    final String fontPaths[] =
    {
        "/fntlw", "/fntlr", "/fntsw", "/fntsr", "/fntsb"
    };

    /**
     * state holds the last code set by opcode 0, or -1 once loading has ended; position is the
     * read index into commands.
     */
    int state;
    int position;
}
