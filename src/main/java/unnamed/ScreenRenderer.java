/*
 * Draws every screen of a stage-based tile game onto an Android Canvas, reading layout values,
 * counters and the current state from one shared GameView. drawScreen is the entry point: it
 * branches on the state value and paints layers back to front, from background and status header
 * through the progress row and board to the buttons and tutorial text, with the letterbox bars
 * last. The sprite fields are package-visible; the constructor only sizes their arrays, so every
 * slot a state reaches must be filled before drawing, and releaseSprites recycles them afterwards.
 * setNumber writes the shared digits and digitCount pair, which each number-drawing loop reads
 * straight after, so a second setNumber call must not come between them. Some draw steps also
 * change game state: drawGrid ends tile slides and drawPieces moves falling pieces and plays
 * sounds.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public final class ScreenRenderer
{
    /**
     * Source of all layout values (pixelScale, board offsets, tile sizes) and of the game state
     * each draw method reads; drawGrid and drawPieces also write back into it.
     */
    private GameView game;
    /**
     * Compared with "ja" to choose the larger text size, and to center each text line on its own
     * measured width instead of sharing the left edge of the longest line.
     */
    private String language;

    /**
     * Half-transparent black band drawn behind tutorial messages so the text stands out from the
     * board.
     */
    private Paint dimPaint;
    private Paint textPaint;
    /**
     * Text size in pixels with pixelScale already applied; it is also the first-baseline offset
     * and part of the line advance used by textBlockHeight.
     */
    private int textSize;
    /**
     * Shared by every bitmap draw and by the black fills. The practice list lowers its alpha and
     * the fills set its color to black, so drawSprite sets the alpha back to 255 before each
     * bitmap.
     */
    private Paint overlayPaint;
    /**
     * Single sprites stay null until assigned. drawSprite has no null check, so any sprite a
     * reached state draws must be set first.
     */
    BitmapHolder titleSprite;
    BitmapHolder headerSprite;
    BitmapHolder footerSprite;
    BitmapHolder headerAltSprite;
    BitmapHolder selectSprite;
    BitmapHolder bonusSprite;
    BitmapHolder centerSprite;
    BitmapHolder overlaySprite;

    /**
     * Indexed [item][0 normal, 1 selected]; the menu screen picks the column from selectedButton.
     */
    BitmapHolder[][] menuItemSprites;
    /**
     * Indexed [button][0 normal, 1 selected]; row 2 is the reset button on the practice list.
     */
    BitmapHolder[][] buttonSprites;
    /**
     * Stage-grid cells as used by state 20: 0 locked, 1 unlocked, 2 selected.
     */
    BitmapHolder[] cellSprites;
    /**
     * Five practice tiles, each [0 normal, 1 selected]; the practice list draws one per row, so
     * its length sets the row count.
     */
    BitmapHolder[][] tileSprites;
    /**
     * Index is the digit value. Single-digit counts such as bombCount, numNikosona and the stage
     * threshold also index it directly, so those must stay in 0..9.
     */
    BitmapHolder[] digitSprites;
    BitmapHolder[] smallDigitSprites;
    BitmapHolder[] mediumDigitSprites;
    BitmapHolder[] markSprites;
    BitmapHolder[] labelSprites;
    BitmapHolder[] tokenLabelSprites;
    BitmapHolder[] extraSprites;
    BitmapHolder[] playerSprites;
    BitmapHolder[] flagSprites;
    BitmapHolder[] indicatorSprites;
    BitmapHolder[] toggleSprites;
    BitmapHolder[] moveSprites;
    BitmapHolder[] endSprites;
    BitmapHolder[] resultSprites;
    BitmapHolder[] specialSprites;
    /**
     * Row is value minus 21 for board values above 20; column 0 for positive values and 1 for
     * negative ones.
     */
    BitmapHolder[][] bigEdgeSprites;
    /**
     * Rows are value minus 1. Board tiles use column 0 for positive and 1 for negative values;
     * falling pieces use column 1 when still, 2 and 3 moving right, 4 and 5 moving left.
     */
    BitmapHolder[][] pieceSprites;
    /**
     * Indexed by the image number drawBackground computes, so that number must stay in 0..9.
     */
    BitmapHolder[] backgroundSprites;

    /**
     * Count of significant digits from the last setNumber call; never below 1, so zero still draws
     * one "0".
     */
    private int digitCount;
    /**
     * Decimal digits of the last setNumber value, least significant first; only slots 0..5 are
     * written.
     */
    private int[] digits;

    public ScreenRenderer(GameView gameView, String langCode)
    {
        game = gameView;
        language = langCode;
        // compareTo returns 0 only for an equal string, and throws if langCode is null. At
        // pixelScale 1.5 the size is 45 for "ja" and 36 otherwise.
        if (language.compareTo("ja") == 0)
        {
            textSize = (int)(30. * game.pixelScale);
        }
        else
        {
            textSize = (int)(24. * game.pixelScale);
        }

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextSize(textSize);
        dimPaint = new Paint();
        dimPaint.setStyle(Paint.Style.FILL);
        // Alpha 127 of 255 lets roughly half of the board show through the message band.
        dimPaint.setARGB(127, 0, 0, 0);
        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setARGB(255, 255, 255, 255);
        // Ten slots although setNumber writes only six; slots 6..9 keep Java's default 0, so the
        // scan for the top digit passes over them.
        digits = new int[10];
        // Every element starts null; these sizes fix the index ranges the draw methods may use.
        menuItemSprites = new BitmapHolder[11][2];
        buttonSprites = new BitmapHolder[3][2];
        cellSprites = new BitmapHolder[3];
        tileSprites = new BitmapHolder[5][2];
        digitSprites = new BitmapHolder[10];
        smallDigitSprites = new BitmapHolder[10];
        mediumDigitSprites = new BitmapHolder[10];
        markSprites = new BitmapHolder[4];
        labelSprites = new BitmapHolder[4];
        tokenLabelSprites = new BitmapHolder[2];
        extraSprites = new BitmapHolder[3];
        playerSprites = new BitmapHolder[6];
        flagSprites = new BitmapHolder[2];
        indicatorSprites = new BitmapHolder[4];
        toggleSprites = new BitmapHolder[2];
        moveSprites = new BitmapHolder[11];
        endSprites = new BitmapHolder[2];
        resultSprites = new BitmapHolder[2];
        specialSprites = new BitmapHolder[2];
        bigEdgeSprites = new BitmapHolder[10][2];
        pieceSprites = new BitmapHolder[10][6];
        backgroundSprites = new BitmapHolder[10];
    }

    /**
     * Maps one board tile to its sprite by checking the bombed flag first, then special values,
     * then ranges by sign. Returns null for value 0 when not bombed, and callers skip null
     * results. Example: 23 gives bigEdgeSprites[2][0], -7 gives pieceSprites[6][1], -23 gives
     * bigEdgeSprites[2][1].
     */
    private BitmapHolder resolveSprite(Tile state)
    {
        int kind = state.value;
        BitmapHolder result = null;
        // A bombed tile ignores its type entirely. clearFrames must stay within 0..3, the size of
        // indicatorSprites.
        if (state.bombed)
        {
            result = indicatorSprites[game.clearFrames];
        }
        else if (kind == 4 || kind == 24)
        {
            result = pieceSprites[3][0];
        }
        else if (kind == -4 || kind == -24)
        {
            // A negative 4 or 24 shows its negative-column image only while refillPending is set,
            // and the positive image otherwise.
            if (game.refillPending)
            {
                result = pieceSprites[3][1];
            }
            else
            {
                result = pieceSprites[3][0];
            }
        }
        else if (kind == 5 || kind == 25)
        {
            // The right-hand tile of a 5/5 pair shows selectSprite whatever its sign.
            if (state.pairRight)
            {
                result = selectSprite;
            }
            else
            {
                result = pieceSprites[4][0];
            }
        }
        else if (kind == -5 || kind == -25)
        {
            if (state.pairRight)
            {
                result = selectSprite;
            }
            else
            {
                result = pieceSprites[4][1];
            }
        }
        else if (kind == 12)
        {
            result = specialSprites[0];
        }
        else if (kind == -12)
        {
            result = specialSprites[1];
        }
        else if (kind > 20)
        {
            // Covers 21..30 apart from 24 and 25, since bigEdgeSprites has 10 rows; for example 30
            // maps to row 9.
            result = bigEdgeSprites[kind - 20 - 1][0];
        }
        else if (kind > 0)
        {
            // Covers 1..10 apart from 4, 5 and 12 handled above; values 11 and 13..20 would fall
            // past the 10 rows of pieceSprites.
            result = pieceSprites[kind - 1][0];
        }
        else if (kind < -20)
        {
            result = bigEdgeSprites[-kind - 20 - 1][1];
        }
        else if (kind < 0)
        {
            result = pieceSprites[-kind - 1][1];
        }
        return result;
    }

    private void setNumber(int number)
    {
        // Each line keeps the low digits with % and drops the lower ones with /. Example 407:
        // digits[0]=7, digits[1]=0, digits[2]=4, and the rest 0. Values of 1,000,000 or more keep
        // only their low six digits. A negative value makes negative digits, which would fail as
        // sprite indexes, so callers pass non-negative numbers.
        digits[5] = number % 1000000 / 100000;
        digits[4] = number % 100000 / 10000;
        digits[3] = number % 10000 / 1000;
        digits[2] = number % 1000 / 100;
        digits[1] = number % 100 / 10;
        digits[0] = number % 10;
        // Scans from slot 9 down to 1 for the highest non-zero digit; for 407 it stops at slot 2
        // and digitCount becomes 3. If none is found, digitCount stays 1 so a single zero is
        // drawn.
        digitCount = 1;
        int i = digits.length - 1;
        while (i > 0)
        {
            if (digits[i] != 0)
            {
                digitCount = i + 1;
                break;
            }
            i = i - 1;
        }
    }
    /**
     * Draws tutorial message number index (1-based into tutorialTexts) above panelY on a dimmed
     * band. It fills placeholders per line and makes two passes over the lines: the first finds
     * the longest filled line to fix a shared left edge, and the second fills the lines again and
     * draws them.
     */
    private void drawMessage(Canvas canvas, int index, int thresh, int remain)
    {
        String[] msg = (String[]) game.tutorialTexts.elementAt(index - 1);
        int lineCount = msg.length;
        int textHeight = textBlockHeight(lineCount);
        // The band spans from textBlockHeight above panelY minus boardOffsetY down to panelY,
        // across the full width. With 3 lines at 30 pixels each and a zero offset it is 90 pixels
        // tall.
        canvas.drawRect(0, game.panelY - textHeight - game.boardOffsetY, game.getWidth(), game.panelY, dimPaint);
        Rect bounds = new Rect();
        int maxLen = 0;
        String longest = "";
        int idx = 0;
        while (idx < msg.length)
        {
            String line;
            // Replacement order matters: XXX is replaced before XX, and XX before X, otherwise a
            // shorter pattern would take part of a longer one. When numNikosona is 0 no name is
            // inserted, so an XXX stays and the next step's XX matches its first two letters.
            if (game.numNikosona > 0)
            {
                String defaultName = game.tutorialHint[game.numNikosona - 1];
                line = msg[idx].replaceFirst(new String("XXX"), defaultName);
            }
            else
            {
                line = msg[idx];
            }
            // replaceFirst treats its pattern as a regular expression; these letters have no
            // special meaning, so each call swaps only the first literal match.
            line = line.replaceFirst(new String("XX"), Integer.toString(remain));
            line = line.replaceFirst(new String("X"), Integer.toString(thresh));
            // English suffix for thresh: 1 "st", 2 "nd", 3 "rd", any other value "th", so 11 and
            // 21 both get "th".
            String ordinal = "th";
            if (thresh == 1)
            {
                ordinal = "st";
            }
            else if (thresh == 2)
            {
                ordinal = "nd";
            }
            else if (thresh == 3)
            {
                ordinal = "rd";
            }
            line = line.replaceFirst(new String("TH"), ordinal);
            // The longest line is chosen by character count, not by measured width; the shared
            // left edge comes from that line alone.
            if (line.length() > maxLen)
            {
                maxLen = line.length();
                longest = line;
            }
            idx = idx + 1;
        }
        textPaint.getTextBounds(longest, 0, longest.length(), bounds);
        int horizStart = (game.getWidth() - bounds.width()) / 2;
        // First baseline sits textSize below the top of the dimmed band, so the block ends where
        // the band ends.
        int lineY = game.panelY - textBlockHeight(msg.length) + textSize - game.boardOffsetY;
        idx = 0;
        while (idx < msg.length)
        {
            String line;
            if (game.numNikosona > 0)
            {
                String defaultName = game.tutorialHint[game.numNikosona - 1];
                line = msg[idx].replaceFirst(new String("XXX"), defaultName);
            }
            else
            {
                line = msg[idx];
            }
            line = line.replaceFirst(new String("XX"), Integer.toString(remain));
            line = line.replaceFirst(new String("X"), Integer.toString(thresh));
            String ordinal = "th";
            if (thresh == 1)
            {
                ordinal = "st";
            }
            else if (thresh == 2)
            {
                ordinal = "nd";
            }
            else if (thresh == 3)
            {
                ordinal = "rd";
            }
            line = line.replaceFirst(new String("TH"), ordinal);
            // For "ja" each line is measured and centered on its own, replacing the shared left
            // edge.
            if (language.compareTo("ja") == 0)
            {
                textPaint.getTextBounds(line, 0, line.length(), bounds);
                horizStart = (game.getWidth() - bounds.width()) / 2;
            }
            canvas.drawText(line, horizStart, lineY, textPaint);
            // Same advance per line as textBlockHeight, but 6*pixelScale is truncated on its own
            // here, so at a fractional scale the drawn lines can fall slightly short of the band's
            // bottom.
            lineY = lineY + (textSize + (int)((double)6 * game.pixelScale));
            idx = idx + 1;
        }
    }

    /**
     * drawBitmap applies the paint's alpha, so it is reset to 255 here; otherwise a dimmed alpha
     * left by the practice list would carry over to later sprites.
     */
    private void drawSprite(Canvas canvas, BitmapHolder holder, int x, int y)
    {
        overlayPaint.setAlpha(255);
        canvas.drawBitmap(holder.getBitmap(), x, y, overlayPaint);
    }

    /**
     * Height of a block of lines, with each line taking textSize plus 6*pixelScale. At scale 1
     * with textSize 24, 3 lines give 90. At scale 1.25, textSize is 30 and 3 lines give
     * (int)(3*37.5) = 112.
     */
    private int textBlockHeight(int lines)
    {
        return (int)(lines * ((double)textSize + (double)6 * game.pixelScale));
    }

    private void drawScoreBoard(Canvas canvas)
    {
        // Draws three right-aligned numbers. The ones digit sits at the column offset, and each
        // further digit goes one cell to its left. score and bonusScore use 15-pixel digits; their
        // sum uses 24-pixel small digits.
        int baseX = (game.getWidth() - labelSprites[3].getBitmapWidth()) / 2;
        // baseY adds no boardOffsetY, unlike the header and status drawing, so this panel is
        // placed from the top of the view.
        int baseY = (int)((double)120 * game.pixelScale);
        drawSprite(canvas, labelSprites[3], baseX, baseY);
        int cellW = (int)((double)15 * game.pixelScale);
        int colOffset = (int)((double)252 * game.pixelScale);
        int rowOffset = (int)((double)126 * game.pixelScale);
        int drawX = baseX + colOffset;
        int drawY = baseY + rowOffset;
        setNumber(game.score);
        int digit = 0;
        while (digit < digitCount)
        {
            drawSprite(canvas, digitSprites[digits[digit]], drawX, drawY);
            drawX = drawX - cellW;
            digit = digit + 1;
        }
        colOffset = (int)((double)252 * game.pixelScale);
        rowOffset = (int)((double)153 * game.pixelScale);
        drawX = baseX + colOffset;
        drawY = baseY + rowOffset;
        setNumber(game.bonusScore);
        digit = 0;
        while (digit < digitCount)
        {
            drawSprite(canvas, digitSprites[digits[digit]], drawX, drawY);
            drawX = drawX - cellW;
            digit = digit + 1;
        }
        // After the bonus loop drawX sits one cell left of the bonus's top digit, and the mark
        // goes 21 more pixels left. Bonus 45 at scale 1: ones at baseX+252, tens at +237, loop
        // ends at +222, mark at +201.
        colOffset = (int)((double)21 * game.pixelScale);
        drawX = drawX - colOffset;
        drawSprite(canvas, markSprites[0], drawX, drawY);
        cellW = (int)((double)24 * game.pixelScale);
        colOffset = (int)((double)225 * game.pixelScale);
        rowOffset = (int)((double)213 * game.pixelScale);
        drawX = baseX + colOffset;
        drawY = baseY + rowOffset;
        setNumber(game.bonusScore + game.score);
        digit = 0;
        while (digit < digitCount)
        {
            drawSprite(canvas, smallDigitSprites[digits[digit]], drawX, drawY);
            drawX = drawX - cellW;
            digit = digit + 1;
        }
        // The score board shares its buttons with the result screen, and those buttons are drawn
        // on top of the panel.
        drawButtons(canvas);
    }

    /**
     * Fills the bands above and below the board area, each boardOffsetY tall, with opaque black.
     * Callers run it last so these bands hide anything drawn into them.
     */
    private void drawLetterbox(Canvas canvas)
    {
        overlayPaint.setARGB(255, 0, 0, 0);
        int top = 0;
        int bottom = game.boardOffsetY;
        canvas.drawRect(0, top, game.getWidth(), bottom, overlayPaint);
        top = game.getHeight() - game.boardOffsetY;
        bottom = game.getHeight();
        canvas.drawRect(0, top, game.getWidth(), bottom, overlayPaint);
    }

    /**
     * Clears the whole view to black, then picks a background image number from the game state,
     * asks the game to load that image, and draws it 90 pixels (scaled) below the board's top
     * offset.
     */
    private void drawBackground(Canvas canvas)
    {
        overlayPaint.setARGB(255, 0, 0, 0);
        canvas.drawRect(0, 0, game.getWidth(), game.getHeight(), overlayPaint);
        int bgY = (int)((double)90 * game.pixelScale + (double)game.boardOffsetY);
        int imageIndex;
        // While pieces fall or a refill is pending the number follows nikochanCount, one higher
        // during a refill and two lower once nikochanCount passes 4. Example: nikochanCount 5 with
        // refillPending gives 5+1-2=4; nikochanCount 3 with only fallingLock gives 3.
        if (game.fallingLock || game.refillPending)
        {
            imageIndex = game.nikochanCount;
            if (game.refillPending)
            {
                imageIndex = imageIndex + 1;
            }
            if (game.nikochanCount > 4)
            {
                imageIndex = imageIndex - 2;
            }
        }
        else if (game.stateNow.getValue() == 44 || game.stateNow.getValue() == 43 || game.awaitingBombTarget)
        {
            imageIndex = 1;
        }
        else if (game.stateNow.getValue() == 26 || game.stateNow.getValue() == 27)
        {
            // In states 26 and 27 the image is the stage threshold plus one, so a threshold of 6
            // selects image 7.
            imageIndex = game.stageThresholds[game.stage] + 1;
        }
        else
        {
            imageIndex = 0;
        }
        // The image is loaded before the null check below, so a load that leaves the slot empty is
        // logged and skipped instead of failing in drawSprite.
        game.loadStageImage(imageIndex);
        if (backgroundSprites[imageIndex] == null)
        {
            Log.e("Sarunpa1", "gameBgImg is null n=" + imageIndex);
        }
        else
        {
            drawSprite(canvas, backgroundSprites[imageIndex], game.boardOffsetX, bgY);
        }
    }

    /**
     * Draws the header strip and footer. Mode 1 shows only the alternate header and the footer;
     * other modes also draw the stage number, lives, three bomb slots and the running score on the
     * header.
     */
    private void drawStatus(Canvas canvas)
    {
        if (game.mode == 1)
        {
            int dstX = game.boardOffsetX;
            int dstY = game.boardOffsetY;
            drawSprite(canvas, headerAltSprite, dstX, dstY);
            dstX = game.boardOffsetX;
            dstY = (int)((double)510 * game.pixelScale + (double)game.boardOffsetY);
            drawSprite(canvas, footerSprite, dstX, dstY);
            return;
        }
        int dstX = game.boardOffsetX;
        int dstY = game.boardOffsetY;
        drawSprite(canvas, titleSprite, dstX, dstY);
        dstX = game.boardOffsetX;
        dstY = (int)((double)510 * game.pixelScale + (double)game.boardOffsetY);
        drawSprite(canvas, footerSprite, dstX, dstY);
        // Two-digit fields are zero-padded and drawn digits[1] then digits[0], left to right.
        // Stage index 2 shows "03", and 100 lives or more show only the last two digits.
        setNumber(game.stage + 1);
        int cellW = (int)((double)24 * game.pixelScale);
        dstX = (int)((double)21 * game.pixelScale + (double)game.boardOffsetX);
        dstY = (int)((double)12 * game.pixelScale + (double)game.boardOffsetY);
        int i = 1;
        while (i >= 0)
        {
            drawSprite(canvas, smallDigitSprites[digits[i]], dstX, dstY);
            dstX = dstX + cellW;
            i = i - 1;
        }
        setNumber(game.shownLives);
        dstX = (int)((double)144 * game.pixelScale + (double)game.boardOffsetX);
        dstY = (int)((double)21 * game.pixelScale + (double)game.boardOffsetY);
        i = 1;
        while (i >= 0)
        {
            drawSprite(canvas, smallDigitSprites[digits[i]], dstX, dstY);
            dstX = dstX + cellW;
            i = i - 1;
        }
        // Bomb slots run right to left from x 273 in 30-pixel steps, and slot i is filled while i
        // is below bombCount. With bombCount 2 the slots at 273 and 243 are filled and the one at
        // 213 is empty.
        cellW = (int)((double)30 * game.pixelScale);
        dstX = (int)((double)273 * game.pixelScale + (double)game.boardOffsetX);
        dstY = (int)((double)28 * game.pixelScale + (double)game.boardOffsetY);
        i = 0;
        while (i < 3)
        {
            if (i < game.bombCount)
            {
                drawSprite(canvas, toggleSprites[1], dstX, dstY);
            }
            else
            {
                drawSprite(canvas, toggleSprites[0], dstX, dstY);
            }
            dstX = dstX - cellW;
            i = i + 1;
        }
        // The score is right-aligned, with its ones digit at x 435.
        setNumber(game.scoreTmp);
        cellW = (int)((double)24 * game.pixelScale);
        dstX = (int)((double)435 * game.pixelScale + (double)game.boardOffsetX);
        dstY = (int)((double)12 * game.pixelScale + (double)game.boardOffsetY);
        i = 0;
        while (i < digitCount)
        {
            drawSprite(canvas, smallDigitSprites[digits[i]], dstX, dstY);
            dstX = dstX - cellW;
            i = i + 1;
        }
    }

    /**
     * Shows the lives gained this move, plus item score times chain count with its product. Mode 1
     * shows none of these. Each figure is placed relative to the board offsets.
     */
    private void drawCounters(Canvas canvas)
    {
        if (game.mode == 1)
        {
            return;
        }
        int diff = game.shownLives - game.livesAtMoveStart;
        // The lives gained since the move began are shown only when positive, which also keeps the value
        // non-negative for setNumber.
        if (diff > 0)
        {
            int originX = (int)((double)93 * game.pixelScale) + game.boardOffsetX;
            int originY = (int)((double)33 * game.pixelScale) + game.boardOffsetY;
            // Draw diff indicator icon.
            drawSprite(canvas, tokenLabelSprites[0], originX, originY);
            originX = (int)((double)99 * game.pixelScale) + game.boardOffsetX;
            originY = (int)((double)45 * game.pixelScale) + game.boardOffsetY;
            drawSprite(canvas, markSprites[0], originX, originY);
            setNumber(diff);
            originX = (int)((double)117 * game.pixelScale) + game.boardOffsetX;
            int i = 0;
            // Unlike the right-aligned figures below, this number is written left to right from x
            // 117, most significant digit first. Diff 12: "1" at 117 and "2" at 132 at scale 1.
            while (i < digitCount)
            {
                drawSprite(canvas, digitSprites[digits[digitCount - 1 - i]], originX, originY);
                originX = originX + (int)((double)15 * game.pixelScale);
                i = i + 1;
            }
        }
        int originX = (int)((double)201 * game.pixelScale) + game.boardOffsetX;
        int originY = game.boardOffsetY;
        drawSprite(canvas, tokenLabelSprites[1], originX, originY);
        // itemScoreTmp ends with its ones digit at x 240 and chainCount at x 291, both on the same
        // row and right-aligned by stepping 15 pixels left per digit.
        setNumber(game.itemScoreTmp);
        originX = (int)((double)240 * game.pixelScale) + game.boardOffsetX;
        originY = game.boardOffsetY + (int)((double)21 * game.pixelScale);
        int i = 0;
        while (i < digitCount)
        {
            drawSprite(canvas, digitSprites[digits[i]], originX, originY);
            originX = originX - (int)((double)15 * game.pixelScale);
            i = i + 1;
        }
        setNumber(game.chainCount);
        originX = (int)((double)291 * game.pixelScale) + game.boardOffsetX;
        i = 0;
        while (i < digitCount)
        {
            drawSprite(canvas, digitSprites[digits[i]], originX, originY);
            originX = originX - (int)((double)15 * game.pixelScale);
            i = i + 1;
        }
        // The product goes one row lower with its ones digit at x 309. Item score 30 with chain 4
        // draws "120"; the product goes through setNumber, so it must stay below one million to
        // show in full.
        setNumber(game.itemScoreTmp * game.chainCount);
        originX = (int)((double)309 * game.pixelScale) + game.boardOffsetX;
        originY = (int)((double)45 * game.pixelScale) + game.boardOffsetY;
        i = 0;
        while (i < digitCount)
        {
            drawSprite(canvas, digitSprites[digits[i]], originX, originY);
            originX = originX - (int)((double)15 * game.pixelScale);
            i = i + 1;
        }
    }

    /**
     * Draws the progress row for mode 0 only: a "count / threshold" heading followed by one cell
     * per required step and an end cap, all centered as one strip.
     */
    private void drawProgressRow(Canvas canvas)
    {
        if (game.mode != 0)
        {
            byte[] altThresholds = game.unusedWeights;
            return;
        }
        byte[] thresholds = game.stageThresholds;
        int cellW = (int)((double)45 * game.pixelScale);
        int totalW = 0;
        int i = 0;
        while (i < thresholds[game.stage])
        {
            totalW = totalW + cellW;
            i = i + 1;
        }
        // Strip width is 45 pixels per cell plus 57+63 for the heading and end cap. Threshold 4 at
        // scale 1 gives 180+120=300, so a 480-pixel view starts the strip at 90.
        totalW = (int)((double)57 * game.pixelScale + (double)63 * game.pixelScale) + totalW;
        int startX = (game.getWidth() - totalW) / 2;
        int drawY = (int)((double)81 * game.pixelScale) + game.boardOffsetY;
        // numNikosona and the threshold are drawn as single digits, so both must stay in 0..9.
        drawSprite(canvas, digitSprites[game.numNikosona], startX, drawY);
        int drawX = startX + (int)((double)18 * game.pixelScale);
        drawSprite(canvas, markSprites[3], drawX, drawY);
        drawX = drawX + (int)((double)21 * game.pixelScale);
        drawSprite(canvas, digitSprites[thresholds[game.stage]], drawX, drawY);
        drawX = drawX + (int)((double)18 * game.pixelScale);
        drawY = game.boardOffsetY + (int)((double)69 * game.pixelScale);
        // The highlight overlay marks the last filled cell while fallingLock is set. When
        // refillPending is set the highlight equals numNikosona, which the filled-cell branch
        // never reaches, so no cell gets the overlay then.
        int highlight = -1;
        if (game.refillPending)
        {
            highlight = game.numNikosona;
        }
        else if (game.fallingLock)
        {
            highlight = game.numNikosona - 1;
        }
        i = 0;
        while (i < thresholds[game.stage])
        {
            // The current cell shows moveSprites[2] while a fall or refill is running and
            // moveSprites[0] otherwise; cells after it always show moveSprites[2].
            if (i == game.numNikosona)
            {
                if (game.refillPending || game.fallingLock)
                {
                    drawSprite(canvas, moveSprites[2], drawX, drawY);
                }
                else
                {
                    drawSprite(canvas, moveSprites[0], drawX, drawY);
                }
            }
            else if (i < game.numNikosona)
            {
                // Filled cell i uses moveSprites[i+3]; with 11 entries this allows at most 8
                // filled cells (i up to 7).
                drawSprite(canvas, moveSprites[i + 3], drawX, drawY);
                if (i == highlight)
                {
                    drawSprite(canvas, moveSprites[1], drawX, drawY);
                }
            }
            else
            {
                drawSprite(canvas, moveSprites[2], drawX, drawY);
            }
            drawX = drawX + cellW;
            i = i + 1;
        }
        // After the loop drawX is just past the last cell, where the end cap goes; states 27 and
        // 28 use the second cap image.
        if (game.stateNow.getValue() == 27 || game.stateNow.getValue() == 28)
        {
            drawSprite(canvas, endSprites[1], drawX, drawY);
        }
        else
        {
            drawSprite(canvas, endSprites[0], drawX, drawY);
        }
    }

    /**
     * Draws the 8-column by 7-row board, skipping hidden and empty tiles. An active tile is drawn
     * at its depth row instead of its own row and marks its column in lineClear. States 40 and 42
     * add a vertical offset to animate tiles. In state 42 this method also ends the slide by
     * clearing flags on the game's tiles.
     */
    private void drawGrid(Canvas canvas)
    {
        int col = 0;
        while (col < 8)
        {
            int rowIdx = 0;
            int yOffset = 0;
            while (rowIdx < 7)
            {
                if (game.tiles[rowIdx][col].hidden || game.tiles[rowIdx][col].value == 0)
                {
                    rowIdx = rowIdx + 1;
                }
                else
                {
                    int targetRow;
                    if (game.tiles[rowIdx][col].active)
                    {
                        targetRow = game.tiles[rowIdx][col].depth;
                        game.lineClear[col] = true;
                    }
                    else
                    {
                        targetRow = rowIdx;
                    }
                    BitmapHolder sprite = resolveSprite(game.tiles[rowIdx][col]);
                    // In state 40 a tile above the bottom row shifts down by dropStep*stepHeight
                    // when any cell from the bottom up to this row in its column is empty. The
                    // bottom row never shifts.
                    if (game.stateNow.getValue() == 40)
                    {
                        if (rowIdx != 6)
                        {
                            int floorRow = 6;
                            boolean emptyBelow = false;
                            // The scan includes the tile's own row, but that tile is non-empty
                            // here, so only the rows below it can set emptyBelow.
                            while (floorRow >= rowIdx)
                            {
                                if (game.tiles[floorRow][col].value == 0)
                                {
                                    emptyBelow = true;
                                    break;
                                }
                                floorRow = floorRow - 1;
                            }
                            if (emptyBelow)
                            {
                                // This offset is in unscaled stepHeight units, unlike state 42
                                // below, which multiplies by pixelScale.
                                yOffset = game.dropStep * game.stepHeight;
                            }
                            else
                            {
                                yOffset = 0;
                            }
                        }
                        else
                        {
                            yOffset = 0;
                        }
                    }
                    else if (game.stateNow.getValue() == 42)
                    {
                        if (game.tiles[rowIdx][col].active)
                        {
                            yOffset = (int)((double)(game.phaseCounter * game.stepHeight) * game.pixelScale);
                            // Example: tileHeight 60, depth 2, own row 5, stepHeight 10, scale 1.
                            // At phaseCounter 18 the tile is at 120+180=300, which is 5*60, so the
                            // slide ends and the tile is drawn at row 5.
                            if (game.tileHeight * targetRow + yOffset >= game.tileHeight * rowIdx)
                            {
                                // Clears active on this tile and every tile above it in the
                                // column, and drops the column's lineClear flag, so later frames
                                // draw them all in place.
                                int clearRow = rowIdx;
                                while (clearRow >= 0)
                                {
                                    game.tiles[clearRow][col].active = false;
                                    clearRow = clearRow - 1;
                                }
                                game.lineClear[col] = false;
                                yOffset = 0;
                                targetRow = rowIdx;
                            }
                        }
                        else
                        {
                            yOffset = 0;
                        }
                    }
                    int drawX = game.tileWidth * col + game.boardLeft;
                    int drawY = targetRow * game.tileHeight + yOffset + game.boardTop;
                    if (sprite != null)
                    {
                        drawSprite(canvas, sprite, drawX, drawY);
                    }
                    rowIdx = rowIdx + 1;
                }
            }
            col = col + 1;
        }
    }

    /**
     * Draws the unsettled pieces in the 7 row lists and advances each one: it moves posX by
     * cellInset in its direction, sets drawn, counts a frame, and may play a sound. Each call
     * therefore moves the animation one step.
     */
    private void drawPieces(Canvas canvas)
    {
        FallingPiece prev = null;
        int col = 0;
        while (col < 7)
        {
            int idx = 0;
            while (idx < game.rowLists[col].size())
            {
                FallingPiece item = (FallingPiece) game.rowLists[col].elementAt(idx);
                if (item.settled)
                {
                    idx = idx + 1;
                    continue;
                }
                // prev carries across lists. Within a list, drawing stops at the first unsettled
                // piece whose kind differs from the last one drawn, and a list whose first
                // unsettled piece differs draws nothing.
                if (prev != null && prev.kind != item.kind)
                {
                    break;
                }
                BitmapHolder sprite;
                // While waitFrames is 0 pieces show their still image. Otherwise the frame's
                // parity alternates between two images per direction, 4 and 5 for leftward, 2 and
                // 3 for rightward.
                if (game.waitFrames == 0)
                {
                    sprite = pieceSprites[item.kind - 1][1];
                }
                else if (item.dir < 0)
                {
                    if ((item.frame & 1) == 0)
                    {
                        sprite = pieceSprites[item.kind - 1][4];
                    }
                    else
                    {
                        sprite = pieceSprites[item.kind - 1][5];
                    }
                }
                else
                {
                    if ((item.frame & 1) == 0)
                    {
                        sprite = pieceSprites[item.kind - 1][2];
                    }
                    else
                    {
                        sprite = pieceSprites[item.kind - 1][3];
                    }
                }
                drawSprite(canvas, sprite, item.posX, item.posY);
                if (item.dir < 0)
                {
                    item.posX = item.posX - game.cellInset;
                }
                else
                {
                    item.posX = item.posX + game.cellInset;
                }
                item.drawn = true;
                // The sound plays on frames that are multiples of columnCount, frame 0 included,
                // so columnCount must be non-zero. Kind 4 pieces never play it.
                if (item.frame % game.columnCount == 0 && item.kind != 4)
                {
                    game.playSound(4);
                }
                item.frame = item.frame + 1;
                prev = item;
                idx = idx + 1;
            }
            col = col + 1;
        }
    }

    /**
     * Draws bonusSprite for each effect younger than 6, rising 2 pixels (scaled) per age step from
     * posY. At age 3 and scale 1.5 it sits 9 pixels up. age is only read here, never advanced.
     */
    private void drawFloatingMarkers(Canvas canvas)
    {
        int count = game.effectList.size();
        int i = 0;
        while (i < count)
        {
            FallingPiece item = (FallingPiece) game.effectList.elementAt(i);
            if (item.age < 6)
            {
                int head = item.startX;
                int tail = (int)(item.posY - item.age * game.pixelScale * 2.0);
                drawSprite(canvas, bonusSprite, head, tail);
            }
            i = i + 1;
        }
    }

    /**
     * Draws full board rows from the top down, one row for each step from 6 down to endFrames:
     * endFrames 4 draws rows 0..2, 0 draws all 7, and 7 or more draws none.
     */
    private void drawBoardRows(Canvas canvas)
    {
        int row = 6;
        int drawRow = 0;
        while (row >= game.endFrames)
        {
            int col = 0;
            while (col < 8)
            {
                BitmapHolder sprite = resolveSprite(game.tiles[drawRow][col]);
                int drawX = game.tileWidth * col + game.boardLeft;
                int drawY = game.tileHeight * drawRow + game.boardTop;
                if (sprite != null)
                {
                    drawSprite(canvas, sprite, drawX, drawY);
                }
                col = col + 1;
            }
            row = row - 1;
            drawRow = drawRow + 1;
        }
    }

    /**
     * Result panel: a centered label 168 pixels down, the score right-aligned with its ones digit
     * 225 pixels right of the label's left edge, and the shared buttons on top.
     */
    private void drawResultScreen(Canvas canvas)
    {
        int cenX = (game.getWidth() - labelSprites[2].getBitmapWidth()) / 2;
        int drawY = (int)((double)168 * game.pixelScale);
        drawSprite(canvas, labelSprites[2], cenX, drawY);
        int cellW = (int)((double)24 * game.pixelScale);
        int offsetX = (int)((double)225 * game.pixelScale);
        int offsetY = (int)((double)165 * game.pixelScale);
        int drawX = cenX + offsetX;
        drawY = drawY + offsetY;
        setNumber(game.score);
        int i = 0;
        while (i < digitCount)
        {
            drawSprite(canvas, smallDigitSprites[digits[i]], drawX, drawY);
            drawX = drawX - cellW;
            i = i + 1;
        }
        drawButtons(canvas);
    }

    /**
     * One button per stageButtonX entry, with the selectedMenu one in its selected image.
     * buttonSprites has 3 rows, so there can be at most 3 entries. y adds boardOffsetY but x does
     * not.
     */
    private void drawButtons(Canvas canvas)
    {
        int idx = 0;
        while (idx < game.stageButtonX.length)
        {
            int state = 0;
            if (game.selectedMenu == idx)
            {
                state = 1;
            }
            int drawX = game.stageButtonX[idx];
            int drawY = game.stageButtonY[idx] + game.boardOffsetY;
            drawSprite(canvas, buttonSprites[idx][state], drawX, drawY);
            idx = idx + 1;
        }
    }

    /**
     * Draws the main-action button, or the flag button in states 43, 44 and 53, at its layout
     * position. The frame follows the state: during rotation, whether the cursor cell is placeable
     * in state 36, whether it is a bomb target in state 44, and frame 3 in every other state.
     */
    private void drawCursor(Canvas canvas)
    {
        ButtonGroup btn = null;
        if (game.stateNow.getValue() == 44 || game.stateNow.getValue() == 43 || game.stateNow.getValue() == 53)
        {
            btn = game.controlPanel.getFlagButton();
        }
        else
        {
            btn = game.controlPanel.getMainButton();
        }
        BitmapHolder cursorSprite = null;
        if (game.stateNow.getValue() == 37)
        {
            cursorSprite = btn.getFrame(1);
        }
        else if (game.stateNow.getValue() == 36)
        {
            if (game.canPlace(game.cursor.getLeft(), game.cursor.getTop()))
            {
                cursorSprite = btn.getCurrentFrame();
            }
            else
            {
                cursorSprite = btn.getFrame(2);
            }
        }
        else if (game.stateNow.getValue() == 44)
        {
            if (game.isBombTarget(game.cursor.left, game.cursor.top))
            {
                cursorSprite = btn.getFrame(0);
            }
            else
            {
                cursorSprite = btn.getFrame(1);
            }
        }
        else
        {
            cursorSprite = btn.getFrame(3);
        }
        if (cursorSprite != null)
        {
            Bounds area = btn.getLayout();
            int leftPos = area.getLeft();
            int topPos = area.getTop();
            drawSprite(canvas, cursorSprite, leftPos, topPos);
        }
    }

    /**
     * The menu button takes its current frame in the listed states and frame 2 in every other
     * state, such as the animation states 37 to 42.
     */
    private void drawOverlayIcon(Canvas canvas)
    {
        ButtonGroup btn = game.controlPanel.getMenuButton();
        BitmapHolder sprite = null;
        if (game.stateNow.getValue() == 20 || game.stateNow.getValue() == 36 || game.stateNow.getValue() == 24 || game.stateNow.getValue() == 26 || game.stateNow.getValue() == 27 || game.stateNow.getValue() == 28 || game.stateNow.getValue() == 51 || game.stateNow.getValue() == 52 || game.stateNow.getValue() == 44 || game.stateNow.getValue() == 53)
        {
            sprite = btn.getCurrentFrame();
        }
        else
        {
            sprite = btn.getFrame(2);
        }
        if (sprite != null)
        {
            Bounds area = btn.getLayout();
            int leftPos = area.getLeft();
            int topPos = area.getTop();
            drawSprite(canvas, sprite, leftPos, topPos);
        }
    }

    /**
     * Draws the bomb button, or its flag variant in state 44. Its current frame and a count badge
     * appear only in states 36, 44 and 53 while bombs remain; otherwise frame 2 is shown without a
     * badge.
     */
    private void drawPlayerToken(Canvas canvas)
    {
        ButtonGroup btn = null;
        if (game.stateNow.getValue() == 44)
        {
            btn = game.controlPanel.getFlagBombButton();
        }
        else
        {
            btn = game.controlPanel.getBombButton();
        }
        BitmapHolder sprite = null;
        boolean active = false;
        if (game.stateNow.getValue() == 36 || game.stateNow.getValue() == 44 || game.stateNow.getValue() == 53)
        {
            if (game.bombCount > 0)
            {
                active = true;
                sprite = btn.getCurrentFrame();
            }
            else
            {
                sprite = btn.getFrame(2);
            }
        }
        else
        {
            sprite = btn.getFrame(2);
        }
        if (sprite != null)
        {
            Bounds area = btn.getLayout();
            int leftPos = area.getLeft();
            int topPos = area.getTop();
            drawSprite(canvas, sprite, leftPos, topPos);
            // Badge = bomb count when active
            if (game.bombCount > 0 && active)
            {
                // The badge is centered with the size of digitSprites[0], and bombCount indexes
                // digitSprites directly, so it must stay in 1..9 here.
                int badgeDx = (sprite.getBitmapWidth() - digitSprites[0].getBitmapWidth()) / 2;
                int badgeDy = (sprite.getBitmapHeight() - digitSprites[0].getBitmapHeight()) / 2;
                leftPos = leftPos + badgeDx;
                topPos = topPos + badgeDy;
                drawSprite(canvas, digitSprites[game.bombCount], leftPos, topPos);
            }
        }
    }

    /**
     * Draws the stage's intro lines from the top of the board area without a dimmed band. Lines
     * share the left edge of the longest line, except for "ja", which centers each line.
     */
    private void drawTitleText(Canvas canvas)
    {
        String[] lines = (String[]) game.introTexts.elementAt(game.stage);
        int baseline = game.boardOffsetY + textSize;
        Rect bounds = new Rect();
        int maxLen = 0;
        int maxIdx = 0;
        int n = 0;
        while (n < lines.length)
        {
            if (maxLen < lines[n].length())
            {
                maxLen = lines[n].length();
                maxIdx = n;
            }
            n = n + 1;
        }
        textPaint.getTextBounds(lines[maxIdx], 0, lines[maxIdx].length(), bounds);
        int xPos = (game.getWidth() - bounds.width()) / 2;
        n = 0;
        while (n < lines.length)
        {
            String visible = lines[n];
            if (language.compareTo("ja") == 0)
            {
                textPaint.getTextBounds(visible, 0, visible.length(), bounds);
                xPos = (game.getWidth() - bounds.width()) / 2;
            }
            canvas.drawText(visible, xPos, baseline, textPaint);
            baseline = baseline + (textSize + (int)((double)6 * game.pixelScale));
            n = n + 1;
        }
    }

    /**
     * Mode 0 shows tutorial text only when the tutorial setting is on. Mode 1 first draws the
     * stage intro, then any message chosen by uiMode.
     */
    private void drawIndicator(Canvas canvas)
    {
        if (game.mode == 0 && !game.settings.isTutorial())
        {
            return;
        }
        if (game.mode == 1)
        {
            drawTitleText(canvas);
        }
        // uiMode is used as the 1-based message number, with placeholder values by mode. Example
        // for mode 5 with threshold 6 and numNikosona 2: "X" becomes 2, "XX" becomes 4, "TH"
        // becomes "nd". Mode 4 and unlisted modes fall through to the state-36 check.
        if (game.uiMode == 1)
        {
            drawMessage(canvas, game.uiMode, 0, 0);
        }
        else if (game.uiMode == 2)
        {
            drawMessage(canvas, game.uiMode, game.stageThresholds[game.stage], game.stage + 1);
        }
        else if (game.uiMode == 3)
        {
            drawMessage(canvas, game.uiMode, game.stageThresholds[game.stage], 0);
        }
        else if (game.uiMode == 5)
        {
            drawMessage(canvas, game.uiMode, game.numNikosona, game.stageThresholds[game.stage] - game.numNikosona);
        }
        else if (game.uiMode == 6)
        {
            drawMessage(canvas, game.uiMode, game.bombCount, 0);
        }
        else if (game.uiMode == 7)
        {
            drawMessage(canvas, game.uiMode, 0, 0);
        }
        else if (game.uiMode == 8)
        {
            drawMessage(canvas, game.uiMode, game.stageThresholds[game.stage], 0);
        }
        else if (game.uiMode == 9)
        {
            drawMessage(canvas, game.uiMode, 0, 0);
        }
        else if (game.uiMode == 10)
        {
            drawMessage(canvas, game.uiMode, 0, 0);
        }
        else if (game.stateNow.getValue() == 36 && !game.canPlaceCursor())
        {
            drawMessage(canvas, 4, 0, 0);
        }
    }

    /**
     * Recycles every non-null sprite in the single fields and all arrays. The references are left
     * in place, so the fields and arrays still point at the recycled holders. The logo bitmap and
     * wait animation, both read from the game, are not touched.
     */
    public final void releaseSprites()
    {
        if (titleSprite != null)
        {
            titleSprite.recycle();
        }
        if (headerSprite != null)
        {
            headerSprite.recycle();
        }
        if (footerSprite != null)
        {
            footerSprite.recycle();
        }
        if (headerAltSprite != null)
        {
            headerAltSprite.recycle();
        }
        if (selectSprite != null)
        {
            selectSprite.recycle();
        }
        if (bonusSprite != null)
        {
            bonusSprite.recycle();
        }
        if (centerSprite != null)
        {
            centerSprite.recycle();
        }
        if (overlaySprite != null)
        {
            overlaySprite.recycle();
        }
        int i = 0;
        while (i < menuItemSprites.length)
        {
            int j = 0;
            while (j < menuItemSprites[i].length)
            {
                if (menuItemSprites[i][j] != null)
                {
                    menuItemSprites[i][j].recycle();
                }
                j = j + 1;
            }
            i = i + 1;
        }
        i = 0;
        while (i < buttonSprites.length)
        {
            int j = 0;
            while (j < buttonSprites[i].length)
            {
                if (buttonSprites[i][j] != null)
                {
                    buttonSprites[i][j].recycle();
                }
                j = j + 1;
            }
            i = i + 1;
        }
        i = 0;
        while (i < cellSprites.length)
        {
            if (cellSprites[i] != null)
            {
                cellSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < tileSprites.length)
        {
            int j = 0;
            while (j < tileSprites[i].length)
            {
                if (tileSprites[i][j] != null)
                {
                    tileSprites[i][j].recycle();
                }
                j = j + 1;
            }
            i = i + 1;
        }
        i = 0;
        while (i < digitSprites.length)
        {
            if (digitSprites[i] != null)
            {
                digitSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < mediumDigitSprites.length)
        {
            if (smallDigitSprites[i] != null)
            {
                smallDigitSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < mediumDigitSprites.length)
        {
            if (mediumDigitSprites[i] != null)
            {
                mediumDigitSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < markSprites.length)
        {
            if (markSprites[i] != null)
            {
                markSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < labelSprites.length)
        {
            if (labelSprites[i] != null)
            {
                labelSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < tokenLabelSprites.length)
        {
            if (tokenLabelSprites[i] != null)
            {
                tokenLabelSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < extraSprites.length)
        {
            if (extraSprites[i] != null)
            {
                extraSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < playerSprites.length)
        {
            if (playerSprites[i] != null)
            {
                playerSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < flagSprites.length)
        {
            if (flagSprites[i] != null)
            {
                flagSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < indicatorSprites.length)
        {
            if (indicatorSprites[i] != null)
            {
                indicatorSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < toggleSprites.length)
        {
            if (toggleSprites[i] != null)
            {
                toggleSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < moveSprites.length)
        {
            if (moveSprites[i] != null)
            {
                moveSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < endSprites.length)
        {
            if (endSprites[i] != null)
            {
                endSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < resultSprites.length)
        {
            if (resultSprites[i] != null)
            {
                resultSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < specialSprites.length)
        {
            if (specialSprites[i] != null)
            {
                specialSprites[i].recycle();
            }
            i = i + 1;
        }
        i = 0;
        while (i < bigEdgeSprites.length)
        {
            int j = 0;
            while (j < bigEdgeSprites[i].length)
            {
                if (bigEdgeSprites[i][j] != null)
                {
                    bigEdgeSprites[i][j].recycle();
                }
                j = j + 1;
            }
            i = i + 1;
        }
        i = 0;
        while (i < pieceSprites.length)
        {
            int j = 0;
            while (j < pieceSprites[i].length)
            {
                if (pieceSprites[i][j] != null)
                {
                    pieceSprites[i][j].recycle();
                }
                j = j + 1;
            }
            i = i + 1;
        }
        i = 0;
        while (i < backgroundSprites.length)
        {
            if (backgroundSprites[i] != null)
            {
                backgroundSprites[i].recycle();
            }
            i = i + 1;
        }
    }

    /**
     * Branches on the state value and draws one full frame per call. Each branch paints back to
     * front and ends with the letterbox where it draws one. State 1 uses the game's own paint and
     * bitmap instead of the sprite fields.
     */
    public final void drawScreen(Canvas canvas)
    {
        if (game.stateNow.getValue() == 1)
        {
            // The logo is centered over a full-view rectangle drawn with the same paint.
            int logoX = (game.getWidth() - game.logoBitmap.getWidth()) / 2;
            int logoY = (game.getHeight() - game.logoBitmap.getHeight()) / 2;
            canvas.drawRect(0, 0, game.getWidth(), game.getHeight(), game.paint);
            canvas.drawBitmap(game.logoBitmap, logoX, logoY, game.paint);
            return;
        }
        if (game.stateNow.getValue() == 60 || game.stateNow.getValue() == 61)
        {
            // States 60 and 61 draw only the wait animation frame, centered, over whatever the
            // canvas already holds.
            BitmapHolder bannerSprite = game.waitAnimation.getFrame(game.animFrame);
            int bannerX = (game.getWidth() - bannerSprite.getBitmapWidth()) / 2;
            int bannerY = (game.getHeight() - bannerSprite.getBitmapHeight()) / 2;
            drawSprite(canvas, bannerSprite, bannerX, bannerY);
            return;
        }
        else if (game.stateNow.getValue() == 16)
        {
            // Menu: checkLoad runs before hasSave is read, then the header and menu items are
            // drawn over black.
            game.checkLoad();
            overlayPaint.setARGB(255, 0, 0, 0);
            canvas.drawRect(0, 0, game.getWidth(), game.getHeight(), overlayPaint);
            drawSprite(canvas, headerSprite, game.boardOffsetX, 0);
            int idx;
            int limit;
            // With a save, ten items are drawn at indexes 0, 1 and 3..10, because index 2 is
            // skipped after slot 1. Without a save, the nine items 2..10 are drawn.
            // menuItemSprites has 11 rows to cover both.
            if (game.hasSave)
            {
                idx = 0;
                limit = 10;
            }
            else
            {
                idx = 2;
                limit = 9;
            }
            int slot = 0;
            while (slot < limit)
            {
                int stateIdx = 0;
                if (game.selectedButton == idx)
                {
                    stateIdx = 1;
                }
                drawSprite(canvas, menuItemSprites[idx][stateIdx], game.buttonX[idx], game.buttonY[idx]);
                if (game.hasSave && slot == 1)
                {
                    idx = idx + 1;
                }
                slot = slot + 1;
                idx = idx + 1;
            }
            return;
        }
        else if (game.stateNow.getValue() == 20)
        {
            overlayPaint.setARGB(255, 0, 0, 0);
            canvas.drawRect(0, 0, game.getWidth(), game.getHeight(), overlayPaint);
            // Stage grid: 5 rows of 4 cells, with cell r*4+c at x 48+99c and y 60+90r (scaled).
            // Cell 6 is row 1, column 2.
            int cellX = (int)((double)48 * game.pixelScale) + game.boardOffsetX;
            int cellY = (int)((double)60 * game.pixelScale);
            int outerStep = (int)((double)99 * game.pixelScale);
            int innerStep = (int)((double)90 * game.pixelScale);
            int rows = 0;
            while (rows < 5)
            {
                int cols = 0;
                while (cols < 4)
                {
                    BitmapHolder sprite = null;
                    boolean isLocked = false;
                    // The selection check comes first, so a selected cell beyond maxStage still
                    // shows as selected and with its number.
                    if (game.selectedStage == rows * 4 + cols)
                    {
                        sprite = cellSprites[2];
                        isLocked = false;
                    }
                    else if (game.maxStage >= rows * 4 + cols)
                    {
                        sprite = cellSprites[1];
                        isLocked = false;
                    }
                    else
                    {
                        sprite = cellSprites[0];
                        isLocked = true;
                    }
                    int offsetX = cols * outerStep + cellX;
                    int offsetY = rows * innerStep + cellY;
                    drawSprite(canvas, sprite, offsetX, offsetY);
                    if (!isLocked)
                    {
                        int digitX = offsetX + (int)((double)15 * game.pixelScale);
                        int digitY = offsetY + (int)((double)21 * game.pixelScale);
                        // Stage numbers are one-based and zero-padded to two digits, so cell 6
                        // shows "07".
                        setNumber(rows * 4 + cols + 1);
                        int d = 1;
                        while (d >= 0)
                        {
                            drawSprite(canvas, smallDigitSprites[digits[d]], digitX, digitY);
                            digitX = digitX + (int)((double)24 * game.pixelScale);
                            d = d - 1;
                        }
                    }
                    cols = cols + 1;
                }
                rows = rows + 1;
            }
            drawOverlayIcon(canvas);
            drawIndicator(canvas);
            return;
        }
        else if (game.stateNow.getValue() == 21)
        {
            overlayPaint.setARGB(255, 0, 0, 0);
            canvas.drawRect(0, 0, game.getWidth(), game.getHeight(), overlayPaint);
            // Practice list: every tile is centered by the width of tileSprites[3][0] and stacked
            // 90 pixels apart (scaled) from y 60.
            int panelX = (game.getWidth() - tileSprites[3][0].getBitmapWidth()) / 2;
            int panelY = (int)((double)60 * game.pixelScale);
            int tileIdx = 0;
            while (tileIdx < tileSprites.length)
            {
                BitmapHolder tileSpr = null;
                if (tileIdx == game.selectedStageIndex)
                {
                    tileSpr = tileSprites[tileIdx][1];
                }
                else
                {
                    tileSpr = tileSprites[tileIdx][0];
                }
                // Tiles whose practiceCleared entry is true are drawn at alpha 102 of 255.
                // drawBitmap is called directly because drawSprite would reset the alpha.
                int alphaVal = 255;
                if (game.practiceCleared[tileIdx])
                {
                    alphaVal = 102;
                }
                overlayPaint.setAlpha(alphaVal);
                canvas.drawBitmap(tileSpr.getBitmap(), panelX, panelY, overlayPaint);
                panelY = panelY + (int)((double)90 * game.pixelScale);
                tileIdx = tileIdx + 1;
            }
            // The reset button shows its selected image when selectedStageIndex is -10; drawSprite
            // also restores the alpha the tile loop may have lowered.
            drawSprite(canvas, buttonSprites[2][(game.selectedStageIndex == -10 ? 1 : 0)], game.resetButtonX, game.resetButtonY);
            drawOverlayIcon(canvas);
            return;
        }
        else if (game.stateNow.getValue() == 24 || game.stateNow.getValue() == 25)
        {
            drawBackground(canvas);
            drawStatus(canvas);
            drawProgressRow(canvas);
            // Stage intro: a centered label at y 150 with the two-digit stage number 192 pixels
            // right and 66 down, in 36-pixel medium digits.
            int modeBtnX = (game.getWidth() - labelSprites[0].getBitmapWidth()) / 2;
            int modeBtnY = (int)((double)150 * game.pixelScale);
            drawSprite(canvas, labelSprites[0], modeBtnX, modeBtnY);
            setNumber(game.stage + 1);
            int labelW = (int)((double)36 * game.pixelScale);
            int labelX = (int)((double)modeBtnX + (double)192 * game.pixelScale);
            int labelY = (int)((double)modeBtnY + (double)66 * game.pixelScale);
            int d = 1;
            while (d >= 0)
            {
                drawSprite(canvas, mediumDigitSprites[digits[d]], labelX, labelY);
                labelX = labelX + labelW;
                d = d - 1;
            }
            int targetX = (int)((double)modeBtnX + (double)177 * game.pixelScale);
            int targetY = (int)((double)modeBtnY + (double)168 * game.pixelScale);
            // The threshold is drawn as one small digit, so it must stay in 0..9.
            drawSprite(canvas, smallDigitSprites[game.stageThresholds[game.stage]], targetX, targetY);
            drawOverlayIcon(canvas);
            drawIndicator(canvas);
            drawLetterbox(canvas);
            return;
        }
        else if (game.stateNow.getValue() == 37)
        {
            drawBackground(canvas);
            drawStatus(canvas);
            drawProgressRow(canvas);
            drawGrid(canvas);
            // Rotation: the 2x2 block at the cursor is redrawn over the grid, each tile shifted
            // rotateFrame*16 pixels (scaled) toward the next corner clockwise. Frame 2 at scale 1
            // moves each by 32. The cursor must leave room for the block (left at most 6, top at
            // most 5), and all four cells must resolve to a sprite because drawSprite does not
            // accept null.
            BitmapHolder tileStack = resolveSprite(game.tiles[game.cursor.top][game.cursor.left]);
            drawSprite(canvas, tileStack, (int)((double)(game.tileWidth * game.cursor.left + game.boardLeft) + (double)(game.rotateFrame * 16) * game.pixelScale), game.tileHeight * game.cursor.top + game.boardTop);
            tileStack = resolveSprite(game.tiles[game.cursor.top][game.cursor.left + 1]);
            drawSprite(canvas, tileStack, game.tileWidth * (game.cursor.left + 1) + game.boardLeft, (int)((double)(game.tileHeight * game.cursor.top + game.boardTop) + (double)(game.rotateFrame * 16) * game.pixelScale));
            tileStack = resolveSprite(game.tiles[game.cursor.top + 1][game.cursor.left]);
            drawSprite(canvas, tileStack, game.tileWidth * game.cursor.left + game.boardLeft, (int)((double)(game.tileHeight * (game.cursor.top + 1) + game.boardTop) - (double)(game.rotateFrame * 16) * game.pixelScale));
            tileStack = resolveSprite(game.tiles[game.cursor.top + 1][game.cursor.left + 1]);
            drawSprite(canvas, tileStack, (int)((double)(game.tileWidth * (game.cursor.left + 1) + game.boardLeft) - (double)(game.rotateFrame * 16) * game.pixelScale), game.tileHeight * (game.cursor.top + 1) + game.boardTop);
            drawCursor(canvas);
            drawOverlayIcon(canvas);
            drawPlayerToken(canvas);
            if (game.mode == 1)
            {
                drawIndicator(canvas);
            }
            drawLetterbox(canvas);
            return;
        }
        else if (game.stateNow.getValue() == 26 || game.stateNow.getValue() == 29 || game.stateNow.getValue() == 31)
        {
            drawBackground(canvas);
            drawStatus(canvas);
            drawProgressRow(canvas);
            drawCounters(canvas);
            int r = 6;
            int drawRow = 0;
            // Same top-down row reveal as drawBoardRows, driven by frameCounter: frameCounter 5
            // shows rows 0 and 1.
            while (r >= game.frameCounter)
            {
                int c = 0;
                while (c < 8)
                {
                    BitmapHolder sprite = resolveSprite(game.tiles[drawRow][c]);
                    int drawX = game.tileWidth * c + game.boardLeft;
                    int drawY = game.tileHeight * drawRow + game.boardTop;
                    if (sprite != null)
                    {
                        drawSprite(canvas, sprite, drawX, drawY);
                    }
                    c = c + 1;
                }
                r = r - 1;
                drawRow = drawRow + 1;
            }
            drawOverlayIcon(canvas);
            if (game.mode == 1)
            {
                drawIndicator(canvas);
            }
            drawLetterbox(canvas);
            return;
        }
        else if (game.stateNow.getValue() == 28)
        {
            drawBackground(canvas);
            drawStatus(canvas);
            drawProgressRow(canvas);
            // The score board brings its own buttons; the menu icon and indicator are drawn over
            // it.
            drawScoreBoard(canvas);
            drawOverlayIcon(canvas);
            drawIndicator(canvas);
            drawLetterbox(canvas);
            return;
        }
        else if (game.stateNow.getValue() == 27 || game.stateNow.getValue() == 30 || game.stateNow.getValue() == 32)
        {
            drawBackground(canvas);
            drawStatus(canvas);
            drawProgressRow(canvas);
            drawCounters(canvas);
            if (game.stateNow.getValue() == 27)
            {
                // Stage-clear panel, placed one tileWidth below boardTop and centered, with the
                // two-digit stage number 135 pixels in.
                int msgX = (game.getWidth() - labelSprites[1].getBitmapWidth()) / 2;
                int msgY = game.boardTop + game.tileWidth * 1;
                drawSprite(canvas, labelSprites[1], msgX, msgY);
                int numW = (int)((double)36 * game.pixelScale);
                int numX = (int)((double)135 * game.pixelScale) + msgX;
                int numY = (int)((double)18 * game.pixelScale) + msgY;
                setNumber(game.stage + 1);
                int d = 1;
                while (d >= 0)
                {
                    drawSprite(canvas, mediumDigitSprites[digits[d]], numX, numY);
                    numX = numX + numW;
                    d = d - 1;
                }
                numX = (int)((double)246 * game.pixelScale) + msgX;
                numY = (int)((double)105 * game.pixelScale) + msgY;
                // The first figure is the points scored in this stage. The second
                // is the size of the change in lifeCount, with its sign shown by the mark; no mark
                // is drawn when the change is zero.
                setNumber(game.score - game.stageScore);
                int digitCell = (int)((double)15 * game.pixelScale);
                int di = 0;
                while (di < digitCount)
                {
                    drawSprite(canvas, digitSprites[digits[di]], numX, numY);
                    numX = numX - digitCell;
                    di = di + 1;
                }
                numX = numX - (int)((double)6 * game.pixelScale);
                drawSprite(canvas, markSprites[0], numX, numY);
                BitmapHolder modifierMark = null;
                int itemDelta = game.lifeCount - game.stageLife;
                if (itemDelta > 0)
                {
                    modifierMark = markSprites[0];
                }
                else if (itemDelta < 0)
                {
                    modifierMark = markSprites[1];
                }
                numX = msgX + (int)((double)246 * game.pixelScale);
                numY = msgY + (int)((double)135 * game.pixelScale);
                setNumber(Math.abs(itemDelta));
                int di2 = 0;
                while (di2 < digitCount)
                {
                    drawSprite(canvas, digitSprites[digits[di2]], numX, numY);
                    numX = numX - digitCell;
                    di2 = di2 + 1;
                }
                if (modifierMark != null)
                {
                    drawSprite(canvas, modifierMark, numX - (int)((double)6 * game.pixelScale), numY);
                }
            }
            else if (game.stateNow.getValue() == 30 || game.stateNow.getValue() == 32)
            {
                // States 30 and 32 show one centered result image each, in place of the
                // stage-clear figures.
                BitmapHolder resultSpr;
                if (game.stateNow.getValue() == 30)
                {
                    resultSpr = resultSprites[0];
                }
                else
                {
                    resultSpr = resultSprites[1];
                }
                drawSprite(canvas, resultSpr, (game.getWidth() - resultSpr.getBitmapWidth()) / 2, (game.getHeight() - resultSpr.getBitmapHeight()) / 2);
            }
            drawOverlayIcon(canvas);
            // State 27 shows tutorial text; the other result states show the stage intro, and
            // state 30 adds its practice lines.
            if (game.stateNow.getValue() == 27)
            {
                drawIndicator(canvas);
            }
            else
            {
                drawTitleText(canvas);
                if (game.stateNow.getValue() == 29 || game.stateNow.getValue() == 30)
                {
                    String[] lines = (String[]) game.practiceTexts.elementAt(game.stage);
                    Rect bounds = new Rect();
                    int maxIdx = 0;
                    int maxLen = 0;
                    int n = 0;
                    while (n < lines.length)
                    {
                        if (maxLen < lines[n].length())
                        {
                            maxLen = lines[n].length();
                            maxIdx = n;
                        }
                        n = n + 1;
                    }
                    textPaint.getTextBounds(lines[maxIdx], 0, lines[maxIdx].length(), bounds);
                    int xPos = (game.getWidth() - bounds.width()) / 2;
                    // Practice lines are bottom-aligned above panelY like drawMessage but without
                    // the dimmed band; the longest line by character count sets the shared left
                    // edge.
                    int baseline = game.panelY - textBlockHeight(lines.length) + textSize - game.boardOffsetY;
                    n = 0;
                    while (n < lines.length)
                    {
                        String visible = lines[n];
                        if (language.compareTo("ja") == 0)
                        {
                            textPaint.getTextBounds(visible, 0, visible.length(), bounds);
                            xPos = (game.getWidth() - bounds.width()) / 2;
                        }
                        canvas.drawText(visible, xPos, baseline, textPaint);
                        baseline = baseline + (textSize + (int)((double)6 * game.pixelScale));
                        n = n + 1;
                    }
                }
            }
            drawLetterbox(canvas);
            return;
        }
        else if (game.stateNow.getValue() == 51 || game.stateNow.getValue() == 52)
        {
            drawBackground(canvas);
            drawStatus(canvas);
            drawProgressRow(canvas);
            if (game.stateNow.getValue() == 51)
            {
                // State 51 reveals the board rows via endFrames; state 52 shows the result screen
                // with its buttons.
                drawBoardRows(canvas);
            }
            if (game.stateNow.getValue() == 52)
            {
                drawResultScreen(canvas);
            }
            drawOverlayIcon(canvas);
            drawLetterbox(canvas);
            return;
        }
        else if (game.stateNow.getValue() == 36 || game.stateNow.getValue() == 38 || game.stateNow.getValue() == 39 || game.stateNow.getValue() == 40 || game.stateNow.getValue() == 41 || game.stateNow.getValue() == 42 || game.stateNow.getValue() == 43 || game.stateNow.getValue() == 44 || game.stateNow.getValue() == 53)
        {
            drawBackground(canvas);
            // The usual order puts the grid over the status and progress rows. In state 42 or
            // while stageStarting the grid goes first, so those rows cover any tile that overlaps
            // them.
            if (game.stateNow.getValue() != 42 && !game.stageStarting)
            {
                drawStatus(canvas);
                drawProgressRow(canvas);
                drawGrid(canvas);
            }
            else
            {
                drawGrid(canvas);
                drawStatus(canvas);
                drawProgressRow(canvas);
            }
            if (game.mode == 1)
            {
                // Mode 1 marks the stage's first answer cell with a flag, but only when that
                // answer is a bomb.
                int labelX = game.boardLeft + (GameView.answerLeft[game.stage][0] * game.tileWidth + game.cursorOffsetX);
                int labelY = game.boardTop + (GameView.answerTop[game.stage][0] * game.tileHeight + game.cursorOffsetY);
                BitmapHolder flagSpr = null;
                if (GameView.answerBomb[game.stage][0])
                {
                    flagSpr = flagSprites[1];
                }
                else
                {
                    flagSpr = null;
                }
                if (flagSpr != null)
                {
                    drawSprite(canvas, flagSpr, labelX, labelY);
                }
            }
            if (game.stateNow.getValue() != 36 && game.stateNow.getValue() != 44 && game.stateNow.getValue() != 53)
            {
                if (game.stateNow.getValue() == 39)
                {
                    drawPieces(canvas);
                }
            }
            else
            {
                int cellX = 0;
                int cellY = 0;
                // While dragging, cursor.alpha and cursor.flags are used as pixel offsets from
                // boardLeft and boardTop. Otherwise the cursor snaps to its cell. The sprite tests
                // below still use the cell coordinates in both cases.
                if (game.touchDragging)
                {
                    cellX = game.boardLeft + (game.cursor.alpha + game.cursorOffsetX);
                    cellY = game.cursor.flags + game.cursorOffsetY + game.boardTop;
                }
                else
                {
                    cellX = game.boardLeft + (game.cursor.left * game.tileWidth + game.cursorOffsetX);
                    cellY = game.cursor.top * game.tileHeight + game.cursorOffsetY + game.boardTop;
                }
                BitmapHolder cursorSpr = null;
                // When waiting for a bomb target: image 3 if the cell is not a target, 5 while
                // dragging over a target, and 4 at rest. Otherwise: image 0 if the cell is not
                // placeable, 2 while dragging, and 1 at rest.
                if (game.awaitingBombTarget)
                {
                    if (!game.isBombTarget(game.cursor.left, game.cursor.top))
                    {
                        cursorSpr = playerSprites[3];
                    }
                    else if (game.touchDragging)
                    {
                        cursorSpr = playerSprites[5];
                    }
                    else
                    {
                        cursorSpr = playerSprites[4];
                    }
                }
                else if (!game.canPlace(game.cursor.left, game.cursor.top))
                {
                    cursorSpr = playerSprites[0];
                }
                else if (game.touchDragging)
                {
                    cursorSpr = playerSprites[2];
                }
                else
                {
                    cursorSpr = playerSprites[1];
                }
                drawSprite(canvas, cursorSpr, cellX, cellY);
            }
            if (game.stateNow.getValue() == 41)
            {
                int centerX = (game.getWidth() - centerSprite.getBitmapWidth()) / 2;
                int centerY = (game.getHeight() - centerSprite.getBitmapHeight()) / 2;
                drawSprite(canvas, centerSprite, centerX, centerY);
            }
            drawFloatingMarkers(canvas);
            // The lives, item and chain counters appear on the play screen only while clearFlash
            // is set.
            if (game.clearFlash)
            {
                drawCounters(canvas);
            }
            if (game.refillPending)
            {
                int cheerW = 0;
                int cheerX = 0;
                cheerW = overlaySprite.getBitmapWidth();
                cheerX = (game.getWidth() - cheerW) / 2;
                int cheerY = (int)((double)45 * game.pixelScale) + game.boardOffsetY;
                drawSprite(canvas, overlaySprite, cheerX, cheerY);
            }
            // Buttons, tutorial text and letterbox come last, so they sit above the board, pieces
            // and effects.
            drawCursor(canvas);
            drawOverlayIcon(canvas);
            drawPlayerToken(canvas);
            drawIndicator(canvas);
            drawLetterbox(canvas);
        }
    }
}
