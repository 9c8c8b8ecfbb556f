/*
 * Loads sprite frame geometry and frame groups from a stream into static tables, then draws a
 * frame by clipping the graphics context to the frame's rectangle and drawing its source image
 * shifted so only that region shows. load must run before any drawing or lookup. images is not
 * allocated here, so the array must be assigned before setImage or any draw call.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    /**
     * Each row holds seven shorts: 0 and 1 are the frame's position inside its image, 2 and 3 its
     * width and height, 4 and 5 the anchor subtracted from the draw point, and 6 the index into
     * images.
     */
    private static short[][] frameData;

    /**
     * Slot 0 holds the group count, slots 1 to groupCount hold each group's start offset within
     * this same array, and the rest holds frame ids; as bytes, offsets and ids must stay within 0
     * to 127 to read back as written.
     */
    private static byte[] groupTable;

    public static Image[] images;

    private static int groupCount;

    public static void load(DataInputStream input) {
        try {
            short numFrames = input.readShort();
            SpriteSheet.frameData = new short[numFrames][7];
            SpriteSheet.groupCount = input.readByte();
            int totalEntries = input.readShort();
            int index = 1;
            // One count byte, one offset per group, then every frame id; for example 2 groups of 3
            // and 4 frames need 1 + 2 + 7 = 10 bytes.
            SpriteSheet.groupTable = new byte[1 + SpriteSheet.groupCount + totalEntries];
            SpriteSheet.groupTable[0] = (byte) SpriteSheet.groupCount;
            input.readByte(); // Empty byte.
            // Read the frame data
            for (int ii = 0; ii < numFrames; ii++) {
				SpriteSheet.frameData[ii][0] = input.readShort();
                SpriteSheet.frameData[ii][1] = input.readShort();
                SpriteSheet.frameData[ii][2] = input.readShort();
                SpriteSheet.frameData[ii][3] = input.readShort();
                SpriteSheet.frameData[ii][4] = input.readShort();
                SpriteSheet.frameData[ii][5] = input.readShort();
                SpriteSheet.frameData[ii][6] = input.readShort();
            }
            // Read the group data
            int tmpIndex = SpriteSheet.groupCount + 1;
            int groupLength;
            for (int ii = 0; ii < SpriteSheet.groupCount; ii++) {
                groupLength = input.readByte();
                SpriteSheet.groupTable[index++] = (byte) tmpIndex;
                for (int jj = 0; jj < groupLength; jj++) {
                    SpriteSheet.groupTable[tmpIndex + jj] = (byte) input.readShort();
                }
                tmpIndex += groupLength;
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;
    }

    public static void setImage(int index, Image image) {
        SpriteSheet.images[index] = image;
    }
    
    // Draws the given frame
    public static void drawFrame(int x, int y, Graphics g, int iFrame) {
        int[] tmpClip;
        // Check if the sprite frame is visible
        if ((tmpClip = SpriteSheet.computeClip(g, x, y, iFrame)) == null) return;
        // Translate the frame
        x = x - SpriteSheet.frameData[iFrame][4] - SpriteSheet.frameData[iFrame][0];
        // Subtracting the frame's image position moves the whole image so the frame's region lands
        // exactly on the clip set by computeClip.
        y = y - SpriteSheet.frameData[iFrame][5] - SpriteSheet.frameData[iFrame][1];
        // Draw the sprite
        g.drawImage(SpriteSheet.images[SpriteSheet.frameData[iFrame][6]], x, y, Graphics.TOP | Graphics.LEFT);
        // Restore the clip
        SpriteSheet.restoreClip(g, tmpClip);
    }
    
    // Draws a frame of the given group
    public static void drawGroupFrame(int x, int y, Graphics g, int iGroup, int iFrame) {
        // Looks up the group's start offset in the header, then reads the frame id iFrame entries
        // past it.
        int frameId = SpriteSheet.groupTable[SpriteSheet.groupTable[1 + iGroup] + iFrame];
        SpriteSheet.drawFrame(x, y, g, frameId);
    }
    
    public static int getFrameField(int frameId, int fieldId) {
        return SpriteSheet.frameData[frameId][fieldId];
    }
    
    public static int getGroupLength(int iGroup) {
        // A group's length is the gap to the next group's start, or to the table end for the last
        // group; in the example, group 0 gives 6 - 3 = 3 and group 1 gives 10 - 6 = 4.
        return iGroup + 1 >= SpriteSheet.groupTable[0] ? SpriteSheet.groupTable.length - SpriteSheet.groupTable[iGroup + 1] : SpriteSheet.groupTable[iGroup + 2] - SpriteSheet.groupTable[iGroup + 1];
 
    }

    /**
     * Intersects the anchored frame rectangle with the current clip. It returns null when nothing
     * is visible so drawFrame skips drawing. Otherwise it narrows the clip to the intersection and
     * returns the old clip for restoreClip.
     */
    private static int[] computeClip(Graphics g, int x, int y, int iFrame) {
        int[] tmpClip = new int[4];
        int frameX = x - SpriteSheet.frameData[iFrame][4];
        int frameY = y - SpriteSheet.frameData[iFrame][5];
        int frameW = SpriteSheet.frameData[iFrame][2];
        int frameH = SpriteSheet.frameData[iFrame][3];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (frameX < clipX) {
            frameW -= clipX - frameX;
            frameX = clipX;
        }
        if (frameY < clipY) {
            frameH -= clipY - frameY;
            frameY = clipY;
        }
        if (frameX + frameW > clipX + clipW) {
            frameW = clipX + clipW - frameX;
        }
        if (frameY + frameH > clipY + clipH) {
            frameH = clipY + clipH - frameY;
        }
        if (frameW <= 0 || frameH <= 0) return null; // Sprite is empty
        g.setClip(frameX, frameY, frameW, frameH);
        tmpClip[0] = clipX;
        tmpClip[1] = clipY;
        tmpClip[2] = clipW;
        tmpClip[3] = clipH;
        return tmpClip;
    }

    private static void restoreClip(Graphics g, int[] tmpClip) {
        g.setClip(tmpClip[0], tmpClip[1], tmpClip[2], tmpClip[3]);
    }

    public static int getFrameIndex(int iGroup, int index) {
        return SpriteSheet.groupTable[SpriteSheet.groupTable[1 + iGroup] + index];
    }

}
