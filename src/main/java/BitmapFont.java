/*
 * Draws and measures text with a bitmap font whose glyphs are cut from one image by clipping. Text
 * is stored as bytes: 0 ends a string, 1 is a line break, 2 is a space, and codes from 4 up select
 * glyph code minus 4. The constructor reads the glyph metrics and the character-to-code table, and
 * loadTextData or shareTextData fills the indexed string table that the index-based draw and
 * measure methods read. The String-based methods encode into one shared 50-byte scratch buffer, so
 * they are not reentrant and accept at most 49 characters.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    private Image fontImage;
    /**
     * Horizontal step after each glyph; this is the same array as glyphWidths when the data file
     * gives no separate advances.
     */
    private byte[] glyphAdvances;
    public byte spaceAdvance;
    /**
     * Added to a digit value 0-9 to get that digit's glyph code in writeNumber.
     */
    private byte digitCodeBase;
    /**
     * X position of each glyph inside fontImage; glyphYOffset is the top row shared by all glyphs.
     */
    private short[] glyphXOffsets;
    private byte glyphYOffset;
    private byte[] glyphWidths;
    public byte glyphHeight;
    /**
     * Indexed strings: textOffsets[i] is where string i starts in textData, and each string ends
     * at a 0 byte.
     */
    public byte[] textData;
    public short[] textOffsets;
    /**
     * Maps a character value to its encoded byte; characters missing from the charmap map to 0,
     * which ends a string.
     */
    public byte[] charToCode = new byte[255];
    private byte[] codeToChar = new byte[255];
    private byte[] scratch = new byte[50];

    private static final int[] powersOfTen = {1000000, 100000, 10000, 1000, 100, 10, 1};

    /**
     * Data file layout: glyph count, y offset, width count, height, advance count (0 means reuse
     * the widths), space advance, digit base, one padding byte, then a short x offset per glyph,
     * the widths and the advances. IO errors are logged and leave the remaining fields unset.
     */
    public BitmapFont(String imageName, String dataName, String charMapName) {
        try {
            fontImage = ImageCache.loadImage(imageName);
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream(dataName));

            byte glyphCount = input.readByte();
            glyphXOffsets = new short[glyphCount];
            glyphYOffset = input.readByte();
            glyphWidths = new byte[input.readByte()];
            glyphHeight = input.readByte();

            byte advanceCount;
            if ((advanceCount = input.readByte()) == 0) {
                glyphAdvances = glyphWidths;
            } else {
                glyphAdvances = new byte[advanceCount];
            }

            spaceAdvance = input.readByte();
            digitCodeBase = input.readByte();
            input.skipBytes(1);
            for (int i = 0; i < glyphXOffsets.length; i++) {
                glyphXOffsets[i] = input.readShort();
            }
            input.readFully(glyphWidths);
            if (advanceCount != 0) {
                input.readFully(glyphAdvances);
            }
            input.close();

            // Each byte of the charmap is a character; its code is its position plus 4.
            DataInputStream charmap = new DataInputStream(getClass().getResourceAsStream(charMapName));
            int charCode = 4;
            // Space and newline get the fixed codes 2 and 1 before the charmap codes are assigned.
            charToCode[32] = 2;
            codeToChar[2] = 32;
            codeToChar[1] = 10;
            int charValue;
            while ((charValue = charmap.read()) != -1) {
                charToCode[charValue] = (byte) charCode;
                codeToChar[charCode] = (byte) charValue;
                charCode++;
            }
            charmap.close();
        } catch (IOException e) {
            Log.printException(e);
        }
    }

    /**
     * Shares the arrays rather than copying them, so in-place edits such as those in
     * drawWrappedIndex show in both fonts.
     */
    public final void shareTextData(BitmapFont source) {
        textData = source.textData;
        textOffsets = source.textOffsets;
    }

    /**
     * Copies string index up to and including its 0 terminator, so a string of 3 glyphs gives a
     * 4-byte array.
     */
    public final byte[] getTextBytes(int index) {
        int length = 0;
        byte readByte;

        do {
            readByte = textData[textOffsets[index] + length++];
        } while (readByte != 0);

        byte[] result = new byte[length];
        System.arraycopy(textData, textOffsets[index], result, 0, length);
        return result;
    }

    /**
     * File layout: 4 skipped header bytes, the data length and offset count as shorts, the data
     * bytes, then one short offset per string. Read errors are silently ignored.
     */
    public final void loadTextData(String filePath) {
        try {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream(filePath));
            input.skipBytes(4);
            short dataLength = input.readShort();
            short offsetCount = input.readShort();
            textData = new byte[dataLength];
            input.readFully(textData);
            textOffsets = new short[offsetCount];
            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = input.readShort();
            }
            input.close();
        } catch (IOException e) {
        }
    }

    /**
     * Writes number as digit codes starting at offset, skipping leading zeros, then a 0
     * terminator, and returns the terminator's index so callers can append. Example: 305 skips the
     * four top places, writes 3, 0 and 5 each plus digitCodeBase, and returns offset+3. Magnitudes
     * of 10,000,000 or more are logged, and at most the minus sign is written.
     */
    public final int writeNumber(int number, byte[] output, int offset) {
        if (number < 0) {
            number = -number;
            output[offset++] = charToCode[45]; // Char '-' (45)
        }
        if (number >= powersOfTen[0] * 10) {
            Log.error("num too big");
            return offset;
        }
        boolean hasDigit = false;
        int position = offset;
        // Each digit is found by subtracting the place value repeatedly; hasDigit turns on at the
        // first nonzero place so later zeros are kept.
        for (int place = 0; place < powersOfTen.length; place++) {
            output[position] = 0;

            if (number >= powersOfTen[place]) {
                while (number >= powersOfTen[place]) {
                    output[position]++;
                    number -= powersOfTen[place];
                }
                hasDigit = true;
            } else if (place == powersOfTen.length - 1) {
                hasDigit = true;
            }
            if (hasDigit) {
                output[position] += digitCodeBase;
                position++;
            }
        }
        output[position] = 0;
        return position;
    }

    /**
     * Allocates length+1 bytes so the result ends with the 0 terminator; a character of value 255
     * or more throws because charToCode has 255 entries.
     */
    public final byte[] encode(String input) {
        byte[] output = new byte[input.length() + 1];
        int i;
        for (i = 0; i < input.length(); i++) {
            output[i] = charToCode[input.charAt(i)];
        }
        output[i] = 0;
        return output;
    }

    /**
     * Draws until a 0 or any other code below 4 except space, the end of the array, or x passing
     * the screen width.
     */
    public final void drawBytes(Graphics g, int x, int y, byte[] textData) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; x < JewelQuestCanvas.screenWidth && i < textData.length; i++) {
            int encodedChar;
            if ((encodedChar = textData[i]) >= 4) {
                encodedChar -= 4;
                // For each glyph, restores the caller's clip and narrows it to the glyph cell,
                // then draws the whole font image shifted so only that glyph shows; the final
                // setClip gives the caller back its clip.
                g.setClip(clipX, clipY, clipW, clipH);
                g.clipRect(x, y, glyphWidths[encodedChar], glyphHeight);
                g.drawImage(fontImage, x - glyphXOffsets[encodedChar], y - glyphYOffset, Graphics.TOP | Graphics.LEFT);
                x += glyphAdvances[encodedChar];
            } else {
                if (encodedChar != 2) {
                    break;
                }
                x += spaceAdvance;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final int measure(String text) {
        int i;
        for (i = 0; i < text.length(); i++) {
            scratch[i] = charToCode[text.charAt(i)];
        }
        scratch[i] = 0;
        return measureBytes(scratch);
    }

    /**
     * Centers by shifting left by half the measured width, so a 41-pixel text starts 20 pixels
     * left of centerX.
     */
    public final void drawCenteredText(Graphics g, int centerX, int y, String text) {
        int i;
        for (i = 0; i < text.length(); i++) {
            scratch[i] = charToCode[text.charAt(i)];
        }
        scratch[i] = 0;
        drawBytes(g, centerX - (measureBytes(scratch) >> 1), y, scratch);
    }

    /**
     * Measures string textIndex from its start and draws it centered the same way.
     */
    public final void drawCenteredIndex(Graphics g, int centerX, int y, int textIndex) {
        drawIndexed(g, centerX - (measureTextAt(textIndex, 0) >> 1), y, textIndex);
    }

    public final void drawCenteredBytes(Graphics g, int centerX, int y, byte[] textData) {
        drawBytes(g, centerX - (measureBytes(textData) >> 1), y, textData);
    }

    /**
     * Same glyph loop as drawBytes, but reads string textIndex straight from textData and stops at
     * its 0 terminator.
     */
    public final void drawIndexed(Graphics g, int x, int y, int textIndex) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int i = 0;
        int encodedChar;
        while (x < JewelQuestCanvas.screenWidth && (encodedChar = textData[textOffsets[textIndex] + i]) != 0) {
            if (encodedChar >= 4) {
                encodedChar -= 4;
                g.setClip(clipX, clipY, clipW, clipH);
                g.clipRect(x, y, glyphWidths[encodedChar], glyphHeight);
                g.drawImage(fontImage, x - glyphXOffsets[encodedChar], y - glyphYOffset, Graphics.TOP | Graphics.LEFT);
                x += glyphAdvances[encodedChar];
            } else {
                if (encodedChar != 2) {
                    break;
                }
                x += spaceAdvance;
            }
            i++;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws string textIndex starting langOffset bytes in, over at most maxLines lines. For string
     * 12, when bytes 21-25 hold the checked pattern, bytes 21, 23 and 25 are first overwritten in
     * textData with characters 0, 2 and 4 of JewelQuestdbi.version minus 35. Returns 0 when the
     * text was fully drawn, otherwise the resume offset counted from the string start, langOffset
     * included.
     */
    public final int drawWrappedIndex(Graphics g, int x, int y, int maxLines, int textIndex, int langOffset, boolean centered, int lineSpacing) {
        if (textIndex == 12 && textData[textOffsets[textIndex] + 21 + langOffset] == 50
                && textData[textOffsets[textIndex] + 22 + langOffset] == 11
                && textData[textOffsets[textIndex] + 23 + langOffset] == 50
                && textData[textOffsets[textIndex] + 24 + langOffset] == 11
                && textData[textOffsets[textIndex] + 25 + langOffset] == 50) {
            textData[textOffsets[textIndex] + 21 + langOffset] = (byte) (JewelQuestdbi.version.charAt(0) - 35);
            textData[textOffsets[textIndex] + 23 + langOffset] = (byte) (JewelQuestdbi.version.charAt(2) - 35);
            textData[textOffsets[textIndex] + 25 + langOffset] = (byte) (JewelQuestdbi.version.charAt(4) - 35);
        }
        int endPos = drawRun(g, x, y, maxLines, textData, textOffsets[textIndex] + langOffset, centered, lineSpacing);
        if (endPos == 0) {
            return 0;
        }
        return endPos - textOffsets[textIndex];
    }

    /**
     * Draws encoded text from startOffset, starting a new line on code 1 and stopping at 0 or
     * after maxLines line breaks; other codes below 4 are skipped. When centered, each line is
     * re-centered on x by its own width, since measureBytesFrom stops at the next line break.
     * Returns 0 if nothing remains to draw, else the index of the first undrawn byte.
     */
    public final int drawRun(Graphics g, int x, int y, int maxLines, byte[] textData, int startOffset, boolean centered, int lineSpacing) {
        int encodedChar = -1;
        int dataPos = startOffset;
        int posX = centered ? x - (measureBytesFrom(textData, startOffset) >> 1) : x;
        int posY = y;
        int line = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        while (line < maxLines && encodedChar != 0) {
            if ((encodedChar = textData[dataPos]) >= 4) {
                int charCode = encodedChar - 4;
                g.setClip(clipX, clipY, clipW, clipH);
                g.clipRect(posX, posY, glyphWidths[charCode], glyphHeight);
                g.drawImage(fontImage, posX - glyphXOffsets[charCode], posY - glyphYOffset, Graphics.TOP | Graphics.LEFT);
                posX += glyphAdvances[charCode];
            } else if (encodedChar == 2) {
                posX += spaceAdvance;
            } else if (encodedChar == 1) {
                line++;
                posY += lineSpacing;
                posX = centered ? x - (measureBytesFrom(textData, dataPos + 1) >> 1) : x;
            }
            dataPos++;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Example: maxLines 1 on A, B, line break, 0 stops after the break with dataPos on the 0,
        // so 0 is returned; on A, B, line break, C, D it returns the index of C.
        if (encodedChar == 0 || textData[dataPos] == 0) {
            return 0;
        }
        return dataPos;
    }

    public final int measureBytes(byte[] textData) {
        return measureBytesFrom(textData, 0);
    }

    /**
     * Sums advances up to the first code below 4 other than space, but counts the first glyph by
     * its width rather than its advance. Returns 0 when the first byte is a terminator or line
     * break, or when startIndex is at or past the end.
     */
    public final int measureBytesFrom(byte[] textData, int startIndex) {
        int totalWidth = 0;
        if (textData.length - startIndex > 0) {
            int firstChar;
            if ((firstChar = textData[startIndex]) >= 4) {
                totalWidth += glyphWidths[firstChar - 4];
            } else {
                if (firstChar != 2) {
                    return 0;
                }
                totalWidth += spaceAdvance;
            }
        }
        for (int i = startIndex + 1; i < textData.length; i++) {
            int encodedChar;
            if ((encodedChar = textData[i]) >= 4) {
                totalWidth += glyphAdvances[encodedChar - 4];
            } else {
                if (encodedChar != 2) {
                    return totalWidth;
                }
                totalWidth += spaceAdvance;
            }
        }
        return totalWidth;
    }

    /**
     * Unlike measureBytesFrom, every glyph here counts by its advance; it stops at the first code
     * below 4 other than space.
     */
    public final int measureTextAt(int textIndex, int offset) {
        int totalWidth = 0;
        while (true) {
            int encodedChar;
            if ((encodedChar = textData[textOffsets[textIndex] + offset]) >= 4) {
                totalWidth += glyphAdvances[encodedChar - 4];
            } else {
                if (encodedChar != 2) {
                    return totalWidth;
                }
                totalWidth += spaceAdvance;
            }
            offset++;
        }
    }

    public final int measureIndex(int textIndex) {
        return measureTextAt(textIndex, 0);
    }

    /**
     * Returns the index of the first 0 byte, which is the text length, or the array length when
     * there is none.
     */
    public final int terminatedLength(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                return i;
            }
        }
        return data.length;
    }
}
