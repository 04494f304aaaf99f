/*
 * Runs one football match or training drill on a 128 by 128 pixel view. The constructor lays out a
 * tiled world with a 48-pixel border around the field, then builds the ball and either two
 * 11-piece sides and a referee or, for game type 14, a drill's pieces. Each update call advances
 * one frame and paint draws the result. Positions are fixed-point with 8 fraction bits; `mode`
 * picks the update handler and `phase` is that handler's own step counter, so each start method
 * resets phase before it sets mode. Static tables carry tournament state between matches: the
 * group table, the knockout bracket, and per-piece stats that the constructor reads and then
 * clears.
 */
import javax.microedition.lcdui.Graphics;

public class MatchScreen {
    private GameCanvas app;
    private Ball ball;
    /**
     * Glyph 0 is drawn for '.' and glyphs 1 to 10 for the digits '0' to '9'; drawText indexes it
     * as character code minus 47.
     */
    public static PixelImage[] fontGlyphs;
    private PixelImage pointerSprite;
    private PixelImage indicatorSprite;
    private PixelImage flagSprite;
    private PixelImage flagSpriteAlt;
    /**
     * Draw list rebuilt on every paint and kept sorted by insertSprite. A match sizes it for all
     * pieces plus the referee and the ball; a drill sizes it for its pieces, cones and ball.
     */
    private Sprite[] sprites;
    private int spriteCount;
    /**
     * 22 in a match and 1, 2 or 11 in a drill. In a match indices 0 to 10 are side 0 and 11 to 21
     * side 1. The first of each side (0 and 11) is left out of nearestPiece and frontPiece, and it
     * is the piece the foul restart checks against the ball.
     */
    public static int pieceCount;
    public Creature[] pieces;
    private Creature referee;
    public Creature activePiece;
    /**
     * Per side, the piece that takes input or acts for the side. The per-frame loops skip it, so
     * it is updated only once. Null means that side holds no piece.
     */
    public Creature[] holders;
    public Creature[] targets;
    /**
     * A piece left out of the general update loops in updatePlay and updateTraining; restarts
     * clear it.
     */
    public Creature ignoredPiece;
    /**
     * Per side, refreshed every open-play frame to the outfield piece nearest the ball; tryGrab
     * and the fire key act on the input side's entry. Free kicks reuse it for the taker's partner,
     * and a null entry there makes the AI taker run instead of play to a partner.
     */
    public Creature[] pendingPieces;
    /**
     * Per side, the result of frontPiece during open play; kick-off presets it to pieces 9 and 20.
     */
    public Creature[] farPieces;
    public Creature lastPiece;
    private Creature offender;
    /**
     * Frames left before tryGrab may switch side 0's held piece again (rightCooldown does the same
     * for side 1). A switch sets it to 10, and each update decrements it first.
     */
    public int leftCooldown;
    public int rightCooldown;
    /**
     * The side driven by player input: its holder and pieces call updateWithInput, while the other
     * side runs update. It flips at half-time and after every shoot-out kick.
     */
    public int side;
    /**
     * Per side and index: names and three stats. The constructor reads them (defense sets run
     * speed, attack sets walk speed, the third sets idleRange) and then sets them to null, so they
     * must be filled again before the next match or swapPlayers.
     */
    public static String[][] pieceNames;
    public static short[][] pieceDefense;
    public static short[][] pieceAttack;
    public static short[][] pieceSpeeds;
    private int maxScrollX;
    private int maxScrollY;
    private int viewX;
    private int viewY;
    /**
     * Camera step per axis, in fixed-point units. Restarts set it to 0, and moveView adds 256 on
     * each frame the camera is still off target until it reaches 2048, which is 8 pixels.
     */
    public int moveStep;
    public int focusX;
    public int focusY;
    public int extraTimer;
    /**
     * Selects the update handler in update and the camera rule in paint.
     */
    public int mode;
    /**
     * Sub-step of the current handler, reset to 0 by each start method. Drill 3 also uses -1, and
     * drill 1 uses it as a 20-paint message timer.
     */
    private int phase;
    /**
     * Shared counter. In the shoot-out it is the step (0 set-up, 1 kick, 2 after a save, 3 score
     * and advance); in drill 3 it counts the shots left; in drill 1 it times messages.
     */
    public int countdown;
    /**
     * Foul sequence timer: 0 while the referee walks to the offender, 35 on arrival, then counted
     * down each frame. Above 1 the card is drawn, and at 1 the restart runs.
     */
    private int stepCounter;
    /**
     * Reaction delay passed to the keeper's reactToTarget during a penalty.
     */
    private int pendingDelay;
    /**
     * Frames the keeper still controls a saved ball before the next step; while it is above 0,
     * giveToKeeper ignores further calls.
     */
    private int blockTimer;
    /**
     * In open play it holds the freeze frames after a goal (20) before the next kick-off. In a
     * shoot-out it is the kick number: even kicks fill resultsA and odd kicks fill resultsB, each
     * at index turnCounter >> 1.
     */
    private int turnCounter;
    /**
     * Send-offs per side. The third one for either side ends the match as a 1-0 defeat for that
     * side.
     */
    private int sentOffA;
    private int sentOffB;
    public boolean dirty;
    private int scoreA;
    private int scoreB;
    /**
     * Five kicks per shoot-out side: -1 not taken, 0 missed, 1 scored.
     */
    private short[] resultsA;
    private short[] resultsB;
    /**
     * Half number: 1 in the first half, 2 in the second, 3 after full time. A half ends when
     * elapsed reaches totalTime times round.
     */
    private int round;
    /**
     * When true, the top goal is drawn before the sprites so pieces appear in front of it; when
     * false, it is drawn over them.
     */
    public boolean showBadge;
    /**
     * When true, the ball is left out of the depth sort and drawn after all sprites.
     */
    public boolean overlayHidden;
    private boolean showScore;
    private boolean showClock;
    /**
     * Counts update calls. Paint uses it for blinking, and kick-off resets it to 0 to time the AI
     * kicker.
     */
    private int frameTick;
    /**
     * Match-time units per half, 30000 per unit of GameCanvas.timeLimit. Elapsed grows by 60 per
     * open-play frame, so a half lasts timeLimit times 500 such frames.
     */
    private int totalTime;
    private int elapsed;
    /**
     * Scale from elapsed to displayed seconds times 1000, so a half always reads 45 minutes. With
     * timeLimit 2, totalTime is 60000 and timeScale 45; at elapsed 60000 the clock shows
     * 45*60000/1000 = 2700 s = 45.00.
     */
    private int timeScale;
    /**
     * Twenty rain drops in screen pixels, fixed-point: x at an even index and y at the following
     * odd index.
     */
    private int[] rainPos;
    /**
     * At an even index, the drop state: 0 falling, -3 and -2 the two splash frames, -1 free. At
     * the following odd index, the fall speed per frame.
     */
    private int[] rainState;
    /**
     * Landing y per drop, indexed by slot divided by 2; a falling drop splashes once it passes
     * this value.
     */
    private int[] rainTarget;
    /**
     * The even slot updateRain refills next, cycling 0, 2, ..., 38.
     */
    private int rainIndex;
    private String banner;
    private int bannerWidth;
    /**
     * Frames the banner stays up; paint counts it down, not update.
     */
    private short bannerTimer;
    /**
     * Knockout slots: 0 to 3 are the semi-finalists (0 our team, 1 our opponent), 4 and 5 the
     * finalists, and 6 the winner; -1 marks an empty slot.
     */
    public static short[] bracket;
    /**
     * One row per group team: column 0 is the team id and the other columns are indexed by the
     * STAT_ constants. Rows are re-sorted by points after each group game, and ourSlot moves with
     * our row.
     */
    public static short[][] groupTable;
    /**
     * Row or bracket slot of the opponent and of our team. An opponentSlot of -1 marks a friendly
     * with no table.
     */
    public static int opponentSlot;
    public static int ourSlot;
    public static int gameType;
    /**
     * Column indices into each groupTable row.
     */
    public static short STAT_GAMES = 1;
    public static short STAT_WINS = 2;
    public static short STAT_DRAWS = 3;
    public static short STAT_LOSSES = 4;
    public static short STAT_POINTS = 5;
    public static short STAT_SEEN = 6;
    private Sprite[] cones;
    private PixelImage[] tutaFrames;
    /**
     * -1 in a match, otherwise the drill index 0 to 3. While it is not -1, the match restarts call
     * resetPositions instead of setting up a restart.
     */
    public int drill;
    /**
     * In drill 0, the index of the next cone to pass, counting down from 7, and then a finish
     * timer below -1. In drill 3, the target's top-left y in pixels.
     */
    private int coneCursor;
    /**
     * In drill 0, the side of the last cone passed (0 left, 1 right), or -1 before the first. In
     * drill 3, the target's top-left x in pixels.
     */
    private int coneSide;
    /**
     * Best drill 3 total so far; beating it moves to name entry.
     */
    public static int bestScore;
    public static String defaultPlayerName = "Player 1";
    /**
     * Tile image index per [column][row], filled by the pitch pattern in initBoard.
     */
    private byte[][] tileMap;
    private PixelImage[] tileImages;
    private PixelImage[] banImages;
    private PixelImage crestSprite;
    public Sprite topGoal;
    public Sprite bottomGoal;
    private PixelImage gateSprite;
    private int gateX;
    private int gateY;
    /**
     * World size in pixels; worldFixedW and worldFixedH hold the same sizes in fixed-point.
     */
    public static short worldW;
    public static short worldH;
    public int worldFixedW;
    public int worldFixedH;
    /**
     * tableLength is the world height in pixels and tableLengthFp the same height in fixed-point.
     */
    private int tableLength;
    public int speedCap;
    public int tableLengthFp;
    /**
     * Pixel border between the world edge and the field lines: 48 after initBoard and 0 after
     * setBoardSize.
     */
    public static int marginX;
    public static int marginY;
    /**
     * The field's top-left corner in fixed-point.
     */
    public int clipX;
    public int clipY;
    /**
     * Field width in pixels, with its halves down to a thirty-second used for all layout. For a
     * 13-tile world the width is 416 - 96 = 320, giving halfW 160, quarterW 80, eighthW 40,
     * sixteenthW 20 and thirtySecondW 10.
     */
    public static int fieldW;
    public static int halfW;
    public static int quarterW;
    public static int eighthW;
    public static int sixteenthW;
    public static int thirtySecondW;
    /**
     * Field width in fixed-point; it also bounds the drill 0 and 1 out-of-field reset.
     */
    public int clipWidthFp;
    /**
     * Field height and its fractions. For 16 tiles the height is 512 - 96 = 416, giving quarterH
     * 104, eighthH 52, sixteenthH 26 and thirtySecondH 13.
     */
    public static int fieldH;
    public static int halfH;
    public static int quarterH;
    public static int eighthH;
    public static int sixteenthH;
    public static int thirtySecondH;
    public int clipHeightFp;
    public int clipBottom;
    /**
     * Field centre in pixels; centerYFp is centerY in fixed-point.
     */
    public int centerX;
    public int centerY;
    public int centerYFp;
    private short cols;
    private short rows;
    /**
     * Tiles drawn per axis: four 32-pixel tiles fill 128 pixels, and a fifth covers the partial
     * tile when the view is not tile-aligned.
     */
    private int tileSpanX;
    private int tileSpanY;
    /**
     * Twelve field zones, each stored as x, y, width, height in pixels and filled by
     * buildPocketRects.
     */
    public static int[][] pocketRects;
    /**
     * When false, the rain arrays are allocated and rain is updated and drawn outside drill mode.
     */
    public static boolean dryWeather;

    /**
     * Loads everything from the resource archive opened on the next line. Game type 14 skips the
     * flags, teams and referee and goes to startTraining with drillIndex; any other type goes
     * through setupMode.
     */
    public MatchScreen(GameCanvas controller, int homeTeam, int awayTeam, int homeKit, int awayKit, int type, int drillIndex) {
        app = controller;
        GameCanvas.openResource("/res.bin");
        // 13 by 16 tiles of 32 pixels give a 416 by 512 world. initBoard also sets the field
        // fractions, goals and zones that the ball and all later layout read, so it must run
        // first.
        initBoard(13, 16);
        PixelImage[] ballFrames = new PixelImage("ball.png").split(6, 6);
        PixelImage ballShadow = new PixelImage("bs.png");
        // The ball starts at the field centre, given in pixels.
        ball = new Ball(this, ballFrames, ballShadow, centerX, centerY);
        if (type != 14) {
            flagSprite = new PixelImage("flags.png", 17, 12, homeTeam);
            flagSpriteAlt = new PixelImage("flags.png", 17, 12, awayTeam);
            // Both sides are built in one loop: index i for the first team and i + 11 for the
            // second, each with its own frames, stats and names.
            pieceCount = 22;
            PixelImage[] homeFrames = this.app.loadPieceSprites(homeTeam, homeKit);
            PixelImage[] awayFrames = this.app.loadPieceSprites(awayTeam, awayKit);
            this.app.spriteBytes = null;
            pieces = new Creature[pieceCount];
            sprites = new Sprite[pieceCount + 2];
            PixelImage[] refereeFrames = new PixelImage("ref.png").split(9, 16);
            // 11 pieces per side
            for (int i = 0; i < 11; i++) {
                pieces[i] = new Creature(this, homeFrames, ball, i, 0, pieceNames[0][i]);
                // Stats set the speeds linearly: a defense of 3 gives run speed 350 + 60 = 410, an
                // attack of 3 gives walk speed 480, and a third stat of 5 gives idleRange 21 - 10
                // = 11.
                pieces[i].setRunSpeed(350 + pieceDefense[0][i] * 20);
                pieces[i].setWalkSpeed(450 + pieceAttack[0][i] * 10);
                pieces[i].idleRange = 21 - (pieceSpeeds[0][i] << 1);
                pieces[i + 11] = new Creature(this, awayFrames, ball, i, 1, pieceNames[1][i]);
                pieces[i + 11].setRunSpeed(350 + pieceDefense[1][i] * 20);
                pieces[i + 11].setWalkSpeed(450 + pieceAttack[1][i] * 10);
                pieces[i + 11].idleRange = 21 - (pieceSpeeds[1][i] << 1);
            }
            // The stat tables and palette are cleared once both teams exist, so the next match
            // needs them filled again.
            GameCanvas.paletteTable = null;
            pieceNames = null;
            pieceDefense = null;
            pieceAttack = null;
            pieceSpeeds = null;
            // The referee uses index 11 on side 0 with no label. It is not stored in pieces, so
            // loops over pieceCount never touch it.
            referee = new Creature(this, refereeFrames, ball, 11, 0, null);
            referee.setRunSpeed(800);
        }
        loadFont();
        banImages = new PixelImage("ban.png").split(128, 16);
        tableLength = worldH;
        speedCap = 4608;
        tableLengthFp = tableLength << 8;
        tileImages = new PixelImage("tiles.png").split(32, 32);
        pointerSprite = new PixelImage("ps.png");
        indicatorSprite = new PixelImage("ind.png");
        crestSprite = new PixelImage("cf.png");
        gateSprite = new PixelImage("g1a.png");
        // timeScale divides by totalTime, so GameCanvas.timeLimit must be at least 1.
        totalTime = GameCanvas.timeLimit * 30000;
        // Largest top-left view position: 416 - 128 = 288 across and 512 - 128 = 384 down.
        maxScrollX = worldW - 128;
        maxScrollY = worldH - 128;
        timeScale = 2700000 / totalTime;
        // Two-entry arrays indexed by side.
        targets = new Creature[2];
        pendingPieces = new Creature[2];
        holders = new Creature[2];
        farPieces = new Creature[2];
        gameType = type;
        if (gameType == 14) {
            startTraining(drillIndex);
        } else {
            setupMode();
        }
        GameCanvas.wasHidden = false;
    }

    /**
     * Match-only start: closes the resource archive, turns on the score and clock, and picks the
     * first mode from gameType.
     */
    private void setupMode() {
        GameCanvas.closeResource(true);
        showScore = true;
        drill = -1;
        // Types 10 and 11 are shoot-outs and show no clock.
        if (gameType != 10 && gameType != 11) {
            showClock = true;
        }
        if (!dryWeather) {
            rainPos = new int[40];
            rainState = new int[40];
            rainTarget = new int[20];
            // Every rain slot starts free (-1), so updateRain spawns drops one slot per frame.
            for (int i = 39; i >= 0; i--) {
                rainPos[i] = 0;
                rainState[i] = -1;
            }
        }
        round = 1;
        GameCanvas.lastKeyCode = 0;
        side = 0;
        // Type 0 clears opponentSlot and types 12 and 13 keep the tournament slots; all three
        // begin with the walk-on line-up. Type 10 starts a shoot-out at once, and other types
        // leave mode at its initial 0, open play.
        if (gameType == 0) {
            opponentSlot = -1;
            startLineup();
        } else if (gameType != 12 && gameType != 13) {
            if (gameType == 10) {
                startShootOut(10);
            }
        } else {
            startLineup();
        }
    }

    /**
     * Starts a fresh four-team group in a new zeroed table. Our team is row 0, and only row 0 is
     * marked as seen.
     */
    public static void initGroupTable() {
        groupTable = new short[4][7];
        ourSlot = 0;
        // The opponent row is 1 plus a random index, so it is never our row 0.
        opponentSlot = 1 + GameCanvas.randomIndex(3);
        for (int i = groupTable.length - 1; i >= 0; i--) {
            for (int j = groupTable.length - 1; j != 0; j--) {
                groupTable[i][j - 1] = 0;
            }
            groupTable[i][STAT_SEEN] = 0;
        }
        groupTable[0][STAT_SEEN] = 1;
    }

    /**
     * Builds the knockout bracket after the group stage. Our team takes slot 0, and slots 1 to 3
     * get three random teams that were not in the group.
     */
    public static void drawSemiFinals() {
        bracket = new short[7];
        opponentSlot = 1;
        for (int i = bracket.length - 1; i >= 0; i--) {
            bracket[i] = -1;
        }
        // Pool of team ids 0 to 23. Each removeSlot shifts the tail left and k counts the live
        // entries, so only indices below k are ever drawn.
        short[] availableTeams = new short[24];
        for (short h = 23; h >= 0; h--) {
            availableTeams[h] = h;
        }
        int k = 24;
        // Drops all four group teams from the pool by searching for each id, because earlier
        // removals have shifted the positions.
        for (int j = 3; j >= 0; j--) {
            int m = 0;
            while (availableTeams[m] != groupTable[j][0]) {
                m++;
            }
            removeSlot(availableTeams, m);
            k--;
        }
        // Reads our row before ourSlot is reset and the table dropped, since sorting may have
        // moved our team away from row 0.
        bracket[0] = groupTable[ourSlot][0];
        ourSlot = 0;
        groupTable = null;
        // Fills slots 3, 2 and 1 by drawing without replacement from the k remaining teams.
        for (int j = 3; j >= 1; j--) {
            int m = GameCanvas.randomIndex(k);
            bracket[j] = availableTeams[m];
            removeSlot(availableTeams, m);
            k--;
        }
    }

    /**
     * Fills column 0 of rows 1 to 3 with three random teams other than ourTeam; initGroupTable
     * must run first.
     */
    public static void drawGroup(int ourTeam) {
        short[] availableTeams = new short[24];
        for (short h = 23; h >= 0; h--) {
            availableTeams[h] = h;
        }
        int k = 24;
        groupTable[0][0] = (short) ourTeam;
        // Removing by ourTeam as an index works because the fresh pool still holds id h at index
        // h.
        removeSlot(availableTeams, ourTeam);
        k--;
        for (int l = 3; l >= 1; l--) {
            int m = GameCanvas.randomIndex(k);
            groupTable[l][0] = availableTeams[m];
            removeSlot(availableTeams, m);
            k--;
        }
    }

    /**
     * Deletes an entry by shifting later entries left one place. The last entry stays duplicated,
     * so callers track the live length themselves.
     */
    private static void removeSlot(short[] teams, int index) {
        System.arraycopy(teams, index + 1, teams, index, teams.length - (index + 1));
    }

    public static void loadFont() {
        fontGlyphs = new PixelImage("font.png").split(8, 7);
    }

    /**
     * Draws only digits and '.', skipping every other character without moving x. Digits advance 7
     * pixels, except '1' at 4, and '.' advances 3; for "10.5" the 5 is drawn 4 + 7 + 3 = 14 pixels
     * in.
     */
    public static void drawText(Graphics graphics, String text, int x, int y) {
        char[] glyphs = text.toCharArray();
        for (int i = 0; i < glyphs.length; i++) {
            char glyph = glyphs[i];
            // The open range between '/' and ':' is exactly '0' to '9', so glyph - 47 maps '0' to
            // glyph 1.
            if (glyph > '/' && glyph < ':') {
                fontGlyphs[(glyph - 47)].draw(graphics, x, y);
                x += glyph != '1' ? 7 : 4;
            } else if (glyph == '.') {
                fontGlyphs[0].draw(graphics, x, y);
                x += 3;
            }
        }
    }

    /**
     * Moves the camera for the modes whose handlers do not move it themselves, then draws the
     * world around the camera point in pixels.
     */
    public void paint(Graphics graphics) {
        switch (mode) {
            // These modes move the camera inside their own update handler or keep it still.
            case 1:
            case 2:
            case 3:
            case 7:
            case 10:
            case 11:
            case 14:
                break;
            // Kick-off follows the ball with force, so the camera moves whatever the ball's
            // direction.
            case 4:
                moveView(ball.posX, ball.posY, moveStep, true);
                break;
            case 5:
            case 6:
            case 8:
            case 9:
                moveView(focusX, focusY, moveStep, true);
                break;
            // Open play follows the ball without force: an axis moves only while the ball travels
            // toward the target on that axis.
            default:
                moveView(ball.posX, ball.posY, moveStep, false);
                break;
        }
        paintWorld(graphics, viewX >> 8, viewY >> 8);
    }

    /**
     * Draws one frame from back to front. The world comes first: tiles, lines, piece markers,
     * ball, backdrop, goals and the depth-sorted sprites. Then come the foul card, rain, banner,
     * score, clock, gauges and mode overlays at fixed screen positions.
     */
    private void paintWorld(Graphics graphics, int camX, int camY) {
        // The camera point becomes the view's top-left corner 64 pixels up and to the left,
        // clamped to the world. A camera 30 pixels from the left edge gives -34, which is clamped
        // to 0.
        int viewportX = camX - 64;
        int viewportY = camY - 64;
        if (viewportX > maxScrollX) {
            viewportX = maxScrollX;
        } else if (viewportX < 0) {
            viewportX = 0;
        }

        if (viewportY > maxScrollY) {
            viewportY = maxScrollY;
        } else if (viewportY < 0) {
            viewportY = 0;
        }
        // originX and originY are the world-to-screen offsets (the negated view corner) and are
        // added to every world coordinate below.
        int originX = -viewportX;
        int originY = -viewportY;
        paintTiles(graphics, -originX, -originY);
        paintPitchLines(graphics, originX, originY, true);
        // Rebuilds the draw list; only pieces that are on screen and not dead are added.
        spriteCount = 0;
        for (int j = pieceCount - 1; j >= 0; j--) {
            Creature piece = pieces[j];
            if (!piece.isOffscreen(-originX, -originY) && !piece.dead) {
                paintPiece(graphics, originX, originY, piece);
                insertSprite(piece);
            }
        }
        if (drill == 3) {
            paintAimGuide(graphics, originX, originY);
        }
        ball.drawBall(graphics, originX, originY);
        paintBackdrop(graphics, originX, originY);
        // The gate, and the top goal when showBadge is set, are drawn only while the view's top is
        // above the field's top line.
        if (-originY < marginY) {
            if (showBadge) {
                topGoal.draw(graphics, originX, originY);
                topGoal.drawMirrored(graphics, originX + (topGoal.width >> 1), originY);
            }
            gateSprite.draw(graphics, originX + gateX, originY + gateY);
        }
        if (mode == 6) {
            paintPiece(graphics, originX, originY, referee);
            insertSprite(referee);
        } else if (drill == 0) {
            // Cones not yet passed (indices coneCursor down to 0) get markers. The two tuta frames
            // alternate, starting from the side of the last cone passed.
            int drawnCones = coneSide != -1 ? coneSide : 0;
            for (int k = coneCursor; k >= 0; k--) {
                tutaFrames[drawnCones].draw(graphics, originX + (cones[k].posX >> 8), originY + (cones[k].posY >> 8) + 5);
                drawnCones ^= 1;
            }
            for (int i = cones.length - 1; i >= 0; i--) {
                insertSprite(cones[i]);
            }
        }
        // Both branches draw the list from its end, which holds the smallest posY, so pieces lower
        // on the field are drawn over higher ones. The bottom goal is drawn after them and covers
        // pieces behind it.
        if (!overlayHidden) {
            insertSprite(ball);
            for (int n = spriteCount - 1; n >= 0; n--) {
                sprites[n].draw(graphics, originX, originY);
            }
            // The bottom goal is drawn only once the view's bottom edge comes within the goal's
            // height of the field's bottom line.
            if (-originY > marginY + fieldH - 128 - bottomGoal.height) {
                bottomGoal.draw(graphics, originX, originY);
                bottomGoal.drawMirrored(graphics, originX + (bottomGoal.width >> 1), originY);
            }
        } else {
            for (int n = spriteCount - 1; n >= 0; n--) {
                sprites[n].draw(graphics, originX, originY);
            }
            if (-originY > marginY + fieldH - 128 - bottomGoal.height) {
                bottomGoal.draw(graphics, originX, originY);
                bottomGoal.drawMirrored(graphics, originX + (bottomGoal.width >> 1), originY);
            }
            ball.draw(graphics, originX, originY);
        }
        if (!showBadge && -originY < marginY) {
            topGoal.draw(graphics, originX, originY);
            topGoal.drawMirrored(graphics, originX + (topGoal.width >> 1), originY);
        }
        // While the foul timer is above 1, a card on a black border is drawn above the offender:
        // yellow for hitCount 1, red otherwise.
        if (stepCounter > 1) {
            graphics.setColor(0);
            graphics.fillRect((originX + (offender.posX - 2 >> 8)) - 1, (originY + (offender.posY - offender.sizeY >> 8)) - 9, 6, 8);
            graphics.setColor(offender.hitCount == 1 ? 16776960 : 16711680);
            graphics.fillRect(originX + (offender.posX - 2 >> 8), (originY + (offender.posY - offender.sizeY >> 8)) - 8, 4, 6);
        }
        if (!dryWeather && gameType != 14) {
            paintRain(graphics);
        }
        // The banner is centred in 128 pixels: text 60 pixels wide starts at (128 - 60) >> 1 = 34.
        if (bannerTimer > 0) {
            bannerTimer--;
            int textX = 128 - bannerWidth >> 1;
            GameCanvas.drawShadowText(graphics, banner, textX, 115, Graphics.TOP | Graphics.LEFT);
        }
        if (showScore) {
            flagSprite.drawOpaque(graphics, 2, 2);
            flagSpriteAlt.drawOpaque(graphics, 33, 2);
            drawText(graphics, String.valueOf(scoreA), 21, 5);
            drawText(graphics, String.valueOf(scoreB), 52, 5);
        }
        // Shows minutes and seconds with '.' as the separator, since drawText draws only digits
        // and '.'; 125 seconds shows as 2.05.
        if (showClock) {
            int seconds = timeScale * elapsed / 1000;
            int minutes = seconds / 60;
            seconds %= 60;
            drawText(graphics, minutes + (seconds < 10 ? ".0" : ".") + seconds, 93, 5);
        }
        // The gauges stay up until a restart sets ball.stunTimer to -20.
        if (ball.stunTimer > -20) {
            paintGauges(graphics);
        }
        if (mode == 14) {
            paintTrainingStatus(graphics);
        } else if (mode == 10 || mode == 11) {
            paintMarkers(graphics);
        }
        if (GameCanvas.screenState == GameCanvas.STATE_BOARD) {
            app.paintNavArrows(graphics, false, true);
        }
    }

    /**
     * Draws the ground marker under one piece, plus the indicator for the input side's held piece;
     * both go under all sprites. A piece with dyingTimer above 0 gets neither.
     */
    private void paintPiece(Graphics graphics, int camX, int camY, Creature piece) {
        if (piece.dyingTimer > 0) {
            return;
        }
        int cx = (piece.posX >> 8) + camX;
        int cy = (piece.posY >> 8) + camY;

        if (side == piece.side && holders[piece.side] == piece) {
            indicatorSprite.draw(graphics, (cx - (indicatorSprite.width >> 1)) - 1, cy - 5);
        }
        pointerSprite.draw(graphics, (cx - (pointerSprite.width >> 1)) - 1, cy - 4);
    }

    /**
     * Draws two fixed bars: a vertical one at (2, 78) whose red marker moves 2 pixels per unit of
     * ball.spin, and a horizontal one at (41, 122) driven by ball.pendingOffset. A value of 0 puts
     * the 4-pixel marker at offset 21, the middle of the 44-pixel inner bar; a value of 5 moves it
     * 10 pixels.
     */
    private void paintGauges(Graphics graphics) {
        int posX = 2;
        int posY = 78;
        graphics.setColor(0);
        graphics.fillRect(posX, posY, 4, 46);
        graphics.setColor(16777215);
        graphics.fillRect(posX + 1, posY + 1, 2, 44);
        graphics.setColor(16711680);
        graphics.fillRect(posX + 1, (posY + 21) + (ball.spin << 1), 2, 4);

        posX = 41;
        posY = 122;
        graphics.setColor(0);
        graphics.fillRect(posX, posY, 46, 4);
        graphics.setColor(16777215);
        graphics.fillRect(posX + 1, posY + 1, 44, 2);
        graphics.setColor(16711680);
        graphics.fillRect((posX + 21) + (ball.pendingOffset << 1), posY + 1, 4, 2);
    }

    /**
     * Advances one frame in this order: cooldowns, a pending options menu, rain, the handler for
     * the current mode, and finally frameTick.
     */
    public void update(int previousKeys) {
        if (leftCooldown > 0) {
            leftCooldown--;
        }
        if (rightCooldown > 0) {
            rightCooldown--;
        }
        // After the app was hidden, the frame ends at the options menu, so nothing moves until
        // play resumes.
        if (GameCanvas.wasHidden) {
            GameCanvas.wasHidden = false;
            app.showOptionsMenu();
            return;
        }
        if (!dryWeather && gameType != 14) {
            updateRain();
        }
        switch (mode) {
            case 0:
            case 6:
                updatePlay(previousKeys);
                break;
            case 1:
                updateKeeperBall(previousKeys);
                break;
            case 2:
                updateThrowIn(previousKeys);
                break;
            case 3:
                updateCorner(previousKeys);
                break;
            case 4:
                updateKickOff(previousKeys);
                break;
            case 5:
                updateLineup(previousKeys);
                break;
            case 7:
                updateFreeKick(previousKeys);
                break;
            case 8:
                // The keeper passed in is the first piece of the side that is not taking the
                // penalty.
                updatePenaltyKick(previousKeys, pieces[0 + (activePiece.side ^ 1) * 11]);
                break;
            case 9:
                updateEnd(previousKeys);
                break;
            case 10:
            case 11:
                updateShootOut(previousKeys);
                break;
            case 14:
                updateTraining(previousKeys);
                break;
            default:
                break;
        }
        frameTick++;
    }

    /**
     * Sets up a drill: picks the piece count and ball start per drill, creates the drill pieces
     * from the shared training kit with equal speeds, sizes the draw list, then places everything
     * through resetPositions.
     */
    private void startTraining(int index) {
        mode = 14;
        drill = index;
        showScore = false;
        showClock = false;
        int coneCount = 0;
        int startX = 0;
        int startY = 0;
        // Drill 0: eight cones in a column above the start, 30 pixels apart (7680 in fixed-point),
        // at the ball's current x. The start is a quarter plus a sixteenth of the field below the
        // centre.
        if (index == 0) {
            coneCount = 8;
            pieceCount = 1;
            startX = centerX;
            startY = centerY + quarterH + sixteenthH;
            int currY = startY << 8;
            PixelImage coneImage = new PixelImage("cone.png");
            cones = new Sprite[coneCount];
            for (int i = cones.length - 1; i >= 0; i--) {
                // Index 7 is the first and lowest cone, and index 0 is the highest, 240 pixels
                // above the start.
                currY -= 7680;
                cones[i] = new Sprite(new PixelImage[]{coneImage});
                cones[i].posX = ball.posX;
                cones[i].posY = currY;
            }

            tutaFrames = new PixelImage("tuta.png").split(10, 9);
        } else if (index == 2) {
            pieceCount = 11;
            startX = centerX;
            startY = centerY;
        } else if (index == 3) {
            pieceCount = 1;
            startX = centerX;
            startY = centerY + quarterH;
            countdown = 4;
            scoreA = 0;
        } else if (index == 1) {
            pieceCount = 2;
            startX = centerX + GameCanvas.randomIndex(quarterW);
            startY = marginY + thirtySecondH;
        }
        ball.startX = startX << 8;
        ball.startY = startY << 8;
        PixelImage[] trainingFrames = app.loadPieceSprites(23, 0);
        app.spriteBytes = null;
        pieces = new Creature[pieceCount];
        for (int i = pieceCount - 1; i >= 0; i--) {
            // Only drill 1 splits the pieces between sides, with odd indices on side 1.
            pieces[i] = new Creature(this, trainingFrames, ball, i, index == 1 ? i & 1 : 0, null);
            pieces[i].setRunSpeed(512);
            pieces[i].setWalkSpeed(512);
            pieces[i].idleRange = 10;
            pieces[i].reset();
        }

        sprites = new Sprite[pieceCount + coneCount + 1];
        resetPositions();
    }

    /**
     * Puts the ball back at its start and places the drill's pieces and camera for a new attempt.
     * Match restarts call it instead of their own set-up while a drill is active.
     */
    public void resetPositions() {
        ball.reset();
        dirty = true;
        // Drill 0: the runner stands on the start, one body height below the ball, and the cone
        // count restarts at 7 with no side passed.
        if (drill == 0) {
            holders[0] = pieces[0];
            holders[0].kind = 1;
            holders[0].lastX = holders[0].posX = ball.startX;
            holders[0].lastY = holders[0].posY = ball.startY + holders[0].sizeY;
            holders[0].faceToward(ball.posX, ball.posY);
            viewX = holders[0].posX;
            viewY = holders[0].posY;
            coneSide = -1;
            coneCursor = 7;
        } else if (drill == 1) {
            holders[0] = pieces[0];
            holders[0].lastX = holders[0].posX = ball.posX;
            holders[0].lastY = holders[0].posY = ball.posY + (quarterH << 8);
            holders[0].kind = 1;
            holders[0].setRunSpeed(575);
            holders[0].faceToward(ball.posX, ball.posY);
            holders[1] = pieces[1];
            holders[1].posX = ball.posX;
            holders[1].posY = ball.posY;
            holders[1].setRunSpeed(400);
            phase = 20;
            countdown = 0;
            viewX = holders[0].posX;
            viewY = holders[0].posY;
        } else if (drill == 2) {
            for (int j = pieceCount - 1; j >= 0; j--) {
                pieces[j].posX = pieces[j].centerX;
                pieces[j].posY = pieces[j].centerY;
            }
            Creature nearest = nearestPiece(ball.posX, ball.posY, 0, null);
            nearest.posX = ball.posX;
            nearest.posY = ball.posY + pieces[0].sizeY;
            nearest.faceToward(ball.posX, ball.posY);
            activePiece = null;
            holders[0] = null;
            holders[1] = null;
            ignoredPiece = null;
            viewX = ball.posX;
            viewY = ball.posY;
        } else if (drill == 3) {
            holders[0] = pieces[0];
            coneSide = (centerX - eighthW) + GameCanvas.randomInt(quarterW);
            coneCursor = (centerY - eighthW) - GameCanvas.randomIndex(eighthH + sixteenthH);
            ball.hitX = 0;
            ball.hitY = 0;
            phase = -1;
            holders[0].kind = 1;
            holders[0].lastX = holders[0].posX = ball.startX;
            holders[0].posY = ball.startY + 1;
            viewX = focusX = (coneSide + eighthW) << 8;
            viewY = focusY = (coneCursor + eighthW) << 8;
        }
        GameCanvas.lastKeyCode = 0;
    }

    /**
     * Per-drill status overlay. The drill 1 timers are counted down here, once per paint.
     */
    private void paintTrainingStatus(Graphics graphics) {
        if (drill == 0) {
            // Below 0, every cone has been passed; otherwise the number left is coneCursor + 1.
            if (coneCursor < 0) {
                GameCanvas.drawShadowText(graphics, GameMidlet.strings[72], 64, 115, Graphics.HCENTER | Graphics.TOP);
            } else {
                cones[0].frames[0].draw(graphics, 102, 3);
                drawText(graphics, String.valueOf(coneCursor + 1), 113, 5);
            }
        } else if (drill == 3) {
            ball.frames[0].draw(graphics, 108, 6);
            drawText(graphics, String.valueOf(countdown), 116, 5);
            drawText(graphics, String.valueOf(scoreA), 5, 5);
            String topMsg = null;
            // Phase -1 waits for a key, phase 3 shows the points just scored (held in scoreB), and
            // phase 4 shows the bullseye message.
            if (phase == -1) {
                topMsg = GameMidlet.strings[4];
            } else if (phase == 3) {
                topMsg = GameMidlet.strings[73] + scoreB;
            } else if (phase == 4) {
                topMsg = GameMidlet.strings[74];
            }
            if (topMsg != null) {
                GameCanvas.drawShadowText(graphics, topMsg, 64, 115, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (drill == 1) {
            // A countdown of 16 to 30 shows strings[72] and 1 to 15 shows strings[75], each
            // ticking down once per paint; updateTraining leaves the drill once countdown reads
            // 15. At countdown 0 the opening message shows while phase counts down from 20.
            if (countdown != 0 && countdown <= 15) {
                GameCanvas.drawShadowText(graphics, GameMidlet.strings[75], 64, 115, Graphics.HCENTER | Graphics.TOP);
                if (countdown > 0) {
                    countdown--;
                }
            } else if (countdown != 0 && countdown <= 30) {
                GameCanvas.drawShadowText(graphics, GameMidlet.strings[72], 64, 115, Graphics.HCENTER | Graphics.TOP);
                countdown--;
            } else if (phase > 0) {
                phase--;
                GameCanvas.drawShadowText(graphics, GameMidlet.strings[61], 64, 115, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Draws the drill 3 target as four filled circles whose radii match the scoring rings in
     * updateTraining. With fieldW 320 the diameters are 80, 60, 40 and 20 pixels, worth 1, 3, 5
     * and 10 points. A landed shot blinks as a 4-pixel square that changes colour every 2 frames.
     */
    private void paintAimGuide(Graphics graphics, int camX, int camY) {
        int baseX = camX + coneSide;
        int baseY = camY + coneCursor;
        graphics.setColor(16711680);
        graphics.fillArc(baseX, baseY, quarterW, quarterW, 0, 360);
        graphics.setColor(16776960);
        graphics.fillArc(baseX + thirtySecondW, baseY + thirtySecondW, eighthW + sixteenthW, eighthW + sixteenthW, 0, 360);
        graphics.setColor(16711935);
        graphics.fillArc(baseX + sixteenthW, baseY + sixteenthW, eighthW, eighthW, 0, 360);
        graphics.setColor(255);
        graphics.fillArc(baseX + sixteenthW + thirtySecondW, baseY + sixteenthW + thirtySecondW, sixteenthW, sixteenthW, 0, 360);
        int labelX = baseX + 2;
        int labelY = (baseY + eighthW) - 3;
        drawText(graphics, "1", labelX, labelY);
        drawText(graphics, "3", labelX + thirtySecondW, labelY);
        drawText(graphics, "5", labelX + sixteenthW, labelY);
        drawText(graphics, "10", (labelX + sixteenthW + thirtySecondW) + 3, labelY);
        if (ball.hitX != 0) {
            graphics.setColor((frameTick & 2) == 0 ? 16777215 : 0);
            graphics.fillRect((camX + ball.hitX) - 2, (camY + ball.hitY) - 2, 4, 4);
        }
    }

    /**
     * Compares squared distances, so no square root is needed and the edge counts as inside: a
     * point (3, 4) from the centre with radius 5 gives 25 <= 25.
     */
    private boolean withinRadius(int x, int y, int targetX, int targetY, int radius) {
        return (x - targetX) * (x - targetX) + (y - targetY) * (y - targetY) <= radius * radius;
    }

    /**
     * Per-frame drill logic. Drill 3 runs a shot state machine; the other drills update the pieces
     * and ball, then check for leaving the field or passing cones.
     */
    private void updateTraining(int keys) {
        if (drill == 3) {
            // Phase -1: any key fixes the camera target on the ball and passes fixed input to the
            // shooter. Phase 0 pans there and waits for the shot input, phase 1 waits for the ball
            // to land, phase 2 scores the landing point, and phases 3 and 4 wait for the ball to
            // stop.
            if (phase == -1) {
                if (keys != 0) {
                    focusX = ball.posX;
                    focusY = ball.posY;
                    GameCanvas.clearKeys();
                    holders[0].handleInput(2, 1, 0);
                    phase = 0;
                }
            } else if (phase == 0) {
                moveView(focusX, focusY, moveStep, true);
                if (viewX == focusX && viewY == focusY) {
                    GameCanvas.consumeKey(GameCanvas.KEY_KIT);
                    if (holders[0].handleInput(keys, 13, 0)) {
                        ball.paddleCooldown = 1000;
                        phase = 1;
                    }
                }
            } else if (phase == 1) {
                if (ball.posZ == 0) {
                    ball.stunTimer = -20;
                    // The landing mark uses the ball's ground point, half its height above posY,
                    // in pixels.
                    ball.hitX = ball.posX >> 8;
                    ball.hitY = (ball.posY - ball.halfHeight) >> 8;
                    phase = 2;
                }
            } else if (phase == 2) {
                int coneCenterX = coneSide + eighthW;
                int coneCenterY = coneCursor + eighthW;
                int ballX = ball.hitX;
                int ballY = ball.hitY;
                // scoreB first saves the old total and later becomes the points just gained. Inner
                // rings are tested only inside outer ones: with fieldW 320, a landing 25 pixels
                // off centre is within 40 and 30 but not 20, so it scores 3.
                scoreB = scoreA;
                // Award points by ring
                if (withinRadius(coneCenterX, coneCenterY, ballX, ballY, eighthW)) {
                    if (withinRadius(coneCenterX, coneCenterY, ballX, ballY, sixteenthW + thirtySecondW)) {
                        if (withinRadius(coneCenterX, coneCenterY, ballX, ballY, sixteenthW)) {
                            if (withinRadius(coneCenterX, coneCenterY, ballX, ballY, thirtySecondW)) {
                                scoreA += 10;
                                // A bullseye returns early in phase 4, which resets without using
                                // up a shot.
                                phase = 4;
                                return;
                            }
                            scoreA += 5;
                        } else {
                            scoreA += 3;
                        }
                    } else {
                        scoreA += 1;
                    }
                }
                phase = 3;
                scoreB = scoreA - scoreB;
            } else if ((phase == 3 || phase == 4) && ball.speedX == 0 && ball.speedY == 0) {
                if (phase == 3 && countdown > 0) {
                    countdown--;
                    resetPositions();
                } else if (phase == 4) {
                    resetPositions();
                } else if (scoreA > bestScore) {
                    bestScore = scoreA;
                    GameCanvas.scoreSubmitted = true;
                    GameCanvas.screenState = GameCanvas.STATE_NAME_ENTRY;
                } else {
                    GameCanvas.screenState = GameCanvas.STATE_NAME_DONE;
                }
            }
            if (phase >= 2) {
                moveView(ball.hitX << 8, ball.hitY << 8, moveStep, true);
            }
        } else {
            // Drills 0 and 2 update the held piece with input, then every other piece except
            // ignoredPiece. Drill 2 first refreshes side 0's nearest piece to the ball.
            if (drill != 1) {
                if (drill == 2) {
                    pendingPieces[0] = nearestPiece(ball.posX, ball.topEdge(), 0, null);
                }
                if (holders[0] != null) {
                    holders[0].updateWithInput(keys);
                }
                for (int i = pieceCount - 1; i >= 0; i--) {
                    Creature p = pieces[i];
                    if (p != holders[p.side] && p != ignoredPiece) {
                        pieces[i].updateWithInput(keys);
                    }
                }
            } else {
                // A countdown of exactly 15 is the drill 1 exit; paintTrainingStatus counts it
                // down.
                if (countdown == 15) {
                    GameCanvas.screenState = GameCanvas.STATE_BACK_TRAINING;
                    countdown = 0;
                    return;
                }
                // Drill 1 always drops the kit key, and also drops the fire key while the user's
                // piece is the active one. It then updates the two pieces directly.
                GameCanvas.consumeKey(GameCanvas.KEY_KIT);
                if (activePiece == holders[0]) {
                    GameCanvas.consumeKey(GameCanvas.KEY_FIRE);
                }
                holders[0].updateWithInput(keys);
                if (holders[1] != null) {
                    holders[1].update();
                }
            }
        }
        ball.update(keys);
        if (drill == 2) {
            moveView(ball.posX, ball.posY, moveStep, false);
        } else if (drill == 3) {
            if (phase == 1) {
                moveView(ball.posX, ball.posY, moveStep, false);
            }
        } else if (drill == 0 || drill == 1) {
            Sprite holder = holders[0];
            if (holder.posX < clipX || holder.posX > clipX + clipWidthFp || holder.posY < clipY || holder.posY > clipY + clipHeightFp) {
                resetPositions();
                return;
            }
            moveView(holder.posX, holder.posY, moveStep, true);
        }
        // A cone counts when the ball is within its vertical span and passes on the opposite side
        // from the last cone, so the runner must weave; passing on the same side twice does
        // nothing.
        if (drill == 0) {
            if (coneCursor >= 0) {
                if (ball.posY > cones[coneCursor].posY && ball.posY < cones[coneCursor].posY + cones[coneCursor].sizeY) {
                    if (ball.posX > cones[coneCursor].posX) {
                        if (coneSide != 1) {
                            coneSide = 1;
                            coneCursor--;
                        }
                    } else if (coneSide != 0) {
                        coneSide = 0;
                        coneCursor--;
                    }
                }
            } else if (coneCursor == -25) {
                GameCanvas.screenState = GameCanvas.STATE_BACK_TRAINING;
            } else {
                coneCursor--;
            }
        }
    }

    /**
     * Open play and the foul sequence (mode 6). While turnCounter is 0, it refreshes the per-side
     * nearest and front pieces, updates the input side with keys and the other side by AI, then
     * runs the foul or the user's switch and tackle keys and advances the clock. After a goal,
     * turnCounter counts down instead while the ball keeps moving.
     */
    private void updatePlay(int keyState) {
        if (turnCounter <= 0) {
            pendingPieces[0] = nearestPiece(ball.posX, ball.topEdge(), 0, null);
            pendingPieces[1] = nearestPiece(ball.posX, ball.topEdge(), 1, null);
            farPieces[0] = frontPiece(0);
            farPieces[1] = frontPiece(1);
            // Holders are updated first, and the loop skips them so no piece moves twice.
            if (holders[side] != null) {
                holders[side].updateWithInput(keyState);
            }
            if (holders[side ^ 1] != null) {
                holders[side ^ 1].update();
            }
            for (int i = pieceCount - 1; i >= 0; i--) {
                Creature piece = pieces[i];
                if (piece != holders[piece.side] && piece != ignoredPiece) {
                    if (piece.side == side) {
                        piece.updateWithInput(keyState);
                    } else {
                        piece.update();
                    }
                }
            }

            if (mode == 6) {
                // At step 1, a sent-off piece (hitCount 2) first runs past the right world edge at
                // double speed and is parked dead off the world. The referee then walks to 128
                // pixels left of the ball. A key skips either walk.
                if (stepCounter == 1) {
                    boolean arrivedAt = true;
                    if (offender.hitCount == 2) {
                        if (offender.runTo(worldFixedW, offender.posY, offender.runSpeed << 1) || keyState != 0) {
                            offender.dead = true;
                            offender.posX = -128;
                            offender.posY = -128;
                        } else {
                            arrivedAt = false;
                        }
                    }
                    if ((referee.moveTo(ball.posX - 32768, ball.posY + referee.halfHeight) || keyState != 0) && arrivedAt) {
                        GameCanvas.clearKeys();
                        stepCounter = 0;
                        // If the first piece of a side is on the ball and the offender is on that
                        // side, the other side takes a penalty at that end; if the offender is on
                        // the other side, that first piece gets the ball. Anywhere else it is a
                        // free kick.
                        if (pieces[0].overlaps(ball)) {
                            if (offender.side == pieces[0].side) {
                                startPenalty(1);
                            } else {
                                giveToKeeper(pieces[0], 0);
                            }
                        } else if (pieces[11].overlaps(ball)) {
                            if (offender.side == pieces[11].side) {
                                startPenalty(0);
                            } else {
                                giveToKeeper(pieces[11], 0);
                            }
                        } else {
                            startFreeKick();
                        }
                    }
                } else if (referee.moveTo(offender.posX + offender.sizeX, offender.posY)) {
                    if (stepCounter == 0) {
                        stepCounter = 35;
                        showMessage(offender.label);
                    } else {
                        stepCounter--;
                        ball.posX = ball.hitX;
                        ball.posY = ball.hitY;
                        focusX = offender.posX;
                        focusY = offender.posY;
                        if ((frameTick & 8) != 8 && stepCounter != 1) {
                            offender.frameIndex = Creature.throwFramesRight[0];
                        } else {
                            offender.frameIndex = Creature.walkRightFrames[0];
                        }
                    }
                }
            } else {
                // The user's keys act only while the input side's held piece is not activePiece.
                // Key bit 512 switches to the nearest piece; fire makes that piece charge, or
                // lunge if charging is refused.
                if (mode == 0 && holders[side] != activePiece) {
                    if ((keyState & 512) != 0) {
                        tryGrab(pendingPieces[side]);
                    }
                    if (GameCanvas.consumeKey(GameCanvas.KEY_FIRE)) {
                        Creature nearest = pendingPieces[side];
                        if (!nearest.bouncing && !nearest.lunging && !nearest.startCharge()) {
                            GameCanvas.lastKeyCode = 0;
                            nearest.startLunge();
                        }
                    }
                }
                // Elapsed grows by 60 per frame, and reaching totalTime times round ends the half.
                elapsed += 60;
                if (elapsed >= totalTime * round) {
                    elapsed = totalTime * round;
                    swapSides();
                }
            }
        } else if (--turnCounter == 0) {
            if (lastPiece.deployTimer == 1) {
                lastPiece.deployTimer = 0;
                startKickOff(lastPiece.side);
            } else {
                startKickOff(lastPiece.side ^ 1);
            }
            return;
        }
        ball.update(keyState);
    }

    /**
     * Keeper's ball: the others drift to their centre spots (kinds 7 to 10) or to their top or
     * bottom line, depending on the keeper's side. The keeper lands, the ball rolls for blockTimer
     * frames and is hidden, the keeper runs to ball.hitX and hitY, and control passes to input or
     * AI.
     */
    private void updateKeeperBall(int keyState) {
        for (int j = pieceCount - 1; j >= 0; j--) {
            Creature p = pieces[j];
            if (p.kind != 0) {
                if (p.kind == 7 || p.kind == 8 || p.kind == 9 || p.kind == 10) {
                    p.runTo(p.centerX, p.centerY, p.runSpeed);
                } else {
                    p.runTo(p.centerX, activePiece.side == 0 ? p.top : p.bottom, p.runSpeed);
                }
            }
        }
        if (phase == 0) {
            // posZ is negative above the ground. Each frame the keeper moves by speedZ and speedZ
            // drops by 400; a positive posZ counts as landed and is set to 0.
            if (activePiece.speedZ != 0) {
                activePiece.posZ -= activePiece.speedZ;
                activePiece.speedZ -= 400;
                if (activePiece.posZ > 0) {
                    activePiece.speedZ = 0;
                    activePiece.posZ = 0;
                }
            } else if (blockTimer > 0) {
                ball.update(0);
                blockTimer--;
            } else {
                ball.visible = false;
                phase = 1;
            }
        } else if (phase == 1) {
            // The keeper runs at 1.5 times run speed. On arrival the ball is put one unit in front
            // of it (above for side 0, below for side 1), pending keys are cleared, and the keeper
            // faces the ball.
            if (activePiece.runTo(ball.hitX, ball.hitY, activePiece.runSpeed + (activePiece.runSpeed >> 1))) {
                app.keyFlags = 0;
                GameCanvas.lastKeyCode = 0;
                GameCanvas.clearKeys();
                ball.posX = activePiece.posX;
                ball.posZ = 0;
                if (activePiece.side == 0) {
                    ball.posY = activePiece.posY - 1;
                } else if (activePiece.side == 1) {
                    ball.posY = activePiece.posY + 1;
                }
                ball.visible = true;
                activePiece.updateWithInput(activePiece.side == 0 ? 2 : 4);
                activePiece.faceToward(ball.posX, ball.posY);
                moveView(focusX, focusY, moveStep, true);
                phase = 2;
            } else {
                moveView(activePiece.posX, activePiece.posY, moveStep, true);
            }
        } else if (phase == 2) {
            if (activePiece.side == side) {
                activePiece.updateWithInput(keyState);
            } else {
                activePiece.updateCombat();
            }
            moveView(focusX, focusY, moveStep, true);
        }
    }

    /**
     * Throw-in for the side opposite lastPiece: its nearest outfield piece becomes holder and
     * taker, the ball goes back to the out spot in hitX and hitY, and the camera focus moves to
     * the near side.
     */
    public void startThrowIn() {
        if (drill != -1) {
            resetPositions();
            return;
        }
        int secondSide = lastPiece.side ^ 1;
        phase = 0;
        moveStep = 0;
        dirty = true;
        holders[side] = null;
        holders[secondSide] = activePiece = nearestPiece(ball.posX, ball.topEdge(), secondSide, null);
        // Both nearest pieces exclude the taker, so each side's candidate is someone else.
        pendingPieces[0] = nearestPiece(ball.posX, ball.topEdge(), 0, activePiece);
        pendingPieces[1] = nearestPiece(ball.posX, ball.topEdge(), 1, activePiece);
        ignoredPiece = null;
        ball.posX = ball.hitX;
        ball.posY = ball.hitY;
        // The focus sits 88 pixels (64 + 24) in from the world edge: x = 88 on the left, or 416 -
        // 88 = 328 on the right.
        if (ball.posX < clipWidthFp >> 1) {
            focusX = (64 + (marginX >> 1)) << 8;
        } else {
            focusX = worldW - (64 + (marginX >> 1)) << 8;
        }
        focusY = ball.posY;
        ball.posZ = 0;
        showMessage(GameMidlet.strings[101]);
        mode = 2;
    }

    /**
     * Penalty at the top end (zone 0) or the bottom end. The ball goes an eighth of the field
     * inside that goal line, the nearest outfield piece of side `zone` takes it, and the camera
     * target is the goal mouth.
     */
    private void startPenalty(int zone) {
        dirty = true;
        phase = 0;
        ball.posX = centerX << 8;
        if (zone == 0) {
            ball.posY = marginY + eighthH << 8;
            focusY = topGoal.posY - topGoal.sizeY;
        } else {
            ball.posY = marginY + fieldH - eighthH << 8;
            focusY = bottomGoal.posY;
        }
        pendingPieces[0] = null;
        pendingPieces[1] = null;
        holders[0] = null;
        holders[1] = null;
        activePiece = nearestPiece(ball.posX, ball.posY, zone, null);
        moveStep = 0;
        focusX = ball.posX;
        MainCanvas.playSound(5);
        showMessage(GameMidlet.strings[102]);
        mode = 8;
    }

    /**
     * Shared by penalties and the shoot-out; piece is the defending keeper. Phase 0 clears the
     * box, phase 1 places the taker a body length behind the ball, and phase 2 waits for fire or
     * kit (the AI goes straight on). Phase 3 runs in and shoots, and phase 4 moves the ball and
     * lets the keeper react.
     */
    private void updatePenaltyKick(int keys, Creature piece) {
        if (phase == 0) {
            // The others run to the line behind the taker's end at 1.5 times speed. Phase 1 starts
            // only once all of them and the keeper have arrived.
            int moving = 0;
            for (int j = pieceCount - 1; j >= 0; j--) {
                Creature s = pieces[j];
                if (s != piece && s != activePiece
                        && !s.runTo(s.centerX, activePiece.side == 0 ? s.bottom : s.top, s.runSpeed + (s.runSpeed >> 1))) {
                    moving = 1;
                }
            }

            if (!piece.runTo(piece.homeX, piece.homeY, piece.runSpeed)) {
                moving = 1;
            }
            if (moving == 0) {
                phase = 1;
            }
            return;
        }
        if (phase == 1) {
            if (activePiece.runTo(ball.posX, ball.posY + (activePiece.side == 0 ? activePiece.sizeY : -activePiece.sizeY), activePiece.runSpeed)) {
                phase = 2;
                activePiece.animFrames = activePiece.side == 0 ? Creature.walkUpFrames : Creature.walkDownFrames;
                activePiece.frameIndex = activePiece.animFrames[0];
                GameCanvas.clearKeys();
            }
        } else if (phase == 2) {
            if (GameCanvas.consumeKey(GameCanvas.KEY_FIRE) || GameCanvas.consumeKey(GameCanvas.KEY_KIT) || activePiece.side != side) {
                phase = 3;
            }
        } else if (phase == 3) {
            if (activePiece.runTo(ball.posX, ball.posY, activePiece.runSpeed)) {
                // Both goals share the centre x, so topGoal.posX aims at the centre of either
                // goal, and the AI adds a random part of the half width. A taker on the input side
                // passes 12 to launch; any other taker passes -20.
                int targetX = activePiece.side == side ? topGoal.posX : topGoal.posX + GameCanvas.randomInt(topGoal.halfWidth);
                int targetY = activePiece.side == 0 ? topGoal.posY : bottomGoal.posY;
                int speed = side == activePiece.side ? 12 : -20;
                // The angle becomes a velocity from sin and cos scaled by 10, with x negated,
                // which is handed to ball.launch.
                int angle = Creature.angleBetween(targetX, targetY, ball.posX, ball.posY);
                int dx = -((Creature.sin(angle) << 1) * 5);
                int dy = (Creature.cos(angle) << 1) * 5;
                ball.launch(dx, dy, -843, speed, 10);
                lastPiece = activePiece;
                piece.attackPhase = 0;
                piece.speedX = 0;
                // Draws of 3 and 4 fold onto 1 and 2.
                pendingDelay = GameCanvas.randomIndex(5);
                if (pendingDelay > 2) {
                    pendingDelay -= 2;
                }
                phase = 4;
            }
        } else if (phase == 4) {
            ball.update(keys);
            piece.reactToTarget(pendingDelay);
        }
    }

    /**
     * Fixes the camera on the top goal, parks all pieces off the world at -100 and clears both
     * result rows. The first kicker is index 1 of the input side.
     */
    private void startShootOut(int newMode) {
        focusX = viewX = centerX << 8;
        focusY = viewY = topGoal.posY - topGoal.sizeY;
        for (int i = pieceCount - 1; i >= 0; i--) {
            pieces[i].reset();
            pieces[i].posY = -100;
            pieces[i].posX = -100;
        }
        countdown = 0;
        turnCounter = 0;
        resultsA = new short[5];
        resultsB = new short[5];
        for (int i = 4; i >= 0; i--) {
            resultsA[i] = -1;
            resultsB[i] = -1;
        }
        activePiece = pieces[side * 11 + 1];
        activePiece.initForSide(0);
        mode = newMode;
    }

    /**
     * One kick per pass through countdown 0 to 3. Even kicks are taken by side 0 pieces against
     * pieces[11], odd kicks by side 1 pieces against pieces[0].
     */
    private void updateShootOut(int keys) {
        Creature s = pieces[0 + ((turnCounter & 1) != 0 ? 0 : 11)];
        // Set-up: the ball goes an eighth of the field below the top line and the taker 40 pixels
        // behind it (10240), the keeper is reset home, and the penalty starts at phase 1.
        if (countdown == 0) {
            ball.reset();
            ball.posX = centerX << 8;
            ball.posY = marginY + eighthH << 8;
            ball.posZ = 0;
            activePiece.posX = ball.posX;
            activePiece.posY = ball.posY + 10240;
            s.initForSide(1);
            s.reset();
            s.resetToHome();
            phase = 1;
            countdown = 1;
            showMessage(activePiece.label);
        } else if (countdown == 1) {
            updatePenaltyKick(keys, s);
        } else if (countdown == 2) {
            // After a save the keeper keeps control for blockTimer frames, then walks home. Once
            // the ball is fully still, the kick is scored.
            ball.move();
            if (blockTimer > 0) {
                blockTimer--;
                s.updateWithInput(keys);
            } else {
                s.runTo(s.homeX, s.homeY, s.runSpeed);
            }
            if (ball.speedX == 0 && ball.speedY == 0 && ball.speedZ == 0 && blockTimer == 0) {
                countdown = 3;
            }
        } else if (countdown == 3) {
            // A kick with no recorded goal becomes a miss.
            if ((turnCounter & 1) != 0) {
                if (resultsB[turnCounter >> 1] == -1) {
                    resultsB[turnCounter >> 1] = 0;
                }
            } else if (resultsA[turnCounter >> 1] == -1) {
                resultsA[turnCounter >> 1] = 0;
            }
            turnCounter++;
            // After each pair of kicks the taker index advances through 1 to 10, wrapping from 10
            // to 1.
            int nextKind = activePiece.kind;
            if ((turnCounter & 1) == 0) {
                if (nextKind < 10) {
                    nextKind++;
                } else {
                    nextKind = 1;
                }
            }
            int nextSide = turnCounter & 1;
            side ^= 1;
            s.posY = -100;
            s.posX = -100;
            activePiece.posY = -100;
            activePiece.posX = -100;
            activePiece = pieces[(nextSide * 11) + nextKind];
            activePiece.initForSide(0);
            countdown = 0;
            int k;

            // Early finish: after 3 kicks each on a 3-goal lead, after 4 each on a 2-goal lead,
            // after 5 each on any lead. A tie after 5 each clears the rows and starts five more,
            // with the taker rotation carrying on.
            if (turnCounter == 6) {
                int aScore = 0;
                int bScore = 0;
                for (k = 3; k != 0; k--) {
                    if (resultsA[k - 1] == 1) {
                        aScore++;
                    }
                    if (resultsB[k - 1] == 1) {
                        bScore++;
                    }
                }
                if (Math.abs(aScore - bScore) == 3) {
                    if (mode == 11) {
                        updateBracket(aScore, bScore);
                    }
                    GameCanvas.screenState = GameCanvas.STATE_NAMELIST;
                }
            } else if (turnCounter == 8) {
                int aScore = 0;
                int bScore = 0;
                for (k = 4; k != 0; k--) {
                    if (resultsA[k - 1] == 1) {
                        aScore++;
                    }
                    if (resultsB[k - 1] == 1) {
                        bScore++;
                    }
                }
                if (Math.abs(aScore - bScore) >= 2) {
                    if (mode == 11) {
                        updateBracket(aScore, bScore);
                    }
                    GameCanvas.screenState = GameCanvas.STATE_NAMELIST;
                }
            } else if (turnCounter == 10) {
                int aScore = 0;
                int bScore = 0;
                for (k = 5; k != 0; k--) {
                    if (resultsA[k - 1] == 1) {
                        aScore++;
                    }
                    if (resultsB[k - 1] == 1) {
                        bScore++;
                    }
                }
                if (aScore != bScore) {
                    if (mode == 11) {
                        updateBracket(aScore, bScore);
                    }
                    GameCanvas.screenState = GameCanvas.STATE_NAMELIST;
                } else {
                    turnCounter = 0;
                    for (k = 5; k != 0; k--) {
                        resultsA[k - 1] = -1;
                        resultsB[k - 1] = -1;
                    }
                }
            }
        }
    }

    /**
     * Moves the shoot-out winner on: from the semi-final (ourSlot 0) to slot 4, then from the
     * final to slot 6, and advances ourSlot to match.
     */
    private void updateBracket(int aScore, int bScore) {
        if (ourSlot == 0) {
            if (aScore > bScore) {
                bracket[4] = bracket[0];
            } else if (aScore < bScore) {
                bracket[4] = bracket[1];
            }
            ourSlot = 4;
            opponentSlot = 5;
        } else {
            if (aScore > bScore) {
                bracket[6] = bracket[4];
            } else if (aScore < bScore) {
                bracket[6] = bracket[5];
            }
            ourSlot = 6;
        }
    }

    /**
     * Draws the shoot-out card in the bottom-right corner: a 15 by 36 box at (110, 89) with two
     * columns and a row line every 7 pixels. A goal shows the ball icon, a miss shows a cross, and
     * a kick not yet taken shows nothing.
     */
    private void paintMarkers(Graphics graphics) {
        int boxW = 15;
        int boxH = 36;
        int boxX = 128 - boxW - 3;
        int boxY = 128 - boxH - 3;
        graphics.setColor(0);
        graphics.fillRect(boxX, boxY, boxW, boxH);
        graphics.setColor(16777215);
        graphics.fillRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
        graphics.setColor(0);
        graphics.fillRect((boxX + 6) + 1, boxY, 1, boxH);
        for (int j = 0; j < boxH; j += 7) {
            graphics.fillRect(boxX, boxY + j, boxW, 1);
        }
        graphics.setColor(12582912);
        // Place markers according to shoot-out progress
        for (int j = 0; j < 5; j++) {
            int yy = boxY + (j * 7) + 1;
            if (resultsA[j] == 1) {
                ball.frames[0].draw(graphics, boxX + 1, yy);
            } else if (resultsA[j] == 0) {
                graphics.drawLine(boxX + 1, yy, boxX + 6, yy + 6 - 1);
                graphics.drawLine(boxX + 6, yy, boxX + 1, yy + 6 - 1);
            }
            if (resultsB[j] == 1) {
                ball.frames[0].draw(graphics, (boxX + 6) + 2, yy);
            } else if (resultsB[j] == 0) {
                graphics.drawLine((boxX + 6) + 2, yy, (boxX + 12) + 1, yy + 6 - 1);
                graphics.drawLine((boxX + 12) + 1, yy, (boxX + 6) + 2, yy + 6 - 1);
            }
        }
    }

    /**
     * The local side is the taker's side, while this.side stays the input side. Phase 0 brings the
     * taker to the ball, 1 places a partner, 2 or 3 sets up the others, 4 takes input, 5 is the AI
     * pass or run, and 6 is the AI shot.
     */
    private void updateFreeKick(int keys) {
        int side = activePiece.side;
        if (phase == 0) {
            if (activePiece.runTo(ball.posX, ball.posY, activePiece.runSpeed << 1)) {
                // When the taking side's first piece is not on the ball, a partner (the next
                // living index) joins; otherwise the kick goes straight to positioning.
                boolean picked = !pieces[0 + (side * 11)].overlaps(ball);
                showMessage(GameMidlet.strings[103]);
                if (picked) {
                    pendingPieces[side] = nextPiece(activePiece);
                    phase = 1;
                } else if (side == 0 && ball.posY < (marginY + quarterH + sixteenthH) << 8 || side == 1 && ball.posY > (marginY + fieldH - (quarterH + sixteenthH)) << 8) {
                    phase = 2;
                } else {
                    phase = 3;
                }
            }
        } else if (phase == 1) {
            Creature partner = pendingPieces[side];
            // The partner stands a sixteenth of the width toward the centre and a body height
            // behind the taker.
            if (partner.runTo(activePiece.posX > centerX << 8 ? activePiece.posX - (sixteenthW << 8) : activePiece.posX + (sixteenthW << 8), side == 0 ? activePiece.posY + activePiece.sizeY : activePiece.posY - activePiece.sizeY, partner.runSpeed << 1)) {
                partner.faceToward(ball.posX, ball.posY);
                if (side == 0 && ball.posY < (marginY + quarterH + sixteenthH) << 8 || side == 1 && ball.posY > (marginY + fieldH - (quarterH + sixteenthH)) << 8) {
                    phase = 2;
                } else {
                    phase = 3;
                }
            }
        } else {
            int j;
            Creature s;

            if (phase == 2) {
                boolean allSettled = true;
                for (j = pieceCount; j != 0; j--) {
                    s = pieces[j - 1];
                    // Everyone else calls chase until all of them report done.
                    if (s != pendingPieces[side] && s != activePiece && !s.chase()) {
                        allSettled = false;
                    }
                }
                if (allSettled) {
                    GameCanvas.clearKeys();
                    // The input side gets phase 4; the AI goes to phase 6 from here, or to phase 5
                    // after phase 3.
                    if (side == this.side) {
                        phase = 4;
                    } else {
                        phase = 6;
                    }
                }
            } else if (phase == 3) {
                boolean allSettled = true;
                for (j = pieceCount; j != 0; j--) {
                    s = pieces[j - 1];
                    // Everyone else moves a quarter of the way from their centre spot toward the
                    // ball, at 1.5 times speed. A centre x of 200 with the ball at 120 gives 200 -
                    // 80/4 = 180.
                    if (s != pendingPieces[side] && s != activePiece && !s.runTo(s.centerX - (s.centerX - ball.posX >> 2), s.centerY - (s.centerY - ball.posY >> 2), s.runSpeed + (s.runSpeed >> 1))) {
                        allSettled = false;
                    }
                }
                if (allSettled) {
                    if (side == this.side) {
                        phase = 4;
                    } else {
                        phase = 5;
                    }
                    GameCanvas.clearKeys();
                }
            } else if (phase == 4) {
                holders[this.side] = activePiece;
                // Stays in phase 4 until the kick input completes, then returns to open play.
                if (activePiece.handleInput(keys, 255, pendingPieces[side].kind)) {
                    mode = 0;
                }
            } else if (phase == 5) {
                // Without a partner, the AI taker runs toward the other end at three times its run
                // speed, with a random sideways speed; with a partner, it faces and strikes toward
                // the partner.
                if (pendingPieces[side] == null) {
                    activePiece.animFrames = activePiece.side == 0 ? Creature.walkUpFrames : Creature.walkDownFrames;
                    activePiece.frameIndex = activePiece.animFrames[0];
                    activePiece.launchToward(GameCanvas.randomIndex(activePiece.runSpeed + 1), activePiece.side == 0 ? -((activePiece.runSpeed << 1) + activePiece.runSpeed) : (activePiece.runSpeed << 1) + activePiece.runSpeed);
                } else {
                    activePiece.faceToward(pendingPieces[side].posX, pendingPieces[side].posY);
                    activePiece.strikeTarget(pendingPieces[side], true);
                }
                mode = 0;
            } else if (phase == 6) {
                int aimX = topGoal.posX + GameCanvas.randomIndex(topGoal.halfWidth);
                int aimY = side == 0 ? topGoal.posY : bottomGoal.posY - bottomGoal.halfHeight;
                activePiece.faceToward(aimX, aimY);
                activePiece.knockBack(aimX, aimY, 843);
                mode = 0;
            }
        }
        // Keeps the taker one unit behind the ball along its facing: above the ball when using a
        // downward frame set, below it otherwise.
        if (phase > 0 && activePiece != null) {
            if (activePiece.animFrames == Creature.walkDownFrames || activePiece.animFrames == Creature.walkDownLeftFrames || activePiece.animFrames == Creature.walkDownRightFrames) {
                activePiece.posY = ball.posY - 1;
            } else {
                activePiece.posY = ball.posY + 1;
            }
        }
        if (phase < 4) {
            moveView(ball.posX, ball.posY, moveStep, true);
        } else {
            moveView(focusX, focusY, moveStep, true);
        }
    }

    /**
     * Corner for the side opposite lastPiece. Index 3 of that side takes it, or the nearest
     * outfield piece if index 3 is dead. The ball goes to the out spot, the gauges are hidden, and
     * the taker becomes holder and lastPiece.
     */
    public void startCorner() {
        if (drill != -1) {
            resetPositions();
            return;
        }
        int takerSide = lastPiece.side ^ 1;
        ball.posX = ball.hitX;
        ball.posY = ball.hitY;
        ball.posZ = 0;
        ball.stunTimer = -20;
        dirty = true;
        activePiece = pieces[3 + takerSide * 11];
        if (activePiece.dead) {
            activePiece = nearestPiece(ball.posX, ball.posY, takerSide, null);
        }
        if (ball.posX < clipWidthFp >> 1) {
            focusX = (64 + (marginX >> 1)) << 8;
        } else {
            focusX = worldW - (64 + (marginX >> 1)) << 8;
        }
        holders[takerSide] = lastPiece = activePiece;
        focusY = ball.posY;
        moveStep = 0;
        phase = 0;
        overlayHidden = false;
        showMessage(GameMidlet.strings[100]);
        mode = 3;
    }

    /**
     * alignment records the corner: bit 2 means the top half, bit 1 the bottom half, bit 8 the
     * left half and bit 4 the right half. It is computed from phase 1 on and passed to every kick
     * call.
     */
    private void updateCorner(int keys) {
        int alignment = 0;

        if (phase > 0) {
            alignment = (ball.posY < worldFixedH >> 1 ? 2 : 1) | (ball.posX < worldFixedW >> 1 ? 8 : 4);
        }
        if (phase <= 1) {
            moveView(ball.posX, ball.posY, moveStep, true);
        } else if (phase < 4) {
            moveView(focusX, focusY, moveStep, true);
        }
        // Phase 0: all others pursue their spots while the taker runs to the ball; phase 1 starts
        // once every pursue reports done.
        if (phase == 0) {
            boolean pendingStood = true;
            for (int j = pieceCount - 1; j >= 0; j--) {
                if (pieces[j] != lastPiece) {
                    if (!pieces[j].pursue()) {
                        pendingStood = false;
                    }
                    continue;
                }
                activePiece.runTo(ball.posX, ball.posY, activePiece.runSpeed + (activePiece.runSpeed >> 1));
            }
            if (pendingStood) {
                phase = 1;
            }
            return;
        }
        if (phase == 1) {
            // The taker stands one unit outside the ball toward the nearer goal line, then
            // receives a direction preset for its corner.
            int targetY = ball.posY < worldFixedH >> 1 ? ball.posY - 1 : ball.posY + 1;
            if (activePiece.runTo(ball.posX, targetY, activePiece.runSpeed + (activePiece.runSpeed >> 1))) {
                GameCanvas.clearKeys();
                if ((alignment & 2) != 0 && (alignment & 4) != 0) {
                    activePiece.handleInput(128, alignment, 0);
                }
                if ((alignment & 2) != 0 && (alignment & 8) != 0) {
                    activePiece.handleInput(256, alignment, 0);
                }
                if ((alignment & 1) != 0 && (alignment & 4) != 0) {
                    activePiece.handleInput(32, alignment, 0);
                }
                if ((alignment & 1) != 0 && (alignment & 8) != 0) {
                    activePiece.handleInput(64, alignment, 0);
                }
                // The input side takes phase 2 and the AI phase 3.
                phase = activePiece.side == side ? 2 : 3;
            }
        } else if (phase == 2) {
            if (activePiece.handleInput(keys, alignment, 1)) {
                phase = 4;
            }
        } else if (phase == 3) {
            // AI corner: aims at a random x in the middle half of the field and a y within a
            // thirty-second of the goal line beside the corner. It retries each frame until
            // performAction reports the kick.
            if ((alignment & 1) != 0 && (alignment & 8) != 0) {
                int targetX = marginX + quarterW + GameCanvas.randomIndex(fieldW >> 1) << 8;
                int targetY = marginY + (fieldH - thirtySecondH - GameCanvas.randomIndex(thirtySecondH)) << 8;
                if (activePiece.performAction(new int[]{64, 2, 16}, alignment, 1, targetX, targetY)) {
                    phase = 4;
                    return;
                }
            }
            if ((alignment & 1) != 0 && (alignment & 4) != 0) {
                int targetX = marginX + fieldW - (quarterW + GameCanvas.randomIndex(fieldW >> 1)) << 8;
                int targetY = marginY + (fieldH - thirtySecondH - GameCanvas.randomIndex(thirtySecondH)) << 8;
                if (activePiece.performAction(new int[]{32, 2, 8}, alignment, 1, targetX, targetY)) {
                    phase = 4;
                    return;
                }
            }
            if ((alignment & 2) != 0 && (alignment & 8) != 0) {
                int targetX = marginX + quarterW + GameCanvas.randomIndex(fieldW >> 1) << 8;
                int targetY = marginY + (thirtySecondH - GameCanvas.randomIndex(thirtySecondH)) << 8;
                if (activePiece.performAction(new int[]{256, 4, 16}, alignment, 1, targetX, targetY)) {
                    phase = 4;
                    return;
                }
            }
            if ((alignment & 2) != 0 && (alignment & 4) != 0) {
                int targetX = marginX + fieldW - (quarterW + GameCanvas.randomIndex(fieldW >> 1)) << 8;
                int targetY = marginY + (thirtySecondH - GameCanvas.randomIndex(thirtySecondH)) << 8;
                if (activePiece.performAction(new int[]{128, 4, 8}, alignment, 1, targetX, targetY)) {
                    phase = 4;
                    return;
                }
            }
        } else if (phase == 4) {
            ball.update(keys);
            moveView(ball.posX, ball.posY, moveStep, false);
            // Open play resumes once the ball is falling or level and lower than a piece's height.
            if ((ball.speedZ > 0 || ball.speedZ == 0) && (-ball.posZ) < pieces[0].sizeY) {
                mode = 0;
            }
        }
    }

    /**
     * Walk-on: holders are cleared, every piece is reset and placed beyond the right edge, and the
     * camera goes to the right edge, half way down.
     */
    private void startLineup() {
        mode = 5;
        holders[0] = null;
        holders[1] = null;
        viewX = focusX = worldFixedW;
        viewY = focusY = worldFixedH >> 1;
        for (int i = pieceCount - 1; i >= 0; i--) {
            pieces[i].reset();
        }
        placeLineup();
    }

    /**
     * Starts both sides in slanted rows beyond the right world edge, 10 pixels apart. The first
     * side starts just below halfway, 2 pixels lower per index, and the second just above, 2
     * pixels higher per index. Index 3 starts 40 pixels past the edge at y = 48 + 208 + 6 + 6 =
     * 268.
     */
    private void placeLineup() {
        int homeY = marginY + halfH + 6;
        for (int i = 0; i < 11; i++) {
            pieces[i].posX = worldFixedW + ((i + 1) * 10 << 8);
            pieces[i].posY = homeY + i * 2 << 8;
        }
        int awayY = marginY + halfH - 2;
        // The shift applies to the whole sum: (awayY - (i - 11) * 2) << 8.
        for (int i = 11; i < pieceCount; i++) {
            pieces[i].posX = worldFixedW + ((i - 10) * 10 << 8);
            pieces[i].posY = awayY - (i - 11) * 2 << 8;
        }
    }

    /**
     * Ends a half. It swaps the array halves so that, after initForSide flips every piece, indices
     * 0 to 10 are still side 0. It also flips the input side, advances round and switches to mode
     * 9, where all pieces walk to the focus.
     */
    private void swapSides() {
        ball.stunTimer = -20;
        phase = 0;
        holders[0] = null;
        holders[1] = null;
        focusX = worldFixedW + pieces[0].sizeX;
        focusY = worldFixedH >> 1;
        side ^= 1;
        // elapsed is pinned to the half boundary, so the clock shows exactly the end of the half.
        elapsed = totalTime * round;
        showMessage(GameMidlet.strings[round == 1 ? 104 : 105]);
        round++;
        // Swap the two teams' halves of the piece array
        Creature[] swapped = new Creature[pieceCount];
        System.arraycopy(pieces, 0, swapped, 11, 11);
        System.arraycopy(pieces, 11, swapped, 0, 11);
        pieces = swapped;
        for (int i = pieceCount - 1; i >= 0; i--) {
            pieces[i].initForSide(pieces[i].side ^ 1);
        }
        MainCanvas.playSound(10);
        mode = 9;
    }

    /**
     * All pieces run to the focus at speed 800, and fire skips the walk. After the first half the
     * side opposite the input side kicks off. After the second, the scores are appended to the
     * first name entries and the match finishes.
     */
    private void updateEnd(int keys) {
        int speed = 800;
        if (phase == 0) {
            boolean arrived = true;
            for (int i = pieceCount - 1; i >= 0; i--) {
                if (!pieces[i].runTo(focusX, focusY, speed)) {
                    arrived = false;
                }
            }
            if (!arrived && !GameCanvas.consumeKey(GameCanvas.KEY_FIRE)) {
                return;
            }
            phase = 1;
            return;
        }
        if (phase == 1) {
            if (round == 2) {
                placeLineup();
                startKickOff(side ^ 1);
            } else {
                app.leftNames.setElementAt(app.leftNames.elementAt(0) + " " + scoreA, 0);
                app.rightNames.setElementAt(app.rightNames.elementAt(0) + " " + scoreB, 0);
                // finishMatch returns false when a knockout tie has just started a shoot-out, so
                // the screen stays.
                if (finishMatch()) {
                    GameCanvas.screenState = GameCanvas.STATE_NAMELIST;
                }
            }
        }
    }

    /**
     * Books the result into the tournament. For group games, our game is recorded, the other
     * pairing gets a random 0-0, 1-0 or 0-1, and the rows are re-sorted by points. For knockout
     * games, the winner moves up the bracket, or a tie switches to a type 11 shoot-out.
     */
    private boolean finishMatch() {
        if (gameType == 12) {
            recordOutcome(ourSlot, opponentSlot, scoreA, scoreB);
            groupTable[opponentSlot][STAT_SEEN] = 1;
            int thirdTeam = 0;
            int fourthTeam = 0;
            int j;

            // Finds the two rows not in our game: the first loop keeps the lowest such index and
            // the second loop keeps the other one.
            for (j = 3; j >= 0; j--) {
                if (j != ourSlot && j != opponentSlot) {
                    thirdTeam = j;
                }
            }
            for (j = 3; j >= 0; j--) {
                if (j != ourSlot && j != opponentSlot && j != thirdTeam) {
                    fourthTeam = j;
                }
            }
            // Random result for the other pairing
            int outcome = GameCanvas.randomIndex(3);
            if (outcome == 0) { // Draw
                recordOutcome(thirdTeam, fourthTeam, 0, 0);
            } else if (outcome == 1) {
                recordOutcome(thirdTeam, fourthTeam, 1, 0);
            } else if (outcome == 2) {
                recordOutcome(thirdTeam, fourthTeam, 0, 1);
            }
            // Sort by points
            for (j = 0; j < 4; j++) {
                // Selection sort with the highest points first; ties keep the earlier row, and
                // ourSlot follows our row whenever it is swapped.
                int k2 = j,
                    m;

                for (m = j; m < 4; m++) {
                    if (groupTable[k2][STAT_POINTS] < groupTable[m][STAT_POINTS]) {
                        k2 = m;
                    }
                }
                if (k2 != j) {
                    short[] r2 = groupTable[j];
                    groupTable[j] = groupTable[k2];
                    groupTable[k2] = r2;
                    if (j == ourSlot) {
                        ourSlot = k2;
                    } else if (k2 == ourSlot) {
                        ourSlot = j;
                    }
                }
            }
            return true;
        } else if (gameType == 13) {
            if (ourSlot == 0) {
                // The other semi-final is decided at random: slot 2 or 3 becomes our final
                // opponent.
                bracket[5] = bracket[2 + GameCanvas.randomIndex(2)];
                if (scoreA > scoreB) {
                    bracket[4] = bracket[0];
                } else if (scoreA < scoreB) {
                    bracket[4] = bracket[1];
                } else if (scoreA == scoreB) {
                    // Tie: move to shoot-out
                    gameType = 11;
                    startShootOut(11);
                    return false;
                }
                ourSlot = 4;
                opponentSlot = 5;
            } else {
                if (scoreA > scoreB) {
                    bracket[6] = bracket[4];
                } else if (scoreA < scoreB) {
                    bracket[6] = bracket[5];
                } else if (scoreA == scoreB) {
                    // Tie: move to shoot-out
                    gameType = 11;
                    startShootOut(11);
                    return false;
                }
                ourSlot = 6;
            }
        }
        return true;
    }

    /**
     * Three points for a win, one each for a draw, and one game each for both teams. The score
     * parameters hide the fields of the same name.
     */
    private void recordOutcome(int teamA, int teamB, int scoreA, int scoreB) {
        if (scoreA == scoreB) {
            groupTable[teamA][STAT_DRAWS]++;
            groupTable[teamB][STAT_DRAWS]++;
            groupTable[teamA][STAT_POINTS]++;
            groupTable[teamB][STAT_POINTS]++;
        } else if (scoreA > scoreB) {
            groupTable[teamA][STAT_WINS]++;
            groupTable[teamB][STAT_LOSSES]++;
            groupTable[teamA][STAT_POINTS] += 3;
        } else if (scoreA < scoreB) {
            groupTable[teamB][STAT_WINS]++;
            groupTable[teamA][STAT_LOSSES]++;
            groupTable[teamB][STAT_POINTS] += 3;
        }
        groupTable[teamA][STAT_GAMES]++;
        groupTable[teamB][STAT_GAMES]++;
    }

    /**
     * Any key skips the walk: everyone jumps to their home spot and side 0 kicks off.
     */
    private void updateLineup(int keys) {
        if (keys != 0) {
            for (int j = pieceCount - 1; j >= 0; j--) {
                pieces[j].resetToHome();
            }
            GameCanvas.clearKeys();
            viewX = ball.posX;
            viewY = ball.posY;
            startKickOff(0);
            return;
        }
        // Targets are a sixteenth of the width apart, starting at marginX plus two sixteenths.
        // With sixteenthW 20, index i walks to 88 + 20i pixels.
        int topX = marginX + 2 * sixteenthW;
        int speed = 800;
        boolean onPosition = false;
        for (int i = 0; i < 11; i++) {
            Creature s = pieces[i];
            if (s.runTo((topX + (i * sixteenthW)) << 8, s.posY, speed)) {
                s.animFrames = Creature.walkUpFrames;
                s.frameIndex = s.animFrames[0];
                if (i == 0) {
                    onPosition = true;
                }
            }
        }
        for (int i2 = 11; i2 < pieceCount; i2++) {
            Creature s2 = pieces[i2];
            if (pieces[i2].runTo((topX + (i2 - 11) * sixteenthW) << 8, s2.posY, speed)) {
                s2.animFrames = Creature.walkDownFrames;
                s2.frameIndex = s2.animFrames[0];
            }
        }
        // Once index 0 is in place, the camera heads for the world centre and the kick-off starts
        // when it gets there; until then the camera follows index 3.
        if (onPosition) {
            focusX = worldFixedW >> 1;
            focusY = worldFixedH >> 1;
            if (viewX == focusX && viewY == focusY) {
                startKickOff(0);
            }
            return;
        }
        focusX = pieces[3].posX;
        focusY = worldFixedH >> 1;
    }

    /**
     * Phase 0 lines everyone up; phase 1 takes the kick-off by input or AI and then switches to
     * open play.
     */
    private void updateKickOff(int keys) {
        Creature kicker = activePiece;
        if (phase == 0) {
            int lined = 0;
            if (kicker.runTo(ball.posX, ball.posY, kicker.runSpeed)) {
                lined = 1;
            }
            // The side not kicking stands a sixteenth of the height further from its home spot:
            // +26 pixels when side 1 kicks, -26 when side 0 kicks.
            int offset = (kicker.side ^ 1) == 0 ? sixteenthH << 8 : -sixteenthH << 8;
            for (int j = pieceCount - 1; j >= 0; j--) {
                Creature s = pieces[j];
                // lined can only fall from 1 to 0 here, so it stays 1 only when the kicker has
                // arrived and every other moving piece has too. Pieces of kind 0 are left where
                // they are.
                if (s != kicker && s.kind != 0
                        && !s.runTo(s.homeX, s.homeY + (s.side != kicker.side ? offset : 0), s.runSpeed + (s.runSpeed >> 1))
                        && lined == 1) {
                    lined = 0;
                }
            }
            // Fire snaps every piece to its spot at once.
            if (GameCanvas.consumeKey(GameCanvas.KEY_FIRE)) {
                kicker.posX = ball.posX;
                kicker.posY = ball.posY;
                for (int j = pieceCount - 1; j >= 0; j--) {
                    Creature s2 = pieces[j];
                    if (s2 != kicker && s2.kind != 0) {
                        s2.posX = s2.homeX;
                        s2.posY = s2.homeY + (s2.side != kicker.side ? offset : 0);
                    }
                }
                lined = 1;
            }
            if (lined != 0) {
                viewX = ball.posX;
                viewY = ball.posY;
                app.keyFlags = 0;
                GameCanvas.clearKeys();
                for (int j = pieceCount - 1; j >= 0; j--) {
                    pieces[j].faceToward(ball.posX, ball.posY);
                }
                kicker.animFrames = Creature.walkRightFrames;
                kicker.frameIndex = activePiece.animFrames[0];
                frameTick = 0;
                phase = 1;
                holders[kicker.side] = kicker;
                showMessage(GameMidlet.strings[98]);
            }
        } else if (phase == 1) {
            if (kicker.side == side) {
                // For the input side, fire is turned into the kit key before the kick input is
                // read.
                if (GameCanvas.consumeKey(GameCanvas.KEY_FIRE)) {
                    GameCanvas.pushKey(GameCanvas.KEY_KIT);
                }
                if (kicker.handleInput(keys, kicker.side == 0 ? 13 : 14, 2)) {
                    MainCanvas.playSound(9);
                    mode = 0;
                }
            } else {
                GameCanvas.clearKeys();
                // frameTick was set to 0 at line-up and update adds 1 after the handler, so the AI
                // picks a random direction on frame 1 and kicks on frame 5.
                if (frameTick == 5) {
                    GameCanvas.pushKey(GameCanvas.KEY_KIT);
                    kicker.handleInput(0, 255, 2);
                    MainCanvas.playSound(9);
                    mode = 0;
                    return;
                }
                if (frameTick == 1) {
                    kicker.handleInput(GameCanvas.randomIndex(2) == 0 ? 16 : 8, 255, 2);
                }
            }
        }
    }

    /**
     * The others aim at their targets each frame. The taker runs to the ball at 1.5 times speed,
     * then throws by input or AI while the camera holds on the focus.
     */
    private void updateThrowIn(int keys) {
        Creature keeper = activePiece;
        for (int j = pieceCount - 1; j >= 0; j--) {
            if (pieces[j] != keeper) {
                pieces[j].aimAtTarget();
            }
        }
        if (phase == 0) {
            if (keeper.runTo(ball.posX, ball.posY, keeper.runSpeed + (keeper.runSpeed >> 1))) {
                phase = 1;
            }
            moveView(ball.posX, ball.posY, moveStep, true);
        } else if (phase == 1) {
            if (keeper.side == side) {
                keeper.throwProjectile(keys);
            } else {
                keeper.updateThrow();
            }
            moveView(focusX, focusY, moveStep, true);
        }
    }

    /**
     * Eases the camera toward the target by step on each axis without overshooting: viewX 1000,
     * target 1200, step 256 ends at 1200, not 1256. Without force, an axis moves only when the
     * ball's speed on it points the same way.
     */
    private void moveView(int targetX, int targetY, int step, boolean force) {
        if (viewX > targetX && (force || ball.speedX < 0)) {
            viewX -= step;
            if (viewX < targetX) {
                viewX = targetX;
            }
        } else if (viewX < targetX && (force || ball.speedX > 0)) {
            viewX += step;
            if (viewX > targetX) {
                viewX = targetX;
            }
        }
        if (viewY > targetY && (force || ball.speedY < 0)) {
            viewY -= step;
            if (viewY < targetY) {
                viewY = targetY;
            }
        } else if (viewY < targetY && (force || ball.speedY > 0)) {
            viewY += step;
            if (viewY > targetY) {
                viewY = targetY;
            }
        }
        // Accelerate the camera while it is still catching up
        if ((viewX != targetX || viewY != targetY) && moveStep < 2048) {
            moveStep += 256;
        }
    }

    /**
     * Shows the text centred near the bottom edge for 35 paints.
     */
    public void showMessage(String text) {
        banner = text;
        bannerWidth = app.textWidth(text);
        bannerTimer = 35;
    }

    /**
     * Makes the given piece the held piece of its side: stops it, pauses it for 3 frames and
     * zeroes the old holder's holdTimer. While that side's 10-frame cooldown runs, it returns
     * false and changes nothing.
     */
    public boolean tryGrab(Creature piece) {
        if (piece.side == 0 && leftCooldown == 0) {
            piece.velX = 0;
            piece.velY = 0;
            if (holders[0] != null) {
                holders[0].holdTimer = 0;
            }
            holders[0] = piece;
            holders[0].pauseTimer = 3;
            leftCooldown = 10;
            return true;
        }
        if (piece.side == 1 && rightCooldown == 0) {
            piece.velX = 0;
            piece.velY = 0;
            if (holders[1] != null) {
                holders[1].holdTimer = 0;
            }
            holders[1] = piece;
            holders[1].pauseTimer = 3;
            rightCooldown = 10;
            return true;
        }
        return false;
    }

    /**
     * Finds the nearest piece by Manhattan distance among indices team*11 + 1 to team*11 + 10,
     * skipping excluded. Ties keep the lower index. If no piece beats the starting bound (field
     * width plus height), it returns pieces[0].
     */
    public Creature nearestPiece(int x, int y, int team, Creature excluded) {
        int bestDistance = clipHeightFp + clipWidthFp;
        int bestIndex = 0;
        int first = team * 11 + 1;
        int end = first + 10;
        for (int i = first; i < end; i++) {
            Sprite candidate = pieces[i];
            if (candidate != excluded) {
                int distance = Math.abs(x - candidate.posX) + Math.abs(y - candidate.posY);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestIndex = i;
                }
            }
        }
        return pieces[bestIndex];
    }

    /**
     * Side 0 returns the outfield piece with the largest y and side 1 the one with the smallest;
     * pieces[0] if no piece qualifies.
     */
    private Creature frontPiece(int team) {
        int edgeY = team == 0 ? 0 : worldFixedH;
        int bestIndex = 0;
        int first = team * 11 + 1;
        int end = first + 10;
        for (int i = first; i < end; i++) {
            Sprite candidate = pieces[i];
            if (team == 0 && candidate.posY > edgeY || team == 1 && candidate.posY < edgeY) {
                bestIndex = i;
                edgeY = candidate.posY;
            }
        }
        return pieces[bestIndex];
    }

    /**
     * Cycles through indices 1 to 10 of the piece's side, skipping dead pieces: kind 4 gives 5,
     * and kind 10 wraps to 1. It loops until it finds a living piece.
     */
    private Creature nextPiece(Creature piece) {
        int kind = piece.kind;
        Creature next;
        do {
            if (kind == 10) {
                kind = 0;
            }
            if (kind < 10) {
                kind++;
            }
            next = pieces[kind + piece.side * 11];
        } while (next.dead);
        return next;
    }

    /**
     * Records a goal for team. In a drill it resets. In a match it starts the 20-frame freeze,
     * adds the scorer and minute to the name lists and bumps the score. In a shoot-out it marks
     * the current kick as scored.
     */
    public void scoreGoal(int team) {
        if (drill != -1) {
            resetPositions();
            return;
        }
        if (mode != 10 && mode != 11) {
            if (turnCounter == 0) {
                turnCounter = 20;
            }
            // Match minute: with timeScale 45 and elapsed 30000, 45*30000/60000 = 22.
            int minute = timeScale * elapsed / 60000;
            // scoreA counts goals for the input side and scoreB for the other side.
            if (team == side) {
                app.leftNames.addElement(lastPiece.label + ", " + minute);
                scoreA++;
            } else {
                app.rightNames.addElement(lastPiece.label + ", " + minute);
                scoreB++;
            }
            // Flags lastPiece when it is not on the scoring team, so updatePlay gives the next
            // kick-off to lastPiece's own side.
            if (mode == 0 && team != lastPiece.side) {
                lastPiece.deployTimer = 1;
            }
            MainCanvas.playSound(5);
            showMessage(lastPiece.label);
            if (mode == 8) {
                mode = 0;
            }
        } else if ((turnCounter & 1) == 0) {
            resultsA[turnCounter >> 1] = 1;
            app.leftNames.addElement(lastPiece.label + GameMidlet.strings[97]);
        } else {
            resultsB[turnCounter >> 1] = 1;
            app.rightNames.addElement(lastPiece.label + GameMidlet.strings[97]);
        }
    }

    /**
     * Resets everything for a kick-off by kickoffSide: per-side arrays, cooldowns and the goal
     * freeze are cleared, every piece, the referee and the ball are reset, and both first pieces
     * return home. The kicker is index 1, or else 3, 6 or 4 of that side, taking the first that is
     * not dead.
     */
    public void startKickOff(int kickoffSide) {
        mode = 4;
        dirty = true;
        targets[0] = null;
        targets[1] = null;
        pendingPieces[0] = null;
        pendingPieces[1] = null;
        holders[0] = null;
        holders[1] = null;
        farPieces[0] = pieces[9];
        farPieces[1] = pieces[20];
        ignoredPiece = null;
        leftCooldown = 0;
        rightCooldown = 0;
        turnCounter = 0;
        phase = 0;
        int base = kickoffSide * 11;
        activePiece = pieces[1 + base];
        if (activePiece.dead) {
            if (!pieces[3 + base].dead) {
                activePiece = pieces[3 + base];
            } else if (!pieces[6 + base].dead) {
                activePiece = pieces[6 + base];
            } else if (!pieces[4 + base].dead) {
                activePiece = pieces[4 + base];
            }
        }
        for (int i = pieceCount - 1; i >= 0; i--) {
            pieces[i].reset();
        }
        pieces[0].resetToHome();
        pieces[11].resetToHome();
        referee.reset();
        ball.reset();
    }

    /**
     * Hands the ball to a keeper. It is ignored while blockTimer runs, and in a drill it resets
     * instead. In a match it starts keeper ball (mode 1) with `delay` frames of ball roll; in a
     * shoot-out it only starts the after-save step.
     */
    public void giveToKeeper(Creature keeper, int delay) {
        if (blockTimer > 0) {
            return;
        }
        if (drill != -1) {
            resetPositions();
            return;
        }
        ball.speedZ = 0;
        keeper.frameIndex = keeper.side == 1 ? Creature.walkDownFrames[0] : Creature.walkUpFrames[0];
        blockTimer = delay;
        keeper.deployTimer = 0;
        if (mode != 10 && mode != 11) {
            ball.stunTimer = -20;
            ignoredPiece = null;
            phase = 0;
            moveStep = 0;
            dirty = true;
            activePiece = keeper;
            holders[keeper.side] = keeper;
            mode = 1;
            return;
        }
        countdown = 2;
    }

    /**
     * Free kick to the side opposite the offender, taken by that side's outfield piece nearest the
     * ball.
     */
    private void startFreeKick() {
        dirty = true;
        phase = 0;
        activePiece = nearestPiece(ball.posX, ball.posY, offender.side ^ 1, null);
        pendingPieces[0] = null;
        pendingPieces[1] = null;
        holders[0] = null;
        holders[1] = null;
        moveStep = 0;
        mode = 7;
    }

    /**
     * Starts the foul sequence. hitCount 2 counts a send-off, and a side's third ends the match as
     * a 1-0 defeat for it, through finishMatch and the abandoned screen. Otherwise the referee
     * appears 128 pixels right of the offender, the ball spot is saved in hitX and hitY, and
     * updatePlay runs the card and the restart in mode 6.
     */
    public void callFoul(Creature offender) {
        this.offender = offender;
        if (offender.hitCount == 2) {
            MainCanvas.playSound(5);
            if (offender.side == side) {
                if (++sentOffA == 3) {
                    scoreB = 1;
                    scoreA = 0;
                    finishMatch();
                    GameCanvas.screenState = GameCanvas.STATE_ABANDONED;
                    return;
                }
            } else if (++sentOffB == 3) {
                scoreA = 1;
                scoreB = 0;
                finishMatch();
                GameCanvas.screenState = GameCanvas.STATE_ABANDONED;
                return;
            }
        } else {
            MainCanvas.playSound(4);
        }
        dirty = false;
        mode = 6;
        this.referee.posX = offender.posX + 32768;
        this.referee.posY = offender.posY;
        moveStep = 0;
        focusX = offender.posX;
        focusY = offender.posY;
        holders[0] = null;
        holders[1] = null;
        ball.hitX = ball.posX;
        ball.hitY = ball.posY;
        stepCounter = 0;
        MainCanvas.playSound(9);
    }

    /**
     * Inserts the sprite before the first entry with a smaller posY, so the list stays in
     * descending y and equal values keep insertion order. Adding y 50 to [80, 40] gives [80, 50,
     * 40].
     */
    private void insertSprite(Sprite sprite) {
        // Keep the draw list ordered by depth
        for (int i = 0; i < spriteCount; i++) {
            if (sprite.posY > sprites[i].posY) {
                System.arraycopy(sprites, i, sprites, i + 1, spriteCount - i);
                sprites[i] = sprite;
                spriteCount++;
                return;
            }
        }
        sprites[spriteCount++] = sprite;
    }

    /**
     * Exchanges the name and all three stats of two first-side entries. The tables must still be
     * filled, so this has to run before the constructor clears them.
     */
    public static void swapPlayers(int first, int second) {
        String name = pieceNames[0][first];
        short attack = pieceAttack[0][first];
        short defense = pieceDefense[0][first];
        short speed = pieceSpeeds[0][first];
        pieceNames[0][first] = pieceNames[0][second];
        pieceAttack[0][first] = pieceAttack[0][second];
        pieceDefense[0][first] = pieceDefense[0][second];
        pieceSpeeds[0][first] = pieceSpeeds[0][second];
        pieceNames[0][second] = name;
        pieceAttack[0][second] = attack;
        pieceDefense[0][second] = defense;
        pieceSpeeds[0][second] = speed;
    }

    /**
     * Draws in screen pixels, independent of the camera: a falling drop is a 1 by 5 streak, and a
     * splash is 3 by 2, then 2 by 1. Drawing a splash frame also advances its state, so each
     * splash lasts two paints.
     */
    private void paintRain(Graphics graphics) {
        graphics.setColor(16777215);
        int i = 0;
        while (i < 40) {
            if (rainState[i] > -1) {
                graphics.fillRect(rainPos[i] >> 8, rainPos[i + 1] >> 8, 1, 5);
            } else if (rainState[i] == -3) {
                rainState[i] = -2;
                graphics.fillRect(rainPos[i] >> 8, rainPos[i + 1] >> 8, 3, 2);
            } else if (rainState[i] == -2) {
                rainState[i] = -1;
                graphics.fillRect(rainPos[i] >> 8, rainPos[i + 1] >> 8, 2, 1);
            }
            i += 2;
        }
    }

    /**
     * Moves falling drops down by their speed until they pass their landing y, then starts their
     * splash. Each call checks one slot, cycling through all 20, and respawns it if free. A new
     * drop gets a random x across the 128-pixel view, a start just above the top, a random landing
     * y and a speed of 2000 plus randomIndex(700).
     */
    private void updateRain() {
        int i = 0;
        while (i < 40) {
            if (rainState[i] == 0) {
                rainPos[i + 1] = rainPos[i + 1] + rainState[i + 1];
                if (rainPos[i + 1] > rainTarget[i >> 1]) {
                    rainState[i] = -3;
                }
            }
            i += 2;
        }

        if (rainIndex < 38) {
            rainIndex += 2;
        } else {
            rainIndex = 0;
        }
        if (rainState[rainIndex] == -1) {
            rainPos[rainIndex] = GameCanvas.randomIndex(128) << 8;
            rainPos[rainIndex + 1] = -5;
            rainTarget[rainIndex >> 1] = GameCanvas.randomIndex(128) << 8;
            rainState[rainIndex] = 0;
            rainState[rainIndex + 1] = 2000 + GameCanvas.randomIndex(700);
        }
    }

    /**
     * Static layout for a field that fills the whole world with no margin: sets the pixel
     * fractions and rebuilds the zones. It leaves the instance fields, such as clip, centre and
     * fixed-point sizes, as they were.
     */
    public static void setBoardSize(int newFieldW, int newFieldH) {
        fieldW = worldW = (short) newFieldW;
        fieldH = worldH = (short) newFieldH;
        halfW = fieldW >> 1;
        halfH = fieldH >> 1;
        quarterW = fieldW >> 2;
        quarterH = fieldH >> 2;
        eighthW = fieldW >> 3;
        eighthH = fieldH >> 3;
        sixteenthW = fieldW >> 4;
        sixteenthH = fieldH >> 4;
        thirtySecondW = fieldW >> 5;
        thirtySecondH = fieldH >> 5;
        marginY = 0;
        marginX = 0;
        buildPocketRects();
    }

    /**
     * Builds the world layout: the sizes, a field 96 pixels smaller than the world with a 48-pixel
     * margin, the grass pattern, both goals and the zones.
     */
    private void initBoard(int cols, int rows) {
        this.cols = (short) cols;
        this.rows = (short) rows;
        worldW = (short) (this.cols * 32);
        worldH = (short) (this.rows * 32);
        worldFixedW = worldW << 8;
        worldFixedH = worldH << 8;
        tileSpanX = 5;
        tileSpanY = 5;
        fieldW = worldW - 96;
        fieldH = worldH - 96;
        clipWidthFp = fieldW << 8;
        clipHeightFp = fieldH << 8;
        halfW = fieldW >> 1;
        halfH = fieldH >> 1;
        quarterW = fieldW >> 2;
        quarterH = fieldH >> 2;
        eighthW = fieldW >> 3;
        eighthH = fieldH >> 3;
        sixteenthW = fieldW >> 4;
        sixteenthH = fieldH >> 4;
        thirtySecondW = fieldW >> 5;
        thirtySecondH = fieldH >> 5;
        marginX = 48;
        clipX = marginX << 8;
        marginY = 48;
        clipY = marginY << 8;
        clipBottom = clipX + clipHeightFp;
        centerX = marginX + halfW;
        centerY = marginY + halfH;
        centerYFp = centerY << 8;
        // GameCanvas.pitch values 1 to 3 pick patterns 0 to 2, and 0 picks one at random. Pattern
        // 0 is horizontal stripes, 1 vertical stripes and 2 a checkerboard.
        int n = GameCanvas.pitch - 1;
        if (n == -1) {
            n = GameCanvas.randomIndex(3);
        }
        tileMap = new byte[this.cols][this.rows];
        for (int col = 0; col < this.cols; col++) {
            for (int row = 0; row < this.rows; row++) {
                if (n == 0) {
                    tileMap[col][row] = (row & 1) == 0 ? (byte) 0 : (byte) 1;
                } else if (n == 1) {
                    tileMap[col][row] = (col & 1) == 0 ? (byte) 0 : (byte) 1;
                } else if (n == 2) {
                    if ((col & 1) == 0) {
                        tileMap[col][row] = (row & 1) == 0 ? (byte) 0 : (byte) 1;
                    } else {
                        tileMap[col][row] = (row & 1) == 0 ? (byte) 1 : (byte) 0;
                    }
                }
            }
        }
        PixelImage[] g1Sprite = {new PixelImage("g1.png")};
        PixelImage[] g2Sprite = {new PixelImage("g2.png")};
        topGoal = new Sprite(g1Sprite);
        bottomGoal = new Sprite(g2Sprite);
        // Goal frames
        topGoal.setSize(64, 30, 11);
        bottomGoal.setSize(64, 30, 15);
        // Both goals sit at the centre x. The top goal's y is the top field line, and the bottom
        // goal's y is half its sprite height below the bottom line.
        topGoal.posX = centerX << 8;
        bottomGoal.posX = centerX << 8;
        topGoal.posY = marginY << 8;
        bottomGoal.posY = (marginY + fieldH + (bottomGoal.height >> 1)) << 8;
        bottomGoal.insetMinX = 512;
        topGoal.insetMinX = 512;
        bottomGoal.insetMaxX = 512;
        topGoal.insetMaxX = 512;
        topGoal.insetMinZ = bottomGoal.insetMinZ = (topGoal.sizeY >> 1) - 768;
        topGoal.insetMinY = bottomGoal.insetMinY = -topGoal.sizeZ;
        topGoal.insetMaxY = bottomGoal.insetMaxY = topGoal.sizeZ;
        // The gate image is drawn 28 pixels left of the centre and 16 pixels above the field.
        gateX = centerX - 32 + 4;
        gateY = marginY - 16;
        topGoal.reset();
        bottomGoal.reset();
        buildPocketRects();
    }

    /**
     * Zones 0 and 11 match the bottom and top penalty boxes drawn by paintPitchLines. The others
     * split each half into wide end strips (1, 2), upper flanks (3, 6), lower flanks (7, 8) and
     * inner lanes (4, 5 and 9, 10), left and right. With fieldW 320, zone 1 is 180 pixels wide
     * from the left line.
     */
    private static void buildPocketRects() {
        // Field zone rectangles: x, y, width, height
        pocketRects = new int[12][4];
        pocketRects[1][0] = marginX;
        pocketRects[1][1] = marginY;
        pocketRects[1][2] = halfW + sixteenthW;
        pocketRects[1][3] = quarterH;
        pocketRects[2][0] = marginX + fieldW - halfW - sixteenthW;
        pocketRects[2][1] = marginY;
        pocketRects[2][2] = halfW + sixteenthW;
        pocketRects[2][3] = quarterH;
        pocketRects[3][0] = marginX;
        pocketRects[3][1] = marginY + sixteenthH;
        pocketRects[3][2] = quarterW + thirtySecondW;
        pocketRects[3][3] = halfH + thirtySecondH;
        pocketRects[6][0] = ((marginX + fieldW) - (quarterW + thirtySecondW));
        pocketRects[6][1] = marginY + sixteenthH;
        pocketRects[6][2] = quarterW + thirtySecondW;
        pocketRects[6][3] = halfH + thirtySecondH;
        pocketRects[4][0] = marginX + quarterW;
        pocketRects[4][1] = (marginY + quarterH) - eighthH;
        pocketRects[4][2] = quarterW + thirtySecondW;
        pocketRects[4][3] = halfH;
        pocketRects[5][0] = ((marginX + fieldW) - (halfW + thirtySecondW));
        pocketRects[5][1] = (marginY + quarterH) - eighthH;
        pocketRects[5][2] = quarterW + thirtySecondW;
        pocketRects[5][3] = halfH;
        pocketRects[7][0] = marginX;
        pocketRects[7][1] = (marginY + halfH) + sixteenthH;
        pocketRects[7][2] = quarterW + thirtySecondW;
        pocketRects[7][3] = halfH - sixteenthH;
        pocketRects[8][0] = ((marginX + fieldW) - (quarterW + thirtySecondW));
        pocketRects[8][1] = (marginY + halfH) + sixteenthH;
        pocketRects[8][2] = quarterW + thirtySecondW;
        pocketRects[8][3] = halfH - sixteenthH;
        pocketRects[9][0] = marginX + quarterW;
        pocketRects[9][1] = (marginY + halfH) + eighthH;
        pocketRects[9][2] = quarterW + thirtySecondW;
        pocketRects[9][3] = halfH - eighthH;
        pocketRects[10][0] = ((marginX + fieldW) - (halfW + thirtySecondW));
        pocketRects[10][1] = (marginY + halfH) + eighthH;
        pocketRects[10][2] = quarterW + thirtySecondW;
        pocketRects[10][3] = halfH - eighthH;
        pocketRects[0][0] = marginX + quarterW;
        pocketRects[0][1] = ((marginY + fieldH) - eighthH) - sixteenthH;
        pocketRects[0][2] = halfW;
        pocketRects[0][3] = eighthH + sixteenthH;
        pocketRects[11][0] = marginX + quarterW;
        pocketRects[11][1] = marginY;
        pocketRects[11][2] = halfW;
        pocketRects[11][3] = eighthH + sixteenthH;
    }

    /**
     * Here originX and originY are the view's top-left in world pixels. An x of 70 starts at tile
     * 2 with a shift of 6, so the first column is drawn at -6 and five columns reach 154, covering
     * the view.
     */
    private void paintTiles(Graphics graphics, int originX, int originY) {
        int tx = originX >> 5;
        int ty = originY >> 5;
        int txEnd = tx + tileSpanX;
        int tyEnd = ty + tileSpanY;
        if (txEnd > cols) {
            txEnd = cols;
        }
        if (tyEnd > rows) {
            tyEnd = rows;
        }
        int shiftX = originX & 31;
        int shiftY = originY & 31;
        int startX = -shiftX;
        for (int col = tx; col < txEnd; col++) {
            int startY = -shiftY;
            byte[] column = tileMap[col];
            for (int row = ty; row < tyEnd; row++) {
                tileImages[column[row]].drawOpaque(graphics, startX, startY);
                startY += 32;
            }
            startX += 32;
        }
    }

    /**
     * Draws the field markings at an origin offset: outline, halfway line, both penalty boxes and
     * goal boxes, and the centre circle. fullMarkings adds the penalty arcs and the four corner
     * quarter-arcs. It is static and reads only the static layout fields.
     */
    public static void paintPitchLines(Graphics graphics, int originX, int originY, boolean fullMarkings) {
        graphics.setColor(16777215);
        graphics.drawRect(marginX + originX, marginY + originY, fieldW, fieldH);
        graphics.fillRect(marginX + originX, (marginY + originY) + halfH, fieldW, 1);
        graphics.drawRect((marginX + originX) + quarterW, marginY + originY, halfW, eighthH + sixteenthH);
        graphics.drawRect((marginX + originX) + quarterW, ((marginY + originY) + fieldH) - eighthH - sixteenthH, halfW, eighthH + sixteenthH);
        graphics.drawRect(((marginX + originX) + quarterW) + eighthW, marginY + originY, quarterW, sixteenthH);
        graphics.drawRect(((marginX + originX) + quarterW) + eighthW, ((marginY + originY) + fieldH) - sixteenthH, quarterW, sixteenthH);
        graphics.drawArc(((marginX + originX) + quarterW) + eighthW, (((marginY + originY) + halfH) - eighthH) + thirtySecondH, quarterW, quarterH - sixteenthH, 0, 360);
        if (fullMarkings) {
            graphics.drawArc((((marginX + originX) + quarterW) + eighthW) + thirtySecondW, ((marginY + originY) + eighthH) + thirtySecondH, quarterW - sixteenthW, sixteenthH, 180, 180);
            graphics.drawArc((((marginX + originX) + quarterW) + eighthW) + thirtySecondW, (((marginY + originY) + fieldH) - quarterH) + thirtySecondH, quarterW - sixteenthW, sixteenthH, 0, 180);
            graphics.drawArc((marginX + originX) - thirtySecondW, (marginY + originY) - thirtySecondW, sixteenthW, sixteenthW, 270, 90);
            graphics.drawArc((((marginX + originX) + fieldW) - thirtySecondW), (marginY + originY) - thirtySecondW, sixteenthW, sixteenthW, 180, 90);
            graphics.drawArc((marginX + originX) - thirtySecondW, (((marginY + originY) + fieldH) - thirtySecondW), sixteenthW, sixteenthW, 0, 90);
            graphics.drawArc((((marginX + originX) + fieldW) - thirtySecondW), (((marginY + originY) + fieldH) - thirtySecondW), sixteenthW, sixteenthW, 90, 90);
        }
    }

    /**
     * Draws the banner strip across the world while the view is within 18 pixels of the top. It
     * also draws crest images at the two field corners of whichever end is in view.
     */
    private void paintBackdrop(Graphics graphics, int originX, int originY) {
        int x;

        if (-originY <= 18) {
            for (x = 0; x < worldW; x += 128) {
                banImages[0].drawOpaque(graphics, originX + x, 2 + originY);
            }
        }
        if (-originY < marginY) {
            crestSprite.draw(graphics, ((marginX + originX) - crestSprite.width) + 1, (marginY + originY) - crestSprite.height);
            crestSprite.draw(graphics, ((marginX + originX) - crestSprite.width) + fieldW + 1, (marginY + originY) - crestSprite.height);
        } else if (-originY > (marginY + fieldH) - 128 - crestSprite.height) {
            crestSprite.draw(graphics, ((marginX + originX) - crestSprite.width) + 1, ((marginY + originY) - crestSprite.height) + fieldH);
            crestSprite.draw(graphics, (((marginX + originX) - crestSprite.width) + fieldW) + 1, ((marginY + originY) - crestSprite.height) + fieldH);
        }
    }

    /**
     * Drops the rain arrays, the zones and the static font, so loadFont and buildPocketRects must
     * run again before drawText or any zone lookup.
     */
    public void release() {
        rainState = null;
        rainTarget = null;
        rainPos = null;
        pocketRects = null;
        fontGlyphs = null;
    }
}
