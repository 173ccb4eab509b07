/*
 * Runs the story layer around the tile matches: picking a scene for each place, day and hour,
 * paging its script, keeping appointments with six partners, and running a shop, a slot machine,
 * the score pages after a match and the ending. Each paint method draws its screen and also reacts
 * to GameCanvas2.previousKey, then moves on by passing a state number to canvas.setPendingState.
 * enterPlace, startScene, endScene and advanceHour form the loop that steps through hours and
 * days, and they update the shared fields: day, hour, location, points, level, per-partner
 * progress and appointments, and stats. startMatch reads a partner's round requirements, and
 * paintInfo and paintScore read them back once the match is over. GameCanvas.idleTick,
 * GameCanvas.frameTick and canvas.cursor are reused as counters and selections by several screens,
 * so each screen relies on them having been set for it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    GameCanvas canvas;

    /**
     * Holds the scene scripts at frame 9 + scene, the ending texts at frame 1 and each partner's
     * match requirements at frame partner + 2; every seekFrame here is followed by closeStream.
     */
    FrameReader resources;

    /**
     * Every use calls getImage(n) and then reads image, so each pair of calls has to stay
     * together.
     */
    FrameReader backImages;

    FrameReader spriteImages;

    /**
     * Indexed by place number; it gives both the status bar name and the place named in an
     * appointment.
     */
    StringTable placeNames;

    /**
     * Place index; enterPlace sets bit location of stats[2], and endScene checks only the low 16
     * bits, so places run 0..15.
     */
    int location;

    /**
     * Day counter; on the morning after day 30, place 0 picks scene 1, which ends the game.
     */
    int day;

    /**
     * Runs from -1 (before the first hour) through 0..14, which are shown as 8..22 o'clock;
     * advanceHour moves it past 14 and then starts the end-of-day scene.
     */
    int hour;

    /**
     * Starts at 100 in reset; the shop and the slot machine spend it, and a lost match that takes
     * it below 0 goes to state 18.
     */
    int points;

    /**
     * Starts at 1 and is capped at 88 in paintScore; with progressFlag 0, reaching 12 makes
     * advanceHour divert to place 10.
     */
    int level;

    /**
     * Stays 0 until scene 10 ends; after that, level rises on every won match instead of only on a
     * cleared round.
     */
    byte progressFlag;

    /**
     * Count per shop item, index 0..6; both the shop and the slot machine stop adding at 9.
     */
    public byte[] itemCounts = new byte[7];

    /**
     * Per partner slot (partner - 1): -1 not met, 0 first meeting pending, 1..99 the round to play
     * next, 100 finished.
     */
    public byte[] progress = new byte[6];

    /**
     * Appointment hour for each partner, in the same 0..14 scale as hour.
     */
    byte[] meetHours = new byte[6];

    /**
     * Appointment place for each partner, compared with location in enterPlace.
     */
    byte[] meetPlaces = new byte[6];

    /**
     * Indices used here: 0 best total fan, 1 best gain, 2 bitmask of visited places, 3 wins, 4
     * rounds cleared through the pattern, 5 losses, 6 points spent in the shop, 7 slot prizes
     * paid.
     */
    int[] stats = new int[8];

    /**
     * Minimum total fan for clearing the current round; 0 means no fan requirement.
     */
    private int requiredFan;

    /**
     * Text of the current scene or ending; pages are read with getString(i) for i below count.
     */
    public StringTable script;

    /**
     * Current scene number, or -1 when none is chosen.
     */
    private int sceneId;

    /**
     * 1-based partner number (slot + 1), or -1 when the scene has no partner.
     */
    public int partner;

    /**
     * Index 1..80 into CardLogic.fanCounts that must be scored to clear the round; 0 means none.
     */
    public int requiredPattern;

    /**
     * Cycles 0..3 in drawBackground, and portraits use animFrame >> 1, so each of the two portrait
     * frames lasts two paints.
     */
    private int animFrame;

    /**
     * Index of the current script page.
     */
    private int page;

    /**
     * Which pair of wrapped lines of the current page is shown.
     */
    private int linePage;

    /**
     * Marker position on the map per place; it is read with & 0xff, so values run 0..255.
     */
    byte[] markerX;

    byte[] markerY;

    public int[] tableColors;

    /**
     * Random scene for each partner slot, used by rolls 3..8 in enterPlace.
     */
    byte[] randomScenes;

    /**
     * Place, hour and scene of each partner's first meeting (progress 0).
     */
    byte[] eventPlaces;

    byte[] eventHours;

    byte[] eventScenes;

    /**
     * Scene played when a partner's final round is cleared.
     */
    byte[] clearScenes;

    /**
     * Appointment that endScene sets after a first-meeting scene (scene type 1).
     */
    byte[] nextPlaces;

    byte[] nextHours;

    /**
     * Pixel offsets for each of the twelve clock images, indexed by (hour + 8) % 12.
     */
    byte[] clockX;

    byte[] clockY;

    /**
     * Upper bound of the scene search for rolls 0..2 in enterPlace.
     */
    int sceneCount;

    int scriptCount;

    /**
     * Start of each scene's run in faceCodes, so page p of scene s uses faceCodes[pageOffsets[s] +
     * p].
     */
    short[] pageOffsets;

    /**
     * endScene branches on this value: 0 handles fixed scenes by number, 1 is a first meeting, and
     * 4 marks the partner finished.
     */
    byte[] sceneTypes;

    /**
     * Place of each scene, searched from scene 35 upward by enterPlace.
     */
    byte[] scenePlaces;

    /**
     * Portrait digit for each scene page, added to '0' before drawPortrait.
     */
    byte[] faceCodes;

    /**
     * True when the round about to be played is the partner's last one, so clearing it plays the
     * partner's clear scene.
     */
    private boolean finalRound;

    /**
     * Selects the ending phase handled by paintEnding, 0..4.
     */
    int endingStep;

    /**
     * Shop price per item; the slot machine also pays this many points when the won item is
     * already at 9.
     */
    private byte[] prices = new byte[] { 5, 5, 5, 10, 10, 15, 5 };

    /**
     * Position of each reel in pixels, 0..407, which is 17 symbols of 24 pixels each.
     */
    private int[] reels;

    /**
     * How many reels the player has asked to stop, 0..3; reel i stops only once i < spins.
     */
    private int spins;

    /**
     * Matched symbol value 1..7 while a win is being shown, else 0; prize - 1 is the item won.
     */
    private int prize;

    /**
     * Cycles 0..15; blinkTick >> 2 picks one of four light images.
     */
    private int blinkTick;

    /**
     * Two characters per entry: entry n (1-based) is substring(2n - 2, 2n), so partner numbers and
     * slot columns index it directly, and 9 is the player.
     */
    private String names = "\u5fc3\u5982\u5c0f\u8587\u83f2\u513f\u7f8e\u96ea\u6821\u957f\u963f\u5a07\u9752\u5a07\u767d\u5f69\u73a9\u5bb6";

    /**
     * Restores the saved wind and dealer from the same offsets that rotateWind writes.
     */
    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
        CardLogic.windDir = GameCanvas2.readByte(193);
        CardLogic.dealer = GameCanvas2.readByte(209);
    }

    /**
     * Sets up a new game and plays its opening scene through enterPlace(14).
     */
    public final void reset() {
        day = 0;
        // hour -1 is before the first hour of a day, which makes enterPlace(14) pick scene 0 on day
        // 0.
        hour = -1;
        // 100 starting points; level 1 keeps the level-12 detour away at the start.
        points = 100;
        level = 1;
        progressFlag = 0;
        // New arrays are created here, so code that still holds the old arrays no longer sees the
        // changes.
        progress = new byte[6];
        meetHours = new byte[6];
        meetPlaces = new byte[6];
        // -1 marks every partner as not met; they are unlocked by scenes and by the checks in
        // endScene, paintShop and paintSlotMachine.
        for (int idx = 0; idx < 6; idx++)
            progress[idx] = -1;

        for (int idx = 0; idx < 7; idx++)
            itemCounts[idx] = 0;

        for (int idx = 0; idx < 8; idx++)
            stats[idx] = 0;

        enterPlace(14);
    }

    private void addScore(int amount) {
        points += amount;
    }

    /**
     * Picks the scene for a place at the current day and hour, in this order: fixed scenes, then
     * an appointment with a partner (which goes straight to state 19 without loading a script),
     * then a partner's first meeting, then a random scene. From day 1 on, each visit sets bit
     * place of stats[2]. endScene needs the low 16 bits all set, so places must stay in 0..15
     * for that check.
     */
    public final void enterPlace(int place) {
        location = place;
        if (day > 0) {
            // Visits on day 0 are not counted toward the third partner's unlock.
            stats[2] |= 1 << place;
        }
        // Clears the previous script and partner first, so a place with no fixed scene starts from
        // an empty choice.
        script = null;
        sceneId = -1;
        partner = -1;
        switch (location) {
            case 0:
                // At place 0, hour -1 is the start of a day: day 1 gets scene 7, days past 30 get
                // scene 1 and the other days get scene 8; any other hour gets scene 6, which ends
                // the day.
                if (hour == -1) {
                    if (day == 1)
                        sceneId = 7;
                    else if (day > 30)
                        sceneId = 1;
                    else
                        sceneId = 8;
                } else {
                    sceneId = 6;
                }
                break;
            case 5:
                sceneId = day > 0 ? 11 : 2;
                break;
            case 10:
                // Scene 10 plays once: its end sets progressFlag to 1, so this check stops
                // matching.
                if (progressFlag == 0 && level >= 12)
                    sceneId = 10;
                break;
            case 12:
                sceneId = day > 0 ? 12 : 2;
                break;
            case 13:
                sceneId = day > 0 ? 13 : 2;
                break;
            case 14:
                if (day == 0) {
                    sceneId = hour == -1 ? 0 : 2;
                }
                break;
            default:
                break;
        }

        // Only places without a fixed scene reach the partner and random choices; on day 0 they
        // all show scene 2.
        if (sceneId < 0) {
            if (day > 0) {
                // an appointment made earlier at this place and hour
                for (int slot = 0; slot < 6; slot++) {
                    // Progress 1..99 means a match round is pending, so only partners in the
                    // middle of their rounds keep appointments.
                    if (progress[slot] > 0 && progress[slot] < 100 && meetPlaces[slot] == location
                            && meetHours[slot] == hour) {
                        partner = slot + 1;
                        canvas.setPendingState(19);
                        return;
                    }
                }

                // a first meeting that belongs to this place and hour
                boolean found = false;
                for (int slot = 0; slot < 6; slot++) {
                    if (progress[slot] == 0 && eventPlaces[slot] == location && hour == eventHours[slot]) {
                        partner = slot + 1;
                        sceneId = eventScenes[slot];
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // roll is 0..15: 0..2 pick a place scene, 3..8 a partner's random scene, and
                    // 9..15 a generic scene.
                    int roll = GameCanvas2.randomInt() & 0xf;
                    if (roll < 3) {
                        for (int scene = 35; scene < sceneCount; scene++) {
                            if (scenePlaces[scene] == location) {
                                // Adds roll to the first matching scene, so each place is expected
                                // to have three scenes in a row; for example, if scene 40 is the
                                // first one for this place, roll 2 gives scene 42.
                                sceneId = roll + scene;
                                break;
                            }
                        }
                    } else if (roll < 9) {
                        int slot = roll - 3;
                        partner = slot + 1;
                        sceneId = randomScenes[slot];
                    }
                    // Fallback for rolls 9..15 and for failed searches: 3 + roll % 3 gives scenes
                    // 3..5; for example, roll 10 gives scene 4.
                    if (sceneId < 0)
                        sceneId = 3 + roll % 3;
                }
            } else {
                sceneId = 2;
            }
        }
        startScene(sceneId, partner);
    }

    /**
     * Loads the script of a scene and shows it from its first page; endScene, the unlock checks
     * and paintScore call it directly to play a chosen scene.
     */
    void startScene(int scene, int partner) {
        this.partner = partner;
        this.sceneId = scene;
        this.page = 0;
        this.linePage = 0;
        if (sceneId >= 0) {
            try {
                // Scripts start at frame 9, so scene s is frame 9 + s.
                this.script = new StringTable(resources.seekFrame(9 + sceneId));
                resources.closeStream();
            } catch (Exception ex) {
            }
        }
        this.canvas.setPendingState(17);
    }

    public final void paintPage(Graphics graphics) {
        // Scene 6 draws a plain background and the status bar without the map.
        if (sceneId == 6) {
            GameCanvas.fillBackground(graphics, 0);
            drawStatusBar(graphics);
            spriteImages.getImage(50);
            graphics.drawImage(spriteImages.image, 0, 268, 20);
        } else {
            drawBackground(graphics);
        }
        spriteImages.getImage(48);
        // canvas.animFrame is added to the y position, so the prompt sprite moves with the canvas
        // animation.
        graphics.drawImage(spriteImages.image, 120, 313 + canvas.animFrame, 17);
        if (sceneId >= 0) {
            // The portrait digit comes from this scene's run in faceCodes, offset by the current
            // page.
            drawPortrait(graphics, (char) ('0' + faceCodes[pageOffsets[sceneId] + page]), animFrame >> 1, 3, 228, true);
            String text = script.getString(page);
            // The result holds the line count in lines[0] and the character count of line i in
            // lines[i], so offset is the running sum of those counts.
            byte[] lines = StringTable.splitLines(text, 220, 6);
            graphics.setColor(0);
            int offset = 0;
            // two lines are shown per page
            int firstLine = linePage << 1;
            for (int line = 1; line <= lines[0]; line++) {
                if (line - 1 >= firstLine) {
                    if (line >= firstLine + 3)
                        break;
                    graphics.drawSubstring(text, offset, lines[line], 8, 274 + 18 * (line - firstLine - 1), 20);
                }
                offset += lines[line];
            }
            spriteImages.getImage(56);
            graphics.drawImage(spriteImages.image, 232, 309, 20);

            switch (GameCanvas2.previousKey) {
                case -7:
                    // -7 skips the rest of the scene and runs its end actions at once.
                    endScene();
                    break;
                case -6:
                case -5:
                case 53:
                    linePage++;
                    // Moves on once the next pair would start past the last line; with 5 lines,
                    // linePage goes 0, 1, 2 and the press that makes it 3 turns the page.
                    if (linePage << 1 >= lines[0]) {
                        linePage = 0;
                        page++;
                        if (page >= script.count) {
                            endScene();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The map is drawn bottom-left at y 220 (anchor 36); the marker is drawn bottom-centred
     * (anchor 33) and rises by idleTick pixels, so it bobs as drawBackground cycles idleTick.
     */
    void drawMap(Graphics graphics, int place, boolean withMarker) {
        backImages.getImage(22);
        graphics.drawImage(backImages.image, -8, 220, 36);
        if (withMarker) {
            spriteImages.getImage(38);
            graphics.drawImage(spriteImages.image, -8 + (0xff & markerX[place]),
                    220 - (0xff & markerY[place]) - GameCanvas.idleTick, 33);
        }
    }

    private void drawBackground(Graphics graphics) {
        backImages.getImage(16);
        graphics.drawImage(backImages.image, 0, 0, 20);
        // idleTick cycles 0..3 here and sets the marker's bob height in drawMap.
        GameCanvas.idleTick = (GameCanvas.idleTick + 1) & 3;

        drawMap(graphics, location, true);

        drawStatusBar(graphics);
        spriteImages.getImage(50);
        graphics.drawImage(spriteImages.image, 0, 268, 20);

        animFrame++;
        animFrame &= 3;
    }

    /**
     * code is a digit character: sprite sheet 8 + digit holds the portraits, and frame picks a
     * 40-pixel wide column. framed adds a white box with a black border one pixel outside it.
     */
    private void drawPortrait(Graphics graphics, char code, int frame, int x, int y, boolean framed) {
        if (framed) {
            graphics.setColor(0xffffff);
            graphics.fillRect(x, y, 40, 40);

            graphics.setColor(0);
            graphics.drawRect(x - 1, y - 1, 41, 41);
        }

        canvas.gameState.sprites.getImage(8 + (code - '0'));
        GameCanvas2.drawSprite(canvas.gameState.sprites.image, x, y, frame * 40, 0, 40, 40);
    }

    /**
     * Asks whether to play the partner met by appointment; cursor 0 starts the match and cursor 1
     * lets the hour pass.
     */
    public final void paintMeetPrompt(Graphics graphics) {
        drawBackground(graphics);
        drawPortrait(graphics, '0', animFrame >> 1, 3, 228, true);
        drawPortrait(graphics, (char) ('0' + partner), 1, 100, 140, true);

        graphics.setColor(0);
        // partner << 1 selects this partner's two-character name from names.
        graphics.drawString("\u89c1\u5230" + names.substring((partner << 1) - 2, partner << 1) + "\u4e86,\u73a9\u4e00", 3, 274, 20);
        graphics.drawString("\u5c40\u4e48\uff1f", 3, 292, 20);
        graphics.setColor((canvas.cursor == 0) ? 0xff00 : 0);
        graphics.drawString("\u662f", 120, 292, 20);
        graphics.setColor((canvas.cursor == 1) ? 0xff00 : 0);
        graphics.drawString("\u5426", 180, 292, 20);
        switch (GameCanvas2.previousKey) {
            case -6:
            case -5:
            case 53:
                if (canvas.cursor == 0) {
                    startMatch(partner);
                    return;
                }
                advanceHour();
                return;
            case -4:
            case -3:
            case 52:
            case 54:
                // Left and right keys both toggle cursor between 0 and 1.
                canvas.cursor++;
                canvas.cursor &= 1;
                break;
            default:
                break;
        }
    }

    /**
     * Confirms the next appointment: the hour index comes from GameCanvas.frameTick and the place
     * from canvas.cursor, both set before this screen is shown.
     */
    public final void paintNext(Graphics graphics) {
        drawBackground(graphics);
        drawPortrait(graphics, (char) ('0' + partner), animFrame >> 1, 3, 228, true);

        graphics.setColor(0);
        // Adds 8 to turn the hour index into a clock hour, the same scale as the status bar.
        graphics.drawString("\u4e0b\u6b21 " + (8 + GameCanvas.frameTick) + " \u70b9\u5728", 3, 274, 20);
        graphics.drawString(placeNames.getString(canvas.cursor) + " \u89c1\u9762\u3002", 3, 292, 20);
        switch (GameCanvas2.previousKey) {
            case -7:
            case -6:
            case -5:
            case 53:
                meetPlaces[partner - 1] = (byte) canvas.cursor;
                meetHours[partner - 1] = (byte) GameCanvas.frameTick;
                // Moving hour back first means the advanceHour call that follows leaves hour where
                // it was.
                hour--;
                advanceHour();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the requirements of the partner's current round and goes to state 21 for the match. It
     * returns false without changing state when progress is past the stored round count.
     */
    private boolean startMatch(int partner) {
        GameCanvas2.stopMusic();
        finalRound = false;
        this.partner = partner;
        // Prepares the match slots for this partner before the requirements are read.
        canvas.gameState.resetSlots(this.partner);
        try {
            DataInputStream stream = resources.seekFrame(this.partner + 2);
            // The frame begins with the number of rounds, followed by two bytes per round: the fan
            // requirement (unsigned) and the pattern requirement.
            byte roundCount = stream.readByte();
            if (roundCount < progress[this.partner - 1]) {
                return false;
            }
            // Equal counts mean this is the last round, so clearing it plays the partner's clear
            // scene in paintScore.
            finalRound = roundCount == progress[this.partner - 1];
            // skip the requirements of the rounds already played
            for (int round = 1; round < progress[this.partner - 1]; round++) {
                stream.readShort();
            }
            requiredFan = stream.readUnsignedByte();
            requiredPattern = stream.readByte();
            resources.closeStream();
            canvas.setPendingState(21);
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Moves one hour forward unless the level-12 scene is due; after hour 14 it enters place 0,
     * where hour 15 picks scene 6 and ends the day. Otherwise it goes to state 16.
     */
    void advanceHour() {
        if (progressFlag == 0 && level >= 12) {
            enterPlace(10);
            return;
        }
        hour++;
        if (hour > 14) {
            enterPlace(0);
            return;
        }
        canvas.setPendingState(16);
    }

    /**
     * Runs a scene's end actions according to its sceneTypes entry, then checks the third
     * partner's unlock and moves one hour forward. Cases that change state themselves return
     * before those two steps.
     */
    private void endScene() {
        switch (sceneTypes[sceneId]) {
            case 0:
                switch (sceneId) {
                    // Scene 1 and a points balance below 0 both lead to state 18.
                    case 1:
                        GameCanvas2.stopMusic();
                        canvas.setPendingState(18);
                        return;
                    case 6:
                        // Setting hour back to -1 makes enterPlace(0) pick the morning scene of the
                        // new day.
                        day++;
                        hour = -1;
                        enterPlace(0);
                        return;
                    case 7:
                        // Scene 7 makes partner 1 met and sets the first appointment from the
                        // first-meeting tables; hour 0 then starts at place 14.
                        progress[0] = 0;
                        meetHours[0] = eventHours[0];
                        meetPlaces[0] = eventPlaces[0];
                        hour++;
                        enterPlace(14);
                        return;
                    case 10:
                        progressFlag = 1;
                        break;
                    case 11:
                        GameCanvas2.stopMusic();
                        canvas.setPendingState(26);
                        return;
                    case 12:
                        GameCanvas2.stopMusic();
                        canvas.setPendingState(28);
                        return;
                    case 13:
                        GameCanvas2.stopMusic();
                        // A new reel array is made and all counters are cleared, so each visit
                        // starts the machine from cursor 0.
                        reels = new int[3];
                        canvas.cursor = 0;
                        spins = 0;
                        prize = 0;
                        for (int reel = 0; reel < 3; reel++) {
                            // Reels start on a multiple of 24, a symbol boundary, and paintSlotMachine
                            // needs that to stop them.
                            reels[reel] = GameCanvas2.randomRange(0, 16) * 24;
                        }
                        canvas.setPendingState(27);
                        return;
                    default:
                        break;
                }
                break;
            case 1:
                // A first meeting sets the partner to round 1 and books the next appointment from
                // nextPlaces and nextHours.
                progress[partner - 1] = 1;
                meetPlaces[partner - 1] = nextPlaces[partner - 1];
                meetHours[partner - 1] = nextHours[partner - 1];
                // Scene 9 goes straight into round 1 against partner 1 instead of booking only the
                // appointment.
                if (sceneId == 9) {
                    startMatch(1);
                    return;
                }
                break;
            case 4:
                progress[partner - 1] = 100;
                break;
            default:
                break;
        }
        // the third partner shows up once all sixteen places have been visited
        if (progress[2] < 0 && (stats[2] & 0xffff) == 0xffff) {
            meetHours[2] = eventHours[2];
            meetPlaces[2] = eventPlaces[2];
            progress[2] = 0;
            startScene(15, 3);
            return;
        }
        advanceHour();
    }

    /**
     * Draws the place name, the two-digit day and a clock that follows the hour.
     */
    void drawStatusBar(Graphics graphics) {
        spriteImages.getImage(31);
        graphics.drawImage(spriteImages.image, 0, 0, 20);

        graphics.setColor(11498269);
        graphics.drawString(placeNames.getString(location), 4, 3, 20);
        // Each digit is 5 pixels wide in digitImage; for example, day 23 draws 2 at x 157 and 3 at
        // x 163. Days above 99 are not shown correctly by this pair of digits.
        GameCanvas2.drawSprite(canvas.digitImage, 163, 17, 5 * (day % 10), 0, 5, 6);
        GameCanvas2.drawSprite(canvas.digitImage, 157, 17, 5 * (day / 10), 0, 5, 6);
        // A 10-pixel cell at column 10 when hour + 8 is 12 or more, otherwise at column 12; for
        // example, hour 5 (13 o'clock) uses column 10.
        GameCanvas2.drawSprite(canvas.digitImage, 203, 40, 5 * (hour + 8 >= 12 ? 10 : 12), 0, 10, 6);

        // For example, hour 5 gives clock image 1 and hour -1 gives clock image 7.
        int clock = (hour + 8) % 12;
        byte offsetX = clockX[clock];
        byte offsetY = clockY[clock];
        spriteImages.getImage(clock);
        graphics.drawImage(spriteImages.image, offsetX + 208, offsetY + 32, 20);
    }

    /**
     * Handles a seven-option day menu shown with four label tiles. Keys are read only while
     * idleTick is 0, so a moved cursor or a save briefly blocks input.
     */
    public final void paintDayMenu(Graphics graphics) {
        if (GameCanvas.idleTick == 0) {
            switch (GameCanvas2.previousKey) {
                case -7:
                    canvas.setPendingState(16);
                    break;
                case -6:
                case -5:
                case 53:
                    switch (canvas.cursor) {
                        case 0:
                            canvas.setPendingState(16);
                            break;
                        case 1:
                            // save the game state
                            GameCanvas2.writeByte((byte) 1, 0x11);
                            GameCanvas2.writeByte((byte) 1, 0x11);
                            GameCanvas2.writeByte((byte) day, 0x21);
                            GameCanvas2.writeByte((byte) hour, 0x31);
                            GameCanvas2.writeByte((byte) location, 0x51);
                            GameCanvas2.writeByte(progressFlag, 0x61);
                            GameCanvas2.writeBits(points, 0x74, 0);
                            GameCanvas2.writeByte((byte) level, 0xb1);
                            for (int idx = 0; idx < 6; idx++) {
                                GameCanvas2.writeBits(progress[idx], 0xe1, idx);
                                GameCanvas2.writeBits(meetHours[idx], 0x141, idx);
                                GameCanvas2.writeBits(meetPlaces[idx], 0x1a1, idx);
                            }
                            for (int idx = 0; idx < 7; idx++) {
                                GameCanvas2.writeBits(itemCounts[idx], 0x201, idx);
                            }
                            for (int idx = 0; idx < 8; idx++) {
                                GameCanvas2.writeBits(stats[idx], 0x2b4, idx);
                            }

                            GameCanvas2.saveRecord();
                            GameCanvas.idleTick = -20;
                            break;
                        case 2:
                            canvas.setPendingState(20);
                            break;
                        case 3:
                            enterPlace(0);
                            break;
                        case 4:
                            canvas.detailEntry = 0;
                            canvas.setPendingState(8);
                            break;
                        case 5:
                            GameCanvas2.toggleSound(null);
                            break;
                        case 6:
                            TitleScreen.keyCode = 0xfffffff;
                            GameCanvas2.renderer.setPendingState(0x61);
                            break;
                        default:
                            break;
                    }
                    GameCanvas2.playOnce(canvas.cancelSound);
                    break;
                case -2:
                case 56:
                    // Moving the cursor sets idleTick to 1, which draws one paint of plain tiles;
                    // the else branch near the end then sets it back to 0.
                    canvas.cursor = GameCanvas2.wrapNext(canvas.cursor, 7, true);
                    GameCanvas.idleTick = 1;
                    break;
                case -1:
                case 50:
                    canvas.cursor = GameCanvas2.wrapPrev(canvas.cursor, 7, true);
                    GameCanvas.idleTick = 1;
                    break;
                default:
                    break;
            }
        }

        backImages.getImage(16);
        graphics.drawImage(backImages.image, 0, 0, 20);

        drawMap(graphics, location, false);

        spriteImages.getImage(0x2c);
        graphics.drawImage(spriteImages.image, 120, 194, 0x11);

        // blinking arrow
        if ((GameCanvas.frameTick = (GameCanvas.frameTick + 1) & 3) > 1) {
            spriteImages.getImage(0x2b);
            graphics.drawImage(spriteImages.image, 120, 197, 0x11);
        }

        // draw 4 small tiles
        int tileX = 51;
        for (int tileIdx = 0; tileIdx < 4; tileIdx++) {
            if (GameCanvas.idleTick <= 0) {
                GameCanvas2.drawSprite(canvas.gameState.handImage, tileX, 220, 0, 0, 0x1b, 0x2a);
            } else {
                GameCanvas2.drawSprite(canvas.gameState.bottomImage, tileX, 220, 0x36, 0, 0x1b, 0x2a);
            }
            tileX += 0x25;
        }

        // draw the label of the selected option on the tiles
        if (GameCanvas.idleTick <= 0) {
            // Takes the 4-bit label number stored at position cursor of the packed constant; each
            // label is four characters long in menuLabels.
            int label = 130464402 >> (canvas.cursor << 2) & 0xf;
            if (GameCanvas.idleTick == 0) {
                if (canvas.cursor == 5) {
                    // The sound option's label follows the current volume, either 12 or 13.
                    label = GameCanvas2.soundVolume != 0 ? 12 : 13;
                }
            } else {
                GameCanvas.idleTick++;
                label = 14;
            }
            graphics.setColor(0);
            if (canvas.cursor == 4) {
                graphics.drawChar('\u756a', 64, 236, 17);
                graphics.drawChar('\u578b', 101, 236, 17);
                graphics.drawChar('\u4ecb', 138, 236, 17);
                graphics.drawChar('\u7ecd', 175, 236, 17);
            } else if (label == 7) {
                graphics.drawChar('\u56de', 64, 236, 17);
                graphics.drawChar('\u4e3b', 101, 236, 17);
                graphics.drawChar('\u83dc', 138, 236, 17);
                graphics.drawChar('\u5355', 175, 236, 17);
            } else {
                for (int idx = 0; idx < 4; idx++) {
                    // Label n takes characters 4n..4n + 3 of menuLabels, one per tile, 37 pixels
                    // apart.
                    graphics.drawChar(GameCanvas.menuLabels.charAt((label << 2) + idx), 64 + idx * 37, 236, 17);
                }
            }
        } else {
            GameCanvas.idleTick = 0;
        }
        drawStatusBar(graphics);
    }

    /**
     * top is the y of the first of the three lines.
     */
    public final void paintInfo(Graphics g, int top, int color) {
        g.setColor(color);
        // Seat 1 is the player and uses names entry 9. Other seats take their entry from the
        // slot's column.
        byte dealer = CardLogic.dealer == 1 ? 9 : canvas.gameState.slots[CardLogic.dealer].column;
        // windDir 0..3 selects one character of the four-character wind string.
        g.drawString("\u4e1c\u5357\u897f\u5317".charAt(CardLogic.windDir) + "\u98ce\u5708 " + names.substring((dealer << 1) - 2, dealer << 1) + "\u5e84", 10, top, 20);
        g.drawString("\u756a\u6570\u8981\u6c42:" + (requiredFan == 0 ? "\u65e0\u8981\u6c42" : requiredFan + ""), 10, top + 18, 20);
        // Pattern p is shown with stageText entry (p - 1) * 4, the same indexing paintScore uses
        // for its list of scored patterns.
        g.drawString("\u756a\u578b\u8981\u6c42:" + (requiredPattern == 0 ? "\u65e0\u8981\u6c42" : canvas.stageText.getString((requiredPattern << 2) - 4)), 10, top + 36, 20);
    }

    /**
     * Draws text in three phases selected by GameCanvas.frameTick and counted by idleTick, then
     * sets frameTick to 3; callers wait for 3 before they move on.
     */
    private void paintMessage(Graphics g, String text) {
        GameCanvas.fillBackground(g, 0);

        backImages.getImage(19);
        g.drawImage(backImages.image, 0, 60, 20);
        // The clip keeps the text inside the band from y 265 to 315, so the text enters and leaves
        // by scrolling.
        g.setClip(0, 265, 240, 50);
        switch (GameCanvas.frameTick) {
            case 0: {
                // fade in while scrolling up
                GameCanvas.idleTick++;
                // Over 34 paints the shade rises from 7 to 255 and y rises from 314 to 281; for
                // example, idleTick 17 gives shade 127 at y 298.
                int shade = 255 * GameCanvas.idleTick / 34;
                g.setColor(shade, shade, shade);
                g.drawString(text, 120, 315 - GameCanvas.idleTick, 17);
                if (GameCanvas.idleTick >= 34) {
                    GameCanvas.idleTick = 0;
                    GameCanvas.frameTick = 1;
                }
                break;
            }
            case 1:
                // Holds the text at full white for ten paints.
                GameCanvas.idleTick++;
                g.setColor(255, 255, 255);
                g.drawString(text, 120, 281, 17);
                if (GameCanvas.idleTick >= 10) {
                    GameCanvas.idleTick = 0;
                    GameCanvas.frameTick = 2;
                }
                break;
            case 2: {
                // fade out while scrolling up
                GameCanvas.idleTick++;
                // Over 34 paints the shade falls to 0 and y moves up from 280 to 247, so the text
                // leaves the clip band partway through.
                int shade = 255 - 255 * GameCanvas.idleTick / 34;
                g.setColor(shade, shade, shade);
                g.drawString(text, 120, 281 - GameCanvas.idleTick, 17);
                if (GameCanvas.idleTick >= 34) {
                    GameCanvas.idleTick = 0;
                    GameCanvas.frameTick = 3;
                }
                break;
            }
            default:
                break;
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Plays the ending: step 0 or 1 shows each line of the current script, step 3 shows a line and
     * a sprite for each finished partner, step 4 shows the final message and waits for a key. Step
     * 2 is a scrolling screen that returns to state 1 on a key.
     */
    public final void paintEnding(Graphics g) {
        switch (endingStep) {
            case 0:
            case 1:
                paintMessage(g, script.getString(canvas.cursor));
                if (GameCanvas.frameTick >= 3) {
                    GameCanvas.frameTick = 0;
                    GameCanvas.idleTick = 0;
                    canvas.cursor++;
                }
                // When no partner reached 100, step 3 is skipped and the final message follows.
                if (canvas.cursor >= script.count) {
                    GameCanvas.frameTick = 0;
                    GameCanvas.idleTick = 0;
                    canvas.cursor = 0;
                    if (progress[0] < 100 && progress[1] < 100 && progress[2] < 100 && progress[3] < 100
                            && progress[4] < 100 && progress[5] < 100) {
                        endingStep = 4;
                        return;
                    }
                    endingStep = 3;
                    try {
                        // Frame 1 holds one line per partner, and the loop below moves cursor to
                        // the first finished partner.
                        script = new StringTable(resources.seekFrame(1));
                        resources.closeStream();
                    } catch (Exception ex) {
                    }
                    while (canvas.cursor < 6 && progress[canvas.cursor] < 100)
                        canvas.cursor++;
                }
                break;
            case 2: {
                backImages.getImage(18);
                g.drawImage(backImages.image, 0, 0, 20);
                GameCanvas.frameTick++;
                spriteImages.getImage(13 + (GameCanvas.frameTick & 3));
                g.drawImage(spriteImages.image, 240 - (GameCanvas.frameTick << 2), 122, 20);
                spriteImages.getImage(46 + ((GameCanvas.frameTick >> 1) & 1));
                g.drawImage(spriteImages.image, 240 - (GameCanvas.frameTick << 2) + 29, 120, 20);
                // Restarts the scroll once the sprites' right edge reaches x 0, which happens when
                // frameTick reaches 95.
                if (240 - (GameCanvas.frameTick << 2) + 139 <= 0)
                    GameCanvas.frameTick = 0;
                switch (GameCanvas2.previousKey) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        canvas.setPendingState(1);
                        return;
                    default:
                        return;
                }
            }
            case 3: {
                paintMessage(g, script.getString(canvas.cursor));
                int frame = GameCanvas.idleTick >> 1 & 1;
                backImages.getImage(frame + 20);
                g.drawImage(backImages.image, 240, 78, 24);
                canvas.gameState.sprites.getImage(canvas.cursor);
                // Picks the sprite slice from tileOffsets; for example, cursor 2 with frame 1
                // gives column 27, which draws from tileOffsets[26] to tileOffsets[27].
                int column = frame + 4 + canvas.cursor * 11;
                GameCanvas2.drawSprite(canvas.gameState.sprites.image, 80 + canvas.gameState.tileX[column],
                        178 - canvas.gameState.handCodes[canvas.cursor], canvas.gameState.tileOffsets[column - 1], 0,
                        canvas.gameState.tileOffsets[column] - canvas.gameState.tileOffsets[column - 1],
                        canvas.gameState.sprites.image.getHeight());

                if (GameCanvas.frameTick >= 3) {
                    GameCanvas.frameTick = 0;
                    GameCanvas.idleTick = 0;
                    canvas.cursor++;
                    // Skips partners who did not finish; once past the last of the six, it goes to
                    // the final message.
                    while (canvas.cursor < 6 && progress[canvas.cursor] < 100)
                        canvas.cursor++;
                    if (canvas.cursor >= 6) {
                        endingStep = 4;
                        return;
                    }
                }
                break;
            }
            case 4:
                paintMessage(g, "-  \u7ec8  -");
                // Holding frameTick at 1 keeps the final message on its fully shown phase until a
                // key is pressed.
                if (GameCanvas.frameTick > 1) {
                    GameCanvas.frameTick = 1;
                }
                if (GameCanvas.frameTick == 1) {
                    switch (GameCanvas2.previousKey) {
                        case -7:
                        case -6:
                        case -5:
                        case 53:
                            // Writes 1 at offset 1 and saves before returning to state 1.
                            GameCanvas2.writeByte((byte) 1, 1);
                            GameCanvas2.saveRecord();
                            canvas.setPendingState(1);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shop screen: the left and right keys step through seven items, the up and down keys jump
     * between the two rows, confirm buys one item, and -7 leaves.
     */
    public final void paintShop(Graphics g) {
        backImages.getImage(24);
        g.drawImage(backImages.image, 0, 0, 20);

        switch (GameCanvas2.previousKey) {
            case -7:
                // spending enough points brings the fourth partner
                if (progress[3] < 0 && stats[6] >= 250) {
                    meetHours[3] = eventHours[3];
                    meetPlaces[3] = eventPlaces[3];
                    progress[3] = 0;
                    startScene(16, 4);
                    break;
                }
                advanceHour();
                break;
            case -6:
            case -5:
            case 53:
                // A purchase needs enough points and fewer than 9 of the item; otherwise the error
                // sound plays.
                if (points >= prices[canvas.cursor] && itemCounts[canvas.cursor] < 9) {
                    itemCounts[canvas.cursor]++;
                    points -= prices[canvas.cursor];
                    stats[6] += prices[canvas.cursor];
                    GameCanvas2.playOnce(canvas.cancelSound);
                    break;
                }
                GameCanvas2.playOnce(canvas.errorSound);
                break;
            case -4:
            case 54:
                canvas.cursor = GameCanvas2.wrapNext(canvas.cursor, 7, true);
                GameCanvas.frameTick = 20;
                break;
            case -3:
            case 52:
                canvas.cursor = GameCanvas2.wrapPrev(canvas.cursor, 7, true);
                GameCanvas.frameTick = 20;
                break;
            case -2:
            case -1:
            case 50:
            case 56:
                // Adding 4 modulo 7 switches rows; for example, cursor 2 goes to 6 and cursor 5
                // goes to 2.
                canvas.cursor += 4;
                canvas.cursor %= 7;
                GameCanvas.frameTick = 20;
                break;
            default:
                break;
        }
        // idleTick cycles 0..3 and lifts the selected item by that many pixels.
        GameCanvas.idleTick = (GameCanvas.idleTick + 1) & 3;

        int itemX = 17;
        // Items 0..3 form the top row from x 17 and items 4..6 the bottom row from x 37, 41 pixels
        // apart, using sprite images 20..26.
        for (int item = 0; item < 4; item++) {
            spriteImages.getImage(item + 20);
            g.drawImage(spriteImages.image, itemX, 21 - (canvas.cursor == item ? GameCanvas.idleTick : 0), 20);
            itemX += 41;
        }
        int lowerX = 37;
        for (int item = 4; item < 7; item++) {
            spriteImages.getImage(item + 20);
            g.drawImage(spriteImages.image, lowerX, 65 - (canvas.cursor == item ? GameCanvas.idleTick : 0), 20);
            lowerX += 41;
        }

        g.setColor(0xffffff);
        // itemNames holds a four-char name per item at cursor*4.
        g.drawSubstring(canvas.itemNames, canvas.cursor << 2, 4, 5, 122, 20);
        g.drawString("" + itemCounts[canvas.cursor], 160, 122, 24);

        g.drawString("\u4ef7\u683c", 5, 154, 20);
        g.drawString(prices[canvas.cursor] + "\u70b9", 110, 154, 24);
        g.drawString("" + points, 160, 154, 24);

        g.setColor(8103);
        String text = canvas.bonusText.getString(canvas.cursor);
        // Wraps the description at 228 pixels into at most 8 lines, drawn 18 pixels apart from y
        // 230.
        byte[] lines = StringTable.splitLines(text, 228, 8);
        int offset = 0;
        int lineY = 230;
        for (int line = 1; line <= lines[0]; line++) {
            g.drawSubstring(text, offset, lines[line], 6, lineY, 20);
            lineY += 18;
            offset += lines[line];
        }
        GameCanvas.drawLeftLabel("\u8d2d\u4e70", 1393602);
        GameCanvas.drawRightLabel("\u79bb\u5f00", 1393602);
    }

    /**
     * Slot machine whose cursor works as a stage counter: 0 idle, 1..3 reels spinning with cursor
     * - 1 the next one to stop, 4..13 a ten-paint pause, 14 checking the result, 15 asking whether
     * to play again.
     */
    public final void paintSlotMachine(Graphics g) {
        switch (GameCanvas2.previousKey) {
            case -7:
                // Leaving is refused while cursor is 1..4, and at cursor 0 while points remain; it
                // is allowed at cursor 0 with no points and at cursors above 4.
                if (canvas.cursor <= 4 && (points != 0 || canvas.cursor != 0)) {
                    break;
                }
                // playing often enough brings the fifth partner
                if (progress[4] < 0 && stats[7] >= 10) {
                    meetHours[4] = eventHours[4];
                    meetPlaces[4] = eventPlaces[4];
                    progress[4] = 0;
                    startScene(17, 5);
                    break;
                }
                advanceHour();
                break;

            case -6:
            case -5:
            case 53:
                if (canvas.cursor == 0) {
                    // A spin costs one point and starts all three reels turning with no stop
                    // requests.
                    if (points > 0) {
                        spins = 0;
                        prize = 0;
                        canvas.cursor = 1;
                        points--;
                    }
                    break;
                }
                // A stop request is accepted only after the lever animation has finished (idleTick
                // back to 0). At cursor 15 a press first resets the machine to cursor 0.
                if (GameCanvas.idleTick == 0) {
                    if (canvas.cursor == 15) {
                        canvas.cursor = 0;
                        prize = 0;
                        spins = 0;
                        GameCanvas.idleTick = 0;
                    }
                    if (canvas.cursor < 4) {
                        spins++;
                        // idleTick 5 starts the lever animation, which counts down to 0 in the
                        // code below.
                        GameCanvas.idleTick = 5;
                        GameCanvas2.playOnce(canvas.cancelSound);
                    }
                }
                break;

            default:
                break;
        }

        backImages.getImage(30);
        g.drawImage(backImages.image, 0, 0, 20);
        g.setColor(0xffffff);
        g.drawString("\u73b0\u6709\u70b9\u6570:" + points, 4, 4, 20);

        blinkTick++;
        blinkTick &= 15;
        spriteImages.getImage(39 + (blinkTick >> 2));
        // Draws a ring of eight lights along the top row and two on each side.
        for (int i = 0; i < 8; i++) {
            g.drawImage(spriteImages.image, 10 + (30 * i), 211, 20);
        }
        for (int i = 1; i < 3; i++) {
            g.drawImage(spriteImages.image, 10, 211 + (30 * i), 20);
            g.drawImage(spriteImages.image, 220, 211 + (30 * i), 20);
        }

        // lever animation, the vertical offsets are packed one per byte
        if (GameCanvas.idleTick < 3) {
            spriteImages.getImage(52 + GameCanvas.idleTick);
            g.drawImage(spriteImages.image, 114, 75 + ((4666392 >> (GameCanvas.idleTick << 3)) & 0xff), 20);
        } else {
            spriteImages.getImage(57 - GameCanvas.idleTick);
            g.drawImage(spriteImages.image, 114, 75 + ((4666392 >> ((5 - GameCanvas.idleTick) << 3)) & 0xff), 20);
        }

        if (GameCanvas.idleTick > 0) {
            GameCanvas.idleTick--;
        }

        if (canvas.cursor > 0) {
            for (int i = canvas.cursor - 1; i < 3; i++) {
                // Reel i moves 4, 6 or 8 pixels per paint, all dividing 24, so from a symbol
                // boundary each reel always lands on another boundary.
                reels[i] += (i + 2) << 1;
                reels[i] %= 408;
                // A reel stops on the first boundary after its stop request; raising cursor moves
                // the loop's start past it, so on later paints it no longer moves.
                if (i < spins && reels[i] % 24 == 0) {
                    canvas.cursor++;
                }
            }
        }

        // Each reel has its own strip: a long holding 3-bit symbols, read by drawReel and again by
        // the prize check.
        drawReel(g, reels[0], 16, 16130238407963295L);
        drawReel(g, reels[1], 41, 4457645583703761L);
        drawReel(g, reels[2], 66, 16131574603266423L);

        g.setClip(0, 0, 240, 320);

        // With no points left at cursor 0, the machine only offers leaving.
        if (points == 0 && canvas.cursor == 0) {
            g.setColor(0xffffff);
            g.drawString("\u56de\u5bb6\u53bb\u5427 \u7a77\u9b3c", 120, 241, 17);
            GameCanvas.drawRightLabel("\u79bb\u5f00", 1048575);
            return;
        }

        // Counts cursor from 4 to 14 over ten paints before the result is checked.
        if (canvas.cursor >= 4 && canvas.cursor < 14) {
            canvas.cursor++;
        }

        if (canvas.cursor == 14) {
            // prize is still 0 on the first paint at cursor 14, so the symbols are compared once;
            // on a mismatch it goes straight to cursor 15.
            if (prize == 0) {
                GameCanvas.frameTick = 0;

                // the symbols on the three reels must all match
                prize = (int) ((16130238407963295L >> (reels[0] / 24) * 3) & 7L);
                if (prize != ((4457645583703761L >> (reels[1] / 24) * 3) & 7L)
                        || prize != ((16131574603266423L >> (reels[2] / 24) * 3) & 7L)) {
                    prize = 0;
                    canvas.cursor = 15;
                }
            } else {
                GameCanvas2.playOnce(canvas.confirmSound);

                g.setColor(0xffffff);
                // When the won item is already at 9, its shop price is paid in points instead.
                if (itemCounts[prize - 1] >= 9) {
                    g.drawString("\u4e2d\u4e86 " + prices[prize - 1] + " \u70b9", 120, 241, 17);
                } else {
                    g.drawString("\u4e2d\u4e86 " + canvas.itemNames.substring((prize - 1) << 2, prize << 2), 120, 241, 17);
                }

                // The win is shown for eleven paints and only then paid out, and stats[7] counts
                // each payout.
                if (++GameCanvas.frameTick > 10) {
                    stats[7]++;
                    canvas.cursor = 15;
                    if (itemCounts[prize - 1] >= 9) {
                        addScore(prices[prize - 1]);
                    } else {
                        itemCounts[prize - 1]++;
                    }
                }
            }
        }

        if (canvas.cursor > 14) {
            g.setColor(0xffffff);
            g.drawString("\u8981\u7ee7\u7eed\u73a9\u4e48?", 120, 241, 17);
            GameCanvas.drawLeftLabel("\u7ee7\u7eed", 1048575);
            GameCanvas.drawRightLabel("\u79bb\u5f00", 1048575);
            return;
        }
        if (canvas.cursor < 4) {
            // The left label takes two characters of the packed string at cursor * 2, one pair per
            // stage 0..3.
            GameCanvas.drawLeftLabel("\u5f00\u59cb\u4e00\u4e0b\u4e24\u4e0b\u4e09\u4e0b  ".substring(canvas.cursor << 1, (canvas.cursor << 1) + 2), 1048575);
        }
    }

    /**
     * Draws one reel through a 16 by 24 window: the symbol at the current index is shifted down by
     * the offset within the symbol, and the next symbol on the strip is drawn 24 pixels above it.
     * For example, position 50 gives index 2 with offset 2.
     */
    private void drawReel(Graphics g, int position, int reelX, long symbols) {
        int offset = position % 24;
        int index = position / 24;
        // each symbol takes three bits of the strip
        int symbol = (int) ((symbols >> (index * 3)) & 7L);
        int nextSymbol = (int) ((symbols >> (index * 3 + 3)) & 7L);
        g.setClip(reelX + 19, 136, 16, 24);
        // Symbol values start at 1, so symbol s uses sprite image s + 19, the same images the shop
        // uses for item s - 1.
        spriteImages.getImage(symbol + 20 - 1);
        g.drawImage(spriteImages.image, reelX + 19, offset + 136, 20);
        spriteImages.getImage(nextSymbol + 20 - 1);
        g.drawImage(spriteImages.image, reelX + 19, offset + 136 - 24, 20);
    }

    /**
     * dealer runs 0..3, and each wrap to 0 advances windDir through 0..3. Both are saved at the
     * offsets the constructor reads, and usedItemMask is cleared each time.
     */
    private void rotateWind() {
        CardLogic.dealer = (CardLogic.dealer + 1) & 3;
        if (CardLogic.dealer == 0) {
            CardLogic.windDir = (CardLogic.windDir + 1) & 3;
        }
        canvas.usedItemMask = 0;
        GameCanvas2.writeByte((byte) CardLogic.windDir, 193);
        GameCanvas2.writeByte((byte) CardLogic.dealer, 209);
        GameCanvas2.saveRecord();
    }

    /**
     * Shows the result of a match on three pages that the confirm keys cycle through: the winning
     * hand, the scored patterns with each seat's gain or loss, and, in game mode 1, whether the
     * round's requirement was met. In game mode 1, -7 on that last page settles points, records
     * and progress.
     */
    public final void paintScore(Graphics g) {
        g.setColor(16776932);
        g.fillRect(0, 300, 240, 20);
        canvas.drawFrame(g, 0, 0, 240, 300);
        // A claimant below 0 means nobody won: no points change, but the wind still rotates and an
        // hour passes.
        if (CardLogic.claimant < 0) {
            switch (GameCanvas2.previousKey) {
                case -7:
                case -6:
                case -5:
                case 53:
                    rotateWind();
                    hour++;
                    canvas.setPendingState(24);
                    return;
                default:
                    canvas.gameState.drawBoard(g, true);
                    canvas.drawHintBox(g, "-= \u6d41    \u5c40 =-", "", 154);
                    return;
            }
        }
        // Maps seat to portrait digit: seat 1 is the player ('0'), seats 0 and 2 use portraits 8
        // and 7, and seat 3 uses the partner.
        String seats = "807" + partner;
        boolean doublePay = CardLogic.fanCounts[80] > 0 || CardLogic.fanCounts[56] > 0;
        // The winner gains totalFan + 24, or three times totalFan plus 24 when fan 80 or 56 was
        // scored; for example, 10 fan gives 34, or 54 with either fan.
        int gain = (doublePay ? 3 : 1) * CardLogic.totalFan + 24;
        // A loser pays totalFan + 8 when the payment is doubled or when that seat discarded the
        // winning tile, else 8; for example, 10 fan gives 18.
        int loss = CardLogic.totalFan + 8;
        boolean cleared;
        if (CardLogic.claimant == 1) {
            // A met fan requirement clears the round; otherwise the pattern requirement decides,
            // and with neither requirement set the round is not cleared.
            if (requiredFan > 0 && CardLogic.totalFan >= requiredFan) {
                cleared = true;
            } else if (requiredPattern > 0) {
                cleared = CardLogic.fanCounts[requiredPattern] > 0;
            } else {
                cleared = false;
            }
        } else {
            cleared = false;
        }

        switch (GameCanvas2.previousKey) {
            case -7:
                if (canvas.gameMode == 1) {
                    // Settling happens only on page 2, so every page has been available before the
                    // result is applied.
                    if (GameCanvas.idleTick == 2) {
                        rotateWind();
                        if (CardLogic.claimant == 1) {
                            stats[3]++;
                            if (progressFlag > 0) {
                                level++;
                                if (level > 88) {
                                    level = 88;
                                }
                            }
                            // Win points and records are kept only when dealtFan is below 0.
                            // The 100 for a clear is paid either way.
                            if (canvas.dealtFan < 0) {
                                if (stats[1] < gain) {
                                    stats[1] = gain;
                                }
                                if (stats[0] < CardLogic.totalFan) {
                                    stats[0] = CardLogic.totalFan;
                                }
                                addScore(gain);
                            }
                        } else {
                            stats[5]++;
                            // The player pays the full loss only when the payment is doubled or
                            // when the player discarded the winning tile; going below 0 ends the
                            // game in state 18 before anything is recorded as cleared.
                            points -= doublePay ? loss : CardLogic.discarder == 1 ? loss : 8;
                            if (points < 0) {
                                canvas.setPendingState(18);
                                return;
                            }
                        }
                        // Only the player can clear a round, because cleared is false for any
                        // other winner.
                        if (cleared) {
                            points += 100;
                            if (requiredPattern > 0 && CardLogic.fanCounts[requiredPattern] > 0) {
                                stats[4]++;
                            }
                            if (progressFlag == 0) {
                                level++;
                                if (level > 88) {
                                    level = 88;
                                }
                            }
                            // Moves the partner to the next round; in the last round, the clear
                            // scene plays in place of state 23.
                            progress[partner - 1]++;
                            if (finalRound) {
                                startScene(clearScenes[partner - 1], partner);
                                return;
                            }
                            hour++;
                            canvas.setPendingState(23);
                            return;
                        }
                        hour++;
                        canvas.setPendingState(24);
                        return;
                    }
                } else if (GameCanvas.idleTick == 1) {
                    canvas.setPendingState(24);
                }
                return;
            case -6:
            case -5:
            case 53:
                // Pages cycle 0..2 in game mode 1 and 0..1 otherwise; for example, in mode 1 the
                // third press returns to page 0.
                GameCanvas.idleTick = (GameCanvas.idleTick + 1) % (canvas.gameMode == 1 ? 3 : 2);
                break;
            default:
                break;
        }

        switch (GameCanvas.idleTick) {
            case 0: {
                CardLogic.setTileImages(canvas.gameState.backImage, canvas.gameState.bottomImage, 23, 26, 27, 42, 2, 3);
                drawPortrait(g, seats.charAt(CardLogic.claimant), 1, 194, 6, true);
                g.setColor(1393602);
                byte winnerName = CardLogic.claimant == 1 ? 9 : canvas.gameState.slots[CardLogic.claimant].column;
                g.drawString(names.substring((winnerName << 1) - 2, winnerName << 1) + "\u548c", 20, 4, 20);
                CardLogic.drawTile(CardLogic.winTile, 140, 4, CardLogic.claimant == CardLogic.discarder);
                // With layoutMode 1 the winning hand is drawn as five meld groups, otherwise as an
                // unpacked hand of cards.
                if (CardLogic.layoutMode == 1) {
                    CardLogic.drawMeld(g, CardLogic.melds[0], 20, 49, true);
                    for (int meld = 3; meld >= 0; meld--) {
                        CardLogic.drawMeld(g, CardLogic.melds[meld + 1], (meld & 1) == 0 ? 140 : 20, 133 - 42 * (meld >> 1), true);
                    }
                    break;
                }
                CardLogic.unpack(CardLogic.handTiles);
                CardLogic.drawHand(g, CardLogic.handCards, CardLogic.handSize, -1, 20, 20, 133, 86);
                break;
            }
            case 1: {
                g.setColor(1393602);
                g.setClip(0, 18, 240, 90);
                // scroll the list of scored patterns upward
                int listHeight = CardLogic.fanLines * 18;
                // Scrolls the list up 3 pixels per paint and restarts it 90 pixels down, the clip
                // height, once the last line has moved above the top.
                if ((GameCanvas.frameTick -= 3) + listHeight <= 0) {
                    GameCanvas.frameTick = 90;
                }
                int lineY = 18 + GameCanvas.frameTick;
                // Lists every fan 1..80 scored at least once, with a count when above 1 and the
                // first value of that fan's 81-wide row in fanTable.
                for (int fan = 1; fan <= 80; fan++) {
                    if (CardLogic.fanCounts[fan] > 0) {
                        g.drawString(canvas.stageText.getString((fan - 1) << 2), 5, lineY, 20);
                        if (CardLogic.fanCounts[fan] > 1) {
                            g.drawString("x" + CardLogic.fanCounts[fan], 205, lineY, 24);
                        }
                        g.drawString("" + CardLogic.fanTable[(fan - 1) * 81], 235, lineY, 24);
                        lineY += 18;
                    }
                }
                g.setClip(0, 0, 240, 320);
                g.drawString("\u5408\u8ba1", 5, 111, 20);
                g.drawString("" + CardLogic.totalFan, 235, 111, 24);
                g.setColor(471230);
                g.drawLine(4, 109, 236, 109);
                for (int seat = 0; seat < 4; seat++) {
                    // seat positions are packed one per byte
                    int seatX = (1678140610 >>> (seat << 3)) & 0xff;
                    int seatY = (-2017792582 >>> (seat << 3)) & 0xff;
                    drawPortrait(g, seats.charAt(seat), seat == CardLogic.claimant ? 1 : 2, seatX, seatY, true);
                    String change;
                    if (seat == CardLogic.claimant) {
                        g.setColor(1393602);
                        change = "+ " + gain;
                    } else {
                        g.setColor(16711680);
                        change = "- " + (doublePay ? loss : seat == CardLogic.discarder ? loss : 8);
                    }
                    g.drawString(change, seatX + 20, seatY + 40 + 2, 17);
                }
                if (canvas.gameMode != 1) {
                    GameCanvas.drawRightLabel("\u7ed3\u675f", 1393602);
                }
                break;
            }
            case 2:
                paintInfo(g, 242, 1393602);
                spriteImages.getImage(50);
                g.drawImage(spriteImages.image, 0, 4, 20);
                drawPortrait(g, (char) ('0' + partner), 0, 3, 8, false);
                if (cleared) {
                    g.setColor(65280);
                    g.drawString("\u606d\u559c\uff01\u8fc7\u4e86\u4e00\u5173\uff01", 45, 10, 20);
                    g.drawString("\u5956\u52b1100\u70b9", 45, 28, 20);
                    GameCanvas.drawRightLabel("\u7ed3\u675f", 1393602);
                    break;
                }
                g.setColor(16711680);
                g.drawString("\u6ca1\u6709\u8fbe\u5230\u8981\u6c42", 45, 10, 20);
                g.drawString("\u8fd8\u8981\u7ee7\u7eed\u52aa\u529b\u5466\uff01", 45, 28, 20);
                GameCanvas.drawRightLabel("\u7ed3\u675f", 1393602);
                break;
            default:
                break;
        }
        GameCanvas.drawLeftLabel("\u7ffb\u9875", 1393602);
    }

    /**
     * Lists the six partners: an unknown name for those not met, 100% for those finished, and
     * otherwise the next appointment's hour and place; any confirm key returns to the state shown
     * before.
     */
    public final void paintRecord(Graphics g) {
        switch (GameCanvas2.previousKey) {
            case -7:
            case -6:
            case -5:
            case 53:
                canvas.setPendingState(GameCanvas.lastState);
                break;
            default:
                break;
        }

        GameCanvas.fillBackground(g, 5280473);
        canvas.bgImages.getImage(23);
        g.drawImage(canvas.bgImages.image, 0, 0, 20);

        // idleTick cycles 0..15, and the icon shows on ten of every sixteen paints.
        if ((GameCanvas.idleTick = (GameCanvas.idleTick + 1) & 0xf) < 10) {
            canvas.uiImages.getImage(45);
            g.drawImage(canvas.uiImages.image, 204, 252, 20);
        }

        g.setColor(3368669);
        int y = 86;

        for (int i = 0; i < 6; i++) {
            if (progress[i] < 0) {
                g.drawString("\uff1f\uff1f", 12, y, 20);
            } else {
                // Row i uses names entry i + 1, which starts at character 2i.
                g.drawSubstring(names, i << 1, 2, 12, y, 20);
                if (progress[i] >= 100) {
                    g.drawString("100%", 132, y, 20);
                } else {
                    g.drawString((meetHours[i] + 8) + "\u70b9", 132, y, 24);
                    g.drawString(placeNames.getString(meetPlaces[i]), 230, y, 24);
                }
            }
            y += 36;
        }
    }
}
