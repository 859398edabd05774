/*
 * Plays frame-based sprite animations built from rectangular pieces of one image. The constructor
 * loads a PNG and a binary description, and readData unpacks the description into regions (source
 * rectangles), partData (the pieces of each frame) and, for each sequence, a step count plus
 * (frame, duration) byte pairs. setSequence picks a sequence. Each draw call renders the current
 * frame through drawParts and then advances a tick counter, so durations are counted in draw
 * calls. drawRegion and drawRegionAligned clip to one rectangle and offset the whole image so only
 * the wanted region shows, then reset the clip to 240x320.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
    /**
     * Last sequence passed to setSequence. The constructor sets it to -1, so the first call with
     * any non-negative sequence resets playback.
     */
    public byte requestedSeq;   
    public Image image; 
    /**
     * Four shorts per rectangle: x, y, width, height in the image. Each is read as an unsigned
     * byte, so each is 0-255.
     */
    public short[] regions;
    /**
     * Indexed by frame number; each row holds four bytes per piece, as described above
     * setSequence.
     */
    public byte[][] partData;
    public byte[] frameCounts; 
    /**
     * One row per sequence with two bytes per step: the even byte is the frame number and the odd
     * byte is how many draw calls it stays.
     */
    public byte[][] frameIndices;
    
    /**
     * Draw calls spent on the current step, frameIndex is the frame number shown, and sequenceStep
     * is the position within seqIndex's sequence.
     */
    public byte frameTick = 0; 
    public byte sequenceStep = 0;
    public byte frameIndex = 0;  
    public byte seqIndex;   
    
    /**
     * True only from the advance that wraps past the last step until the next advanceFrame call
     * clears it.
     */
    public boolean finished;
    
    // Each part entry in partData is four bytes:
    // (regionIndex, flags, posX, posY)
    // - regionIndex: which rectangle in `regions` to use
    // - flags: bit0 = flip X, bit1 = flip Y
    // - posX/posY: draw offset (signed bytes)
    public final void setSequence(int seq) {
        // Asking again for the sequence already set does nothing, so calling this every update
        // keeps the playback position.
        if (requestedSeq != seq) {
            seqIndex = (byte)seq;
            frameTick = 0;
            sequenceStep = 0;
            frameIndex = (byte) getFrame(seq, 0);
            requestedSeq = (byte)seq;
            finished = false;
        }
    }
    
    /**
     * Draws before advancing, so the frame just shown counts toward its own duration.
     */
    public final void draw(Graphics graphics, int x, int y) {
        drawParts(graphics, x, y, frameIndex);
        advanceFrame(seqIndex);
    }
    
    /**
     * Shows one step of the current sequence without touching the timer. A step past the last
     * wraps to step 0, while a negative step makes getFrame return -1 and drawParts's catch leaves
     * nothing drawn.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int frame) {
        if(frame > frameCounts[seqIndex]-1) {
            frame = 0;
        }
        
        frameIndex = (byte) getFrame(seqIndex, frame);
        drawParts(graphics, x, y, frameIndex);
    }
    
    public final boolean isSequenceDone() {
        // This is a no-op unless seqIndex differs from requestedSeq; the result reports whether
        // the latest advanceFrame wrapped.
        setSequence(seqIndex);
        return finished;
    }
    
    public final void advanceFrame(byte sequence) {
        finished = false;
        frameTick = (byte)(frameTick + 1);
        // Example: with pair (7, 3) at this step, frame 7 stays for three calls; ticks 1 and 2
        // return here and tick 3 moves on.
        if (frameTick < frameIndices[sequence][(sequenceStep << 1) + 1]) {
            return;
        }
        sequenceStep = (byte)(sequenceStep + 1);
        // Wrapping back to step 0 is the only place finished is set.
        if (sequenceStep > frameCounts[sequence] - 1) {
            sequenceStep = 0;
            finished = true;
        }
        frameIndex = (byte) getFrame(sequence, sequenceStep);
        frameTick = 0;
    }


    public Animation(String name) {
        requestedSeq = -1;
        load(name);
    }

    /**
     * Reads big-endian data: a u16 region count with four unsigned bytes per region; a u16 frame
     * count, then per frame a u8 piece count and four bytes per piece; a u16 sequence count, then
     * per sequence a u8 step count and two bytes per step. A read error is swallowed, keeping
     * whatever was assigned before it.
     */
    public final void readData(DataInputStream stream) {
        try {
            int regionCount = stream.readUnsignedShort();
            regions = new short[regionCount * 4];
            for (int i = 0; i < regionCount; ++i) {
                regions[4 * i] = (short)(stream.readByte() & 0xFF);
                regions[4 * i + 1] = (short)(stream.readByte() & 0xFF);
                regions[4 * i + 2] = (short)(stream.readByte() & 0xFF);
                regions[4 * i + 3] = (short)(stream.readByte() & 0xFF);
            }

            int partCount = stream.readUnsignedShort();
            partData = new byte[partCount][];
            frameIndices = new byte[partCount][];
            for (int i = 0; i < partCount; ++i) {
                int size = stream.readUnsignedByte();
                partData[i] = new byte[size * 4];
                stream.read(partData[i], 0, size * 4);
            }

            int seqCount = stream.readUnsignedShort();
            frameCounts = new byte[seqCount];
            frameIndices = new byte[seqCount][];
            for (int i = 0; i < seqCount; ++i) {
                int num = stream.readUnsignedByte();
                frameCounts[i] = (byte) num;
                int size = num * 2;
                frameIndices[i] = new byte[size];
                stream.read(frameIndices[i], 0, size);
            }
        } catch (Exception e) {}
    }

    /**
     * Expects name.png and name.bin at the resource root. A failure is printed, and fields not yet
     * reached stay unset.
     */
    public final void load(String name) {
        try {
            this.image = GameStorage.loadImage("/"+name+".png");
            byte[] dataBuffer = GameStorage.readBytes("/"+name+".bin");
            ByteArrayInputStream stream = new ByteArrayInputStream(dataBuffer);
            DataInputStream dataStream = new DataInputStream(stream);
            this.readData(dataStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the frame number from the step's even byte, masked to 0-255, or -1 when the sequence
     * or step is out of range.
     */
    public final int getFrame(int sequence, int index) {
        if (sequence < 0 || sequence >= frameCounts.length) {
            return -1;
        }

        if (index < 0 || index >= frameCounts[sequence]) {
            return -1;
        }

            return frameIndices[sequence][index << 1] & 0xFF;
    }

  
    // Draws all parts of a frame. addX/addY = global position for this animation.
    public final void drawParts(Graphics graphics, int addX, int addY, int frameIndex) {
        try {
            byte[] parts = partData[frameIndex];
            for (int offset = 0; offset < parts.length; offset += 4) {
                // Shifting by 2 turns the region number into the offset of its four shorts; for
                // example, region 3 starts at index 12.
                int regionIndex = (parts[offset] & 0xFF) << 2;
                int flags = parts[offset + 1] & 0xFF;
                int regionX = regions[regionIndex];
                int regionY = regions[regionIndex + 1];
                int regionW = regions[regionIndex + 2];
                int regionH = regions[regionIndex + 3];
                boolean flipX = false ^ (flags & 1) != 0;
                boolean flipY = false ^ (flags & 2) != 0;
                // Offsets are signed bytes, so a piece can sit up to 128 pixels left of or above
                // the anchor point.
                int posX = addX + parts[offset + 2];
                int posY = addY + parts[offset + 3];
                // A flipped piece moves back by its own width or height, so its offset becomes the
                // right or bottom edge of the mirrored piece.
                posX -= (flipX ? regionW : 0);
                posY -= (flipY ? regionH : 0);

                // These are drawRegion codes: 6 (any value above 5) draws plain, 4 flips
                // horizontally, 5 flips vertically, and both flips together become a 180-degree
                // rotation (2).
                int transform;
                if (!flipX && !flipY) {
                    transform = 6;
                } else if (flipX && !flipY) {
                    transform = 4;
                } else if (!flipX && flipY) {
                    transform = 5;
                } else {
                    transform = 2;
                }

                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                drawRegion(posX, posY, regionW, regionH, regionX, regionY, transform, image, graphics, 20);
            }
        } catch (Exception e) {}
    }

    // Draws the w x h region at (regionX, regionY) of the image at screen position (x, y).
    // Transforms 1-5 go through DirectGraphics (rotate 90/180/270, flip horizontal, flip vertical);
    // transforms above 5 are drawn untransformed.
    public static final void drawRegion(int x, int y, int w, int h, int regionX, int regionY, int transform, Image image, Graphics graphics, int anchor) {
        if (image == null || graphics == null) return;

        DirectGraphics direct = null;
        direct = DirectUtils.getDirectGraphics(graphics);
        int adjustedX = 0;
        int adjustedY = 0;
        int transformAngle = 1;
        int regionOffsetX = regionX;
        int regionOffsetY = regionY;

        // Example for case 4: image width 128, region x 32, width 16 gives regionOffsetX 128-32-16
        // = 80. The mirrored image is drawn at x-80, where the mirrored copy of that region lands
        // on x..x+15.
        switch (transform) {
            case 1:
                transformAngle = DirectGraphics.ROTATE_90;
                regionOffsetX = regionY;
                regionOffsetY = image.getWidth() - regionX - w;
                break;
            case 2:
                transformAngle = DirectGraphics.ROTATE_180;
                regionOffsetX = image.getWidth() - regionX - w;
                regionOffsetY = image.getHeight() - regionY - h;
                break;
            case 3:
                transformAngle = DirectGraphics.ROTATE_270;
                regionOffsetX = image.getHeight() - regionY - h;
                regionOffsetY = regionX;
                break;
            case 4:
                transformAngle = DirectGraphics.FLIP_HORIZONTAL;
                regionOffsetX = image.getWidth() - regionX - w;
                break;
            case 5:
                transformAngle = DirectGraphics.FLIP_VERTICAL;
                regionOffsetY = image.getHeight() - regionY - h;
                break;
            default:
                break;
        }
        if (transform > 5) {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(image, x - regionOffsetX, y - regionOffsetY, anchor);

        } else {
            graphics.setClip(x, y, w, h);        
            direct.drawImage(image, x - regionOffsetX, y - regionOffsetY, anchor, transformAngle);
        }
        // Sets the clip to the full 240x320 area; it does not restore the caller's earlier clip.
        graphics.setClip(0, 0, 240, 320);
    }
    // Draws the regionX x regionY region starting at (x, y) in the image at screen position (anchorX, anchorY).
    //   anchor bits 1/2/8/32 shift the position by half or all of the whole image's width/height.
    //   Transforms 2-6 go through DirectGraphics (flip horizontal, rotate 180, flip vertical, rotate 90, rotate 270).
    public static final void drawRegionAligned(Graphics graphics, Image image, int x, int y, int regionX, int regionY, int transform, int anchorX, int anchorY, int anchor) {
        if (image == null || graphics == null) return;

        // Bits 1, 2, 8 and 32 are Graphics.HCENTER, VCENTER, RIGHT and BOTTOM.
        if ((anchor & 1) != 0) {
            anchorX -= image.getWidth() / 2;
        }
        if ((anchor & 2) != 0) {
            anchorY -= image.getHeight() / 2;
        }
        if ((anchor & 8) != 0) {
            anchorX -= image.getWidth();
        }
        if ((anchor & 32) != 0) {
            anchorY -= image.getHeight();
        }

        DirectGraphics direct = null;
        direct = DirectUtils.getDirectGraphics(graphics);
        int transformAngle = 1;
        boolean flipped = false;
        // imageW and imageH are the clip size; cases 5 and 6 swap them because a quarter turn
        // swaps the region's width and height on screen.
        int imageW = regionX;
        int imageH = regionY;
        int regionOffsetX = x;
        int regionOffsetY = y;

        switch (transform) {
            case 2:
                transformAngle = DirectGraphics.FLIP_HORIZONTAL;
                regionOffsetX = image.getWidth() - x - regionX;
                flipped = true;
                break;
            case 3:
                transformAngle = DirectGraphics.ROTATE_180;
                regionOffsetX = image.getWidth() - x - regionX;
                regionOffsetY = image.getHeight() - y - regionY;
                flipped = true;
                break;
            case 4:
                transformAngle = DirectGraphics.FLIP_VERTICAL;
                regionOffsetY = image.getHeight() - y - regionY;
                flipped = true;
                break;
            case 5:
                imageW = regionY;
                imageH = regionX;
                transformAngle = DirectGraphics.ROTATE_90;
                regionOffsetX = y;
                regionOffsetY = image.getWidth() - x - regionX;
                flipped = true;
                break;
            case 6:
                imageW = regionY;
                imageH = regionX;
                transformAngle = DirectGraphics.ROTATE_270;
                regionOffsetX = image.getHeight() - y - regionY;
                regionOffsetY = x;
                flipped = true;
                break;
            default:
                break;
        }
        if (!flipped) {
            graphics.setClip(anchorX, anchorY, imageW, imageH);
            // Anchor 0 places the image's top-left at the point, because alignment was already
            // applied above.
            graphics.drawImage(image, anchorX - regionOffsetX, anchorY - regionOffsetY, 0);
        } else {
            graphics.setClip(anchorX, anchorY, imageW, imageH);  
            direct.drawImage(image, anchorX - regionOffsetX, anchorY - regionOffsetY, 0, transformAngle);
        }
        graphics.setClip(0, 0, 240, 320);
    }
}
