/**
 * Drives one piece of a two-sided match: it places itself from a per-kind area rectangle, walks
 * and animates by facing, takes and keeps the shared Ball, passes or shoots it, lunges at it or at
 * other pieces, and as kind 0 guards the goal span at its end. Positions, speeds and areas carry
 * eight fractional bits, so 256 is one whole unit, and height is a negative posZ. update runs a
 * frame without input and updateWithInput a frame for the side driven by keys; both let the dying,
 * lunging, bouncing and airborne states take the frame first, and only then pick a possession,
 * chase, approach or stalk behaviour. Pieces cooperate through MatchScreen fields such as
 * activePiece, holders, targets, pendingPieces and lastPiece, which launchAttack, knockBack,
 * launchToward and strikeTarget each release in the same way. reset must run before the first
 * update, since it gives animFrames its first value, and the first constructor call loads the
 * tables behind sin, cos and angleBetween.
 */
public class Creature extends Sprite {
    private MatchScreen stage;
    private Ball target;

    public String label;
    // Speed and movement
    public int runSpeed;
    /**
     * Passed to GameCanvas.randomIndex in chooseAction, with 7 added to the result to form
     * cooldown.
     */
    public int idleRange;
    public int walkSpeed;
    /**
     * Three quarters of the straight speed, kept by the two setters; for example walkSpeed 400
     * gives 200 + 100 = 300, so a diagonal step covers roughly the same distance as a straight
     * one.
     */
    private int walkDiagSpeed;
    private int runDiagSpeed;

    // State flags and timers
    public int holdTimer;     // timer for holding the ball
    /**
     * setVelocity sets it to 3 on each keyed move and moveByKey counts it down at the start of
     * every call, so a fire press lunges only within a few frames of the last move.
     */
    public int pauseTimer;    // pause between moves
    /**
     * While set, both update paths hand the whole frame to updateLunge, until applyVelocity has
     * brought both axes to zero.
     */
    public boolean lunging;      // is lunging
    /**
     * Set by startCharge. Only updateWithInput dispatches to updateBounce; runTo clears it.
     */
    public boolean bouncing; // is bouncing

    /**
     * Counts 20 down to 0 while knocked down, then -1 down to -10 while recovering; any nonzero
     * value makes both update paths return right after updateDeath.
     */
    public int dyingTimer;     // timer for death animation
    /**
     * Nonzero marks the falling phase of updateBounce. It is set to 20 and cleared on landing
     * rather than counted down.
     */
    public int bounceTimer;   // timer during a bounce

    // Movement and bounds
    public int lastX, lastY;           // previous position
    /**
     * Last step taken, in fixed-point units. setVelocityFromFrame rebuilds them from the facing
     * before kicks, and applyVelocity wears them down during a lunge.
     */
    public int velX, velY;     // velocity deltas
    /**
     * 0 selects the goal-area behaviour of stalking, deploying and diving; 1 to 10 select the area
     * rectangle and the two run targets computed in initForSide.
     */
    public int kind;
    /**
     * Start spot, fixed-point after initForSide; resetToHome copies it into posX and posY.
     */
    public int homeX, homeY;         // starting position
    /**
     * targetX2/targetY2 is where pursue and chase send the piece when its own side has the ball,
     * and altTargetX/altTargetY where they send it otherwise; both are fixed-point after
     * initForSide.
     */
    private int targetX2,targetY2, altTargetX, altTargetY;       // target position for movement
    /**
     * 0 or 1. It selects the eleven-slot block starting at side*11 in stage.pieces and which end
     * of the field counts as ahead.
     */
    public int side;           // side (team) of the creature


    // Area of the creature
    public int left, top, width2, height2;
    /**
     * Derived from left, top, width2 and height2 by setBounds and by the side-1 mirroring in
     * initForSide. Several behaviours move a quarter of the way from this centre toward the ball.
     */
    public int centerX, centerY;
    public int bottom;


    // Animation
    private int frameIndex2;
    /**
     * Decremented on every update; when it drops below zero, updateFacing advances the walk cycle
     * and sets it back to 3, giving one frame change per four calls.
     */
    public int animTimer;
    /**
     * Set to 5 by each walk-cycle step, it holds off updateDirection from turning the piece toward
     * the ball for five calls, so a moving piece keeps facing its motion.
     */
    private int directionTimer;

    // Animation frames (offsets for different actions)
    public static final byte[] walkDownFrames = {0, 1, 0, 2};
    public static final byte[] walkUpFrames = {3, 4, 3, 5};
    public static final byte[] walkLeftFrames = {6, 7};
    public static final byte[] walkRightFrames = {8, 9};
    public static final byte[] walkUpLeftFrames = {10, 11, 10, 12};
    public static final byte[] walkUpRightFrames = {13, 14, 13, 15};
    public static final byte[] walkDownLeftFrames = {16, 17, 16, 18};
    public static final byte[] walkDownRightFrames = {19, 20, 19, 21};

    /**
     * Dive poses for the kind 0 piece. updateStalk and reactToTarget pick offset 0 or 2 by the
     * ball's horizontal direction, and side 0 uses the left set.
     */
    public static final byte[] attackFramesRight = {22, 23, 24, 25};
    public static final byte[] attackFramesLeft = {26, 27, 28, 29};

    // Throwing animation frames
    public static final byte[] throwFramesLeft = {32, 33, 34};
    public static final byte[] throwFramesRight = {35, 36, 37};

    public byte[] animFrames;  // current animation frame offsets
    /**
     * Frames during which an AI piece holds position instead of repositioning in updateApproach.
     * It is decremented at the start of both update paths and reloaded from idleRange in
     * chooseAction.
     */
    private int cooldown;
    /**
     * Set to 10 by strikeTarget; while it is positive, chooseAction only turns the piece toward
     * the ball.
     */
    private int retreatTimer;
    /**
     * Dive state of the kind 0 piece: a positive value counts down the moving frames, -1 marks
     * contact, -2 to -9 are a recovery pause, and 0 is idle.
     */
    public int attackPhase;
    /**
     * Ball position predicted eight frames ahead, stored by updateStalk and run at by
     * updateRecoil.
     */
    private int strikeX, strikeY;
    /**
     * Frames until updateDeploy releases a caught ball; tryAttackTarget sets it to 10.
     */
    public int deployTimer;
    /**
     * repathTimer holds a chosen heading in updateChase for several frames; attackCooldown spaces
     * the holder's shot and pass decisions.
     */
    private int repathTimer, attackCooldown;
    /**
     * Step counter shared by performAction, updateCombat and updateThrow. Each acts on multiples
     * of ten and resets it to 0 at its last step, so interleaving two of them on one piece would
     * mix their steps.
     */
    private short actionStep;
    /**
     * Point an AI holder dribbles toward. reset draws it near the top goal's x and one
     * thirty-second of the height inside the end this side attacks.
     */
    private int wanderX,wanderY;
    /**
     * Raised by fouls in updateLunge; a lunge on a kind 0 opponent sets it straight to 2.
     */
    public byte hitCount;
    public boolean dead;
    /**
     * Static, so they are shared by all pieces and filled once. sin indexes sinTable by degree
     * below 90, and angleBetween indexes invTanTable by ratioX*10 + ratioY, which stays at or
     * below 100.
     */
    private static short[] sinTable;
    private static byte[] invTanTable;

    // Constructor
    public Creature(MatchScreen stage, PixelImage[] frames, Ball target, int kind, int side, String label) {
        // The null check means only the first Creature loads the tables. SIN bytes are masked with
        // 255 so they read as 0 to 255, while INV_TAN is kept as signed bytes. initForSide runs
        // last because it reads kind and the stage set above.
        super(frames);
        this.stage = stage;
        this.target = target;
        this.label = label;

        this.kind = kind;
        if (sinTable == null) {
            GameCanvas.openResource("/res.bin");  // Open the resource file
            byte[] sinData = GameCanvas.readResource("SIN");  // Read the SIN table
            sinTable = new short[sinData.length];
            for (int i = 0; i < sinData.length; i++) {
                sinTable[i] = (short)(sinData[i] & 255);  // Convert to unsigned values
            }
            invTanTable = GameCanvas.readResource("INV_TAN");  // Read the inverse tangent table
        }

        // Place the creature for its side
        this.initForSide(side);
    }

    // Set walk and run speeds
    public void setWalkSpeed(int speed) {
        // Both setters recompute the diagonal speed, so assigning walkSpeed or runSpeed directly
        // leaves the diagonal value unchanged.
        this.walkSpeed = speed;
        walkDiagSpeed = (walkSpeed >> 1) + (walkSpeed >> 2);
    }

    public void setRunSpeed(int speed) {
        this.runSpeed = speed;
        runDiagSpeed = (runSpeed >> 1) + (runSpeed >> 2);
    }

    // Initialize creature positions for the given side
    public void initForSide(int side) {
        // Kind 0 takes pocketRects[side*11], while other kinds take pocketRects[kind] for both
        // sides, and the side-1 copy is mirrored vertically further down. Both run targets start
        // at the field's margin corner in whole units, and each case offsets them by fractions of
        // the field; they are scaled to fixed point only at the end.
        this.side = side;
        if(kind!=0){
            this.setBounds(MatchScreen.pocketRects[kind]);
        }else {
            this.setBounds(MatchScreen.pocketRects[0+this.side*11]);
        }
        this.targetX2 = this.altTargetX = MatchScreen.marginX;
        this.targetY2 = this.altTargetY = MatchScreen.marginY;
        // Kinds 5, 9 and 10 read centerX/centerY from the rectangle before the side-1 mirroring,
        // and the >> 8 turns those fixed-point values back into whole units so the later << 8
        // restores them.
        switch (this.kind) {
            case 0:
                this.homeX = this.stage.centerX;
                this.homeY = -MatchScreen.halfH;
                break;
            case 1:
                this.homeX = this.stage.centerX - MatchScreen.eighthW;
                this.homeY = 0;
                this.targetX2 += MatchScreen.eighthW;
                this.targetY2 += MatchScreen.eighthH;
                this.altTargetX = this.centerX >> 8;
                this.altTargetY += MatchScreen.halfH + MatchScreen.quarterH;
                break;
            case 2:
                this.homeX = this.stage.centerX + MatchScreen.eighthW;
                this.homeY = 0;
                this.targetX2 += MatchScreen.fieldW - (MatchScreen.eighthW + MatchScreen.sixteenthW);
                this.targetY2 += MatchScreen.eighthH;
                this.altTargetX = this.centerX >> 8;
                this.altTargetY += MatchScreen.halfH + MatchScreen.quarterH;
                break;
            case 3:
                this.homeX = MatchScreen.marginX + MatchScreen.eighthW;
                this.homeY = -MatchScreen.sixteenthH;
                this.altTargetX += MatchScreen.quarterH;
                this.altTargetY += MatchScreen.eighthH - MatchScreen.thirtySecondH;
                break;
            case 4:
                this.homeX = this.stage.centerX - (MatchScreen.eighthW + MatchScreen.thirtySecondW);
                this.homeY = -MatchScreen.eighthH;
                // Shift binds looser than subtraction, so this is (posX - halfWidth) >> 8, the
                // goal's left edge in whole units; the same precedence applies to the other
                // shifted expressions in this switch.
                this.targetX2 = this.stage.topGoal.posX - ((Sprite)this.stage.topGoal).halfWidth >> 8;
                this.targetY2 += MatchScreen.thirtySecondH + (MatchScreen.thirtySecondH >> 1);
                this.altTargetX += MatchScreen.halfW;
                this.altTargetY += MatchScreen.quarterH + MatchScreen.sixteenthH;
                break;
            case 5:
                this.homeX = this.stage.centerX + MatchScreen.eighthW + MatchScreen.thirtySecondW;
                this.homeY = -MatchScreen.eighthH;
                this.targetX2 = this.stage.topGoal.posX >> 8;
                this.targetY2 += MatchScreen.sixteenthH;
                this.altTargetX = this.centerX >> 8;
                this.altTargetY = this.stage.worldFixedH - this.centerY >> 8;
                break;
            case 6:
                this.homeX = MatchScreen.marginX + MatchScreen.fieldW - MatchScreen.eighthW;
                this.homeY = -MatchScreen.sixteenthH;
                this.targetX2 = this.stage.topGoal.posX + ((Sprite)this.stage.topGoal).halfWidth >> 8;
                this.targetY2 += MatchScreen.sixteenthH + (MatchScreen.thirtySecondH >> 1);
                this.altTargetX += MatchScreen.quarterH + MatchScreen.sixteenthH;
                this.altTargetY += MatchScreen.eighthH;
                break;
            case 7:
                this.homeX = MatchScreen.marginX + MatchScreen.quarterW;
                this.homeY = -MatchScreen.quarterH - MatchScreen.thirtySecondH;
                this.targetX2 += MatchScreen.quarterW + MatchScreen.eighthW;
                this.targetY2 += MatchScreen.quarterH + MatchScreen.sixteenthH;
                this.altTargetX = this.stage.topGoal.posX - (((Sprite)this.stage.topGoal).halfWidth >> 1) >> 8;
                this.altTargetY += MatchScreen.thirtySecondH;
                break;
            case 8:
                this.homeX = MatchScreen.marginX + MatchScreen.fieldW - MatchScreen.quarterW;
                this.homeY = -MatchScreen.quarterH - MatchScreen.thirtySecondH;
                this.targetX2 += MatchScreen.halfW;
                this.targetY2 += MatchScreen.quarterH + MatchScreen.eighthH;
                this.altTargetX = this.stage.topGoal.posX + (((Sprite)this.stage.topGoal).halfWidth >> 1) >> 8;
                this.altTargetY += MatchScreen.thirtySecondH;
                break;
            case 9:
                this.homeX = this.stage.centerX - (MatchScreen.eighthW - MatchScreen.thirtySecondW);
                this.homeY = -MatchScreen.quarterH - MatchScreen.sixteenthH;
                this.targetX2 = this.centerX >> 8;
                this.targetY2 = this.centerY >> 8;
                this.altTargetX += MatchScreen.quarterW + MatchScreen.eighthW;
                this.altTargetY += MatchScreen.quarterH;
                break;
            case 10:
                this.homeX = this.stage.centerX + (MatchScreen.eighthW - MatchScreen.thirtySecondW);
                this.homeY = -MatchScreen.quarterH - MatchScreen.sixteenthH;
                this.targetX2 = this.centerX >> 8;
                this.targetY2 = this.centerY >> 8;
                this.altTargetX += MatchScreen.fieldW - MatchScreen.eighthW;
                this.altTargetY += MatchScreen.eighthH + MatchScreen.thirtySecondH;
        }

        // Mirrors y across the field with y' = marginY + fieldH - (y - marginY): side 0 mirrors
        // its defending target and side 1 its attacking target, so each side's targets follow its
        // own direction of play. Example: marginY 10, fieldH 200 and y 40 give 180.
        if (this.side == 0) {
            this.altTargetY = MatchScreen.marginY + MatchScreen.fieldH - (this.altTargetY - MatchScreen.marginY);
        } else {
            this.targetY2 = MatchScreen.marginY + MatchScreen.fieldH - (this.targetY2 - MatchScreen.marginY);
        }

        // From here on the targets are fixed-point, like posX and posY.
        this.targetX2 <<= 8;
        this.targetY2 <<= 8;
        this.altTargetX <<= 8;
        this.altTargetY <<= 8;

        if (this.side == 1 && this.kind != 0) {
            // Flips the area inside the clip region; subtracting height2 keeps the rectangle's top
            // edge correct after flipping. For example clipY 0, clipHeightFp 1000, top 100 and
            // height 200 give top 700 and bottom 900.
            this.top = this.stage.clipY + this.stage.clipHeightFp - (this.top - this.stage.clipY) - this.height2;
            this.centerY = this.top + (this.height2 >> 1);
            this.bottom = this.top + this.height2;
        }

        // The homeY values above are offsets from the stage centre, mostly negative. Side 0
        // subtracts them and lands at larger y, side 1 adds them; the whole difference is shifted,
        // so centerY 160 and homeY -40 give 200 << 8 for side 0 and 120 << 8 for side 1.
        this.homeX <<= 8;
        if (this.side == 0){
            this.homeY = this.stage.centerY-this.homeY << 8;
        }else{
            this.homeY = this.stage.centerY+this.homeY << 8;
        }

    }

    // Reset creature state
    public void reset() {
        // This is where animFrames gets its first value, which every facing method reads, so it
        // must run before the first update. attackCooldown and the wander point are drawn at
        // random here.
        super.reset();
        this.resetBase();
        this.holdTimer = 0;
        this.pauseTimer = 0;
        this.lunging = false;
        this.bouncing = false;
        this.dyingTimer = 0;
        this.bounceTimer = 0;
        this.animFrames = walkDownFrames;  // Set the initial animation frame
        frameIndex2 = 0;
        this.animTimer = 0;
        directionTimer = 0;
        super.frameIndex = this.animFrames[0];
        this.cooldown = 0;
        this.repathTimer = 0;
        this.actionStep = 0;
        this.retreatTimer = 0;
        this.attackPhase = 0;
        this.deployTimer = 0;
        this.attackCooldown = 5 + GameCanvas.randomIndex(20);
        // wanderX is the top goal's posX plus GameCanvas.randomInt of its halfWidth. wanderY lies
        // one thirty-second of the height inside the top end for side 0 and inside the bottom end
        // for side 1.
        this.wanderX = this.stage.topGoal.posX + GameCanvas.randomInt(((Sprite)this.stage.topGoal).halfWidth);
        this.wanderY = this.side == 0 ? MatchScreen.marginY + MatchScreen.thirtySecondH << 8: MatchScreen.marginY + MatchScreen.fieldH - MatchScreen.thirtySecondH << 8;
        this.velY = 0;
        this.velX = 0;
    }


    /**
     * Takes x, y, width and height in whole units and stores them fixed-point, deriving centre and
     * bottom; bounds needs at least four entries.
     */
    private void setBounds(int[]bounds){
        this.left = bounds[0]<<8;
        this.top = bounds[1]<<8;
        this.width2 = bounds[2]<<8;
        this.height2 = bounds[3]<<8;
        centerX = left+(width2>>1);
        centerY = top+(height2>>1);
        bottom = top+height2;
    }

    public void resetToHome(){
        this.posX = this.homeX;
        this.posY = this.homeY;
    }

    // Whether the other sprite lies inside this creature's area
    public boolean overlaps(Sprite other) {
        // Tests the other sprite's position point, widened by its z insets, against the area with
        // strict bounds, so a point exactly on an edge counts as outside. updateStalk also passes
        // this piece itself to ask whether it is still inside its own area.
        if (this.left >= other.posX) return false;
        if (this.left + this.width2 <= other.posX) return false;
        if (this.top >= other.posY - other.insetMaxZ) return false;
        if (this.bottom <= other.posY + other.insetMinZ) return false;
        return true;
    }

    private void resetBase(){
        // Restores the default collision insets of 5 units in x and zero elsewhere, undoing what
        // startCharge and startLunge change.
        super.insetMaxX = 256*5;
        super.insetMinX = 256*5;
        super.insetMinY = 0;
        super.insetMinY = 0;
        super.insetMaxZ = 0;
        super.insetMinZ = 0;
    }

    // Per-frame update for a creature without direct input
    public void update() {
        // One frame without input. Timers tick before the early returns, so cooldown and
        // repathTimer keep counting while the piece is dying or lunging.
        if(this.dead){
            return;
        }
        if(this.cooldown >0){
            this.cooldown--;
        }
        if(this.repathTimer >0){
            this.repathTimer--;
        }
        this.animTimer--;
        // Dying and lunging take the whole frame and skip the lastX/lastY update at the end, so
        // the next facing check compares against an older position.
        if (this.dyingTimer != 0) {
            this.updateDeath();
            return;
        }
        if (this.lunging) {
            this.updateLunge();
            return;
        }
        // Height is a negative posZ: posZ drops by speedZ and gravity removes 400 per frame. A
        // jump from speedZ 1000 passes posZ -1000, -1600, -1800, -1600, -1000 and 0, and lands on
        // the seventh frame, when posZ would become 1400 and is clamped.
        if (super.speedZ != 0) {
            this.posZ-=(super.speedZ);
            this.speedZ -= 400;
            if (this.posZ > 0) {
                this.posZ= 0;
                this.speedZ = 0;
            }
        }
        // Possession lasts while holdTimer is positive. The second check also drops a stale
        // activePiece that still points at this piece after holdTimer had already reached zero.
        if (this.holdTimer > 0) {
            this.holdTimer--;
            if (this.holdTimer==0){
                this.stage.activePiece =null;
            }
        }
        if(this.holdTimer == 0){
            if(this.stage.activePiece == this){
                this.stage.activePiece =null;
            }
        }
        // The side's holder runs updateChase only while stage.dirty is set. Other non-zero kinds
        // face the ball while play is not dirty, and everyone else, kind 0 included, goes through
        // chooseAction.
        if (this.stage.holders[this.side] == this) {
            if( this.stage.dirty){
                this.updateChase();
            }
        } else if (this.kind != 0 && !(this.stage.dirty)) {
            this.updateDirection();
        } else {
            if(this.repathTimer!=0){
                this.repathTimer=0;
            }
            this.chooseAction();
        }
        // Saved last so the facing logic on the next frame compares against this frame's final
        // position.
        this.lastX = this.posX;
        this.lastY = this.posY;
    }

    /**
     * Unlike update, this does not tick repathTimer or holdTimer here, and it also dispatches the
     * bouncing state; the hold decays inside moveByKey instead.
     */
    public void updateWithInput(int input) {
        if(this.dead){
            return;
        }
        if(this.cooldown >0){
            this.cooldown--;
        }
        this.animTimer--;
        if (this.dyingTimer != 0) {
            this.updateDeath();
            return;
        }

        if (this.lunging) {
            this.updateLunge();
            return;
        }
        if(this.bouncing){
            this.updateBounce();
            return;
        }
        if (super.speedZ != 0) {
            this.posZ-=(super.speedZ);
            this.speedZ -= 400;
            if (this.posZ > 0) {
                this.posZ= 0;
                this.speedZ = 0;
            }
        }
        if (this.stage.holders[this.side] == this) {
            // extraTimer only counts down while this piece actually has the ball.
            if(this.stage.activePiece == this && this.stage.extraTimer>0){
                this.stage.extraTimer--;
            }
            // Non-zero kinds move with the keys, using the input argument in GameCanvas.altMode
            // and the last key code otherwise. Kind 0 only turns and may kick through tryHit.
            if(this.kind != 0){
                if( this.stage.dirty){
                    this.moveByKey(GameCanvas.altMode ? input : GameCanvas.lastKeyCode);
                }else{
                    this.updateDirection();
                }

            }else{
                this.tryHit(input);
                this.updateFacing();
            }
        } else {
            this.chooseAction();
        }
        this.lastX = this.posX;
        this.lastY = this.posY;
    }
    private void chooseAction(){
        if (this.retreatTimer > 0) {
            this.updateDirection();
            this.retreatTimer--;
            return;
        }
        // An extraTimer of exactly 1 marks its final frame, and each piece passing through here
        // then draws a cooldown of 7 plus GameCanvas.randomIndex(idleRange).
        if(this.stage.extraTimer == 1){
            this.cooldown = GameCanvas.randomIndex(this.idleRange)+7;
        }
        if (this.kind != 0) {
            if(this.stage.dirty){
                this.updateApproach();
            }else{
                this.updateDirection();
            }

        } else {
            // Kind 0 acts only while the ball is in its own half, which for side 0 means posY
            // greater than centerYFp and for side 1 less than it. In the other half, or in mode 6,
            // it just faces the ball. Otherwise a running dive, then a pending release, then the
            // stalking logic takes the frame.
            if (this.stage.mode == 6 || (this.side != 0 || this.target.posY <= this.stage.centerYFp) && (this.side != 1 || this.target.posY >= this.stage.centerYFp)) {
                this.updateDirection();
            } else if (this.attackPhase != 0) {
                this.updateRecoil();
            } else if (this.deployTimer != 0) {
                this.updateDeploy();
            } else {
                this.updateStalk();
            }

        }
    }

    /**
     * Plays a fixed script with one beat per ten calls: at steps 0 to 70 the facings values[0],
     * values[1], values[0], values[2], values[0], values[1], values[0], values[2], then at step 80
     * a knockBack toward (x, y) with power 1124. It returns true only on that last call, after
     * resetting actionStep. keys is the direction mask for handleInput, and pieceIndex the
     * teammate slot it may record.
     */
    public boolean performAction(int[]values,int keys,int pieceIndex,int x,int y){
        // Keys are cleared on every call, including the calls between beats.
        GameCanvas.clearKeys();
        if(actionStep == 0||actionStep == 20||actionStep == 40||actionStep == 60){
            this.handleInput(values[0],keys,pieceIndex);
        }else if(actionStep == 10||actionStep == 50) {
            this.handleInput(values[1],keys,pieceIndex);
        }else if (actionStep == 30||actionStep == 70) {
            this.handleInput(values[2],keys,pieceIndex);
        }else if(actionStep == 80){
            this.knockBack(x,y,1124);
            actionStep = 0;
            return true;
        }
        actionStep++;
        return false;
    }

    /**
     * key is a direction code: 2 up, 4 down, 8 left, 16 right, 32 up-left, 64 up-right, 128
     * down-left, 256 down-right. keys is a mask of allowed directions, with 1 up, 2 down, 4 left
     * and 8 right, and a diagonal needs both of its bits; mask 13, for example, passes up and the
     * sideways moves but not down. An allowed direction sets the facing and moves the stage focus
     * 8192, which is 32 whole units, ahead; in mode 3 only the vertical focus follows.
     */
    public boolean handleInput(int key,int keys,int pieceIndex){
        switch (key) {
            case 2:
                if((keys&1)!=0){
                    this.animFrames = Creature.walkUpFrames;
                    this.stage.focusY = this.topEdge()-8192;
                    if(this.stage.mode!=3){
                        this.stage.focusX = this.posX;
                    }
                }
                break;
            case 4:
                if((keys&2)!=0){
                    this.animFrames = Creature.walkDownFrames;
                    this.stage.focusY = this.topEdge()+8192;
                    if(this.stage.mode!=3){
                        this.stage.focusX = this.posX;
                    }
                }
                break;
            case 8:
                if((keys&4)!=0){
                    this.animFrames = Creature.walkLeftFrames;
                    this.stage.focusY = this.topEdge();
                    if(this.stage.mode!=3){
                        this.stage.focusX = this.posX-8192;
                    }
                }
                break;
            case 16:
                if((keys&8)!=0){
                    this.animFrames = Creature.walkRightFrames;
                    this.stage.focusY = this.topEdge();
                    if(this.stage.mode!=3){
                        this.stage.focusX = this.posX+8192;
                    }
                }
                break;
            case 32:
                if((keys&1)!=0&&(keys&4)!=0){
                    this.animFrames = Creature.walkUpLeftFrames;
                    this.stage.focusY = this.topEdge()-8192;
                    if(this.stage.mode!=3){
                        this.stage.focusX = this.posX-8192;
                    }
                }
                break;
            case 64:
                if((keys&1)!=0&&(keys&8)!=0){
                    this.animFrames = Creature.walkUpRightFrames;
                    this.stage.focusY = this.topEdge()-8192;
                    if(this.stage.mode!=3){
                        this.stage.focusX = this.posX+8192;
                    }
                }
                break;
            case 128:
                if((keys&2)!=0&&(keys&4)!=0){
                    this.animFrames = Creature.walkDownLeftFrames;
                    this.stage.focusY = this.topEdge()+8192;
                    if(this.stage.mode!=3){
                        this.stage.focusX = this.posX-8192;
                    }
                }
                break;
            case 256:
                if((keys&2)!=0&&(keys&8)!=0){
                    this.animFrames = Creature.walkDownRightFrames;
                    this.stage.focusY = this.topEdge()+8192;
                    if(this.stage.mode!=3){
                        this.stage.focusX = this.posX+8192;
                    }
                }
                break;
        }

        // Any direction code, allowed or not, resets stage.moveStep.
        if (key!=0){
            this.stage.moveStep = 0;
        }

        // The first frame of the facing is shown even when no direction changed, so the piece is
        // drawn standing.
        super.frameIndex = this.animFrames[0];
        // Fire kicks along the facing at three times walking speed; walkSpeed 400 facing up gives
        // launchAttack(0, -1200). launchAttack clears the side's target, so the teammate at
        // pieceIndex is then recorded unless pieceIndex is -1.
        if (GameCanvas.consumeKey(GameCanvas.KEY_FIRE)) {
            this.setVelocityFromFrame();
            this.launchAttack(this.velX + (this.velX << 1),
                    (this.velY << 1) +this.velY);
            if (this.stage.targets[this.side] == null && pieceIndex != -1){
                this.stage.targets[this.side] = this.stage.pieces[this.side*11+pieceIndex];
            }

            return true;
        }

        // The kit button passes along the ground through strikeTarget, which looks for a teammate
        // in the facing direction and only leaves the target empty when it finds none.
        if (GameCanvas.consumeKey(GameCanvas.KEY_KIT)) {
            this.setVelocityFromFrame();
            this.strikeTarget(null,true);
            if (this.stage.targets[this.side] == null && pieceIndex != -1){
                this.stage.targets[this.side] = this.stage.pieces[this.side*11+pieceIndex];
            }
            return true;
        }
        return false;
    }
    /**
     * AI step for the side's holder slot. With the ball it dribbles toward the wander point,
     * shoots when close enough to the goal it faces and otherwise passes on a timer; without it,
     * it runs to the ball and claims it through tryGrab.
     */
    private void updateChase(){
        boolean hit;
        if(this.stage.activePiece == this){
            if(this.stage.extraTimer>0){
                this.stage.extraTimer--;
            }
            if(this.attackCooldown>0){
                this.attackCooldown--;
            }
            int oldX = this.posX;
            int oldY = this.posY;
            int vX = this.velX;
            int vY = this.velY;
            // A new heading is sampled only when repathTimer is zero. If it differs from the last
            // step it is kept for 5 plus GameCanvas.randomIndex(5) frames, during which the same
            // delta is repeated without steering.
            if(this.repathTimer == 0){
                oldX = this.posX;
                oldY = this.posY;
                this.moveToward(this.runSpeed,this.wanderX,this.wanderY);
                vX = this.posX-oldX;
                vY = this.posY-oldY;
                if(vX != this.velX||vY != this.velY){
                    this.repathTimer = 5+GameCanvas.randomIndex(5);
                }
            }else{
                this.posX += vX;
                this.posY += vY;
            }

            // On a heading change while holding, the ball is put on the piece's position and
            // stage.moveStep becomes 1 and extraTimer 2, the same as setVelocity does for keyed
            // moves.
            if(this.holdTimer>0){
                if(vX != this.velX||vY != this.velY){
                    this.target.posX =this.posX;
                    this.target.posY =this.posY;
                    this.stage.moveStep = 1;
                    this.stage.extraTimer = 2;
                }
            }
            this.tryGrab(vX,vY);
            if(this.holdTimer>0){
                // Side 0 shoots only while facing one of the three upward sets, and side 1 one of
                // the downward sets. The first test allows a shot within a sixteenth of the height
                // from the end line and inside the goal's halfWidth; the second widens that to a
                // sixteenth plus an eighth and to sizeX, but only while attackCooldown is below 5.
                // Both aim at topGoal.posX plus a random part of its halfWidth, at topGoal's y for
                // side 0 and bottomGoal's for side 1.
                if(this.side ==0 &&(this.animFrames == Creature.walkUpFrames ||this.animFrames == Creature.walkUpLeftFrames ||this.animFrames == Creature.walkUpRightFrames)){
                    if(this.posY<MatchScreen.marginY+MatchScreen.sixteenthH<<8&&this.posX>this.stage.topGoal.posX- ((Sprite)this.stage.topGoal).halfWidth&&this.posX<this.stage.topGoal.posX+((Sprite)this.stage.topGoal).halfWidth){
                        int x = this.stage.topGoal.posX+ GameCanvas.randomIndex(((Sprite)this.stage.topGoal).halfWidth);
                        int y = this.stage.topGoal.posY;
                        this.updateFacing();
                        this.knockBack(x,y,843);
                        return;
                    }else if(this.attackCooldown<5&&this.posY<MatchScreen.marginY+MatchScreen.sixteenthH+MatchScreen.eighthH<<8&&this.posX>this.stage.topGoal.posX- ((Sprite)this.stage.topGoal).sizeX&&this.posX<this.stage.topGoal.posX+((Sprite)this.stage.topGoal).sizeX){
                        int x = this.stage.topGoal.posX+ GameCanvas.randomIndex(((Sprite)this.stage.topGoal).halfWidth);
                        int y = this.stage.topGoal.posY;
                        this.updateFacing();
                        this.knockBack(x,y,843);
                        return;

                    }
                }else if(this.side ==1 &&(this.animFrames == Creature.walkDownFrames ||this.animFrames == Creature.walkDownLeftFrames ||this.animFrames == Creature.walkDownRightFrames)){
                    if(this.posY>MatchScreen.marginY+MatchScreen.fieldH-MatchScreen.sixteenthH<<8&&this.posX>this.stage.topGoal.posX- ((Sprite)this.stage.topGoal).halfWidth&&this.posX<this.stage.topGoal.posX+((Sprite)this.stage.topGoal).halfWidth){
                        int x = this.stage.topGoal.posX+ GameCanvas.randomIndex(((Sprite)this.stage.topGoal).halfWidth);
                        int y = this.stage.bottomGoal.posY;
                        this.updateFacing();
                        this.knockBack(x,y,843);
                        return;
                    }else if(this.attackCooldown<5&&this.posY>MatchScreen.marginY+MatchScreen.fieldH-(MatchScreen.sixteenthH+MatchScreen.eighthH)<<8&&this.posX>this.stage.topGoal.posX- ((Sprite)this.stage.topGoal).sizeX&&this.posX<this.stage.topGoal.posX+((Sprite)this.stage.topGoal).sizeX){
                        int x = this.stage.topGoal.posX+ GameCanvas.randomIndex(((Sprite)this.stage.topGoal).halfWidth);
                        int y = this.stage.bottomGoal.posY;
                        this.updateFacing();
                        this.knockBack(x,y,843);
                        return;

                    }
                }
                // Pass decision, at most once per attackCooldown cycle and never in mode 14. When
                // randomIndex(3) for kinds 7 to 10, or randomIndex(5) otherwise, returns 0, the
                // piece plays the ball forward with knockBack; otherwise it looks for a teammate
                // along its motion and passes along the ground.
                if(this.attackCooldown ==0&&this.stage.mode!=14){
                    this.attackCooldown = 5+GameCanvas.randomIndex(20);
                    hit = false;
                    boolean tryAttack = GameCanvas.randomIndex(this.kind == 7||this.kind == 8||this.kind == 9||this.kind == 10?3:5)==0;
                    Creature target = tryAttack?null:(this.findNearestInDirection(vX,vY));
                    if(target!=null){
                        Sprite p;
                        // The pass is dropped when any opponent lies strictly inside the box
                        // spanned by this piece and the receiver on both axes. With self at x 10,
                        // y 50 and the receiver at x 40, y 20, an opponent at x 25, y 30 blocks
                        // the pass, while one at x 25, y 60 does not.
                        int i = (this.side^1)*11;
                        int end2 = i+11;
                        int it;
                        for( it = i;it<end2;it++){
                            p = this.stage.pieces[it];
                            if((target.posX>this.posX&&p.posX>this.posX&&p.posX<target.posX||target.posX<this.posX&&p.posX<this.posX&&p.posX>target.posX)&&(target.posY>this.posY&&p.posY>this.posY&&p.posY<target.posY||target.posY<this.posY&&p.posY<this.posY&&p.posY>target.posY)){
                                hit = true;
                                break;
                            }
                        }
                        if(!hit){
                            this.strikeTarget(target,true);
                        }
                    }else{
                        // Forward search over teammate slots 1 to 10, skipping slot 0 of the
                        // block: among non-dying teammates ahead (smaller y for side 0, larger for
                        // side 1) it picks the smallest 4*|dx| + |dy|, so sideways distance weighs
                        // four times as much. minDst starts at clipHeightFp, so a teammate farther
                        // than that is ignored.
                        int minDst = this.stage.clipHeightFp;
                        Creature p;
                        Creature c = null;
                        int i = this.side*11+1;
                        int end2 = i+10;
                        for(;i<end2;i++){
                            p = this.stage.pieces[i];
                            if(this.side==0&&p.posY<this.posY||this.side==1&&p.posY>this.posY){
                                int dst = (Math.abs(this.posX-p.posX)<<2)+Math.abs(this.posY-p.posY);
                                if(dst<minDst&& p.dyingTimer==0){
                                    minDst = dst;
                                    c = this.stage.pieces[i];
                                }
                            }
                        }
                        if(c!=null){
                            this.knockBack(c.posX,c.posY,843);
                            this.stage.targets[this.side] = c;
                        }
                    }
                }
            }

            // velX/velY keep the delta actually stepped, which the next frame compares against to
            // detect a heading change.
            this.updateFacing();
            this.velX = vX;
            this.velY = vY;
        }else{
            int oldX = this.posX;
            int oldY = this.posY;
            // Without the ball, touching it claims it and starts the dribble at once, and the
            // piece marks itself as the side's target.
            if (this.tryGrab(this.velX, this.velY)) {
                this.moveToward(this.runSpeed,this.wanderX,this.wanderY);
                this.velX = this.posX-oldX;
                this.velY = this.posY-oldY;
                this.updateFacing();
                this.stage.targets[this.side] = this;
                this.attackCooldown =  5+GameCanvas.randomIndex(20);
                return;
            }

            // Runs to the ball's topEdge rather than its posY.
            this.moveToward(this.runSpeed, this.target.posX,this.target.topEdge());
            this.velX = this.posX-oldX;
            this.velY = this.posY-oldY;
            this.updateFacing();
        }

    }

    /**
     * Lunges only at a ball held by an opponent that is within four runSpeed steps on both axes,
     * and only when this piece is closer to the ball than the holder on the y axis or on the x
     * axis. Example: runSpeed 300 gives a 1200 window; with the ball 800 away in x and 500 in y,
     * and the holder 700 away in y, the lunge starts.
     */
    private boolean tryIntercept(){
        if(this.stage.activePiece!=null){
            if(this.stage.activePiece.side!=this.side){
                int d1 = Math.abs(this.posX-this.target.posX);
                if(d1<this.runSpeed<<2){
                    int d2 = Math.abs(this.posY-this.target.posY);
                    if(d2<this.runSpeed<<2){
                        if(d2<Math.abs(this.target.posY-this.stage.activePiece.posY)||d1<Math.abs(this.target.posX-this.stage.activePiece.posX)){
                            this.startLunge();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Direction codes match handleInput. Each moves the piece through setVelocity at runSpeed, or
     * at runDiagSpeed on both axes for diagonals; with no direction, the hold decays one frame per
     * call and activePiece is released at zero.
     */
    private void moveByKey(int key) {
        if (this.pauseTimer > 0) {
            this.pauseTimer--;
        }

        switch (key) {
            case 2:
                this.setVelocity(0, -this.runSpeed);
                break;
            case 4:
                this.setVelocity(0, this.runSpeed);
                break;
            case 8:
                this.setVelocity(-this.runSpeed, 0);
                break;
            case 16:
                this.setVelocity(this.runSpeed, 0);
                break;
            case 32:
                this.setVelocity(-this.runDiagSpeed, -this.runDiagSpeed);
                break;
            case 64:
                this.setVelocity(this.runDiagSpeed, -this.runDiagSpeed);
                break;
            case 128:
                this.setVelocity(-this.runDiagSpeed, this.runDiagSpeed);
                break;
            case 256:
                this.setVelocity(this.runDiagSpeed, this.runDiagSpeed);
                break;
            default:
                if(this.holdTimer>0){
                    this.holdTimer--;
                    if (this.holdTimer ==0){
                        this.stage.activePiece =null;
                    }
                }
        }


        // Fire and kit act only while stage.drill is nonzero. Holding and moving, fire shoots at
        // two and a half times the step, so velX 400 gives 800 + 200 = 1000. Not holding, the
        // condition evaluates startCharge first, and only if it fails and pauseTimer shows a
        // recent move does the piece clear lastKeyCode and lunge.
        if (GameCanvas.consumeKey(GameCanvas.KEY_FIRE) && this.stage.drill != 0) {
            if(this.holdTimer>0){
                if((this.velY != 0 || this.velX != 0) ){
                    this.launchAttack((this.velX << 1) + (this.velX >> 1),
                            (this.velY << 1) +(this.velY >> 1));
                }
            }else if (!this.bouncing && !this.lunging && !this.startCharge() && this.pauseTimer > 0) {
                GameCanvas.lastKeyCode = 0;
                this.startLunge();
                return;
            }
        }else if (GameCanvas.consumeKey(GameCanvas.KEY_KIT) && this.stage.drill != 0) {
            if(this.holdTimer>0){
                this.strikeTarget(null,true);
            }
        }


        this.updateFacing();
    }


    /**
     * Starts a jump at the ball when the piece is on the ground and the ball's height on the next
     * frame, -posZ + speedZ, lies between halfHeight/2 and sizeY + halfHeight/4. Each facing picks
     * a pose from 46 to 53, nudges the position and changes the collision insets. Velocity then
     * grows by half, so 400 becomes 600, and updateBounce takes over.
     */
    public boolean startCharge() {

        if (super.speedZ == 0 && - this.target.posZ + ((Sprite)this.target).speedZ<=super.sizeY + (super.halfHeight >>2) && - this.target.posZ + ((Sprite)this.target).speedZ>=super.halfHeight >>1) {
            this.setVelocityFromFrame();
            if (this.animFrames == Creature.walkLeftFrames) {
                super.frameIndex = 48;
                this.posX -= super.sizeX >> 3;
                super.insetMinX =0;
                super.insetMaxX = 256;
                super.insetMinZ = super.halfHeight - (super.sizeY >>2);
            } else if (this.animFrames == Creature.walkRightFrames) {
                super.frameIndex = 49;
                this.posX += super.sizeX >> 3;
                super.insetMinX =256;
                super.insetMaxX = 0;
                super.insetMinZ = super.halfHeight - (super.sizeY >>2);
            } else if (this.animFrames == Creature.walkUpFrames) {
                super.frameIndex = 47;
                this.posY -= super.sizeY >>2;
            } else if (this.animFrames == Creature.walkDownFrames) {
                super.frameIndex = 46;
                this.posY += super.sizeY;
            } else if (this.animFrames == Creature.walkUpLeftFrames) {
                super.frameIndex = 51;
                this.posX -= super.sizeX >> 3;
                super.insetMinX =256;
            } else if (this.animFrames ==Creature.walkUpRightFrames) {
                super.frameIndex = 50;
                this.posX += super.sizeX >> 3;
                super.insetMaxX = 256;
            } else if (this.animFrames == Creature.walkDownLeftFrames) {
                super.frameIndex = 53;
                this.posX -= super.sizeX >> 2;
                this.posY += super.sizeY >> 1;
                super.insetMinX =256;
            } else if (this.animFrames == Creature.walkDownRightFrames) {
                super.frameIndex = 52;
                this.posX += super.sizeX >> 2;
                this.posY += super.sizeY >> 1;
                super.insetMaxX = 256;
            }
            this.bouncing= true;
            this.velX +=  this.velX >>1;
            this.velY += this.velY>>1;
            return true;
        }
        return false;
    }

    /**
     * Two phases. With bounceTimer at zero, the piece glides at the ball's height while the ball
     * stays in the reach window, and touching it sends the ball off at twice the piece's velocity;
     * contact, or the ball leaving the window, starts the fall with speedZ -1 and bounceTimer 20.
     * In the fall, speedZ loses 200 per frame, so the piece drops 1, then 201, then 401 units and
     * so on until posZ reaches 0, where insets and flags reset.
     */
    private void updateBounce() {
        if (this.bounceTimer > 0) {
            if (super.speedZ != 0) {
                this.posX +=(this.velX);
                this.posY +=(this.velY);
                this.posZ-=(super.speedZ);
                this.speedZ -= 200;
                if (this.posZ >= 0) {
                    this.resetBase();
                    this.posZ= 0;
                    this.speedZ= 0;
                    this.bouncing= false;
                    this.bounceTimer = 0;
                }
            }
        }else{
            if (- this.target.posZ < super.sizeY + (super.halfHeight >>2) && - this.target.posZ > super.halfHeight >>1) {
                this.posX += this.velX;
                this.posY += this.velY;
                this.posZ= this.target.posZ;
                if(this.intersects(this.target)){
                    this.speedZ = -1;
                    this.bounceTimer = 20;
                    this.target.speedX = this.velX<<1;
                    ((Sprite)this.target).speedY = this.velY<<1;
                    this.stage.lastPiece = this;
                }
            }else{
                this.speedZ= -1;
                this.bounceTimer = 20;
            }
        }
    }
    /**
     * Picks a lunge pose from 38 to 45 by facing. Upward poses raise the collision box top through
     * insetMinY, and downward ones move the anchor by a quarter of sizeY. Velocity rises by half
     * and pauseTimer is cleared before updateLunge starts slowing it down.
     */
    public void startLunge() {
        this.setVelocityFromFrame();
        if (this.animFrames == Creature.walkLeftFrames) {
            super.frameIndex = 40;
        } else if (this.animFrames == Creature.walkRightFrames) {
            super.frameIndex = 41;
        } else if (this.animFrames == Creature.walkUpFrames) {
            super.frameIndex = 39;
            super.insetMinY = -((super.sizeY >>2) + (super.sizeY>>1));
        } else if (this.animFrames == Creature.walkDownFrames) {
            super.frameIndex = 38;
            super.anchorY = super.sizeY >>2;
        } else if (this.animFrames == Creature.walkUpLeftFrames) {
            super.frameIndex = 42;
            super.insetMinY = -((super.sizeY >>2) + (super.sizeY>>1));
        } else if (this.animFrames ==Creature.walkUpRightFrames) {
            super.frameIndex = 43;
            super.insetMinY = -((super.sizeY >>2) + (super.sizeY>>1));
        } else if (this.animFrames == Creature.walkDownLeftFrames) {
            super.frameIndex = 45;
            super.anchorY = super.sizeY >>2;
        } else if (this.animFrames == Creature.walkDownRightFrames) {
            super.frameIndex = 44;
            super.anchorY = super.sizeY >>2;
        }
        this.pauseTimer = 0;
        this.lunging = true;
        this.velX +=this.velX>>1;
        this.velY +=this.velY>>1;
        MainCanvas.playSound(8);
    }
    private void updateLunge(){
        // Touching the ball takes it: any holder loses its hold, the ball leaves at twice the
        // lunge velocity, and in mode 14 an idle countdown starts at 30.
        boolean bF = this.intersects(this.target);
        if (bF) {
            if (this.stage.activePiece != null) {
                if (this.stage.mode == 14 && this.stage.countdown == 0) {
                    this.stage.countdown = 30;
                }
                this.stage.activePiece.holdTimer =0;
                this.stage.activePiece =null;
            }
            this.target.speedX = this.velX<<1;
            ((Sprite)this.target).speedY = this.velY<<1;
            this.stage.lastPiece = this;
            MainCanvas.playSound(3);
        }
        // Scans pieces from the highest index down and knocks over only the first other non-dying
        // piece touched this frame. Outside mode 6, hitting an opponent when this piece was not
        // the last toucher may be a foul: a kind 0 victim counts whenever the ball isIdle and sets
        // hitCount to 2, and another victim counts when randomIndex(2) is 0 with the ball idle and
        // adds one. Mode 14 sets countdowns of 15 or 30 instead.
        Creature c;
        int i = MatchScreen.pieceCount;
        while (i-- != 0) {
            c =this.stage.pieces[i];
            if (c != this && this.intersects(c) && c.dyingTimer==0 ) {
                c.die();
                if (this.stage.mode != 6){
                    if (this.stage.lastPiece != this && c.side != this.side) {
                        if (this.stage.mode == 14) {
                            if (this.stage.countdown == 0){
                                this.stage.countdown = 15;
                            }
                        } else if (c.kind == 0 && this.target.isIdle()) {
                            this.hitCount =2;
                            this.stage.callFoul(this);
                        } else if (GameCanvas.randomIndex(2)==0 && this.target.isIdle()) {
                            hitCount++;
                            this.stage.callFoul(this);
                        }
                    } else if (this.stage.mode == 14) {
                        this.stage.countdown = 30;
                    }
                }
                break;
            }
        }
        // The lunge ends once friction has brought both axes to zero, restoring anchor, insets and
        // walk facing.
        applyVelocity();
        if(this.velX ==0&&this.velY ==0){
            this.lunging = false;
            super.anchorY = 0;
            this.updateFacing();
            this.resetBase();
        }
    }
    /**
     * Moves by the current velocity, then reduces each axis by 50 toward zero without crossing it.
     * A lunge at 600 moves 600, 550 and so on down to 50, and stops after twelve frames.
     */
    private void applyVelocity() {
        this.posX +=this.velX;
        this.posY +=this.velY;
        if(this.velX >0){
            this.velX -= 50;
            if( this.velX<0){
                this.velX = 0;
            }
        }else if(this.velX <0){
            this.velX += 50;
            if( this.velX>0){
                this.velX = 0;
            }
        }

        if(this.velY >0){
            this.velY -= 50;
            if( this.velY<0){
                this.velY = 0;
            }
        }else if(this.velY <0){
            this.velY += 50;
            if( this.velY>0){
                this.velY = 0;
            }
        }
    }

    /**
     * Knocks the piece down using the same poses 46 to 53 and offsets by facing as startCharge,
     * then raises the anchor to sizeY while lowering posY by the same amount, and drops
     * possession. MainCanvas.vibrate(50) runs when the victim is the holder on stage.side.
     */
    public  void die(){
        if (this.animFrames == Creature.walkLeftFrames) {
            super.frameIndex = 48;
            this.posX -= super.sizeX >> 3;
        } else if (this.animFrames == Creature.walkRightFrames) {
            super.frameIndex = 49;
            this.posX += super.sizeX >> 3;
        } else if (this.animFrames == Creature.walkUpFrames) {
            super.frameIndex = 47;
            this.posY -= super.sizeY >>2;
        } else if (this.animFrames == Creature.walkDownFrames) {
            super.frameIndex = 46;
            this.posY += super.sizeY;
        } else if (this.animFrames == Creature.walkUpLeftFrames) {
            super.frameIndex = 51;
            this.posX -= super.sizeX >> 3;
            this.posY -= super.sizeY >>2;
        } else if (this.animFrames ==Creature.walkUpRightFrames) {
            super.frameIndex = 50;
            this.posX += super.sizeX >> 3;
            this.posY -= super.sizeY >>2;
        } else if (this.animFrames == Creature.walkDownLeftFrames) {
            super.frameIndex = 53;
            this.posX -= super.sizeX >> 2;
            this.posY += super.sizeY;
        } else if (this.animFrames ==Creature.walkDownRightFrames) {
            super.frameIndex = 52;
            this.posX += super.sizeX >> 2;
            this.posY += super.sizeY;
        }
        if(this.stage.holders[this.stage.side] ==this){
            MainCanvas.vibrate(50);
        }
        // dyingTimer 20 starts the down phase; updateDeath adds sizeY back to posY when it reaches
        // zero, while the facing offsets above stay.
        this.dyingTimer = 20;
        this.holdTimer = 0;
        super.anchorY = super.sizeY;
        this.posY -= super.sizeY;
    }
    /**
     * Down phase: 20 frames to 0, after which posY and anchor are restored and the timer jumps to
     * -1. Recovery phase: it keeps decrementing until -10, then faces the ball and clears to 0, so
     * a knockdown occupies 29 calls in all.
     */
    private void updateDeath() {
        if (--this.dyingTimer == -10) {
            this.updateDirection();
            this.dyingTimer = 0;
        } else if (this.dyingTimer == 0) {
            this.posY += super.sizeY;
            super.anchorY = 0;
            this.dyingTimer = -1;
            this.updateDirection();
        }
    }

    /**
     * Passes mask 13 (up, left, right) for side 0 and 14 (down, left, right) for side 1, so here a
     * piece cannot turn toward its own end. A fire or kit action marks play dirty and returns the
     * stage to mode 0.
     */
    public void tryHit(int key) {
        if (this.side == 0) {
            if (this.handleInput(key,13,-1)) {
                this.stage.dirty = true;
                this.stage.mode = 0;
            }
        } else{
            if (this.handleInput(key,14,-1)) {
                this.stage.dirty = true;
                this.stage.mode = 0;
            }
        }
    }
    /**
     * Scripted sequence with one turn per ten calls: side 0 faces up, up-right, up, up-left, up,
     * and side 1 down, down-left, down, down-right, down. At step 50 it kicks along the current
     * facing with launchToward, using three times velY plus a random part for y, marks play dirty,
     * sets mode 0 and restarts.
     */
    public void updateCombat() {
        GameCanvas.clearKeys();
        if (this.side == 0) {
            if (actionStep == 0) {
                this.tryHit(2);
            } else if (actionStep == 10) {
                this.tryHit(64);
            } else if (actionStep == 20) {
                this.tryHit(2);
            } else if (actionStep == 30) {
                this.tryHit(32);
            } else if (actionStep == 40) {
                this.tryHit(2);
            }
        } else {
            if (actionStep == 0) {
                this.tryHit(4);
            } else if (actionStep == 10) {
                this.tryHit(128);
            } else if (actionStep == 20) {
                this.tryHit(4);
            } else if (actionStep == 30) {
                this.tryHit(256);
            } else if (actionStep == 40) {
                this.tryHit(4);
            }
        }

        if (actionStep == 50) {
            this.setVelocityFromFrame();
            launchToward(GameCanvas.randomIndex(this.velY +1),(this.velY << 1) +this.velY +GameCanvas.randomIndex(this.velY +1));
            this.actionStep = 0;
            this.stage.dirty = true;
            this.stage.mode = 0;
        }
        super.frameIndex = this.animFrames[0];
        this.actionStep++;
    }
    /**
     * Scripted throw chosen by which half the active piece stands in: in the left half of
     * worldFixedW it throws rightward with codes 16, 64 and 256, otherwise leftward with 8, 32 and
     * 128. At step 50 the ball goes to the side's pending piece through strikeTarget with grounded
     * false, and the mode returns to 0. stage.activePiece must be set.
     */
    public void updateThrow() {
        GameCanvas.clearKeys();
        if (this.stage.activePiece.posX < this.stage.worldFixedW>>1) {
            if (actionStep == 0) {
                this.throwProjectile(16);
            } else if (actionStep == 10) {
                this.throwProjectile(64);
            } else if (actionStep == 20) {
                this.throwProjectile(16);
            } else if (actionStep == 30) {
                this.throwProjectile(256);
            } else if (actionStep == 40) {
                this.throwProjectile(16);
            } else if (this.actionStep == 50) {
                this.strikeTarget(this.stage.pendingPieces[this.side],false);
                this.stage.mode = 0;
                this.actionStep = 0;
            }
        } else {
            if (actionStep == 0) {
                this.throwProjectile(8);
            } else if (actionStep == 10) {
                this.throwProjectile(32);
            } else if (actionStep == 20) {
                this.throwProjectile(8);
            } else if (actionStep == 30) {
                this.throwProjectile(128);
            } else if (actionStep == 40) {
                this.throwProjectile(8);
            } else if (this.actionStep == 50) {
                this.strikeTarget(this.stage.pendingPieces[this.side],false);
                this.stage.mode = 0;
                this.actionStep = 0;
            }
        }
        this.actionStep++;
    }
    /**
     * Holds the ball at the piece for a throw. If the current pose is not from the matching throw
     * set, the set is switched and the straight throw forced. Each code puts the ball at the
     * piece, one unit further down in y and raised by sizeY minus 256 (minus 768 for the low
     * diagonal), sets the throw velocity and moves the focus.
     */
    public void throwProjectile(int shot) {
        if (this.stage.activePiece.posX < this.stage.worldFixedW>>1) {
            if (super.frameIndex <Creature.throwFramesRight[0] || super.frameIndex >Creature.throwFramesRight[2]) {
                this.animFrames = Creature.throwFramesRight;
                shot = 16;
            }

            switch (shot) {
                case 16:
                    super.frameIndex = Creature.throwFramesRight[0];
                    this.target.posX = (this.posX);
                    this.target.posZ = -(super.sizeY-256);
                    this.target.posY = (this.posY+1);
                    this.animTimer = 0;
                    this.velX =this.runSpeed;
                    this.velY = 0;
                    this.stage.focusY = this.topEdge();
                    break;
                case 64:
                    super.frameIndex = Creature.throwFramesRight[1];
                    this.target.posX = (this.posX);
                    this.target.posY = (this.posY+1);
                    this.target.posZ = -(super.sizeY-256);
                    this.animTimer = 0;
                    this.velX = this.runDiagSpeed;
                    this.velY = -this.runDiagSpeed;
                    this.stage.focusY = this.topEdge()-8192;
                    break;
                case 256:
                    super.frameIndex = Creature.throwFramesRight[2];
                    this.target.posX = (this.posX);
                    this.target.posY = (this.posY+1);
                    this.target.posZ = -(super.sizeY-768);
                    this.animTimer = 0;
                    this.velX = this.runDiagSpeed;
                    this.velY = this.runDiagSpeed;
                    this.stage.focusY = this.topEdge()+8192;
                    break;
            }
        } else {
            if (super.frameIndex <Creature.throwFramesLeft[0] || super.frameIndex >Creature.throwFramesLeft[2]) {
                this.animFrames = Creature.throwFramesLeft;
                shot = 8;
            }
            switch (shot) {
                case 8:
                    super.frameIndex = Creature.throwFramesLeft[0];
                    this.velX= -this.runSpeed;
                    this.target.posX = (this.posX);
                    this.target.posZ = -(super.sizeY-256);
                    this.target.posY = (this.posY+1);
                    this.animTimer = 0;
                    this.velX = -this.runSpeed;
                    this.velY = 0;
                    this.stage.focusY = this.topEdge();
                    break;
                case 32:
                    super.frameIndex = Creature.throwFramesLeft[1];
                    this.target.posX = (this.posX);
                    this.target.posY = (this.posY+1);
                    this.target.posZ = -(super.sizeY-256);
                    this.animTimer = 0;
                    this.velX = -this.runDiagSpeed;
                    this.velY = -this.runDiagSpeed;
                    this.stage.focusY = this.topEdge()-8192;
                    break;
                case 128:
                    super.frameIndex = Creature.throwFramesLeft[2];
                    this.target.posX = (this.posX);
                    this.target.posY = (this.posY+1);
                    this.target.posZ = -(super.sizeY-768);
                    this.animTimer = 0;
                    this.velX = -this.runDiagSpeed;
                    this.velY = this.runDiagSpeed;
                    this.stage.focusY = this.topEdge()+8192;
                    break;
            }
        }

        // Any nonzero code, even one no case matched, resets moveStep.
        if (shot != 0){
            this.stage.moveStep = 0;
        }

        // animTimer counts 1 to 8 and wraps to 0. At 0 the ball shifts one unit right, plus one up
        // or down for the diagonal poses, and at 4 it shifts back, giving a small sway. A call
        // that matches a case resets animTimer first, so the sway only advances on calls whose
        // code matched none.
        if (++this.animTimer >8) {
            this.animTimer = 0;
        }

        if (this.animTimer == 0) {
            this.target.posX +=(256);
            if (super.frameIndex == Creature.throwFramesRight[1] || super.frameIndex == Creature.throwFramesLeft[2]) {
                this.target.posY -= (256);
            } else if (super.frameIndex == Creature.throwFramesRight[2] || super.frameIndex == Creature.throwFramesLeft[1]){
                this.target.posY +=(256);
            }
        } else if (this.animTimer == 4) {
            this.target.posX -= (256);
            if (super.frameIndex == Creature.throwFramesRight[1] || super.frameIndex == Creature.throwFramesLeft[2]) {
                this.target.posY += (256);
            } else if (super.frameIndex == Creature.throwFramesRight[2] || super.frameIndex == Creature.throwFramesLeft[1]){
                this.target.posY -= (256);
            }
        }

        // Fire throws at twice the velocity and sets the ball's paddleCooldown to 5; kit throws
        // through strikeTarget with grounded false.
        if (GameCanvas.consumeKey(GameCanvas.KEY_FIRE)) {
            this.target.paddleCooldown =5;
            this.launchAttack(this.velX <<1,this.velY<<1);
            this.stage.mode = 0;
        } else if (GameCanvas.consumeKey(GameCanvas.KEY_KIT)) {
            this.strikeTarget(null,false);
            this.stage.mode = 0;
        }
    }


    /**
     * Moves immediately by (vx, vy), lets tryGrab push or claim the ball, and when holding with a
     * new heading puts the ball on the piece. pauseTimer 3 opens the window in which fire lunges
     * in moveByKey.
     */
    private void setVelocity(int vx, int vy) {
        this.posX += vx;
        this.posY += vy;
        this.tryGrab(vx, vy);
        if (this.holdTimer != 0) {
            if (vx != this.velX || vy != this.velY) {
                this.target.posX = (this.posX);
                this.target.posY = (this.posY);
                this.stage.moveStep = 1;
                this.stage.extraTimer = 2;
            }
        }

        this.velX = vx;
        this.velY = vy;
        this.pauseTimer = 3;
    }
    /**
     * Walks at runSpeed with a two-frame cycle of 0 and 1, changing every four calls. While
     * Sprite.moveToward returns true the piece is still travelling and false is returned;
     * otherwise it is put on the destination, shows frame 2 and true is returned.
     */
    public boolean moveTo(int destX, int destY) {
        this.lastX = this.posX;
        this.lastY = this.posY;
        if (this.moveToward(this.runSpeed, destX, destY)) {
            if(--this.animTimer<0){
                this.animTimer = 3;
                if (++this.frameIndex2==2){
                    this.frameIndex2 = 0;
                }
                super.frameIndex = this.frameIndex2;
            }
            return false;
        }
        this.posX = destX;
        this.posY = destY;
        super.frameIndex = 2;
        return true;
    }
    /**
     * Returns true at once for a dead piece. Otherwise it cancels any knockdown, lunge, jump or
     * bounce so the run starts from standing, steps at the given speed, and on arrival is put on
     * the destination and faces the ball.
     */
    public boolean runTo(int destX, int destY,int speed) {
        if(this.dead){
            return true;
        }
        this.lastX = this.posX;
        this.lastY = this.posY;
        if(this.dyingTimer !=0){
            super.anchorY = 0;
            this.dyingTimer = -1;
        }
        if (this.lunging || this.bouncing || super.speedZ != 0){
            this.resetBase();
            this.posZ= 0;
            this.speedZ= 0;
            this.bouncing= false;
            this.bounceTimer = 0;
            this.lunging = false;
            super.anchorY = 0;
            this.resetBase();
        }

        if (this.moveToward(speed, destX, destY)) {
            this.animTimer--;
            this.updateFacing();
            return false;
        }
        this.posX = destX;
        this.posY = destY;
        this.updateDirection();
        return true;
    }
    /**
     * Kind 0 does not move and reports arrival at once. Others run at one and a half times
     * runSpeed to targetX2/targetY2 when the last toucher is a teammate and to
     * altTargetX/altTargetY otherwise; stage.lastPiece must be set.
     */
    public boolean pursue(){
        if(this.kind ==0){
            return true;
        }
        if( this.stage.lastPiece.side==this.side){
            return this.runTo(this.targetX2,this.targetY2,this.runSpeed+ (this.runSpeed >>1));
        }else{
            return this.runTo(this.altTargetX,this.altTargetY,this.runSpeed+ (this.runSpeed >>1));
        }
    }
    /**
     * Positioning while the ball is in play; stage.activePiece must be set, since its side is
     * read. Clearing directionTimer lets updateDirection turn the piece on arrival at once.
     */
    public boolean chase() {
        if(this.kind ==0){
            return true;
        }
        if(this.directionTimer>0){
            this.directionTimer = 0;
        }
        int x2auto = 0;
        int posXto = this.target.posX;
        int posYto;
        // The chase point trails the ball by a sixteenth plus a thirty-second of the height toward
        // the piece's own end, which is larger y for side 0, and is clamped to the field.
        if(this.side == 0){
            posYto = this.target.posY +(MatchScreen.sixteenthH+MatchScreen.thirtySecondH<<8);
            int maxY = MatchScreen.marginY+MatchScreen.fieldH-MatchScreen.sixteenthH<<8;
            if(posYto>maxY){
                posYto = maxY;
            }
        }else{
            posYto = this.target.posY -(MatchScreen.sixteenthH+MatchScreen.thirtySecondH<<8);
            if(posYto<this.stage.clipY){
                posYto = this.stage.clipY;
            }
        }

        // Outside the goal's width the point moves sideways, and x2auto staggers kinds 4, 5 and 6
        // by one, two and three halfHeight steps in y so they stand at different depths.
        if(this.target.posX<this.stage.topGoal.posX- ((Sprite)this.stage.topGoal).halfWidth){
            posXto = this.target.posX+super.sizeX;
            x2auto =this.side == 0?-super.halfHeight:super.halfHeight;
        }else if(this.target.posX>this.stage.topGoal.posX+ ((Sprite)this.stage.topGoal).halfWidth){
            posXto = this.target.posX-super.halfWidth;
            x2auto = this.side == 0?super.halfHeight:-super.halfHeight;
        }
        // With possession, kinds 4 to 6 run to their attacking target and the rest back to their
        // area centre at double speed. Without it, kinds 7 to 10 run to their defensive target,
        // kinds 3 to 6 close on the ball, and the rest return to their centre.
        if(this.side == this.stage.activePiece.side){
            if(this.kind ==4||this.kind ==5||this.kind ==6){
                return this.runTo(this.targetX2,this.targetY2,this.runSpeed+ (this.runSpeed >>1));
            }else{
                return this.runTo(this.centerX,this.centerY,this.runSpeed<<1);
            }
        }else if(this.kind ==7||this.kind ==8||this.kind ==9||this.kind ==10){
            return this.runTo(this.altTargetX,this.altTargetY,this.runSpeed+ (this.runSpeed >>1));
        }else{
            if(this.kind ==3){
                return this.runTo(posXto-(super.halfWidth<<1),posYto,this.runSpeed<<1);
            }else if(this.kind ==4){
                return this.runTo(posXto-super.halfWidth,posYto+x2auto,this.runSpeed<<1);
            }else if(this.kind ==5){
                return this.runTo(posXto,posYto+x2auto*2,this.runSpeed<<1);
            }else if(this.kind ==6){
                return this.runTo(posXto+super.halfWidth,posYto+x2auto*3,this.runSpeed<<1);
            }else{
                return this.runTo(this.centerX, this.centerY, this.runSpeed<<1);
            }
        }
    }

    public void aimAtTarget() {
        int targetY;
        int targetX;
        int centerT;
        int centerPI;
        int d;
        // The pending piece stands a quarter of the width from the active piece, offset toward the
        // opposite half from the ball's x. In y it stands a sixteenth ahead of a teammate holder,
        // or a thirty-second toward its own end from an opponent. Every other piece moves a
        // quarter of the way from its area centre toward the active piece, so centreY 100 and
        // active posY 60 give 90.
        if(this==this.stage.pendingPieces[side]){
            if(this.target.posX<this.stage.clipWidthFp>>1){
                targetX = this.stage.activePiece.posX+(MatchScreen.quarterW<<8);
            }else{
                targetX = this.stage.activePiece.posX-(MatchScreen.quarterW<<8);
            }
            if(this.side == this.stage.activePiece.side){
                if(this.side == 0){
                    targetY = this.stage.activePiece.posY-(MatchScreen.sixteenthH<<8);
                } else {
                    targetY = this.stage.activePiece.posY+(MatchScreen.sixteenthH<<8);
                }
            }else{
                if(this.side == 0){
                    targetY = this.stage.activePiece.posY+(MatchScreen.thirtySecondH<<8);
                }else{
                    targetY = this.stage.activePiece.posY-(MatchScreen.thirtySecondH<<8);
                }
            }
        }else{
            centerT = this.centerY - this.stage.activePiece.posY;
            centerPI = this.centerY;
            targetY = centerPI - (centerT >> 2);
            d = this.centerX - this.stage.activePiece.posX;
            centerPI = this.centerX;
            targetX = centerPI - (d >> 2);
        }
        // The y target is clamped between clipY and clipBottom before running at one and a half
        // times runSpeed.
        if (targetY>this.stage.clipBottom){
            targetY = this.stage.clipBottom;
        }else if(targetY<this.stage.clipY){
                targetY = this.stage.clipY;
        }
        this.runTo(targetX, targetY, this.runSpeed + (this.runSpeed >>1));
    }


    /**
     * Off-the-ball AI for non-zero kinds. The first test short-circuits: tryGrab(0, 0) runs only
     * when its first part is false, and a successful grab stops the ball and skips to the bottom,
     * where stage.tryGrab decides possession.
     */
    private void updateApproach() {
        if (this.side != this.stage.side && this.stage.activePiece != null && this.stage.activePiece.side == this.side || !this.tryGrab(0, 0)) {
            // Depth rule: outside mode 14, while someone holds under the conditions shown, a piece
            // past the far piece of the other side (farPieces[1] for side 0, farPieces[0] for side
            // 1) steps straight back along y to that line when its cooldown allows, and does
            // nothing else this frame.
            if (this.stage.mode != 14 && this.stage.activePiece != null
                    && (this.stage.activePiece.side != this.side
                    || (this.side != 0 || this.stage.activePiece.posY >= this.stage.farPieces[1].posY)
                    && (this.side != 1 || this.stage.activePiece.posY <= this.stage.farPieces[0].posY))
                    && (this.stage.activePiece != this && this.side == 0 && this.posY < this.stage.farPieces[1].posY
                    || this.side == 1 && this.posY > this.stage.farPieces[0].posY)) {
                if (this.cooldown == 0) {
                    if (this.moveToward(this.runSpeed, this.posX, this.stage.farPieces[this.side ^ 1].posY)) {
                        this.updateFacing();
                    } else {
                        this.updateDirection();
                    }
                }
                return;
            }
            // Pieces not on stage.side may try a lunge interception before positioning.
            if (this.side != this.stage.side && tryIntercept()) {
                return;
            }
            boolean hit = this.overlaps(this.target);
            if (!hit) {
                // Ball outside the area: a piece that is neither the side's target nor its pending
                // receiver shadows the ball, and a pending receiver also shadows while its own
                // side holds. The chosen piece runs at the ball and, once it reaches the topEdge,
                // asks stage.tryGrab for it.
                if (this.stage.targets[this.side] != this && (this.stage.pendingPieces[this.side] != this || (this.stage.activePiece != null && this.stage.activePiece.side == this.side))) {

                    if (cooldown == 0) {
                        int y;
                        int speed;
                        // Shadowing: if the ball's y lies within the area's rows the piece matches
                        // it at one and a half times runSpeed, otherwise it moves a quarter of the
                        // way from its centre toward it; x always moves a quarter of the way, so
                        // centreX 200 and ball x 120 give 180.
                        if (this.target.posY > this.top && this.target.posY < this.bottom) {
                            y = this.target.posY;
                            speed = this.runSpeed + (this.runSpeed >> 1);
                        } else {
                            int centerT = this.centerY - this.target.posY;
                            y = this.centerY - (centerT >> 2);
                            speed = this.runSpeed;
                        }
                        int d = this.centerX - this.target.posX;
                        if (this.moveToward(speed, this.centerX - (d >> 2), y)) {
                            this.updateFacing();
                        } else {
                            this.updateDirection();
                        }
                    } else {
                        this.updateDirection();
                    }
                } else {
                    boolean canHeld = this.stage.activePiece == null;
                    if (this.moveToward(canHeld ? this.runSpeed + (this.runSpeed >> 1) : this.runSpeed, this.target.posX, ((Sprite)this.target).topEdge())) {
                        this.updateFacing();
                    } else {
                        this.updateDirection();
                        this.stage.targets[this.side] = null;
                        this.stage.tryGrab(this);
                    }
                }
            } else if (hit) {
                // Ball inside the area: with its own side in possession the piece shadows as
                // above; otherwise pieces not chosen hold the centre column and edge a quarter
                // toward the ball in y, and the chosen one runs to the ball.
                if (this.stage.activePiece != null && this.stage.activePiece.side == this.side) {
                    int y;
                    int speed;
                    if (this.target.posY > this.top && this.target.posY < this.bottom) {
                        y = this.target.posY;
                        speed = this.runSpeed + (this.runSpeed >> 1);
                    } else {
                        int centerT = this.centerY - this.target.posY;
                        y = this.centerY - (centerT >> 2);
                        speed = this.runSpeed;
                    }
                    int d = this.centerX - this.target.posX;
                    if (this.moveToward(speed, this.centerX - (d >> 2), y)) {
                        this.updateFacing();
                    } else {
                        this.updateDirection();
                    }
                } else if (this.stage.targets[this.side] != this && this.stage.pendingPieces[this.side] != this) {
                    if (cooldown == 0) {
                        int centerPI2 = this.centerY - this.target.posY;
                        int y = this.centerY - (centerPI2 >> 2);
                        if (this.moveToward(this.runSpeed, this.centerX, y)) {
                            this.updateFacing();
                        } else {
                            this.updateDirection();
                        }
                    } else {
                        this.updateDirection();
                    }
                } else {
                    boolean canHeld2 = this.stage.activePiece == null;
                    if (this.moveToward(canHeld2 ? this.runSpeed + (this.runSpeed >> 1) : this.runSpeed, this.target.posX, ((Sprite)this.target).topEdge())) {
                        this.updateFacing();
                    } else {
                        this.updateDirection();
                        this.stage.targets[this.side] = null;
                        this.stage.tryGrab(this);
                    }
                }
            }
            return;
        }
        // Reached when tryGrab succeeded: the target mark is cleared, and if the stage refuses the
        // grab, possession is dropped again.
        this.stage.targets[this.side] = null;
        if (!this.stage.tryGrab(this)) {
            this.stage.activePiece = null;
            this.holdTimer = 0;
        }
    }


    /**
     * Releases a caught ball. Once deployTimer is zero the ball is raised to posZ -512, the piece
     * steps onto it one unit toward its own end in y, and stage.giveToKeeper takes over with 15;
     * called with the timer already at zero it acts at once.
     */
    private void updateDeploy() {
        if (this.deployTimer > 0) {
            this.deployTimer--;
        }

        if (this.deployTimer == 0) {
            this.target.posZ = -512;
            if (this.side == 0) {
                this.posY = this.target.posY + 1;
            } else {
                this.posY = this.target.posY - 1;
            }

            this.posX = this.target.posX;
            this.stage.giveToKeeper(this, 15);
        }
    }


    /**
     * Dive of the kind 0 piece. With attackPhase 8 from updateStalk, each call counts down and
     * moves at double runSpeed toward the predicted point, eight moving calls in all. Phase -1
     * advances the pose one frame and becomes -2; phases -2 to -9 wait and -10 returns to idle,
     * another eight calls.
     */
    private void updateRecoil() {
        if (this.attackPhase > 0) {
            this.attackPhase--;
        } else {
            if (this.attackPhase == -1) {
                super.frameIndex++;
                this.attackPhase = -2;
                return;
            }

            if (this.attackPhase < -1) {
                if (--this.attackPhase > -10) {
                    return;
                }

                this.attackPhase = 0;
                return;
            }
        }

        this.moveToward(this.runSpeed << 1, this.strikeX, this.strikeY);
        // Contact reverses and halves the ball's speedY, reverses its speedZ, places it one unit
        // off the piece on the side of the piece's own vertical speed, and moves to phase -1; in
        // mode 14 contact resets positions instead.
        if (this.intersects(this.target)) {
            if (this.stage.mode == 14) {
                this.stage.resetPositions();
            } else {
                MainCanvas.playSound(4);
                ((Sprite)this.target).speedY = -(((Sprite)this.target).speedY >> 1);
                if (super.speedY > 0) {
                    this.target.posY = (this.posY + 1);
                } else {
                    this.target.posY = (this.posY - 1);
                }

                ((Sprite)this.target).speedZ = -((Sprite)this.target).speedZ;
                this.attackPhase = -1;
                this.stage.lastPiece = this;
                this.stage.activePiece = null;
            }
        }
    }


    /**
     * reaction 0, 1 or 2 drives the kind 0 piece while the ball is flying; 1 follows the ball's
     * speedX and 2 mirrors it. From idle, reaction 0 first tries a catch, and any contact deflects
     * the ball and starts the fall with phase -1.
     */
    public void reactToTarget(int reaction) {
        if (this.attackPhase == 0) {
            if (reaction == 0 && this.tryAttackTarget()) {
                this.posX = this.target.posX;
                this.attackPhase = -1;
                return;
            }

            if (this.intersects(this.target)) {
                ((Sprite)this.target).speedY = -(((Sprite)this.target).speedY >> 1);
                this.target.posY = super.speedY > 0 ? this.posY + 1 : this.posY - 1;
                ((Sprite)this.target).speedZ = -((Sprite)this.target).speedZ;
                super.frameIndex++;
                this.attackPhase = -1;
                this.speedX = reaction == 1 ? ((Sprite)this.target).speedX : -((Sprite)this.target).speedX;
                return;
            }
        }

        // While idle, and while the ball is inside the goal's width and has not passed the goal at
        // this side's end, the piece tracks it. With reaction 1 or 2 it takes a dive pose by the
        // ball's direction (flipped for 2), moves along x, and climbs by the ball's speedZ while
        // the ball is above its middle and its head stays under the goal's minZ. Reaction 0 tracks
        // only within halfWidth of the goal's centre and climbs only while the ball's sideways
        // speed is below 64.
        if (this.attackPhase == 0
                && ((Sprite)this.target).posX > ((Sprite)this.stage.topGoal).posX - ((Sprite)this.stage.topGoal).halfWidth
                && ((Sprite)this.target).posX < ((Sprite)this.stage.topGoal).posX + ((Sprite)this.stage.topGoal).halfWidth
                && ((this.side == 0 && ((Sprite)this.target).posY < ((Sprite)this.stage.bottomGoal).posY) || (this.side == 1 && ((Sprite)this.target).posY > ((Sprite)this.stage.topGoal).posY))) {

            if (reaction != 0 && ((Sprite)this.target).speedX != 0) {
                int frameOffset = ((Sprite)this.target).speedX > 0 ? 0 : 2;
                this.animFrames = this.side == 0 ? Creature.attackFramesLeft : Creature.attackFramesRight;
                if (reaction == 2) {
                    frameOffset ^= 2;
                }
                super.frameIndex = this.animFrames[frameOffset];
            }

            if (reaction != 0) {
                if (reaction == 1) {
                    this.posX += ((Sprite)this.target).speedX;
                } else {
                    this.posX -= ((Sprite)this.target).speedX;
                }

                if (this.posZ - super.halfHeight > this.target.posZ && this.posZ - super.sizeY > ((Sprite)this.stage.topGoal).minZ()) {
                    this.posZ += ((Sprite)this.target).speedZ;
                }

            } else {
                if (Math.abs(((Sprite)this.target).posX - ((Sprite)this.stage.topGoal).posX) < super.halfWidth) {
                    this.posX += ((Sprite)this.target).speedX;
                    if (Math.abs(((Sprite)this.target).speedX) < 64
                            && this.posZ - super.halfHeight > this.target.posZ
                            && this.posZ - super.sizeY > ((Sprite)this.stage.topGoal).minZ()) {
                        this.posZ += ((Sprite)this.target).speedZ;
                    }
                }
            }

        } else {
            // Falling phase: phase -1 is set once with the sideways push, then gravity 400 applies
            // and speedX halves each frame. Arithmetic shift leaves -1 at -1, so it is zeroed
            // explicitly: 40 goes 20, 10, 5, 2, 1, 0, and -5 goes -3, -2, then -1 is zeroed.
            if (this.attackPhase != -1) {
                if (reaction == 1) {
                    this.speedX = ((Sprite)this.target).speedX;
                } else if (reaction == 2) {
                    this.speedX = -((Sprite)this.target).speedX;
                }

                this.attackPhase = -1;
                super.frameIndex = super.frameIndex + 1;
            }

            if (this.posZ != 0) {
                this.posZ -= super.speedZ;
                super.speedZ -= 400;
                if (this.posZ > 0) {
                    this.posZ = 0;
                    super.speedZ = 0;
                }
            }

            if (this.speedX != 0) {
                this.posX += this.speedX;
                this.speedX = this.speedX >> 1;
                if (this.speedX == -1) {
                    this.speedX = 0;
                }
            }

            // Once settled, phase and moveStep return to 0; mode 8 goes back to mode 0, and any
            // other mode gets stage.countdown 2.
            if (this.speedX == 0 && super.speedZ == 0) {
                this.attackPhase = 0;
                this.stage.moveStep = 0;
                if (this.stage.mode == 8) {
                    this.stage.mode = 0;
                } else {
                    this.stage.countdown = 2;
                }
            }
        }
    }


    /**
     * Goal-area AI for kind 0: it tries to catch a ball inside its area, returns to the area when
     * outside it, runs at a loose grounded ball inside it, and otherwise guards its line.
     */
    private void updateStalk() {
        boolean overlapsTarget = this.overlaps(this.target);
        int oldX = this.posX;
        int oldY = this.posY;

        if (overlapsTarget && this.tryAttackTarget()) {
            return;
        }

        // overlaps(this) tests the piece's own position point against its own area.
        if (!this.overlaps(this)) {
            this.moveToward(this.runSpeed, this.centerX, this.centerY);
        } else if (overlapsTarget && this.stage.activePiece == null && this.target.posZ >> 8 == 0) {
            this.moveToward(this.runSpeed + (this.runSpeed >> 1), this.target.posX, ((Sprite)this.target).topEdge());
        } else {
            // Predict where the ball will be
            this.strikeX = ((Sprite)this.target).posX + (((Sprite)this.target).speedX << 3);
            this.strikeY = ((Sprite)this.target).posY + (((Sprite)this.target).speedY << 3);
            // Dive test with approachWidth at twice runSpeed: after an opponent's touch, a
            // predicted point 4 to 16 runSpeeds away in x and under 2 runSpeeds away in y starts
            // an eight-frame dive through updateRecoil; runSpeed 256 accepts 1024 < dx < 4096 and
            // dy < 512. The piece also jumps with speedZ 1000 when the ball is above halfHeight
            // and descending, since a negative speedZ raises posZ toward 0.
            int approachWidth = this.runSpeed << 1;
            int xDistToPredict = Math.abs(this.strikeX - this.posX);

            if (this.stage.lastPiece.side != this.side
                    && xDistToPredict > approachWidth << 1
                    && xDistToPredict < approachWidth << 3
                    && Math.abs(this.strikeY - this.posY) < approachWidth) {
                this.attackPhase = 8;
                if (-((Sprite)this.target).posZ > super.halfHeight
                        && this.posZ == 0
                        && ((Sprite)this.target).speedZ < 0) {
                    super.speedZ = 1000;
                }

                this.animFrames = this.side == 0 ? Creature.attackFramesLeft : Creature.attackFramesRight;
                super.frameIndex = this.animFrames[this.strikeX > this.posX ? 0 : 2];
                return;
            }

            // Otherwise it may jump for a high ball that is within four frames of its vertical
            // speed from the piece's y, then slides along its line, leading a free ball by two
            // frames of speed or moving halfway from its centre toward a held one, clamped to the
            // goal's width.
            int centerGap = this.centerX - this.target.posX;
            if (this.posZ == 0 && -((Sprite)this.target).posZ > super.sizeY
                    && Math.abs(this.target.posY - this.posY) < Math.abs(((Sprite)this.target).speedY << 2)) {
                super.speedZ = 1000;
            }

            int destX;
            if (this.stage.activePiece == null) {
                destX = ((Sprite)this.target).posX + (((Sprite)this.target).speedX << 1);
            } else {
                destX = this.centerX - (centerGap >> 1);
            }

            if (destX < ((Sprite)this.stage.topGoal).posX - ((Sprite)this.stage.topGoal).halfWidth) {
                destX = ((Sprite)this.stage.topGoal).posX - ((Sprite)this.stage.topGoal).halfWidth;
            }

            if (destX > ((Sprite)this.stage.topGoal).posX + ((Sprite)this.stage.topGoal).halfWidth) {
                destX = ((Sprite)this.stage.topGoal).posX + ((Sprite)this.stage.topGoal).halfWidth;
            }

            // The guard line is a quarter of sizeY inside the area's own-end edge: the bottom for
            // side 0, the top for side 1.
            int destY;
            if (this.side == 0) {
                destY = this.bottom - (super.sizeY >> 2);
            } else {
                destY = this.top + (super.sizeY >> 2);
            }

            this.moveToward(this.runSpeed, destX, destY);
        }

        // In the air it faces the opposing end, standing still it faces the ball, and moving it
        // faces its motion.
        if (this.posZ != 0) {
            this.animFrames = this.side == 0 ? Creature.walkUpFrames : Creature.walkDownFrames;
            super.frameIndex = this.animFrames[0];
        } else if (oldX == this.posX && oldY == this.posY) {
            this.updateDirection();
        } else {
            this.updateFacing();
        }
    }

    /**
     * Returns true whenever the piece touches the ball, even if the ball is too high to handle.
     * Within reach, meaning a ball height at most sizeY above the piece's own height, the ball's
     * horizontal speed is stopped. After a teammate's touch the piece does not catch: on the
     * ground it kicks forward through a pushed fire key and tryHit, and in the air it reverses the
     * ball's speedY.
     */
    private boolean tryAttackTarget() {
        if (this.intersects(this.target)) {
            if (this.stage.mode == 14) {
                this.stage.resetPositions();
                return true;
            }

            if (-this.target.posZ <= super.sizeY - this.posZ) {
                this.target.speedX = 0;
                ((Sprite)this.target).speedY = 0;
                boolean directHit = this.stage.lastPiece != null && this.stage.lastPiece.side == this.side;
                if (directHit) {
                    if (this.posZ == 0 && this.target.posZ == 0) {
                        ((Sprite)this.target).speedZ = 0;
                        this.posX = this.target.posX;
                        this.posY = this.side == 0 ? this.target.posY + 1 : this.target.posY - 1;
                        GameCanvas.pushKey(GameCanvas.KEY_FIRE);
                        this.tryHit(this.side == 0 ? 2 : 4);
                    } else {
                        ((Sprite)this.target).speedY = -((Sprite)this.target).speedY;
                    }
                    return true;
                }

                // Otherwise it catches: the ball's hit point goes to the area's centre column near
                // the own-end edge. A high ball is released at once through updateDeploy, and a
                // low one is held with pose 30 or 31 and deployTimer 10.
                this.target.hitX = this.centerX;
                this.target.hitY = this.side == 0
                        ? this.bottom - (super.sizeY >> 2)
                        : this.top + (super.sizeY >> 2);

                if (-this.target.posZ > (super.halfHeight >> 1) - this.posZ) {
                    this.updateDeploy();
                } else {
                    this.posX = this.target.posX;
                    this.posY = this.side == 0 ? this.target.posY + 1 : this.target.posY - 1;
                    this.deployTimer = 10;
                    super.frameIndex = this.side == 1 ? 30 : 31;
                }

                // Outside mode 14 the catch sets the ball's stunTimer to -20, clears stage.dirty
                // and makes this piece the last toucher; it becomes activePiece except in modes 10
                // and 11.
                if (this.stage.mode != 14) {
                    this.target.stunTimer = -20;
                    this.stage.dirty = false;
                    if (this.stage.mode != 10 && this.stage.mode != 11) {
                        this.stage.activePiece = this;
                    }

                    this.stage.lastPiece = this;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Shot or pass along a given velocity; possession is released as in the other kick methods and
     * ignoredPiece is set to this piece. spin is 12 for a piece on stage.side and 0 otherwise.
     * Facing the opposing end within a quarter of the height of it passes -843 with sound 3 as the
     * third launch argument, and every other case -1124 with sound 6.
     */
    private void launchAttack(int vx, int vy) {
        this.holdTimer = 0;
        this.stage.activePiece = null;
        this.stage.holders[this.side] = null;
        this.stage.targets[this.side] = null;
        this.stage.ignoredPiece = this;
        this.stage.lastPiece = this;
        int spin = this.stage.side == this.side ? 12 : 0;
        boolean facingGoal = false;
        boolean nearGoal = false;
        if (this.side == 0) {
            facingGoal = this.animFrames == Creature.walkUpFrames
                    || this.animFrames == Creature.walkUpLeftFrames
                    || this.animFrames == Creature.walkUpRightFrames;
            nearGoal = this.posY < MatchScreen.marginY + MatchScreen.quarterH << 8;
        } else {
            facingGoal = this.animFrames == Creature.walkDownFrames
                    || this.animFrames == Creature.walkDownLeftFrames
                    || this.animFrames == Creature.walkDownRightFrames;
            nearGoal = this.posY > MatchScreen.marginY + MatchScreen.fieldH - MatchScreen.quarterH << 8;
        }

        if (facingGoal && nearGoal) {
            this.target.launch(vx, vy, -843, spin, 10);
            MainCanvas.playSound(3);
        } else {
            this.target.launch(vx, vy, -1124, spin, 10);
            MainCanvas.playSound(6);
        }
    }



    public void knockBack(int targetX, int targetY, int power) {
        this.holdTimer = 0;
        this.stage.activePiece = null;
        this.stage.holders[this.side] = null;
        this.stage.targets[this.side] = null;
        this.stage.ignoredPiece = this;
        this.stage.lastPiece = this;
        // angleBetween measures from the target point to the ball, and negating the sine turns
        // that into the ball-to-target direction. Components are ten times the table values; a
        // target straight above the ball gives angle 180, so cos is -127 and dy is -1270.
        int angle = angleBetween(targetX, targetY, this.target.posX, this.target.posY);
        int dx = -((sin(angle) << 1) * 5);
        int dy = (cos(angle) << 1) * 5;
        MainCanvas.playSound(6);
        this.target.launch(dx, dy, -power, -20, 10);
    }
    /**
     * Same release as launchAttack, but the velocity is used as given, with a fixed third argument
     * of -1124 and a fourth of -20.
     */
    public void launchToward(int vx, int vy) {
        this.holdTimer = 0;
        this.stage.activePiece = null;
        this.stage.holders[this.side] = null;
        this.stage.targets[this.side] = null;
        this.stage.ignoredPiece = this;
        this.stage.lastPiece = this;
        MainCanvas.playSound(6);
        this.target.launch(vx, vy, -1124, -20, 10);
    }
    /**
     * Pass to a teammate. retreatTimer 10 makes the passer only turn toward the ball for the next
     * ten chooseAction calls, and the side's leftCooldown or rightCooldown is reset. Without a
     * victim from the caller or findTargetInFacing, the ball goes along the facing velocity
     * tripled; with one, it is aimed at it with twelve times the table values, up to 1524 per axis
     * when the table peaks at 127, and the victim becomes the side's target.
     */
    public void strikeTarget(Creature victim, boolean grounded) {
        this.retreatTimer = 10;
        this.holdTimer = 0;
        this.stage.activePiece = null;
        this.stage.holders[this.side] = null;
        this.stage.targets[this.side] = null;
        this.stage.lastPiece = this;
        if(this.side == 0){
            this.stage.leftCooldown = 0;
        }else{
            this.stage.rightCooldown = 0;
        }

        if(victim == null){
            victim = this.findTargetInFacing();
        }

        int p;
        int p2;
        if (victim == null) {
            p =this.velX + (this.velX << 1);
            p2 = (this.velY << 1) +this.velY;
        }else {
            int angle = this.angleBetween(victim.posX, victim.posY, this.target.posX, this.target.posY);
            p = -((this.sin(angle) << 1) * 6);
            p2 = (this.cos(angle) << 1) * 6;
            this.stage.targets[this.side] = victim;
        }

        MainCanvas.playSound(7);
        // grounded launches with a third argument of 0 and puts the ball on the floor; otherwise
        // the third argument is 256 and the height is left alone.
        if(grounded){
            this.target.launch(p,p2,0,-20,0);
            this.target.posZ = 0;
            ((Sprite)this.target).speedZ = 0;
        }else{
            this.target.launch(p,p2,256,-20,0);
        }

    }

    /**
     * Maps the facing set to a bearing clockwise from up, as angleBetween returns it, then picks
     * the nearest non-dying teammate by |dx| + |dy| under halfW units lying within 60 degrees of
     * that bearing. The da > 300 test handles wrap-around: facing 0 with a teammate at 330 gives
     * da 330, which is accepted. A facing that is not a walk set counts as up.
     */
    private Creature findTargetInFacing() {
        int minDst = MatchScreen.halfW<<8;
        Creature c =null;
        int i = this.side*11;
        int end2 = i+11;
        int angle = 0;
        if (this.animFrames == Creature.walkUpFrames) {
            angle = 0;
        } else if ( this.animFrames == Creature.walkDownFrames) {
            angle = 180;
        } else if ( this.animFrames == Creature.walkLeftFrames) {
            angle = 270;
        } else if ( this.animFrames == Creature.walkRightFrames) {
            angle = 90;
        } else if ( this.animFrames == Creature.walkUpLeftFrames) {
            angle = 315;
        } else if ( this.animFrames == Creature.walkUpRightFrames) {
            angle = 45;
        } else if ( this.animFrames == Creature.walkDownLeftFrames) {
            angle = 225;
        } else if ( this.animFrames == Creature.walkDownRightFrames) {
            angle = 135;
        }

        for(;i<end2;i++){
            Creature c2 = this.stage.pieces[i];
            if(c2!=this){
                int dst = (Math.abs(this.posX-c2.posX)+Math.abs(this.posY-c2.posY));
                if(dst<minDst&&c2.dyingTimer==0){
                    int a2 = this.angleBetween(this.posX,this.posY,c2.posX,c2.posY);
                    int da = Math.abs(a2-angle);
                    if(da<60||da>300){
                        minDst = dst;
                        c =this.stage.pieces[i];
                    }
                }
            }
        }
        return c;
    }
    /**
     * Nearest non-dying teammate under halfW units by |dx| + |dy| that is ahead along any moving
     * axis; one matching component is enough. The loop does not skip this piece, but the strict
     * comparisons never match it.
     */
    private Creature findNearestInDirection(int velX,int velY) {
        int minDst = MatchScreen.halfW<<8;
        Creature c =null;
        int i = this.side*11;
        int end2 = i+11;
        for(;i<end2;i++){
            Creature c2 = this.stage.pieces[i];
            int dst = (Math.abs(this.posX-c2.posX)+Math.abs(this.posY-c2.posY)) ;
            if(dst<minDst&&c2.dyingTimer==0){
                if(velY<0&&c2.posY<this.posY||velY>0&&c2.posY>this.posY||velX<0&&c2.posX<this.posX||velX>0&&c2.posX>this.posX){
                    minDst = dst;
                    c =this.stage.pieces[i];
                }
            }
        }
        return c;
    }
    /**
     * Refuses when the other side holds, when the piece does not touch the ball, or while the
     * ball's hitCooldown runs. On success the ball takes one and a half times the given velocity,
     * so tryGrab(0, 0) stops its horizontal motion. A grounded ball is held for 5 frames with this
     * piece as activePiece; an airborne one is only pushed, and no one holds it.
     */
    private boolean tryGrab(int vx2, int vy2) {
        if ((this.stage.activePiece != null && this.stage.activePiece.side != this.side) || !this.intersects(this.target) || this.target.hitCooldown != 0) {
            return false;
        }

        this.target.speedX = (vx2 >> 1) + vx2;
        ((Sprite)this.target).speedY = (vy2 >> 1) + vy2;
        if (this.target.posZ != 0) {
            this.stage.activePiece = null;
            this.holdTimer = 0;
        } else {
            this.stage.activePiece = this;
            this.holdTimer = 5;
        }

        this.stage.lastPiece = this;
        return true;
    }



    /**
     * Rebuilds velX/velY from the facing at walkSpeed, using walkDiagSpeed on both axes for
     * diagonals; for any other frame set, such as throw or dive frames, the previous velocity
     * stays.
     */
    private void setVelocityFromFrame() {
        if (this.animFrames == Creature.walkLeftFrames) {
            this.velX = -this.walkSpeed;
            this.velY = 0;
        } else if (this.animFrames == Creature.walkRightFrames) {
            this.velX =this.walkSpeed;
            this.velY = 0;
        } else if (this.animFrames == Creature.walkUpFrames) {
            this.velX = 0;
            this.velY = -this.walkSpeed;
        } else if (this.animFrames == Creature.walkDownFrames) {
            this.velX = 0;
            this.velY =this.walkSpeed;
        } else if (this.animFrames == Creature.walkUpLeftFrames) {
            this.velX = -this.walkDiagSpeed;
            this.velY = -this.walkDiagSpeed;
        } else if (this.animFrames ==Creature.walkUpRightFrames) {
            this.velX =this.walkDiagSpeed;
            this.velY = -this.walkDiagSpeed;
        } else if (this.animFrames == Creature.walkDownLeftFrames) {
            this.velX = -this.walkDiagSpeed;
            this.velY =this.walkDiagSpeed;
        } else if (this.animFrames == Creature.walkDownRightFrames) {
            this.velX =this.walkDiagSpeed;
            this.velY =this.walkDiagSpeed;
        }
    }

    /**
     * Picks the walk set from the sign of this frame's motion against lastX/lastY; with no motion
     * the current set is kept.
     */
    public void updateFacing() {
        int dirBits = 0;
        // Determine horizontal facing
        if (this.posX < this.lastX) {
            dirBits |= 4;  // facing left
        } else if (this.posX > this.lastX) {
            dirBits |= 8;  // facing right
        }

        // Determine vertical facing
        if (this.posY > this.lastY) {
            dirBits |= 2;  // facing down
        } else if (this.posY < this.lastY) {
            dirBits |= 1;  // facing up
        }

        // The bitmask dirBits can be used to infer the facing direction:
        //  - dirBits == 1: facing up
        //  - dirBits == 2: facing down
        //  - dirBits == 4: facing left
        //  - dirBits == 8: facing right
        //  - dirBits == 5: facing up-left
        //  - dirBits == 6: facing down-left
        //  - dirBits == 9: facing up-right
        //  - dirBits == 10: facing down-right
        switch (dirBits) {
            case 1:
                this.animFrames = Creature.walkUpFrames; // up
                break;
            case 2:
                this.animFrames =Creature.walkDownFrames; // down
                break;
            case 4:
                this.animFrames =Creature.walkLeftFrames; // left
                break;
            case 5:
                this.animFrames =Creature.walkUpLeftFrames; // up-left
                break;
            case 6:
                this.animFrames =Creature.walkDownLeftFrames; // down-left
                break;
            case 8:
                this.animFrames =Creature.walkRightFrames; // right
                break;
            case 9:
                this.animFrames =Creature.walkUpRightFrames; // up-right
                break;
            case 10:
                this.animFrames =Creature.walkDownRightFrames; // down-right
                break;
            default:

                break;
        }
        // Animation advances only once animTimer is below zero: standing shows the first frame,
        // while moving steps the cycle, reloads animTimer with 3 and holds off updateDirection for
        // five calls. The >= test also restarts the cycle when a four-frame set gives way to a
        // two-frame set while frameIndex2 is 2 or 3.
        if (this.animTimer<0){
            if(this.lastX == this.posX&&this.lastY == this.posY){
                super.frameIndex =  this.animFrames[0];
            }else {
                this.animTimer = 3;
                this.directionTimer = 5;
                if (++this.frameIndex2 >=this.animFrames.length){
                    this.frameIndex2 = 0;
                }
                super.frameIndex =  this.animFrames[this.frameIndex2];
            }
        }
    }
    /**
     * Turns to face a point at once, ignoring directionTimer. Subtracting 23 before the 45-degree
     * bands centres each band on its direction: 0 to 22 and 338 to 359 face up, 23 to 67 face
     * up-right, and so on.
     */
    public void faceToward(int x,int y) {
        int angle = this.angleBetween(this.posX,this.posY,x,y);
        angle -=23;
        if(angle<0){
            angle+=360;
        }
        if(angle<45){
            this.animFrames =Creature.walkUpRightFrames; // up-right
        }else if(angle<90){
            this.animFrames =Creature.walkRightFrames; // right
        }else if(angle<135){
            this.animFrames =Creature.walkDownRightFrames; // down-right
        }else if(angle<180){
            this.animFrames = Creature.walkDownFrames; // down
        }else if(angle<225){
            this.animFrames =Creature.walkDownLeftFrames; // down-left
        }else if(angle<270){
            this.animFrames =Creature.walkLeftFrames; // left
        }else if(angle<315){
            this.animFrames =Creature.walkUpLeftFrames; // up-left
        }else if(angle<360){
            this.animFrames = Creature.walkUpFrames; // up
        }
        super.frameIndex =  this.animFrames[0];
    }
    private void updateDirection() {
        // Same banding as faceToward, aimed at the ball, but only once directionTimer has run
        // below zero, so it does not override a walk cycle stepped in the last five calls; the
        // first frame of the current set is shown either way.
        if(--this.directionTimer <0){
            int angle = this.angleBetween(this.posX,this.posY,this.target.posX,this.target.posY);
            angle -=23;
            if(angle<0){
                angle+=360;
            }
            if(angle<45){
                this.animFrames =Creature.walkUpRightFrames; // up-right
            }else if(angle<90){
                this.animFrames =Creature.walkRightFrames; // right
            }else if(angle<135){
                this.animFrames =Creature.walkDownRightFrames; // down-right
            }else if(angle<180){
                this.animFrames = Creature.walkDownFrames; // down
            }else if(angle<225){
                this.animFrames =Creature.walkDownLeftFrames; // down-left
            }else if(angle<270){
                this.animFrames =Creature.walkLeftFrames; // left
            }else if(angle<315){
                this.animFrames =Creature.walkUpLeftFrames; // up-left
            }else if(angle<360){
                this.animFrames = Creature.walkUpFrames; // up
            }
        }
        super.frameIndex =  this.animFrames[0];
    }
    /**
     * Cosine as sine shifted by 90 degrees and wrapped once, so inputs from -450 to 629 land in 0
     * to 359.
     */
    public static int cos(int angle) {
        angle += 90;
        if (angle < 0) {
            angle += 360;
        } else if (angle > 359) {
            angle -= 360;
        }
        return sin(angle);
    }

    /**
     * Quarter-wave lookup: other quadrants mirror sinTable, and the exact right angles return 127,
     * 0 and -127. Angles are degrees clockwise from up, so sin gives the rightward part and cos
     * the upward part of a bearing.
     */
    public static int sin(int angle) {
        if (angle < 90) {
            return sinTable[angle];
        } else if (angle == 90) {
            return 127;
        } else if (angle < 180) {
            return sinTable[180 - angle];
        } else if (angle == 180) {
            return 0;
        } else if (angle < 270) {
            return -sinTable[angle - 180];
        } else if (angle == 270) {
            return -127;
        } else {
            return angle < 360 ? -sinTable[360 - angle] : 1;
        }
    }
    /**
     * Bearing from (x1, y1) to (x2, y2) in degrees clockwise from up, meaning smaller y: 0 up, 90
     * right, 180 down, 270 left; equal points give 0. Axis-aligned cases return before the
     * division by the sum. Example: point two 3 right and 1 up gives ratioX 7 and ratioY 2, so
     * index 72 in the up-right quadrant with base 0.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        boolean signX = true;
        boolean signY = true;

        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dy < 0) {
            signY = false;
        }

        if (dx < 0) {
            signX = false;
        }

        if (dx == 0) {
            return dy >= 0 ? 0 : 180;
        }

        if (dy == 0) {
            return dx >= 0 ? 270 : 90;
        }

        dx = Math.abs(dx);
        dy = Math.abs(dy);

        // Integer tenths need not sum to 10: dx 1, dy 1 gives 5 and 5, but dx 1, dy 2 gives 3 and
        // 6, so the index uses both ratios.
        int sum = dx + dy;
        int ratioX = dx * 10 / sum;
        int ratioY = dy * 10 / sum;
        if (!signX && signY) {
            return invTanTable[ratioX * 10 + ratioY];
        } else if (!signX && !signY) {
            return 90 + invTanTable[ratioY * 10 + ratioX];
        } else if (signX && !signY) {
            return 180 + invTanTable[ratioX * 10 + ratioY];
        } else {
            return signX && signY ? 270 + invTanTable[ratioY * 10 + ratioX] : -1;
        }
    }
}
