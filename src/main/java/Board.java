/*
 * Holds the four seats of a tile game table, draws the table, melds, discards and hand, and turns
 * key presses into discards or claims. On the player's turn (CardLogic.turn == 1), handleKey moves
 * the cursor, discards through discardTile, or evaluates the hand. discardTile records the tile in
 * CardLogic's shared history and sets pendingDraw, pendingDiscard and pendingClaim. advance() then
 * works through these seat by seat, handing control to the canvas through setPendingState or
 * startMove. applyAction moves the chosen tiles from the player's bits into a new meld code.
 * setSlotState and drawSlot step each seat's animation through tileLayout, tileX and tileOffsets,
 * which must be filled before the board is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {
    /**
     * Sprite strips, one per column; drawSlot loads strip column-1 before clipping a frame out of
     * it.
     */
    public FrameReader sprites;

    GameCanvas canvas;

    Image backImage;
    Image frameImage;
    Image bottomImage;
    Image handImage;
    Image dealImage;
    Image cursorImage;

    /**
     * Seats indexed by seat number 0 to 3. Index 1 is the player, and CardLogic.turn holds the
     * index of the seat to act.
     */
    BattleCalc[] slots;
    BattleCalc playerSlot;
    /**
     * Index into CardLogic.handCards. The value handSize selects the drawn card instead of a hand
     * card.
     */
    int cursorIndex;
    byte lastCard;
    public int tableStyle = 0;
    /**
     * Counts unhandled key presses while the player's slot is done. Values below 4 choose the
     * countdown image in drawOverlay, and at 10 the drawn card is discarded automatically.
     */
    int dealCount;
    int delay = 0;
    /**
     * pendingDraw and pendingDiscard count down from 3. In advance() each value n picks the seat
     * (turn + n) & 3, so the three other seats are visited in order turn+3, turn+2, turn+1.
     */
    int pendingDraw;
    int pendingDiscard;
    boolean pendingClaim;
    /**
     * Player response bits set by discardTile: 8 from checkMatch, 1 from chowStarts, 2 and 4 from
     * the rank field patterns. advance() and handleKey read them.
     */
    public int flags;
    public int claimValue;
    /**
     * Bit set built by handleKey from evaluate plus the codes picked by evaluateWith. Nonzero
     * means the player has an action to choose.
     */
    public long bitmask;
    public byte[] handCodes;
    /**
     * Indexed in runs of 11 entries per column, starting at (column - 1) * 11. tileLayout gives
     * each frame's state, tileX its x offset, and tileOffsets its end position in the strip.
     */
    public byte[] tileLayout;
    public byte[] tileX;
    public short[] tileOffsets;

    /**
     * Creates seats 0 to 3 with their own index. The columns chosen here select which 11-frame run
     * drawSlot and setSlotState use for each seat.
     */
    public Board(GameCanvas canvas) {
        this.canvas = canvas;

        this.slots = new BattleCalc[4];
        for (byte i = 0; i < 4; i++) {
            this.slots[i] = new BattleCalc(i);
        }
        this.playerSlot = this.slots[1];
        this.slots[0].column = 8;
        this.slots[2].column = 7;
        this.slots[3].column = 1;
        this.slots[1].column = 1;
    }

    public final void drawBoard(Graphics g, boolean fullBoard) {
        // Background colour and image come from the current location, and the table image at y 150
        // from tableStyle. Everything else in draw() is placed relative to that line.
        GameCanvas.fillBackground(g, canvas.saveData.tableColors[canvas.saveData.location]);

        canvas.bgImages.getImage(canvas.saveData.location);
        g.drawImage(canvas.bgImages.image, 0, 0, Graphics.LEFT | Graphics.TOP);

        canvas.bgImages.getImage(25 + this.tableStyle);
        g.drawImage(canvas.bgImages.image, 0, 150, Graphics.LEFT | Graphics.TOP);

        // Only seats 0, 2 and 3 get a drawSlot animation; the player's seat 1 never does.
        if (fullBoard) {
            drawSlot(this.slots[0], 54, 0);
            drawSlot(this.slots[2], 11, 0);
            drawSlot(this.slots[3], 32, 0);

            canvas.uiImages.getImage(32);
            g.drawImage(canvas.uiImages.image, 0, 91, Graphics.LEFT | Graphics.TOP);
            canvas.uiImages.getImage(33);
            g.drawImage(canvas.uiImages.image, 230, 104, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws one frame in layers: the board, the player's melds, each seat's discard or a turn
     * marker, the ready markers, and then the hand on top.
     */
    public final void draw(Graphics g) {
        drawBoard(g, true);
        // Melds use the frame and deal images. setTileImages is called again before the hand is
        // drawn, so the order of these calls decides which images each part uses.
        CardLogic.setTileImages(this.frameImage, this.dealImage, 15, 20, 20, 31, 2, 2);

        for (int i = 1; i <= this.playerSlot.count; i++) {
            // Each packed constant holds one byte per meld. Shifting right by 8*(i-1) and masking
            // with 0xFF picks the byte for meld i, so melds 1 to 4 read bytes 0 to 3, with 238
            // added to y.
            CardLogic.drawMeld(g, this.playerSlot.codes[i], 1073758208 >> ((i - 1) << 3) & 0xFF, (555811844 >> ((i - 1) << 3) & 0xFF) + 238, true);
        }

        for (int i = 0; i < 4; i++) {
            // A seat with tile -1 has no discard on show. If it is also the seat to act, it gets a
            // disc marker instead.
            if (this.slots[i].tile == -1) {
                if (i == CardLogic.turn) {
                    // Seat i reads byte i of each packed constant. x is cast to byte, so it is
                    // signed and can fall left of 120, while y and the radius are masked as
                    // unsigned. The disc centre lies 10 and 15 pixels past the point drawTile uses
                    // for that seat.
                    int x = (byte) (-156109253 >>> (i << 3)) + 120 + 10;
                    int y = (135604501 >>> (i << 3) & 0xFF) + 150 + 15;
                    int r = 67504134 >>> (i << 3) & 0xFF;

                    // The first ellipse is drawn one pixel lower in black, and the coloured one
                    // goes over it to form a shadow; both are 4 pixels shorter than they are wide.
                    g.setColor(0);
                    g.fillArc(x - r, y - r + 2, r << 1, (r << 1) - 4, 0, 360);
                    g.setColor(16776960);
                    g.fillArc(x - r, y - r + 1, r << 1, (r << 1) - 4, 0, 360);
                }
            } else {
                CardLogic.drawTile(this.slots[i].tile,
                        (byte) (-156109253 >>> (i << 3)) + 120,
                        (135604501 >>> (i << 3) & 0xFF) + 150,
                        false);
            }
        }

        for (int i = 0; i < 4; i++) {
            // Markers are drawn only for seats that are done or armed (timer < 0).
            if (this.slots[i].done || this.slots[i].timer < 0) {
                // timer counts down once per draw call, so a finished seat shows image 55 for that
                // many frames before the cursor image takes over. An armed seat's negative timer
                // goes straight to the cursor image. Anchor 20 is TOP|LEFT.
                if (this.slots[i].timer > 0) {
                    this.slots[i].timer--;
                    canvas.uiImages.getImage(55);
                    g.drawImage(canvas.uiImages.image, 1159768756 >>> (i << 3) & 0xFF, (byte) (-1192864060 >>> (i << 3)) + 150, 20);
                } else {
                    g.drawImage(this.cursorImage, 1175694025 >>> (i << 3) & 0xFF, 150 + (102784800 >>> (i << 3) & 0xFF), 20);
                }
            }
        }

        CardLogic.setTileImages(this.backImage, this.handImage, 23, 26, 27, 42, 2, 13);
        // Cursor index -1 hides the highlight when it is not the player's turn or the player is
        // done.
        CardLogic.drawHand(g, CardLogic.handCards, CardLogic.handSize, CardLogic.turn == 1 && !this.playerSlot.done ? this.cursorIndex : -1, 4, 0, 238, 278);
    }

    /**
     * Draws only on the player's turn while no discard of theirs is on show, and then shows the
     * drawn card or the countdown. The two item icons at the end are drawn on every call.
     */
    public final void drawOverlay(Graphics g) {
        if (CardLogic.turn == 1 && this.playerSlot.tile == -1) {
            if (this.playerSlot.done) {
                // While dealCount is below 4, a card back and the countdown image 34 + dealCount
                // are shown; anchor 40 is BOTTOM|RIGHT. From 4 on, the drawn card is shown
                // highlighted.
                if (this.dealCount < 4) {
                    GameCanvas2.drawSprite(this.handImage, 213, 278, 27, 0, 27, 42);
                    canvas.uiImages.getImage(34 + this.dealCount);
                    g.drawImage(canvas.uiImages.image, 240, 320, 40);
                } else {
                    CardLogic.drawTile(CardLogic.drawnCard, 213, 278, true);
                }
            } else if (CardLogic.drawnCard > 0) {
                CardLogic.drawTile(CardLogic.drawnCard, 213, 278, this.cursorIndex == CardLogic.handSize);
            }
        }
        // usedItemMask bits 8 and 64 are the same bits keys 55 and 57 test in handleKey.
        if ((canvas.usedItemMask & 8) > 0) {
            canvas.uiImages.getImage(23);
            g.drawImage(canvas.uiImages.image, 12, 218, 20);
        }

        if ((canvas.usedItemMask & 64) > 0) {
            canvas.uiImages.getImage(26);
            g.drawImage(canvas.uiImages.image, -2, 214, 20);
        }

    }

    /**
     * Ignores every key unless the player is to act. Every case returns except key 49, which falls
     * out of the switch into the hand evaluation below.
     */
    public final void handleKey(int key) {
        if (CardLogic.turn != 1) {
            return;
        }
        switch (key) {
            case -2:
            case -1:
            case 50:
            case 56:
                // With more than seven cards, these keys move the cursor between the first seven
                // positions and the rest by 7, clamped to the last hand card. Example: handSize 10
                // and cursor 5 gives 12, clamped to 9; from 9 the cursor moves back to 2.
                if (CardLogic.handSize > 7) {
                    if (this.cursorIndex >= 7) {
                        this.cursorIndex -= 7;
                    } else {
                        this.cursorIndex += 7;
                        if (this.cursorIndex >= CardLogic.handSize) {
                            this.cursorIndex = CardLogic.handSize - 1;
                        }
                    }
                }
                return;

            case -3:
            case 52:
                // The range counts the drawn card as one extra position, handSize, only while
                // drawnCard is positive, and moving past either end wraps around.
                this.cursorIndex = GameCanvas2.wrapPrev(this.cursorIndex, CardLogic.handSize + ((CardLogic.drawnCard > 0) ? 1 : 0), true);
                return;

            case -4:
            case 54:
                this.cursorIndex = GameCanvas2.wrapNext(this.cursorIndex, CardLogic.handSize + ((CardLogic.drawnCard > 0) ? 1 : 0), true);
                return;

            case -5:
            case 53:
                if (this.playerSlot.done) {
                    return;
                }
                // No drawn card means the player has not drawn yet, so a discard is refused.
                if (CardLogic.drawnCard == 0) {
                    return;
                }
                if (this.cursorIndex == CardLogic.handSize) {
                    this.playerSlot.tile = CardLogic.drawnCard;
                } else {
                    // Discarding a hand card removes it from its rank row bits[tile >> 4] and adds
                    // the drawn card to its row. unpack then rebuilds handCards from the updated
                    // bits.
                    this.playerSlot.tile = CardLogic.handCards[this.cursorIndex];
                    this.playerSlot.bits[this.playerSlot.tile >> 4] = CardLogic.removeCard(this.playerSlot.bits[this.playerSlot.tile >> 4], this.playerSlot.tile);
                    if (CardLogic.drawnCard > 0) {
                        this.playerSlot.bits[CardLogic.drawnSuit] = CardLogic.addCard(this.playerSlot.bits[CardLogic.drawnSuit], CardLogic.drawnCard);
                    }
                    CardLogic.unpack(this.playerSlot.bits);
                }

                // timer < 0 is the armed state set by key 0. isReady then either finishes the slot
                // (done, with a 10-frame countdown) or disarms it.
                if (this.playerSlot.timer < 0) {
                    if (CardLogic.isReady(this.playerSlot.bits, (this.playerSlot.count == 0))) {
                        this.playerSlot.done = true;
                        this.playerSlot.timer = 10;
                    } else {
                        this.playerSlot.timer = 0;
                    }
                } else {
                    // When the player is not armed, the canvas checks whether this discard leaves
                    // a ready hand.
                    canvas.checkReadyHand();
                }
                GameCanvas2.playOnce(canvas.shuffleSound);
                discardTile(this.playerSlot.tile);
                return;

            case -6:
                canvas.setPendingState(45);
                return;

            case 35:
                canvas.setPendingState(41);
                return;

            case 42:
                canvas.setPendingState(38);
                return;

            // Discards the drawn card directly. bits are left alone because the drawn card is
            // never stored in them.
            case -7:
            case 51:
                if (this.playerSlot.done) {
                    return;
                }

                if (CardLogic.drawnCard > 0) {
                    this.playerSlot.tile = CardLogic.drawnCard;
                    if (this.playerSlot.timer < 0) {
                        if (CardLogic.isReady(this.playerSlot.bits, (this.playerSlot.count == 0))) {
                            this.playerSlot.done = true;
                            this.playerSlot.timer = 10;
                        } else {
                            this.playerSlot.timer = 0;
                        }
                    } else {
                        canvas.checkReadyHand();
                    }
                    GameCanvas2.playOnce(canvas.shuffleSound);
                    discardTile(this.playerSlot.tile);
                }
                return;

            default:
                // While the player is done, any other key counts toward the automatic discard.
                // After it, dealCount becomes -1.
                if (this.playerSlot.done) {
                    this.dealCount++;
                    if (this.dealCount >= 10) {
                        this.dealCount = -1;
                        if (CardLogic.drawnCard > 0) {
                            this.playerSlot.tile = CardLogic.drawnCard;
                            GameCanvas2.playOnce(canvas.shuffleSound);
                            discardTile(CardLogic.drawnCard);
                        }
                    }
                }
                return;

            case 55:
                // Opens its state only when the matching item bit is set, the same bit that makes
                // drawOverlay show the icon.
                if ((canvas.usedItemMask & 8) > 0) {
                    canvas.setPendingState(52);
                    return;
                }
                return;

            case 57:
                if ((canvas.usedItemMask & 64) > 0) {
                    canvas.setPendingState(55);
                    return;
                }
                return;

            case 48:
                // Arms the player with timer -1 for the next discard; a done slot cannot be armed.
                if (!this.playerSlot.done) {
                    this.playerSlot.timer = -1;
                    return;
                }
                return;

            case 49:
                break;
        }
        // The pick is in bits only while evaluateWith and evaluate run, then removed, so the stored
        // bits never keep it.
        if (CardLogic.drawnCard > 0) {
            this.playerSlot.bits[CardLogic.drawnSuit] = CardLogic.addCard(this.playerSlot.bits[CardLogic.drawnSuit], CardLogic.drawnCard);
        }
        int addableKongs = CardLogic.evaluateWith(this.playerSlot, CardLogic.drawnCard);
        this.bitmask = CardLogic.evaluate(this.playerSlot);
        if (CardLogic.drawnCard > 0) {
            this.playerSlot.bits[CardLogic.drawnSuit] = CardLogic.removeCard(this.playerSlot.bits[CardLogic.drawnSuit], CardLogic.drawnCard);
        }
        int i = 0;
        // Each set bit i of addableKongs adds codes[i] to bitmask.
        while (addableKongs > 0) {
            if ((addableKongs & 0x1) == 1) {
                this.bitmask |= 1L << this.playerSlot.codes[i];
            }
            addableKongs >>= 1;
            i++;
        }
        // A nonzero result sets flags 4 and opens state 34 with pickedCard -1. advance() instead
        // passes the discarded tile as pickedCard.
        if (this.bitmask > 0L) {
            this.flags = 4;
            canvas.pickedCard = -1;
            canvas.setPendingState(34);
        }
    }

    /**
     * Records a discarded tile. For other seats it first sets the player's response flags: 8 from
     * checkMatch's matchFlags, 1 from chowStarts, and 2 or 4 when the tile's field already has two or three
     * low bits set. It then appends to the history, marks the tile owned and queues the checks run
     * by advance().
     */
    public final void discardTile(byte tile) {
        // The response flags are computed only for other seats' discards; the player's own discard
        // just records history.
        if (CardLogic.turn != 1) {
            // mask is 48 only when turn is 2: (1 - 2) & 3 = 3, shifted left by 4. Seat 2 is also
            // the only seat whose (turn - 1) & 3 is the player, the seat advance() checks for
            // pendingClaim.
            int mask = (1 - CardLogic.turn & 3) << 4;

            flags = 0;
            // Mode 31 matches the win check advance() runs for the other seats.
            CardLogic.checkMatch(this.playerSlot.bits, tile, 31);
            if (CardLogic.matchFlags != 0) {
                this.flags |= 0x8;
            }

            // A done player is only offered the win check, not melds.
            if (!this.playerSlot.done) {
                int tileRow = tile >> 4;
                int tileCol = tile & 0xF;

                switch (mask) {
                    case 48:
                        // Only rows 0 to 2 are tested with chowStarts; a row of 3 or more never
                        // sets flag 1.
                        if (tileRow < 3) {
                            this.claimValue = CardLogic.chowStarts(this.playerSlot.bits[tileRow], tileCol);
                            if (this.claimValue > 0) {
                                this.flags |= 0x1;
                            }
                        }
                        break;

                }

                long pattern = 3L << (tileCol << 2);
                if ((this.playerSlot.bits[tileRow] & pattern) == pattern) {
                    this.flags |= 0x2;
                }

                pattern = 7L << (tileCol << 2);
                if ((this.playerSlot.bits[tileRow] & pattern) == pattern) {
                    this.flags |= 0x4;
                }
            }
        }

        this.lastCard = tile;
        // Each discard appends its tile and, in discardInfo, the discarding seat. Claims later OR
        // the claimant seat shifted by 4 and 0x40 into the same entry.
        CardLogic.discards[CardLogic.discardCount] = this.lastCard;
        CardLogic.discardInfo[CardLogic.discardCount] = (byte) CardLogic.turn;
        CardLogic.discardCount++;

        CardLogic.owned[this.lastCard >> 4] = CardLogic.addCard(CardLogic.owned[this.lastCard >> 4], this.lastCard);
        // Setting both counters to 3 makes advance() offer the tile to all three other seats.
        this.pendingDraw = 3;
        this.pendingDiscard = 3;
        this.pendingClaim = true;
        // Past the wall's end only the win check remains: discard and claim responses are skipped, and
        // flags keeps only bit 8.
        if (CardLogic.wallStart > CardLogic.wallEnd) {

            this.pendingDiscard = 0;
            this.pendingClaim = false;
            this.flags &= 0x8;
        }
        // State 35 runs advance() to resolve the responses to this discard.
        canvas.setPendingState(35);
    }

    /**
     * Resolves responses to lastCard in three passes: win checks, then responses from seats that
     * are not done, then the single claim by seat (turn - 1) & 3. It returns true when it hands
     * control to the canvas and false when no seat responds. The counters persist between calls,
     * so a later call resumes where this one stopped.
     */
    public final boolean advance() {
        BattleCalc battleCalc;

        while (this.pendingDraw >= 1) {
            int actor;
            // Seat order is turn+3, turn+2, turn+1. Example: with turn 2, pendingDraw 3 gives seat
            // 1, the player, then seat 0, then seat 3.
            if ((actor = CardLogic.turn + this.pendingDraw & 0x3) == 1) {
                if ((this.flags & 0x8) == 8) {
                    // The counter is decremented before returning, so if the player declines, the
                    // next call moves on to the next seat.
                    this.pendingDraw--;
                    canvas.pickedCard = this.lastCard;
                    canvas.setPendingState(34);
                    return true;
                }
            } else {
                CardLogic.checkMatch(this.slots[actor].bits, this.lastCard, 31);
                if (CardLogic.matchFlags != 0) {
                    // A hit by another seat takes the tile: the discarder's slot is cleared and
                    // that seat becomes the claimant.
                    this.slots[CardLogic.turn].tile = -1;
                    CardLogic.claimant = actor;
                    // The flags passed to scoreHand keep bit 8 of drawFlags and always set bit 1.
                    CardLogic.scoreHand(this.slots[CardLogic.claimant], this.lastCard, CardLogic.drawFlags & 0x8 | 0x1);
                    canvas.startMove(this.lastCard, 0, CardLogic.turn, actor);
                    return true;
                }
            }
            this.pendingDraw--;
        }

        while (this.pendingDiscard >= 1) {
            int actor;
            // Done slots are skipped. A non-player seat responds if chooseTile with mode 33
            // returns a tile or sets a positive lastMeld.
            if (!this.slots[actor = CardLogic.turn + this.pendingDiscard & 0x3].done) {
                if (actor == 1) {
                    if ((this.flags & 0x6) > 0) {
                        this.pendingDiscard--;
                        canvas.pickedCard = this.lastCard;
                        canvas.setPendingState(34);
                        return true;
                    }
                } else {
                    byte play;
                    if ((play = BattleCalc.chooseTile(this.slots[actor], this.lastCard, 33)) != -1 || BattleCalc.lastMeld > 0) {
                        this.slots[actor].tile = play;
                        this.slots[CardLogic.turn].tile = -1;
                        canvas.startMove(this.lastCard, BattleCalc.lastMeld, CardLogic.turn, actor);
                        // Records the claiming seat in bits 4 and 5 of the discard's entry, plus
                        // the 0x40 bit.
                        CardLogic.discardInfo[CardLogic.discardCount - 1] |= actor << 4;
                        CardLogic.discardInfo[CardLogic.discardCount - 1] |= 0x40;
                        return true;
                    }
                }
            }
            this.pendingDiscard--;
        }
        int slot;
        if (this.pendingClaim) {
            // Only the seat at (turn - 1) & 3 may make this claim. If it is done, the search ends
            // with false.
            battleCalc = this.slots[slot = CardLogic.turn - 1 & 0x3];
            if (battleCalc.done) {
                return false;
            }

            if (slot == 1) {
                if ((this.flags & 0x1) == 1) {
                    this.pendingClaim = false;
                    canvas.pickedCard = this.lastCard;
                    canvas.setPendingState(34);
                    return true;
                }
            } else {
                byte play;
                if ((play = BattleCalc.chooseTile(battleCalc, this.lastCard, 49)) != -1) {
                    battleCalc.tile = play;
                    this.slots[CardLogic.turn].tile = -1;
                    // A claim by a non-player seat leaves pendingClaim set. Claims by the player
                    // clear it before handing off.
                    canvas.startMove(this.lastCard, BattleCalc.lastMeld, CardLogic.turn, slot);
                    CardLogic.discardInfo[CardLogic.discardCount - 1] |= slot << 4;
                    CardLogic.discardInfo[CardLogic.discardCount - 1] |= 0x40;
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Applies the player's choice for lastCard or for the player's own tile `encoded`. action 1, 2
     * or 4 matches flag bits 1, 2 and 4. Each meld goes into codes[count] with a type in bits 8
     * and up: 0x100, 0x200 or 0x300, or 0xB00 for four taken from the hand. Finally the
     * discarder's tile display is cleared, the cursor resets and the hand is rebuilt.
     */
    public final void applyAction(int encoded, int action) {
        int suit = encoded >> 4;
        int rank = encoded & 0xF;
        int tileRow = this.lastCard >> 4;
        int tileCol = this.lastCard & 0xF;

        // matchFlags is cleared first, so stale results from checkMatch do not carry into later
        // checks.
        CardLogic.matchFlags = 0;

        switch (action) {
            case 1:
                this.playerSlot.bits[tileRow] = CardLogic.addCard(this.playerSlot.bits[tileRow], tileCol);
                // 273 is 0x111, one bit in each of three adjacent fields starting at rank.
                // Example: rank 2 ORs in 0x11100.
                this.playerSlot.bits[tileRow] = CardLogic.removeTiles(this.playerSlot.bits[tileRow], 273L << (rank << 2));
                this.playerSlot.count++;
                // The meld code keeps the row in bits 4 to 7 and the starting rank in bits 0 to 3,
                // not the discarded tile's own rank.
                this.playerSlot.codes[this.playerSlot.count] = 0x100 | tileRow << 4 | rank;
                // 0x10 is seat 1 shifted by 4, the player as claimant, in the same layout
                // advance() uses for other seats.
                CardLogic.discardInfo[CardLogic.discardCount - 1] |= 0x10;
                CardLogic.discardInfo[CardLogic.discardCount - 1] |= 0x40;
                canvas.startMove(this.lastCard, this.playerSlot.codes[this.playerSlot.count], CardLogic.turn, 1);
                // -1 marks no drawn card, since handleKey and drawOverlay test drawnCard > 0.
                CardLogic.drawnCard = -1;
                break;

            case 2:
                // Pattern 3 in the rank's field is the two-bit pattern discardTile tested to set
                // flag 2.
                this.playerSlot.bits[tileRow] = CardLogic.removeTiles(this.playerSlot.bits[tileRow], 3L << (tileCol << 2));
                this.playerSlot.count++;
                this.playerSlot.codes[this.playerSlot.count] = 0x200 | this.lastCard;
                CardLogic.discardInfo[CardLogic.discardCount - 1] |= 0x10;
                CardLogic.discardInfo[CardLogic.discardCount - 1] |= 0x40;
                canvas.startMove(this.lastCard, this.playerSlot.codes[this.playerSlot.count], CardLogic.turn, 1);
                CardLogic.drawnCard = -1;
                break;

            case 4:
                if (1 == CardLogic.turn) {
                    if (CardLogic.drawnCard > 0) {
                        // On the player's own turn the drawn card goes into bits first, so the
                        // four-copy test below sees it.
                        this.playerSlot.bits[CardLogic.drawnSuit] = CardLogic.addCard(this.playerSlot.bits[CardLogic.drawnSuit], CardLogic.drawnRank);
                        CardLogic.drawnCard = -1;
                    }

                    long pattern = 15L << (rank << 2);
                    // If the field lacks all four bits, a single tile is taken and an existing
                    // 0x200 meld of that tile is upgraded to 0x300. If no such meld exists, only
                    // the tile is removed.
                    if ((this.playerSlot.bits[suit] & pattern) != pattern) {
                        this.playerSlot.bits[suit] = CardLogic.removeTiles(this.playerSlot.bits[suit], 1L << (rank << 2));
                        int matchCode = 0x200 | encoded;

                        for (int i = 1; i <= this.playerSlot.count; i++) {
                            if (this.playerSlot.codes[i] == matchCode) {
                                this.playerSlot.codes[i] = 0x300 | encoded;
                                canvas.startMove(encoded, this.playerSlot.codes[i], 1, 1);
                                break;
                            }
                        }
                    } else {
                        // All four bits present: the four tiles come out of the hand as a new
                        // 0xB00 meld.
                        this.playerSlot.bits[suit] = CardLogic.removeTiles(this.playerSlot.bits[suit], pattern);
                        this.playerSlot.count++;
                        this.playerSlot.codes[this.playerSlot.count] = 0xB00 | encoded;
                        canvas.startMove(encoded, this.playerSlot.codes[this.playerSlot.count], 1, 1);
                    }
                } else {
                    // On another seat's discard, three tiles matching pattern 7 (the flag 4
                    // pattern) join the discard as a 0x300 meld.
                    this.playerSlot.bits[tileRow] = CardLogic.removeTiles(this.playerSlot.bits[tileRow], 7L << (tileCol << 2));
                    this.playerSlot.count++;
                    this.playerSlot.codes[this.playerSlot.count] = 0x300 | this.lastCard;
                    CardLogic.discardInfo[CardLogic.discardCount - 1] |= 0x10;
                    CardLogic.discardInfo[CardLogic.discardCount - 1] |= 0x40;
                    canvas.startMove(this.lastCard, this.playerSlot.codes[this.playerSlot.count], CardLogic.turn, 1);
                    CardLogic.drawnCard = -1;
                }
                CardLogic.drawFromFront = false;
                break;
        }

        this.slots[CardLogic.turn].tile = -1;
        this.cursorIndex = 0;
        CardLogic.unpack(this.playerSlot.bits);
    }

    /**
     * Each seat's state is set to -2 before resetting to 0. Otherwise setSlotState would return
     * early when the state is already 0 and keep the old frame.
     */
    public final void resetSlots(int partner) {
        this.slots[0].state = -2;
        setSlotState(this.slots[0], (byte) 0, 0);
        // The column changes before setSlotState, so the frame search uses the new column's run.
        this.slots[3].column = (byte) partner;
        this.slots[3].state = -2;
        setSlotState(this.slots[3], (byte) 0, 0);
        this.slots[2].state = -2;
        setSlotState(this.slots[2], (byte) 0, 0);
    }

    /**
     * Changes a seat's animation state and jumps to the first frame of that state in the column's
     * run; if no frame matches, pos stays as it was. column must be 1 or more. Example: column 8
     * searches tileLayout[77] to tileLayout[87].
     */
    public final void setSlotState(BattleCalc slot, byte newState, int wait) {
        byte pos;

        // State 4 can only be left by a reset to 0. Any other request is ignored and does not
        // change wait.
        if (slot.state == 4 && newState != 0) {
            return;
        }

        // wait is updated even when the state is unchanged, so repeating a state restarts its
        // duration.
        slot.wait = wait;
        if (slot.state == newState) {
            return;
        }

        slot.state = newState;
        int colStart = (slot.column - 1) * 11;
        for (pos = 0; pos < 11; pos++) {
            if (this.tileLayout[colStart + pos] == newState) {
                slot.pos = pos;
                return;
            }
        }
    }

    /**
     * Draws one frame of a seat's animation and then steps it. When wait runs out, the seat
     * returns to state 0.
     */
    private void drawSlot(BattleCalc slot, int baseX, int baseY) {
        sprites.getImage(slot.column - 1);
        int idx = slot.pos + (slot.column - 1) * 11;

        // Frame idx is the span of the strip from tileOffsets[idx - 1] to tileOffsets[idx]. It is
        // drawn at its tileX offset, read as unsigned, from baseX.
        int clipX = baseX + (0xFF & this.tileX[idx]);
        // The frame sits above y 150, the top edge of the table image, raised by a per-column
        // amount.
        int clipY = 150 - this.handCodes[slot.column - 1];
        int clipW = this.tileOffsets[idx] - this.tileOffsets[idx - 1];
        int clipH = sprites.image.getHeight();

        GameCanvas2.drawSprite(sprites.image, clipX, clipY, this.tileOffsets[idx - 1], 0, clipW, clipH);

        if (slot.wait <= 0) {
            setSlotState(slot, (byte) 0, 0);
        } else {
            slot.wait--;
            // advance to the next animation frame that matches the slot's state
            for (int i = 1; i <= 11; i++) {
                int newPos = slot.pos + i;
                if (newPos >= 11) {
                    newPos -= 11;
                }
                idx = newPos + (slot.column - 1) * 11;

                if (this.tileLayout[idx] == slot.state) {
                    slot.pos = (byte) newPos;

                    break;
                }

            }
        }
    }
}
