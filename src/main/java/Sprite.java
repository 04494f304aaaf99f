import javax.microedition.lcdui.Graphics;

/**
 * A movable object (sprite) that is drawn on the screen and can be used for additional actions,
 * such as movement, collision detection and others.
 * A sprite may have any number of frames, but only one frame is drawn at any given time.
 * Positions, speeds and sizes are fixed point values with 8 fractional bits.
 */
public class Sprite
{

    public int posX;

    public int posY;

    public int posZ;

    public int speedX;

    public int speedY;

    public int speedZ;

    public short width;

    public short height;

    public int sizeX;

    public int sizeY;

    public int sizeZ;

    public int halfWidth;

    public int halfHeight;

    public int anchorX;

    public int anchorY;

    public int anchorZ;

    public int frameIndex;

    public PixelImage[] frames;
    
    public boolean visible = true;
    
    /**
     * Insets shrink the collision box on each side, in fixed point.
     */
    public int insetMinZ;
    public int insetMaxZ;
    
    public int insetMinX;
    public int insetMaxX;
    
    public int insetMinY;
    public int insetMaxY;

    // bresenham's line algorithm
    private int error;

    /**
     * moveToward state, kept between calls while the target stays the same.
     */
    private boolean started;
    private int targetX;
    private int targetY;

    /**
     * frames may be null, which leaves all sizes 0. Otherwise frames must be non-empty; frame 0
     * sets the size, with a depth of 6 pixels.
     */
    public Sprite(PixelImage[] frames)
    {
        this.frames = frames;
        if(this.frames != null) {
            setSize(this.frames[0].width, this.frames[0].height, 6);
            frameIndex = 0;
        }
    }

    public void setSize(int width, int height, int depth)
    {
        this.width = (short)width;
        this.height = (short)height;
        // An 8 by 16 pixel sprite gets sizeX 2048, sizeY 4096 and halfWidth 1024.
        this.sizeX = this.width << 8;
        this.sizeY = this.height << 8;
        this.sizeZ = depth << 8;
        this.halfWidth = sizeX >> 1;
        this.halfHeight = sizeY >> 1;
        // Height spans Z in the collision box and depth spans Y. This anchor makes the Z range end
        // at posZ.
        this.anchorZ = -sizeY;
    }

    public void reset()
    {
        started = false;
        targetY = targetX = 0;
        visible = true;
        posZ = speedZ = speedY = speedX = 0;
        // posX becomes the horizontal centre, and the Y range starts at posY.
        anchorX = -(sizeX >> 1);
        anchorY = 0;
    }

    public int topEdge()
    {
        // vertical position minus half of the height
        return posY - halfHeight;
    }

    /**
     * Draw the Sprite on a Graphics object passed as a parameter,
     * at offset defined by given coordinates.
     */
    public void draw(Graphics g, int offsetX, int offsetY)
    {
        if (!visible) {
            return;
        }
        // compute Sprite's position on screen
        int posScreenX = ((posX + anchorX) >> 8) + offsetX;
        // posY and posZ both move the sprite on screen, so a negative posZ draws it higher.
        // anchorZ lifts it by its height, so posY marks its bottom edge.
        int posScreenY = ((posY + posZ + anchorZ + anchorY) >> 8) + offsetY;
        // draw the frame at designated position
        frames[frameIndex].draw(g, posScreenX, posScreenY);
    }

    public void drawMirrored(Graphics g, int offsetX, int offsetY)
    {
        // compute Sprite's position on screen
        int posScreenX = ((posX + anchorX) >> 8) + offsetX;
        int posScreenY = ((posY + posZ + anchorZ + anchorY) >> 8) + offsetY;
        // draw the frame mirrored horizontally at designated position
        frames[frameIndex].drawIfVisible(g, posScreenX, posScreenY, 8192);
    }

    /**
     * Return true if the Sprite intersects with given Sprite.
     */
    public boolean intersects(Sprite sprite)
    {
        int tilesMinZ = posZ + anchorZ + insetMinZ;
        int tilesMaxZ = posZ + sizeY + anchorZ - insetMaxZ;
        int tilesMinX = posX + anchorX + insetMinX;
        int tilesMaxX = posX + anchorX - insetMaxX + sizeX;
        int tilesMinY = posY + anchorY + insetMinY;
        int tilesMaxY = posY + sizeZ + anchorY - insetMaxY;
        // Strict comparisons, so boxes that only touch do not intersect.
        if (tilesMinX < sprite.maxX() && tilesMaxX > sprite.minX()
                && tilesMinZ < sprite.maxZ() && tilesMaxZ > sprite.minZ()
                && tilesMinY < sprite.maxY() && tilesMaxY > sprite.minY()) {
            return true;
        }
        return false;
    }

    /**
     * Check how this Sprite lies relative to given Sprite.
     * Return a combination of side flags: 1 and 2 for the Z axis,
     * 4 and 8 for the X axis, 16 and 32 for the Y axis.
     */
    public int collisionSides(Sprite sprite)
    {
        int result = 0;
        // Flags 1 and 2 mean this box lies wholly outside the other's Z range.
        if (minZ() >= sprite.maxZ()) {
            result |= 1;
        }
        if (maxZ() <= sprite.minZ()) {
            result |= 2;
        }
        // X flags compare against the other's centre when its insets are 0, not its edges. Flag 4
        // means this box starts at or past that centre; flag 8 means it ends at or before it.
        if (minX() >= sprite.maxX() - sprite.halfWidth) {
            result |= 4;
        }
        if (maxX() <= sprite.minX() + sprite.halfWidth) {
            result |= 8;
        }
        // Y flags move the other's Y edges inward by its sizeY before comparing.
        if (minY() >= sprite.maxY() - sprite.sizeY) {
            result |= 16;
        }
        if (maxY() <= sprite.minY() + sprite.sizeY) {
            result |= 32;
        }
        return result;
    }
    
    public int minZ()
    {
        return posZ + anchorZ + insetMinZ;
    }

    public int maxZ()
    {
        return posZ + sizeY + anchorZ - insetMaxZ;
    }

    public int minX()
    {
        return posX + anchorX + insetMinX;
    }

    public int maxX()
    {
        return posX + anchorX - insetMaxX + sizeX;
    }

    public int minY()
    {
        return posY + anchorY + insetMinY;
    }

    public int maxY()
    {
        return posY + sizeZ + anchorY - insetMaxY;
    }

    /**
     * Go to next frame of animation, looping back to 0 when reaching last frame.
     * Return: true if animation played from 0 to the last frame, false otherwise
     */
    public boolean nextFrame()
    {
        // play the animation
        if (frameIndex < frames.length - 1) {
            // frames must be non-null and non-empty.
            frameIndex++;
            return false;
        }
        else {
            frameIndex = 0;
            return true;
        }
    }

    public boolean isOffscreen(int offsetX, int offsetY)
    {
        // Offsets are in pixels and the visible area is 128 by 128. The sprite spans posY - sizeY
        // to posY vertically.
        return ((posX + halfWidth) >> 8) < offsetX 
            || ((posX - halfWidth) >> 8) > offsetX + 128 
            || (posY >> 8) < offsetY
            || ((posY - sizeY) >> 8) > offsetY + 128;
    }

    /**
     * Move closer towards the target by the given step.
     * @param dx step size
     * @param targetX destination X position
     * @param targetY destination Y position
     * @return false if target is reached
     */
    public boolean moveToward(int dx, int targetX, int targetY)
    {
        // bail out if no movement is necessary
        if (Math.abs(posX - targetX) < dx 
                && Math.abs(posY - targetY) < dx) {
            // Returns false once both axes are closer than dx. dx and targets use the same
            // fixed-point units as posX and posY.
            return false;
        }

        // reset line algorithm parameters, if target changed
        if (this.targetX != targetX || this.targetY != targetY) {
            // Only a new target restarts the error term. Moving the sprite by other means does
            // not.
            this.targetX = targetX;
            this.targetY = targetY;
            started = false;
        }

        // distances and steps towards target
        int targetDistance;
        int speed1;
        if (targetX >= posX) {
            targetDistance = targetX - posX;
            speed1 = dx;
        }
        else {
            targetDistance = posX - targetX;
            speed1 = -dx;
        }
        int originDistance;
        int speed2;
        if (targetY >= posY) {
            originDistance = targetY - posY;
            speed2 = dx;
        }
        else {
            originDistance = posY - targetY;
            speed2 = -dx;
        }
        // update position
        if (targetDistance >= originDistance) { // X is major
            // The axis with the larger distance steps by dx every call; the other steps only when
            // error is non-negative. From (0, 0) toward (1000, 500) with dx 100, the first call
            // moves to (100, 100).
            int d2x2 = originDistance << 1;
            if (!started) {
                started = true;
                error = d2x2 - targetDistance;
            }
            int d2y2 = targetDistance << 1;
            if (error >= 0) {
                posY += speed2;
                error -= d2y2;
            }
            error += d2x2;
            posX += speed1;
        }
        else { // Y is major
            int d2x2 = targetDistance << 1;
            if (!started) {
                started = true;
                error = d2x2 - originDistance;
            }
            int d2y2 = originDistance << 1;
            if (error >= 0) {
                posX += speed1;
                error -= d2y2;
            }
            error += d2x2;
            posY += speed2;
        }
        return true;
    }

}
