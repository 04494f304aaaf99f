/*
 * Simulates one ball in 8-bit fixed point. Each update counts down cooldowns, applies steering
 * input after a launch, then move() adds the speeds, bounces the ball off world borders and goal
 * frames, detects when it leaves play, and applies ground bounce, gravity and friction. launch()
 * records the kick direction and arms stunTimer, and applyDirection() uses those direction flags
 * to turn a held key into sideways steering and spin. Leaving play arms one of three 25-update
 * countdowns, and update() fires the matching MatchScreen restart when it reaches zero.
 * contactState lets a goal be scored only once until the ball leaves both goal areas.
 */
import javax.microedition.lcdui.Graphics;

public class Ball extends Sprite
{

    /**
     * Owning screen: it supplies field bounds, goals, mode and the restart callbacks that update()
     * fires.
     */
    private MatchScreen game;

    /**
     * start position, so it can return there
     */
    public int startX;

    /**
     * The constructor shifts both start values into fixed point, so reset() copies them straight
     * into the position.
     */
    public int startY;

    /**
     * spin step used for player steering
     */
    private final int bounceThreshold = 110;

    /**
     * steering speed in the other modes
     */
    private final int launchSpeed = 50;

    /**
     * image drawn by drawBall
     */
    private PixelImage frame;

    /**
     * slowdown per update while on the ground
     */
    private int friction;

    /**
     * timer set on launch, steering applies in its last updates
     */
    public int stunTimer;

    /**
     * net sideways steering steps since the launch
     */
    public int pendingOffset;

    /**
     * net spin steps since the launch
     */
    public int spin;

    /**
     * direction flags of the last launch
     */
    private int contactFlags;

    /**
     * state of the goal area check (-1 while outside both areas)
     */
    private int contactState;

    /**
     * Fixed-point spot recorded when the ball leaves play; update() compares hitY with half the
     * world height to choose which piece gets the ball after a top countdown.
     */
    public int hitX;

    public int hitY;

    /**
     * Counts 25 updates after a side exit; reaching zero starts the throw-in.
     */
    private int sideHitTimer;

    /**
     * Same countdown for exits that end in giveToKeeper or resetPositions.
     */
    private int topHitTimer;

    /**
     * Same countdown for exits that end in startCorner.
     */
    private int bottomHitTimer;

    /**
     * Position before the latest move(); comparing it by pixel decides whether the animation
     * advances.
     */
    private int prevX;

    private int prevY;

    /**
     * counts down by one each update
     */
    public int hitCooldown;

    /**
     * while non-zero, field collisions are skipped
     */
    public int paddleCooldown;

    /**
     * posX and posY arrive in whole pixels and are shifted by 8 into fixed point; friction is read
     * from MatchScreen.dryWeather only here.
     */
    public Ball(MatchScreen game, PixelImage[] frames, PixelImage frame, int posX, int posY)
    {
        super(frames);
        this.frame = frame;
        this.game = game;
        this.startX = posX << 8;
        this.startY = posY << 8;
        friction = MatchScreen.dryWeather ? 40 : 55;
        // reset() must run after super() and the start fields are set, since it copies
        // startX/startY into the position.
        reset();
    }

    /**
     * stunTimer -20 is the floor where update()'s idle countdown stops, so no steering is pending;
     * contactState -1 lets the goal checks start fresh.
     */
    public void reset()
    {
        // Sprite clears speeds, height and anchors before the ball-specific state is reset.
        super.reset();
        prevX = posX = startX;
        prevY = posY = startY;
        stunTimer = -20;
        contactFlags = 0;
        contactState = -1;
        sideHitTimer = 0;
        topHitTimer = 0;
        bottomHitTimer = 0;
        pendingOffset = 0;
        spin = 0;
        hitCooldown = 0;
    }

    public void drawBall(Graphics g, int offsetX, int offsetY)
    {
        if(!visible) {
            return;
        }
        // Screen position is the pixel part of the fixed-point position plus the view offset,
        // moved one pixel left and two up.
        frame.draw(g, (posX >> 8) + offsetX - 1, (posY >> 8) + offsetY - 2);
    }

    public void update(int keyFlags)
    {
        // count down the cooldowns
        if(hitCooldown > 0) {
            hitCooldown--;
        }
        if(paddleCooldown > 0) {
            paddleCooldown--;
        }

        // Handle player input.
        if(stunTimer > 0) {
            // steering is only applied during the last updates of the timer
            if(--stunTimer < 10) {
                // The pre-decrement means a launch with stunTimer 12 gives 11 and 10 without
                // steering, then 9 down to 0 with steering, ten updates in all. Modes 8, 10 and 11
                // steer by 150 per update instead of launchSpeed (50); bounceThreshold is passed
                // as the spin step, so each spin update changes speedZ by 55.
                if(game.mode==8 || game.mode==10 || game.mode==11) {
                    applyDirection(keyFlags, 150, bounceThreshold);
                }
                else {
                    applyDirection(keyFlags, launchSpeed, bounceThreshold);
                }
            }
        }
        else if(stunTimer > -20) {
            // Once the timer runs out it keeps counting down and stops at -20, the value reset()
            // uses.
            stunTimer--;
        }

        // Movement runs after steering, so speed changed by this update's keys takes effect at
        // once.
        move();

        // Handle goal events.
        if(sideHitTimer > 0) {
            // Only one countdown is served per update, in the order side, top, bottom; its action
            // fires on the update that brings it to zero.
            if(--sideHitTimer == 0) {
                game.startThrowIn();
            }
        }
        else if(topHitTimer > 0) {
            if(--topHitTimer == 0) {
                // When game.drill is not -1 the positions are reset instead of a keeper restart.
                if(game.drill != -1) {
                    game.resetPositions();
                }
                else if(hitY < (game.worldFixedH >> 1)) {
                    game.showMessage(GameMidlet.strings[99]);
                    game.giveToKeeper(game.pieces[11], 0);
                }
                else {
                    game.showMessage(GameMidlet.strings[99]);
                    game.giveToKeeper(game.pieces[0], 0);
                }
            }
        }
        else if(bottomHitTimer > 0) {
            if(--bottomHitTimer == 0) {
                game.startCorner();
            }
        }
    }

    public void move()
    {
        // remember the previous position
        prevX = posX;
        prevY = posY;

        // Reposition piece.
        posX += speedX;
        posY += speedY;
        posZ += speedZ;

        // Apply collisions.
        if(game.mode != 6 && paddleCooldown == 0) {
            // Collisions, goals and exit checks are skipped entirely in mode 6 or while
            // paddleCooldown runs, but the ground handling below still applies. Borders and side
            // lines form one chain, so a ball clamped at a world border in this step cannot also
            // start a side exit.
            if (posX < 0) {
                // left border
                posX = 0;
                // Border reflection keeps the full speed; goal walls and the ground damp it.
                speedX = -speedX;
            }
            else if (posX > game.worldFixedW) {
                // right border
                posX = game.worldFixedW;
                speedX = -speedX;
            }
            else if(posX - halfWidth < game.clipX) {
                // left side
                if(isIdle() && posY > game.clipY && posY < game.clipBottom) {
                    // A side exit counts only between clipY and clipBottom and only while no
                    // countdown is running; hitX snaps to the side line while hitY keeps the
                    // current row.
                    game.dirty = false;
                    sideHitTimer = 25;
                    hitX = game.clipX;
                    hitY = posY;
                    MainCanvas.playSound(9);
                }
            }
            else if(posX + halfWidth > game.clipX + game.clipWidthFp) {
                // right side
                if(isIdle() && posY > game.clipY && posY < game.clipBottom) {
                    game.dirty = false;
                    sideHitTimer = 25;
                    hitX = game.clipX + game.clipWidthFp;
                    hitY = posY;
                    MainCanvas.playSound(9);
                }
            }

            // Near either end the ball rebounds along Y only while its height -posZ is under 4096,
            // i.e. 16 pixels; higher balls pass over. Height is -posZ because gravity adds to
            // speedZ and positive posZ counts as below the ground.
            if (posY < game.speedCap) {
                if (posY > 0 && -posZ < 4096) {
                    speedY = -speedY;
                }
            }
            else if (posY > game.tableLengthFp && posY < game.worldFixedH && -posZ < 4096) {
                speedY = -speedY;
            }

            // check collision with top goal
            if(posY <= game.topGoal.posY) {
                // collisionSides is called on the goal with the ball as argument, so each flag
                // compares the goal's box with the ball's; 0 means none of the separation tests
                // hold and the ball counts as inside.
                int sides = game.topGoal.collisionSides(this);
                // On the first update in the area the approach decides the state: flag 1 blocks
                // scoring (-2), a side flag marks a side entry (3), and a clear 0 scores and
                // switches to in-goal bouncing (0). Any other combination leaves -1 and is tested
                // again on the next update.
                if(contactState == -1) {
                    // calculate approach direction
                    if((sides & 1) != 0) {
                        contactState = -2;
                        game.showBadge = true;
                    }
                    else if((sides & 8) != 0 || (sides & 4) != 0) {
                        // approaching from the side
                        contactState = 3;
                    }
                    else if(sides == 0) {
                        game.scoreGoal(0);
                        game.showBadge = false;
                        contactState = 0;
                    }
                }
                // State 0 lasts until the ball leaves both goal areas, so later updates keep
                // bouncing it inside the goal frame.
                if(contactState == 0) {
                    // inside the goal area, so bounce off its walls
                    if((sides & 1) != 0) {
                        posZ = game.topGoal.minZ();
                        speedZ = -speedZ;
                    }

                    if((sides & 4) != 0) {
                        posX = game.topGoal.minX() + halfWidth;
                        // The arithmetic shift keeps the sign, so speedX -100 becomes -25 and then
                        // 25: the wall removes three quarters of the speed and reverses it.
                        speedX >>= 2;
                        speedX = -speedX;
                    }

                    if((sides & 8) != 0) {
                        posX = game.topGoal.maxX() - halfWidth;
                        speedX >>= 2;
                        speedX = -speedX;
                    }

                    if((sides & 16) != 0) {
                        // Back wall of the top goal; the bottom goal uses flag 32 and its maxY
                        // instead.
                        posY = game.topGoal.minY() + sizeY;
                        speedY >>= 2;
                        speedY = -speedY;
                    }
                }
            }
            else if(posY - halfHeight >= game.bottomGoal.posY - game.bottomGoal.halfHeight) {
                // check collision with bottom goal
                int sides = game.bottomGoal.collisionSides(this);
                // Same logic as the top goal, but with scoreGoal(1) and game.overlayHidden in
                // place of showBadge.
                if(contactState == -1) {
                    // calculate approach direction
                    if((sides & 1) != 0) {
                        contactState = -2;
                        game.overlayHidden = true;
                    }
                    else if((sides & 8) != 0 || (sides & 4) != 0) {
                        // approaching from the side
                        contactState = 3;
                    }
                    else if(sides == 0) {
                        game.scoreGoal(1);
                        game.overlayHidden = false;
                        contactState = 0;
                    }
                }
                if(contactState == 0) {
                    // inside the goal area, so bounce off its walls
                    if((sides & 1) != 0) {
                        posZ = game.bottomGoal.minZ();
                        speedZ = -speedZ;
                    }

                    if((sides & 4) != 0) {
                        posX = game.bottomGoal.minX() + halfWidth;
                        speedX >>= 2;
                        speedX = -speedX;
                    }

                    if((sides & 8) != 0) {
                        posX = game.bottomGoal.maxX() - halfWidth;
                        speedX >>= 2;
                        speedX = -speedX;
                    }

                    if((sides & 32) != 0) {
                        posY = game.bottomGoal.maxY() - sizeY;
                        speedY >>= 2;
                        speedY = -speedY;
                    }
                }
            }
            else {
                // outside both goal areas
                game.showBadge = true;
                game.overlayHidden = false;
                // Apart from reset(), this is the only place contactState returns to -1, which
                // lets the next entry score.
                contactState = -1;
            }
            // While in state 0 no out-of-play check runs, so a scored ball cannot also start a
            // restart.
            if(contactState == 0) {
                // continue to deflect in the goal
            }
            else if(posY < game.clipY) {
                // beyond the top edge
                if(game.lastPiece.side == 0) {
                    // lastPiece.side decides the outcome at this edge: side 0 arms the top
                    // countdown, any other value the bottom one.
                    if(isIdle()) {
                        MainCanvas.playSound(9);
                        game.dirty = false;
                        topHitTimer = 25;
                        // hitX lies MatchScreen.eighthW minus the ball width left or right of
                        // centerX, picked by the world half the ball is in, then shifted into
                        // fixed point; hitY lies sixteenthH pixels inside the top or bottom clip
                        // edge.
                        hitX = (posX > game.worldFixedW >> 1) ?
                                            (game.centerX + MatchScreen.eighthW - width) << 8 :
                                            (game.centerX - MatchScreen.eighthW + width) << 8;
                        hitY = (posY < game.worldFixedH >> 1) ? 
                                            (game.clipY + (MatchScreen.sixteenthH << 8)) :
                                            (game.clipY + game.clipHeightFp - (MatchScreen.sixteenthH << 8)) + sizeY;
                    }
                }
                else {
                    if(isIdle()) {
                        MainCanvas.playSound(9);
                        game.dirty = false;
                        bottomHitTimer = 25;
                        // Corner spot: half a ball width inside the left or right clip edge,
                        // chosen by comparing posX with half of clipWidthFp, and half a ball
                        // height below clipY.
                        hitX = (posX < game.clipWidthFp >> 1) ? halfWidth + game.clipX : 
                                                    game.clipX + game.clipWidthFp - halfWidth ;
                        hitY = game.clipY + halfHeight;
                    }
                }
            }
            else if(posY - sizeY > game.clipBottom) {
                // beyond the bottom edge
                if(game.lastPiece.side == 1) {
                    // Same choice as the top edge with the side values swapped: side 1 arms the
                    // top countdown.
                    if(isIdle()) {
                        game.dirty = false;
                        topHitTimer = 25;
                        hitX = (posX > game.worldFixedW >> 1) ? 
                                            (game.centerX + MatchScreen.eighthW - width) << 8 :
                                            (game.centerX - MatchScreen.eighthW + width) << 8;
                        hitY = (posY < game.worldFixedH >> 1) ?
                                            (game.clipY + (MatchScreen.sixteenthH << 8)) :
                                            (game.clipY + game.clipHeightFp - (MatchScreen.sixteenthH << 8)) + sizeY;
                    }
                }
                else {
                    if(isIdle()) {
                        game.dirty = false;
                        bottomHitTimer = 25;
                        hitX = (posX < game.clipWidthFp >> 1) ?
                                        halfWidth + game.clipX : 
                                        (game.clipX + game.clipWidthFp - halfWidth);
                        // Corner spot half a ball height above the bottom clip edge.
                        hitY = game.clipY + game.clipHeightFp - halfHeight;
                    }
                }
            }
        }

        // Bounce off the ground and lose speed.
        if (posZ > 0) {
            if (game.ignoredPiece != null) {
                game.ignoredPiece = null;
            }
            // Landing puts the ball back on the ground and damps it. Wet weather keeps
            // (s>>1)-(s>>2) of speedZ, so 800 becomes 400-200 = 200; dry keeps half, 400.
            // Horizontal speeds keep three quarters: 400 becomes 100+200 = 300.
            posZ = 0;
            if (!MatchScreen.dryWeather) {
                speedZ = (speedZ >> 1) - (speedZ >> 2);
            }
            else {
                speedZ >>= 1;
            }
            speedX = (speedX >> 2) + (speedX >> 1);
            speedY = (speedY >> 2) + (speedY >> 1);
            // A downward speedZ under 110 is zeroed, so small bounces die out and gravity, which
            // acts only on non-zero speedZ, stops; anything larger is reversed into an upward
            // bounce.
            if (speedZ > 0) {
                if (speedZ < 110) {
                    speedZ = 0;
                }
                speedZ = -speedZ;
            }
            // Returning here skips gravity, friction and the frame advance on a landing update.
            return;
        }

        // apply gravity while moving along the Z axis
        if (speedZ != 0) {
            // Gravity adds 110 per update only while speedZ is non-zero, so a ball with speedZ 0
            // stays at its height.
            speedZ = speedZ + 110;
        }

        // posZ is at most 0 here, and shifting any negative value right by 8 gives -1, so this
        // holds only when posZ is exactly 0.
        if (posZ >> 8 == 0) {
            // on the ground, apply friction along X and Y axes
            if (speedX > 0) {
                // Friction moves each speed toward zero and clamps at zero, so speedX 30 with
                // friction 40 ends at 0 rather than -10.
                speedX -= friction;
                if (speedX < 0) {
                    speedX = 0;
                }
            }
            else if (speedX < 0) {
                speedX += friction;
                if (speedX > 0) {
                    speedX = 0;
                }
            }
            if (speedY > 0) {
                speedY -= friction;
                if (speedY < 0) {
                    speedY = 0;
                }
            }
            else if (speedY < 0) {
                speedY += friction;
                if (speedY > 0) {
                    speedY = 0;
                }
            }
        }

        // advance the animation when the screen position changed
        if(posX >> 8 != prevX >> 8
                || posY >> 8 != prevY >> 8) {
            // Frames advance only when the pixel position changes, so sub-pixel movement does not
            // step the animation.
            nextFrame();
        }
    }

    /**
     * Apply player controls to the movement after a launch.
     */
    private void applyDirection(int keyFlags, int slideSpeed, int launchSpeed)
    {
        // keyFlags must equal exactly one direction bit; a combination such as UP with LEFT (2|8 =
        // 10) matches no case and leaves sides 0. sides uses the same bits as contactFlags: 1 up,
        // 2 down, 8 left, 16 right.
        int sides = 0;

        // process the controls
        switch(keyFlags) {
            case 2: // UP
                sides = 1;
                break;
            case 4: // DOWN
                sides = 2;
                break;
            case 8: // LEFT
                sides = 8;
                break;
            case 16: // RIGHT
                sides = 16;
                break;
            case 32: // UP-LEFT
                sides = 9;
                break;
            case 64: // UP-RIGHT
                sides = 17;
                break;
            case 128: // DOWN-LEFT
                sides = 10;
                break;
            case 256: // DOWN-RIGHT
                sides = 18;
                break;
        }

        if(sides != 0) {
            // The Y-axis test comes first, so a diagonal launch such as flags 1|16 = 17 steers
            // along X only.
            if((contactFlags & 1) != 0 || (contactFlags & 2) != 0) {
                // launched along the Y axis, steer along X
                if((sides & 8) != 0) {
                    // left
                    speedX -= slideSpeed;
                    pendingOffset--;
                }
                else if((sides & 16) != 0) {
                    // right
                    speedX += slideSpeed;
                    pendingOffset++;
                }

                // same vertical direction as the launch adds spin, the opposite one removes it
                int d = sides & 3;
                // Example: launch flags 17 with UP-RIGHT (sides 17) add slideSpeed to speedX and
                // raise pendingOffset; d = 1 matches the launch, so launchSpeed >> 1 is added to
                // speedZ and spin rises.
                if(d == (contactFlags & 3)) {
                    speedZ += launchSpeed >> 1;
                    spin++;
                }
                else if(d != 0) {
                    speedZ -= launchSpeed >> 1;
                    spin--;
                }
            }
            else if((contactFlags & 8) != 0 || (contactFlags & 16) != 0) {
                // launched along the X axis, steer along Y
                if((sides & 1) != 0) {
                    // up
                    speedY -= slideSpeed;
                    pendingOffset--;
                }
                else if((sides & 2) != 0) {
                    // down
                    speedY += slideSpeed;
                    pendingOffset++;
                }

                // same horizontal direction as the launch adds spin, the opposite one removes it
                int d = (sides >> 3) & 3;
                // Shifting by 3 maps left to 1 and right to 2, the same way launch() stored the X
                // direction.
                if(d == ((contactFlags >> 3) & 3)) {
                    speedZ += launchSpeed >> 1;
                    spin++;
                }
                else if(d != 0) {
                    speedZ -= launchSpeed >> 1;
                    spin--;
                }
            }
        }
    }

    /**
     * True when no out-of-play countdown is running; move() requires this before arming a new one.
     */
    public boolean isIdle()
    {
        return sideHitTimer == 0 && bottomHitTimer == 0 && topHitTimer == 0;
    }

    /**
     * Launch with the given speeds.
     */
    public void launch(int speedX, int speedY, int speedZ, int stunTimer, int hitCooldown)
    {
        this.speedX = speedX;
        this.speedY = speedY;
        this.speedZ = speedZ;
        // Each axis sets one flag from the sign of its speed; a zero speed sets none, and with
        // both zero applyDirection never steers.
        contactFlags = 0;
        if (this.speedX < 0) {
            // moving along X axis - set flag for player movements
            contactFlags |= 8;
        }
        else if (this.speedX > 0) {
            contactFlags |= 16;
        }
        if (this.speedY > 0) {
            // moving along Y axis
            contactFlags |= 2;
        }
        else if (this.speedY < 0) {
            contactFlags |= 1;
        }
        // The caller's value sets the steering window: from the update that brings it under 10
        // until it reaches 0.
        this.stunTimer = stunTimer;
        spin = 0;
        pendingOffset = 0;
        this.hitCooldown = hitCooldown;
    }

}
