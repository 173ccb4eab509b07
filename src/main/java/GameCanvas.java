/*
 * Runs the screens of a tile game as a state machine. loadResources reads the data tables, images
 * and string tables from one FrameReader stream in a fixed frame order, and loadSprites then opens
 * the image readers and sounds, so it must run second. A screen asks for another by writing
 * pendingState, which updateState later moves into currentState while zeroing the shared counters
 * and running that state's entry setup. paintState runs once per frame: it reads
 * GameCanvas2.previousKey, acts on it and draws the current screen. One hand flows through the
 * deal (33), the turn loop (32), claims (34, 36, 37), move display (39), discards (40, 35) and
 * scoring (43, 44).
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

  /**
   * Screen drawn by paintState. The constructor sets it to -1, which matches no case, so nothing
   * is drawn until updateState applies a queued state.
   */
  private static int currentState;

  /**
   * A queued screen, or -1 when none is queued. Painters set it while handling a key, and
   * updateState consumes it and puts it back to -1, so only the last value written before
   * updateState counts.
   */
  private static int pendingState = -1;

  /**
   * The screen that was current before the last transition. Back keys on several screens (7, 8,
   * 38, 41, 50, 52, 55, 97) set pendingState to this value to return to their caller.
   */
  static int lastState = -1;

  /**
   * General per-screen counter, zeroed by every transition. Its meaning depends on the screen:
   * blink phase on the title, page flag on state 28, detail-page flag on the rules screen,
   * animation step in the deal.
   */
  static int frameTick;

  /**
   * Second per-screen counter, also zeroed on every transition. The menus set it to 1 for the
   * frame of a cursor move to hide the label, and the card picker uses it as the countdown for its
   * not-found message.
   */
  static int idleTick;

  /**
   * Selection index shared by all screens; each state gives it its own range, such as menu entry 0
   * to 8, option bit 0 to 4 in the claim menu, tile code below 56 in the kong picker, or step
   * number in the deal.
   */
  protected int cursor;

  Board gameState;

  /**
   * Help text shown by paintTextPage, sixteen lines to a page.
   */
  private StringTable contentText;

  private int pageIndex;

  /**
   * Page total, rounded up from lineCount / 16 in loadResources.
   */
  private int pageCount;

  private int lineCount;

  /**
   * Mode set by the title menu: 1 for entries 0 and 1, 2 for entry 2 and 3 for entry 3.
   * paintGameMenu disables its item 1 in mode 2, and state 24 routes differently for mode 1.
   */
  public byte gameMode;

  /**
   * Four-character labels read at index*4. The index comes from 4-bit fields of packed constants
   * in the title and game menus, or is 12 or 13 for the sound entry.
   */
  static String menuLabels =

  "    \u91CD\u65B0\u5F00\u59CB\u7EE7\u7EED\u6E38\u620F"
      + "\u81EA\u7531\u6A21\u5F0F\u8D4C\u795E\u6A21\u5F0F"
      + "\u6E38\u620F\u5E2E\u52A9\u756A\u5F62\u4ECB\u7ECD"
      + "\u9000\u51FA\u6E38\u620F\u4F7F\u7528\u7269\u54C1"
      + "\u8BB0\u5F55\u8FDB\u5EA6\u65E5\u7A0B \u8868\u56DE"
      + "\u5230\u5BBF\u820D\u97F3\u6548 \u5F00\u97F3\u6548"
      + " \u5173\u8BB0\u5F55\u5B8C\u6BD5";

  /**
   * Progress, points, location, items and scene data. loadResources fills its tables, and the
   * title menu either resets it or reloads it from the record.
   */
  GameScreen saveData;

  /**
   * Background images. Callers call getImage with a frame number and then draw the reader's image
   * field, so each getImage replaces the image the previous call left there.
   */
  FrameReader bgImages;

  /**
   * UI sprite reader, used like bgImages; getImage and the use of image must stay next to each
   * other.
   */
  FrameReader uiImages;

  private SoundPlayer startSound;

  SoundPlayer confirmSound;

  SoundPlayer cancelSound;

  SoundPlayer shuffleSound;

  SoundPlayer errorSound;

  /**
   * Five tile sounds used by startMove when the receiving seat is not 1; altCardSounds has the
   * same five used when it is 1.
   */
  private SoundPlayer[] cardSounds;

  private SoundPlayer[] altCardSounds;

  /**
   * Four strings per entry: entry i's name at i*4, its description at i*4+1, the tile pattern
   * drawn by paintRulesPage at i*4+2 and the deal pattern used by paintDeal at i*4+3.
   */
  public StringTable stageText;

  /**
   * One description per item, indexed by the item-menu cursor.
   */
  public StringTable bonusText;

  /**
   * Two lines per hint slot, at slot*2 and slot*2+1.
   */
  private StringTable hintText;

  private Image bgTile;

  private Image frameCorner;

  private Image frameEdge;

  private Image frameSide;

  public Image digitImage;

  /**
   * Cycles 0 to 3, one step per paintState call, and is added to the y of the arrow sprite so it
   * bobs.
   */
  public int animFrame;

  /**
   * Tile shown above the claim menu and scored when the player confirms option bit 3.
   */
  public int pickedCard;

  /**
   * -1 makes the next deal random. A value of 0 or more is an entry index whose stageText deal
   * pattern is used; paintFanMenu sets it and most hand starts clear it.
   */
  public int dealtFan;

  /**
   * Entry for the rules screen plus one, or 0 to open its list. A positive value opens straight on
   * the detail page and makes back leave the screen.
   */
  public int detailEntry;

  /**
   * Tile of the last startMove. paintMove draws it, and paintClaimMenu's pass path tests it
   * against the other seats.
   */
  private int moveCard;

  /**
   * Meld code or 0 from startMove. Bits 8 and 9 pick the move kind in paintMove and startMove, and
   * the low nibble is the rank the meld starts at.
   */
  private int moveFlags;

  private int fromSlot;

  private int toSlot;

  /**
   * Frames left on the one-time hint. While it is above 0, state 32 shows the hint instead of
   * running the turn.
   */
  private int hintTimer;

  /**
   * Hint slot shown, also the bit tested in the saved hint mask.
   */
  private int hintIndex;

  /**
   * Direction 0, 2 or 3 for the hint pointer sprite, chosen by showHintOnce.
   */
  private int animDir;

  /**
   * Item confirmed in paintItemMenu. It decides what states 51 and 50 do with the picked tile.
   */
  public int selectedItem;

  /**
   * Bit i set once item i is used in this hand, which blocks it in paintItemMenu. startStage and
   * the start of a hand from state 21 clear it. Bit 0x20 also makes the player's next draw use
   * cardValue in state 32.
   */
  public int usedItemMask;

  /**
   * Seven item names of four characters, read at i*4 by paintItemMenu; one space pads a name to
   * four.
   */
  public String itemNames = "\u5077\u5929\u6362\u65e5\u79fb\u82b1\u63a5\u6728" + "\u70b9\u77f3\u6210\u91d1\u900f\u89c6\u773c\u955c" + "\u6666\u6c14\u6c34 \u4e00\u51fb\u81f4\u547d" + "\u672a\u535c\u5148\u77e5";

  /**
   * Tile code, suit in the high nibble and rank in the low one, as the code's >> 4 and & 0xf
   * splits show. It is set by the card picker or chosen at random by paintTradeSelect.
   */
  public byte cardValue;

  /**
   * Hand position chosen in state 51. The value handSize stands for the drawn tile, not a hand
   * slot.
   */
  public int handIndex;

  /**
   * Tile leaving the player's hand in an item swap; states 50 and 53 put it into the wall, the
   * discards or another seat.
   */
  public byte swapCard;

  /**
   * Tile entering the player's hand. State 58 writes it into the hand bits and handCards after its
   * animation delay.
   */
  private byte lastPlaced;

  public GameCanvas(GameCanvas2 game) {
    // The GameCanvas2 argument is not kept; only the shared static state is reset.
    currentState = -1;
  }

  public final void loadResources() throws IOException {
    int i;
    // The record is loaded before the tables are read; readByte and readBits on GameCanvas2 read
    // from it later.
    GameCanvas2.loadRecord();
    saveData = new GameScreen(this);
    gameState = new Board(this);
    FrameReader reader = new FrameReader('r', 0, 0);

    // The first frame holds the board tables: eight hand codes, then 88 records of a short offset,
    // an x byte and a layout byte. The arrays are made before any read, so if a read throws, the
    // catch below ends the block and every entry not yet read stays 0.
    DataInputStream in = reader.advance();
    Board board = gameState;
    try {
      board.tileOffsets = new short[88];
      board.handCodes = new byte[8];
      board.tileX = new byte[88];
      board.tileLayout = new byte[88];
      for (i = 0; i < 8; ++i) {
        board.handCodes[i] = in.readByte();
      }
      for (i = 0; i < 88; ++i) {
        board.tileOffsets[i] = in.readShort();
        board.tileX[i] = in.readByte();
        board.tileLayout[i] = in.readByte();
      }
    } catch (Exception e) {}

    // The images are read one after another from the same stream, so this order has to match the
    // order of the frames in the data.
    bgTile = reader.readNextImage();
    frameCorner = reader.readNextImage();
    frameEdge = reader.readNextImage();
    frameSide = reader.readNextImage();
    digitImage = reader.readNextImage();
    gameState.bottomImage = reader.readNextImage();
    gameState.handImage = reader.readNextImage();
    gameState.dealImage = reader.readNextImage();
    gameState.cursorImage = reader.readNextImage();
    gameState.backImage = reader.readNextImage();
    gameState.frameImage = reader.readNextImage();

    // CardLogic reads its own tables from the next frame, which must come between the images and
    // the screen tables.
    CardLogic.load(reader.advance());

    // Second table frame: sixteen marker positions with colours, six per-partner event records,
    // twelve clock positions, then the scene table and a face code for each script entry.
    DataInputStream in2 = reader.advance();
    GameScreen view = saveData;
    try {
      view.markerX = new byte[16];
      view.markerY = new byte[16];
      view.tableColors = new int[16];
      for (i = 0; i < 16; ++i) {
        view.markerX[i] = in2.readByte();
        view.markerY[i] = in2.readByte();
        view.tableColors[i] = in2.readInt();
      }
      view.randomScenes = new byte[6];
      view.eventPlaces = new byte[6];
      view.eventHours = new byte[6];
      view.eventScenes = new byte[6];
      view.clearScenes = new byte[6];
      view.nextPlaces = new byte[6];
      view.nextHours = new byte[6];
      for (i = 0; i < 6; ++i) {
        view.randomScenes[i] = in2.readByte();
        view.eventPlaces[i] = in2.readByte();
        view.eventHours[i] = in2.readByte();
        view.eventScenes[i] = in2.readByte();
        view.clearScenes[i] = in2.readByte();
        view.nextPlaces[i] = in2.readByte();
        view.nextHours[i] = in2.readByte();
      }
      view.clockX = new byte[12];
      view.clockY = new byte[12];
      in2.readFully(view.clockX);
      in2.readFully(view.clockY);
      view.sceneCount = in2.readByte();
      view.scriptCount = in2.readShort();
      // sceneCount + 1 records are read, since the loop below is inclusive. sceneCount is a signed
      // byte and scriptCount a signed short.
      view.pageOffsets = new short[view.sceneCount + 1];
      view.sceneTypes = new byte[view.sceneCount + 1];
      view.scenePlaces = new byte[view.sceneCount + 1];
      view.faceCodes = new byte[view.scriptCount];

      for (i = 0; i <= view.sceneCount; ++i) {
        view.pageOffsets[i] = in2.readShort();
        view.sceneTypes[i] = in2.readByte();
        view.scenePlaces[i] = in2.readByte();
      }
      for (i = 0; i < view.scriptCount; ++i) {
        view.faceCodes[i] = in2.readByte();
      }
    } catch (Exception e) {}
    // The next five frames are string tables read in this order: place names, help text, hints,
    // stage text and item text.
    saveData.placeNames = new StringTable(reader.advance());
    contentText = new StringTable(reader.advance());
    lineCount = contentText.count;
    // Ceiling division: for example 33 lines give 2 full pages plus 1 for the remainder, so 3
    // pages; 0 lines give 0 pages.
    pageCount = lineCount / 16;
    if (lineCount % 16 != 0) {
      ++pageCount;
    }

    hintText = new StringTable(reader.advance());
    stageText = new StringTable(reader.advance());
    bonusText = new StringTable(reader.advance());

    reader.closeStream();

    // Later readers are made and closed at once; their images are fetched later through getImage.
    gameState.sprites = new FrameReader('g', 0x12, 3);
    gameState.sprites.closeStream();
  }

  /**
   * Must run after loadResources, because it writes fields of saveData, which is null until then
   * and would throw NullPointerException.
   */
  public final void loadSprites() throws IOException {
    saveData.resources = new FrameReader('d', 0, 0);
    saveData.resources.closeStream();
    bgImages = new FrameReader('b', 0x20, 3);
    bgImages.closeStream();
    uiImages = new FrameReader('s', 0x39, 9);
    uiImages.closeStream();
    // saveData draws with the same readers, so getImage calls from either side change the same
    // image field.
    saveData.backImages = bgImages;
    saveData.spriteImages = uiImages;

    startSound = new SoundPlayer(1);
    confirmSound = new SoundPlayer(2);
    cancelSound = new SoundPlayer(3);
    shuffleSound = new SoundPlayer(104);
    errorSound = new SoundPlayer(5);

    cardSounds = new SoundPlayer[5];
    altCardSounds = new SoundPlayer[5];

    // cardSounds ids are 110 to 114 and altCardSounds ids 120 to 124; startMove indexes them 0 to
    // 4.
    for (int i = 0; i < 5; i++) {
      cardSounds[i] = new SoundPlayer(110 + i);
      altCardSounds[i] = new SoundPlayer(120 + i);
    }
  }

  /**
   * Does nothing unless a state is queued. Otherwise it makes that state current, remembers the
   * old one in lastState, zeroes frameTick and idleTick and runs the entry setup; states without a
   * case only get the reset.
   */
  public final void updateState() {
    if (pendingState < 0) {
      return;
    }

    // lastState is written before currentState changes, so it always holds the screen being left,
    // which is what back keys return to.
    lastState = currentState;
    currentState = pendingState;
    pendingState = -1;

    frameTick = 0;
    idleTick = 0;

    switch (currentState) {

      case 0:
        cursor = 0;
        GameCanvas2.playLoop(startSound);
        break;

      case 1:
        GameCanvas2.stopMusic();
        // The title cursor starts on entry 1 when record byte 0x11 is positive, the same test
        // paintState uses for hasSave.
        cursor = GameCanvas2.readByte(0x11) > 0 ? 1 : 0;
        break;

      case 4:
        pageIndex = 0;
        break;

      case 7:
        // If the sound prompt is the first screen, there is no previous screen to return to, so
        // its answer leads to state 0.
        if (lastState < 0) {
          lastState = 0;
        }
        break;

      case 8:
        cursor = 0;
        // A positive detailEntry opens entry detailEntry-1 directly on its detail page (frameTick
        // 1); there the back key leaves the screen.
        if (detailEntry > 0) {
          cursor = detailEntry - 1;
          frameTick = 1;
        }
        break;

      case 16:
        GameCanvas2.playLoop(startSound);
        break;

      case 17:
        break;

      case 18:
        saveData.endingStep = 2;
        // With negative points only errorSound plays, and saveData.endingStep stays 2.
        if (saveData.points >= 0) {
          GameCanvas2.playLoop(startSound);

          try {
            // Any progress value of 100 or more selects text frame 2 and state 1; otherwise frame 0
            // and state 0.
            if (saveData.progress[0] >= 100 || saveData.progress[1] >= 100 || saveData.progress[2] >= 100 || saveData.progress[3] >= 100 || saveData.progress[4] >= 100 || saveData.progress[5] >= 100) {
              saveData.script = new StringTable(saveData.resources.seekFrame(2));
              saveData.endingStep = 1;
            } else {
              saveData.script = new StringTable(saveData.resources.seekFrame(0));
              saveData.endingStep = 0;
            }
            saveData.resources.closeStream();
          } catch (Exception e) {}
        } else {
          GameCanvas2.playOnce(errorSound);
        }
        cursor = 0;
        break;

      case 19:
        cursor = 0;
        break;

      case 22:
        cursor = 0;
        break;

      case 23:
        frameTick = GameCanvas2.randomRange(0, 0xd);
        // Picks the start position for the next-day screen with the same call and mask startStage
        // uses for location.
        cursor = CardLogic.randomBit(53214L, 0, 0xf);
        break;

      case 26:
        cursor = 0;
        break;

      case 32:
        break;

      case 33:
        gameState.tableStyle = GameCanvas2.randomRange(0, 4);
        // -2 is the first step of paintDeal, the shuffle.
        cursor = -2;
        // Clearing handSize hides the player's hand until the deal builds it up again.
        CardLogic.handSize = 0;
        break;

      // Moves the cursor back with wrapPrev until it lands on a bit set in flags, so the claim
      // menu opens on an option that is offered. The loop ends only if at least one of bits 0 to 4
      // is set.
      case 34:
        cursor = 0;
        do {
          cursor = GameCanvas2.wrapPrev(cursor, 5, true);
        } while ((1 << cursor & gameState.flags) == 0);
        break;

      case 36:
        cursor = 0;
        do {
          // Same search over claimValue bits 0 to 7 for the chow picker; the opening cursor is a
          // start rank with a set bit.
          cursor = GameCanvas2.wrapPrev(cursor, 8, true);
        } while ((gameState.claimValue & 1 << cursor) == 0);
        break;

      case 37:
        cursor = 0;
        // Same search over bitmask bits 0 to 55.
        do {
          cursor = GameCanvas2.wrapPrev(cursor, 56, true);
        } while ((gameState.bitmask & 1L << cursor) == 0L);
        break;

      case 39:
        cursor = 0;
        break;

      case 43:
        GameCanvas2.playOnce(confirmSound);
        break;

      case 44:
        break;

      case 45:
        cursor = 0;
        break;

      case 48:
      case 49:
        cursor = 0;
        break;

      case 50:
        // The card picker opens on tile code 1, rank 1 of the first suit.
        cardValue = 1;
        break;

      case 52:
        // Loads seat 0's hand into CardLogic.handCards for the preview screen, which then unpacks
        // each seat in turn.
        CardLogic.unpack(gameState.slots[0].bits);
        break;

      case 58:
        cursor = 0;
        break;

      case 96:
        GameCanvas2.stopMusic();
        break;

      case 97:
        break;

      default:
        break;
    }
  }

  public final void setPendingState(int state) {
    pendingState = state;
  }

  /**
   * Fills the whole 240 by 320 screen with the given colour.
   */
  public static void fillBackground(Graphics g, int color) {
    g.setColor(color);
    g.fillRect(0, 0, 240, 320);
  }

  /**
   * Called once per frame. It handles the key and draws in the same call. A pendingState set
   * during key handling takes effect only at the next updateState, so the rest of this frame still
   * draws the old screen.
   */
  public final void paintState(Graphics g) {

    animFrame++;
    // animFrame wraps at 4 through the mask, for example 3 + 1 = 4, and 4 & 3 = 0.
    animFrame &= 3;

    switch (currentState) {

      case 0:
        // 268435455 is the value this class writes to TitleScreen.keyCode to clear a key, and it
        // is treated as no key here, so any real key leaves the title.
        if (GameCanvas2.previousKey != 268435455) {
          pendingState = 1;
        }

        bgImages.getImage(0x12);
        g.drawImage(bgImages.image, 0, 0, 0x14);

        bgImages.getImage(0x1F);
        g.drawImage(bgImages.image, 120, 10, 0x11);

        // frameTick cycles 0 to 7, so the prompt shows for four frames and hides for four. The
        // four black copies offset by one pixel outline the white text.
        if (frameTick < 4) {
          g.setColor(0);
          g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 119, 230, 0x11);
          g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 121, 230, 0x11);
          g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 231, 0x11);
          g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 229, 0x11);
          g.setColor(16777215);
          g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 230, 0x11);
        }
        frameTick++;
        frameTick &= 7;
        break;

      case 1: {
        boolean hasSave = GameCanvas2.readByte(0x11) > 0;
        bgImages.getImage(0x12);
        g.drawImage(bgImages.image, 0, 0, 0x14);
        bgImages.getImage(0x1F);
        g.drawImage(bgImages.image, 120, 10, 0x11);

        // idleTick 2 is the overwrite prompt opened by entry 0 when a save exists. Back closes it,
        // and confirm starts a new game the same way entry 0 does without a save.
        if (idleTick == 2) {
          // confirm overwriting the saved game
          drawHintBox(g, "\u539f\u8bb0\u5f55\u5c06\u88ab\u8986\u76d6", "\u8981\u91cd\u65b0\u5f00\u59cb\u5417\uff1f", 245);
          drawLeftLabel("\u5f00\u59cb", 16777215);
          drawRightLabel("\u8fd4\u56de", 16777215);
          switch (GameCanvas2.previousKey) {
            case -7:
              idleTick = 0;
              break;
            case -6:
            case -5:
            case 53:
              gameMode = 1;
              saveData.reset();
              break;
            default:
              break;
          }
        } else {
          switch (GameCanvas2.previousKey) {
            case -6:
            case -5:
            case 53:
              switch (cursor) {
                case 0:
                  // With a save, entry 0 only opens the overwrite prompt; return skips the menu
                  // drawing for this frame.
                  if (hasSave) {
                    idleTick = 2;
                    return;
                  }
                  gameMode = 1;
                  saveData.reset();
                  return;
                case 1:
                  gameMode = 1;
                  if (hasSave) {
                    GameScreen view = saveData;
                    // Reloads saved progress field by field from fixed record offsets. State 16 is
                    // queued only on this path; without a save, shuffleSound plays and the menu
                    // stays.
                    view.day = GameCanvas2.readByte(33);
                    view.hour = GameCanvas2.readByte(49);
                    view.location = GameCanvas2.readByte(81);
                    view.progressFlag = GameCanvas2.readByte(97);
                    view.points = GameCanvas2.readBits(116, 0);
                    view.level = GameCanvas2.readByte(177);
                    for (int i = 0; i < 6; i++) {
                      view.progress[i] = (byte) GameCanvas2.readBits(225, i);
                      view.meetHours[i] = (byte) GameCanvas2.readBits(321, i);
                      view.meetPlaces[i] = (byte) GameCanvas2.readBits(417, i);
                    }
                    for (int i = 0; i < 7; i++) {
                      view.itemCounts[i] = (byte) GameCanvas2.readBits(513, i);
                    }
                    for (int i = 0; i < 8; i++) {
                      view.stats[i] = GameCanvas2.readBits(692, i);
                    }
                    pendingState = 16;
                    break;
                  }
                  GameCanvas2.playOnce(shuffleSound);
                  return;
                case 2:
                  // Entries 2 and 3 pick a random partner, refill points and items through
                  // startStage and go to the deal (33) or the fan menu (49).
                  saveData.partner = GameCanvas2.randomRange(1, 6);
                  startStage(saveData.partner);
                  gameMode = 2;
                  pendingState = 33;
                  break;
                case 3:
                  // Entry 3 works only while record byte 1 is positive; the same test draws it as
                  // disabled.
                  if (GameCanvas2.readByte(1) > 0) {
                    saveData.partner = GameCanvas2.randomRange(1, 6);
                    startStage(saveData.partner);
                    gameMode = 3;
                    pendingState = 49;
                  }
                  break;
                case 4:
                  pendingState = 4;
                  break;
                case 5:
                  detailEntry = 0;
                  pendingState = 8;
                  break;
                case 6:
                  GameCanvas2.toggleSound(null);
                  break;
                case 7:
                  TitleScreen.keyCode = 268435455;
                  GameCanvas2.titleScreen.exitStep = 0;
                  pendingState = 96;
                  return;
                case 8:
                  GameCanvas2.titleScreen.openUrl("http://portal.example/more");
                  break;
                default:
                  break;
              }
              break;
            case -2:
            case 56:
              // menu order skips from entry 3 to the extra entry 8, then to 4
              if (cursor == 8) {
                cursor = 4;
              } else {
                // For example, cursor 3 moves down to 4, which is replaced by 8, and 8 moves down
                // to 4; 7 moves down to 8, which is replaced by 0, so the down key visits 0, 1, 2,
                // 3, 8, 4, 5, 6, 7.
                cursor = GameCanvas2.wrapNext(cursor, 9, true);
                if (cursor == 8) {
                  cursor = 0;
                }
                if (cursor == 4) {
                  cursor = 8;
                }
              }
              // idleTick 1 makes this frame draw the plain card backs and skip the label. It is
              // cleared at the end of the block, so the label is hidden only on the frame of the
              // key press.
              idleTick = 1;
              break;
            case -1:
            case 50:
              if (cursor == 8) {
                cursor = 3;
              } else {
                cursor = GameCanvas2.wrapPrev(cursor, 9, true);
                if (cursor == 8) {
                  cursor = 7;
                }
                if (cursor == 3) {
                  cursor = 8;
                }
              }
              idleTick = 1;
              break;
            default:
              break;
          }

          uiImages.getImage(0x2C);
          g.drawImage(uiImages.image, 120, 194, 0x11);
          frameTick++;
          frameTick &= 3;
          // frameTick cycles 0 to 3, so the second arrow image shows in two frames out of four.
          if (frameTick > 1) {
            uiImages.getImage(0x2B);
            g.drawImage(uiImages.image, 120, 197, 0x11);
          }

          int x = 51;
          g.setColor(0);
          boolean enabled = true;
          if (cursor == 1 && !hasSave) {
            enabled = false;
          }
          if (cursor == 3 && GameCanvas2.readByte(1) == 0) {
            enabled = false;
          }
          for (int i = 0; i < 4; i++) {
            if (idleTick == 0) {
              // The x offset 27 picks the disabled face in handImage when the selected entry
              // cannot be used.
              GameCanvas2.drawSprite(gameState.handImage, x, 220, enabled ? 0 : 27, 0, 27, 42);
            } else {
              GameCanvas2.drawSprite(gameState.bottomImage, x, 220, 54, 0, 27, 42);
            }
            x += 37;
          }

          if (idleTick == 0) {
            if (cursor == 8) {
              g.setColor(16711680);
              g.drawChar('\u66f4', 64, 236, 0x11);
              g.drawChar('\u591a', 101, 236, 0x11);
              g.drawChar('\u6e38', 138, 236, 0x11);
              g.drawChar('\u620f', 175, 236, 0x11);
            } else if (cursor == 5) {
              g.drawChar('\u756a', 64, 236, 0x11);
              g.drawChar('\u578b', 101, 236, 0x11);
              g.drawChar('\u4ecb', 138, 236, 0x11);
              g.drawChar('\u7ecd', 175, 236, 0x11);
            } else if (cursor == 4) {
              g.drawChar('\u5e2e', 64, 236, 0x11);
              g.drawChar('\u52a9', 101, 236, 0x11);
              g.drawChar('\u5173', 138, 236, 0x11);
              g.drawChar('\u4e8e', 175, 236, 0x11);
            } else if (cursor == 0) {
              g.drawChar('\u5f00', 64, 236, 0x11);
              g.drawChar('\u59cb', 101, 236, 0x11);
              g.drawChar('\u6e38', 138, 236, 0x11);
              g.drawChar('\u620f', 175, 236, 0x11);
            } else {
              // The menuLabels entry is a 4-bit field of this constant, selected by cursor*4.
              int glyph = 2087011105 >> (cursor << 2) & 0xf;
              if (cursor == 6) {
                // The sound entry's label follows the current soundVolume: 12 when it is on, 13
                // when it is off.
                glyph = GameCanvas2.soundVolume != 0 ? 12 : 13;
              }
              g.setColor(0);
              for (int i = 0; i < 4; i++) {
                g.drawChar(menuLabels.charAt((glyph << 2) + i), 64 + i * 37, 236, 0x11);
              }
            }
          }
          idleTick = 0;
        }
        break;
      }

      case 4:
        paintTextPage(g);
        break;

      case 7:
        g.setColor(16776932);
        g.fillRect(0, 300, 240, 20);
        drawFrame(g, 0, 0, 240, 300);
        switch (GameCanvas2.previousKey) {
          case -7:
            // Back turns sound off and confirm sets the volume to 255; both return to the screen
            // that opened the prompt.
            GameCanvas2.soundVolume = 0;
            pendingState = lastState;
            break;
          case -6:
          case -5:
          case 53:
            GameCanvas2.soundVolume = 255;
            pendingState = lastState;
            break;
          default:
            break;
        }
        uiImages.getImage(0x33);
        g.drawImage(uiImages.image, 0, 145, 0x14);
        g.setColor(1393602);
        g.drawString("\u8981\u6253\u5f00\u97f3\u6548\u5417?", 120, 146, 0x11);
        drawLeftLabel("\u6253\u5f00", 1393602);
        drawRightLabel("\u5173\u95ed", 1393602);
        break;

      case 8:
        paintRulesPage(g);
        break;

      case 16: {
        GameScreen view = saveData;
        view.backImages.getImage(0x10);
        g.drawImage(view.backImages.image, 0, 0, 0x14);
        if (frameTick == 0) {
          switch (GameCanvas2.previousKey) {
            case -6:
              GameCanvas2.stopMusic();
              pendingState = 22;
              break;
            case -5:
            case 53:
              // The numeric 5 key and confirm enter the place at the current grid cell; the left
              // soft key goes to the day menu (22).
              view.enterPlace(view.location);
              GameCanvas2.playOnce(cancelSound);
              break;
            case -4:
            case 54:
              // location is a 4x4 grid: bits 0-1 column, bits 2-3 row, each wrapping. Location 4
              // left gives 7; location 1 up gives 13.
              view.location = (view.location & 0xc) + (view.location + 3 & 3);
              break;
            case -3:
            case 52:
              view.location = (view.location & 0xc) + (view.location + 1 & 3);
              break;
            case -2:
            case 56:
              view.location = (view.location & 3) + (view.location + 4 & 0xc);
              break;
            case -1:
            case 50:
              view.location = (view.location & 3) + (view.location + 12 & 0xc);
              break;
            default:
              break;
          }
        }
        idleTick++;
        idleTick &= 3;
        view.drawMap(g, view.location, true);
        view.drawStatusBar(g);
        g.setColor(16777215);
        // The level line appears only from level 12 upwards, while the points line always shows.
        if (view.level >= 12) {
          g.drawString("\u7b49\u7ea7:" + view.level, 120, 283, 0x14);
        }
        g.drawString("\u70b9\u5238:" + view.points, 120, 301, 0x14);
        drawLeftLabel("\u83dc\u5355", 16777215);
        break;
      }

      case 17:
        saveData.paintPage(g);
        break;

      case 18:
        saveData.paintEnding(g);
        break;

      case 19:
        saveData.paintMeetPrompt(g);
        break;

      case 20:
        saveData.paintRecord(g);
        break;

      case 21: {
        GameScreen view = saveData;

        switch (GameCanvas2.previousKey) {
          case -7:
            // The detail key works only when requiredPattern > 0, the test that also draws its
            // label.
            if (view.requiredPattern > 0) {
              detailEntry = view.requiredPattern;
              pendingState = 8;
            }
            break;
          case -6:
          case -5:
          case 53:
            dealtFan = -1;
            // Starting a hand resets the seats for the partner and clears the per-hand item mask,
            // and dealtFan -1 makes the deal random.
            gameState.resetSlots(view.partner);
            usedItemMask = 0;
            // view.progressFlag 0 goes to the deal (33), otherwise to state 49.
            pendingState = view.progressFlag == 0 ? 33 : 49;
            break;
          default:
            break;
        }

        gameState.drawBoard(g, false);

        view.paintInfo(g, 220, 0);

        drawLeftLabel("\u5f00\u59cb", 1393602);

        if (view.requiredPattern > 0) {
          drawRightLabel("\u8be6\u60c5", 1393602);
        }
        break;
      }

      case 22:
        saveData.paintDayMenu(g);
        break;

      case 23:
        saveData.paintNext(g);
        break;

      case 24: {
        GameScreen view = saveData;
        gameState.drawBoard(g, false);

        // gameMode 1 (story) asks whether to keep playing at the current place; the other modes
        // offer a replay or the title.
        if (gameMode == 1) {
          view.drawStatusBar(g);
          g.setColor(0);
          // After hour 14 no more hands can be played, and any key leads to the next day (23). The
          // hour is printed plus 8: hour 15 prints as 23.
          if (view.hour > 14) {
            switch (GameCanvas2.previousKey) {
              case -7:
              case -6:
              case -5:
              case 53:
                pendingState = 23;
                break;
              default:
                break;
            }
            g.drawString("\u73b0\u5728\u5df2\u7ecf" + (view.hour + 8) + "\u70b9\u4e86", 10, 220, 0x14);
            g.drawString("\u5fc5\u987b\u56de\u53bb\u4f11\u606f\u4e86", 10, 238, 0x14);
            drawLeftLabel("\u56de\u53bb", 0);
            break;
          }

          switch (GameCanvas2.previousKey) {
            case -7:
              pendingState = 23;
              break;
            case -6:
            case -5:
            case 53:
              pendingState = 21;
              break;
            // The numeric 0 key opens the record screen (20).
            case 48:
              pendingState = 20;
              break;
            default:
              break;
          }

          g.drawString("\u8fd8\u8981\u7ee7\u7eed\u73a9\u4e48\uff1f", 10, 220, 0x14);
          g.drawString("\u5269\u4f59\u70b9\u6570:" + view.points, 10, 238, 0x14);
          g.drawString("\u63090\u952e\u67e5\u770b\u65e5\u7a0b\u8868", 10, 256, 0x14);

          drawLeftLabel("\u7ee7\u7eed", 0);
          drawRightLabel("\u79bb\u5f00", 0);
          break;
        }

        switch (GameCanvas2.previousKey) {
          case -7:
            pendingState = 1;
            break;
          case -6:
          case -5:
          case 53:
            // Replay starts a new stage at the difficulty stored in seat 3's column. Mode 2 goes
            // straight to the deal, the other modes to the fan menu.
            startStage(gameState.slots[3].column);
            pendingState = gameMode == 2 ? 33 : 49;
            break;
          default:
            break;
        }

        g.setColor(0);
        g.drawString("\u8fd8\u8981\u7ee7\u7eed\u73a9\u4e48\uff1f", 10, 220, 0x14);
        drawLeftLabel("\u7ee7\u7eed", 0);
        drawRightLabel("\u79bb\u5f00", 0);
        break;
      }

      case 26:
        saveData.paintShop(g);
        break;

      case 27:
        saveData.paintSlotMachine(g);
        break;

      case 28: {
        GameScreen view = saveData;

        switch (GameCanvas2.previousKey) {
          case -7:
            // Leaving may start a pending event scene first: partner 1 once stats[4] reaches 10,
            // or partner 5 once stats[5] reaches 20, in each case only while its progress is still
            // negative. Otherwise the hour advances.
            if (view.progress[1] < 0 && view.stats[4] >= 10) {
              view.meetHours[1] = view.eventHours[1];
              view.meetPlaces[1] = view.eventPlaces[1];
              view.progress[1] = 0;
              view.startScene(14, 2);
              return;
            }

            if (view.progress[5] < 0 && view.stats[5] >= 20) {
              view.meetHours[5] = view.eventHours[5];
              view.meetPlaces[5] = view.eventPlaces[5];
              view.progress[5] = 0;
              view.startScene(18, 6);
              return;
            }
            view.advanceHour();
            break;
          case -6:
          case -5:
          case 53:
            // Confirm flips between the two stat pages, 0 and 1, and the switch below draws three
            // stats from the chosen page.
            frameTick++;
            frameTick &= 1;
            break;
          default:
            break;
        }

        view.backImages.getImage(0x11);
        g.drawImage(view.backImages.image, 0, 0, 0x14);

        uiImages.getImage(0x33);
        g.drawImage(uiImages.image, 0, 5, 0x14);

        g.setColor(8103);
        g.drawString("--== \u8363 \u8A89 \u9986 ==--", 120, 6, 0x11);

        g.setColor(1393602);

        switch (frameTick) {
          case 0:

            g.drawString("\u548C\u724C\u6B21\u6570:", 6, 45, 0x14);
            g.drawString(view.stats[3] + " \u6B21", 234, 63, 0x18);

            g.drawString("\u8F93\u724C\u6B21\u6570:", 6, 81, 0x14);
            g.drawString(view.stats[5] + " \u6B21", 234, 99, 0x18);

            g.drawString("\u6309\u756A\u5F62\u8981\u6C42\u8FC7\u5173:", 6, 117, 0x14);
            g.drawString(view.stats[4] + " \u6B21", 234, 135, 0x18);
            break;

          case 1:

            g.drawString("\u548C\u724C\u6700\u5927\u756A\u6570:", 6, 45, 0x14);
            g.drawString(view.stats[0] + " \u756A", 234, 63, 0x18);

            g.drawString("\u8D62\u70B9\u6700\u5927\u503C:", 6, 81, 0x14);
            g.drawString(view.stats[1] + " \u70B9", 234, 99, 0x18);

            g.drawString("\u8001\u864E\u673A\u4E2D\u5956:", 6, 117, 0x14);
            g.drawString(view.stats[7] + " \u6B21", 234, 135, 0x18);
            break;

          default:
            break;
        }

        drawLeftLabel("\u7FFB\u9875", 1393602);

        drawRightLabel("\u79BB\u5F00", 1393602);
        break;
      }

      case 32: {
        if (hintTimer <= 0) {
          // Board.handleKey runs before the draw logic, so a key can change the hand or the state
          // before this frame's draw happens.
          gameState.handleKey(GameCanvas2.previousKey);

          Board board = gameState;

          // drawnCard 0 means the current seat has not drawn yet. The draw, match check and claim
          // decision happen once here, and the frames after it go to the else branch.
          if (CardLogic.drawnCard == 0) {
            board.cursorIndex = 0;
            board.slots[CardLogic.turn].tile = -1;

            if (CardLogic.turn != 1 || !board.playerSlot.done || board.dealCount >= 5) {

              // On the player's turn with the item bit 0x20 set, the draw asks for cardValue; -1
              // leaves the draw to CardLogic.
              CardLogic.drawNext(CardLogic.turn == 1 && (usedItemMask & 0x20) > 0 ? cardValue : -1);

              // Slot state 4 is what item 4 (state 54) sets on an opponent; such a seat gets
              // matchFlags 0, so its draw is never claimed.
              if (board.slots[CardLogic.turn].state == 4) {
                CardLogic.matchFlags = 0;
              } else {
                CardLogic.checkMatch(board.slots[CardLogic.turn].bits, CardLogic.drawnCard, 31);
              }

              board.delay = 0;

              if (CardLogic.turn != 1) {

                if (CardLogic.matchFlags != 0) {
                  CardLogic.claimant = CardLogic.turn;

                  CardLogic.scoreHand(board.slots[CardLogic.claimant], CardLogic.drawnCard, 2 | CardLogic.drawFlags);
                  startMove(CardLogic.drawnCard, 0, CardLogic.turn, CardLogic.turn);
                }

              } else if (CardLogic.matchFlags != 0) {

                // With item bit 0x20, the player's matching draw is claimed at once. Otherwise the
                // claim menu opens with only option bit 3 (flags 8) and the drawn tile shown.
                if ((usedItemMask & 0x20) > 0) {
                  CardLogic.claimant = 1;

                  CardLogic.checkMatch(board.playerSlot.bits, CardLogic.drawnCard, 31);
                  CardLogic.scoreHand(board.playerSlot, CardLogic.drawnCard, 2 | CardLogic.drawFlags);

                  startMove(CardLogic.drawnCard, 0, CardLogic.turn, 1);
                } else {
                  board.flags = 8;
                  pickedCard = CardLogic.drawnCard;
                  pendingState = 34;
                }

              } else {
                // Hint 3 is tested only while bit 3 of the saved hint mask is clear. The drawn
                // tile is added to the hand bits for the evaluation and removed again, so the add
                // and remove must stay paired.
                if ((GameCanvas2.readBits(0x274, 0) & 8) <= 0) {

                  if (CardLogic.drawnCard > 0) {
                    board.playerSlot.bits[CardLogic.drawnSuit] = CardLogic.addCard(board.playerSlot.bits[CardLogic.drawnSuit], CardLogic.drawnCard);
                  }

                  long withDrawn = CardLogic.evaluateWith(board.playerSlot, CardLogic.drawnCard);

                  long combined = withDrawn | CardLogic.evaluate(board.playerSlot);

                  if (CardLogic.drawnCard > 0) {
                    board.playerSlot.bits[CardLogic.drawnSuit] = CardLogic.removeCard(board.playerSlot.bits[CardLogic.drawnSuit], CardLogic.drawnCard);
                  }

                  if (combined > 0L)
                    showHintOnce(3);
                }
              }
            }
          } else {

            // Opponents wait more than three frames before BattleCalc.chooseTile runs, which paces their
            // turns.
            board.delay++;

            if (board.delay > 3 && CardLogic.turn != 1) {
              board.slots[CardLogic.turn].tile = BattleCalc.chooseTile(board.slots[CardLogic.turn], CardLogic.drawnCard, 2);

              // -1 from BattleCalc.chooseTile means a plain move with BattleCalc.lastMeld. Any other action is shown
              // in state 40 first, and discardTile runs it there.
              if (board.slots[CardLogic.turn].tile == -1) {

                startMove(CardLogic.drawnCard, BattleCalc.lastMeld, CardLogic.turn, CardLogic.turn);
              } else {

                // Slot state 5 is set for 3 frames and shuffleSound plays before state 40 applies
                // the chosen tile.
                board.setSlotState(board.slots[CardLogic.turn], (byte) 5, 3);
                GameCanvas2.playOnce(shuffleSound);
                pendingState = 40;
              }
            }
          }

          // The board is drawn after the turn logic, so a change of state still draws this frame's
          // board.
          gameState.draw(g);
          gameState.drawOverlay(g);
          break;
        }
        hintTimer--;

        // While hintTimer is positive, state 32 shows the hint for hintIndex instead of running the
        // turn. The hint's two lines are strings hintIndex*2 and hintIndex*2+1. The count starts at
        // 64, drops one per frame, and a confirm or soft key ends it at once.
        drawHintBox(g, hintText.getString(hintIndex << 1), hintText.getString((hintIndex << 1) + 1), 154);

        uiImages.getImage(0x30);
        g.drawImage(uiImages.image, 120, 199 + animFrame, 0x11);

        uiImages.getImage(0x31);
        // animDir picks one byte of each packed constant (shift by animDir*8). showHintOnce never
        // leaves animDir at 1, so only bytes 0, 2 and 3 are read.
        byte dx = (byte) (-677373361 >>> (animDir << 3));
        byte dy = (byte) (-168021508 >>> (animDir << 3));
        GameCanvas2.drawSprite(uiImages.image, dx + 120, dy + 154, 942084352 >>> (animDir << 3) & 255, 0, 386995729 >>> (animDir << 3) & 255, 0x11);

        switch (GameCanvas2.previousKey) {
          case -7:
          case -6:
          case -5:
          case 53:
            hintTimer = 0;
            break;
          default:
            break;
        }
        break;
      }

      case 33:
        paintDeal(g);
        break;

      case 34:
        paintClaimMenu(g);
        break;

      case 35:
        gameState.draw(g);

        if (!gameState.advance()) {
          // Turn order goes down by one and wraps through the mask: turn 0 becomes (0 - 1) & 3 =
          // 3. drawnCard 0 makes state 32 draw again for the new seat.
          CardLogic.turn = CardLogic.turn - 1 & 3;
          CardLogic.drawnCard = 0;

          if (CardLogic.turn == 1) {
            // each call may show a one-time hint
            if (!showHintOnce(0) && !showHintOnce(1)
                && (gameState.slots[0].count + gameState.slots[2].count + gameState.slots[3].count <= 0 || !showHintOnce(4)) && CardLogic.discardCount > 8
                && showHintOnce(5)) {}
          }

          // When wallStart passes wallEnd the wall is empty; claimant -1 sends the hand to scoring
          // with no winner.
          if (CardLogic.wallStart > CardLogic.wallEnd) {
            CardLogic.claimant = -1;
            pendingState = 44;
          } else {
            pendingState = 32;
          }
        }
        break;

      case 36:
        paintChowPicker(g);
        break;

      case 37:
        paintKongPicker(g);
        break;

      case 38:
        paintMeldView(g);
        break;

      case 39:
        paintMove(g);
        break;

      case 40:
        gameState.draw(g);
        // frameTick is 0 on entry, so discardTile first runs on the fourth frame and again on
        // every frame after that.
        if (++frameTick > 3) {
          gameState.discardTile(gameState.slots[CardLogic.turn].tile);
        }
        break;

      case 41:
        paintDiscardView(g);
        break;

      case 43:
        gameState.drawBoard(g, true);
        // The winning board stays on screen for 17 frames (frameTick 1 to 17) before scoring.
        if (++frameTick > 16) {
          pendingState = 44;
        }
        break;

      case 44:
        saveData.paintScore(g);
        break;

      case 45:
        paintGameMenu(g);
        break;

      case 48:
        paintItemMenu(g);
        break;

      case 49:
        paintFanMenu(g);
        break;

      case 50:
        paintCardPicker(g);
        break;

      case 51: {
        Board board = gameState;

        switch (GameCanvas2.previousKey) {
          case -7:
            pendingState = 48;
            break;

          case -5:
          case 53:
            // The position and the tile leaving the hand are fixed now: the drawn tile when the
            // cursor is on the extra slot at handSize, otherwise handCards at the cursor.
            handIndex = board.cursorIndex;

            if (board.cursorIndex == CardLogic.handSize) {
              swapCard = CardLogic.drawnCard;
            } else {
              swapCard = CardLogic.handCards[board.cursorIndex];
            }

            switch (selectedItem) {
              case 0:
              case 2:
                pendingState = 50;
                break;
              case 1:
                pendingState = 53;
                break;
              default:
                break;
            }
            break;

          case -4:
          case 54:
            // When a tile has been drawn there is one more position than handSize, so the cursor
            // can reach the drawn tile.
            board.cursorIndex = GameCanvas2.wrapNext(board.cursorIndex, CardLogic.handSize + (CardLogic.drawnCard > 0 ? 1 : 0), true);
            break;

          case -3:
          case 52:
            board.cursorIndex = GameCanvas2.wrapPrev(board.cursorIndex, CardLogic.handSize + (CardLogic.drawnCard > 0 ? 1 : 0), true);
            break;

          case -2:
          case -1:
          case 50:
          case 56:
            // Vertical keys move between the two hand rows of seven. For example, with handSize
            // 10, index 5 goes to 12 and is clamped to 9, and index 9 goes back to 2.
            if (CardLogic.handSize > 7) {
              if (board.cursorIndex >= 7) {
                board.cursorIndex -= 7;
                break;
              }
              board.cursorIndex += 7;
              if (board.cursorIndex >= CardLogic.handSize) {
                board.cursorIndex = CardLogic.handSize - 1;
              }
            }
            break;

          default:
            break;
        }

        gameState.draw(g);
        gameState.drawOverlay(g);
        drawHintBox(g, "\u9009\u62e9\u8981\u6362\u7684\u724c", "\u53f3\u8f6f\u952e\u653e\u5f03", 154);
        break;
      }

      case 52:
        paintPreviewBoard(g);
        break;

      case 53:
        paintTradeSelect(g);
        break;

      case 54:
        switch (GameCanvas2.previousKey) {
          case -7:
            pendingState = 48;
            break;
          case -4:
          case 54:
            // Item 4 goes to seat 0, 2 or 3 by key. Its count drops here, not in paintItemMenu,
            // and no usedItemMask bit is set for it.
            gameState.setSlotState(gameState.slots[0], (byte) 4, Integer.MAX_VALUE);
            saveData.itemCounts[4]--;
            pendingState = 32;
            break;
          case -3:
          case 52:
            gameState.setSlotState(gameState.slots[2], (byte) 4, Integer.MAX_VALUE);
            saveData.itemCounts[4]--;
            pendingState = 32;
            break;
          case -1:
          case 50:
            gameState.setSlotState(gameState.slots[3], (byte) 4, Integer.MAX_VALUE);
            saveData.itemCounts[4]--;
            pendingState = 32;
            break;
          default:
            break;
        }

        gameState.drawBoard(g, true);

        drawHintBox(g, "\u8981\u5bf9\u54ea\u5bb6\u4f7f\u7528", "4:\u4e0a,2:\u5bf9,6:\u4e0b", 268);
        break;

      case 55:
        // This view stays up only while a key is held and that key is not 9 (57). It shows the
        // wall tiles at wallStart+3, +7 and +11, and on release returns to the caller.
        if (GameCanvas2.pressedKey != 268435455 && GameCanvas2.previousKey != 57) {

          gameState.draw(g);

          uiImages.getImage(18);
          g.drawImage(uiImages.image, 120, 154, 0x11);

          uiImages.getImage(26);
          g.drawImage(uiImages.image, 83, 168, 0x14);

          CardLogic.setTileImages(gameState.backImage, gameState.bottomImage, 23, 26, 27, 42, 2, 3);

          CardLogic.drawTile(CardLogic.wall[CardLogic.wallStart + 3], 116, 159, false);
          CardLogic.drawTile(CardLogic.wall[CardLogic.wallStart + 7], 143, 159, false);
          CardLogic.drawTile(CardLogic.wall[CardLogic.wallStart + 11], 170, 159, false);
          break;
        }
        pendingState = lastState;
        break;

      case 58:
        gameState.draw(g);
        gameState.drawOverlay(g);
        // cursor steps through the swap animation: 0 waits four frames and applies the swap, 1
        // plays four sprite frames over the hand position, 2 waits five frames, then the hand is
        // reloaded and play returns to 32.
        switch (cursor) {
          case 0:
            if (++idleTick > 3) {
              cursor = 1;
              idleTick = 0;
              int suit = lastPlaced >> 4;
              int rank = lastPlaced & 0xf;
              // When the swapped position is the drawn tile, only drawnCard and its suit and rank
              // change; the hand bits and handCards stay as they were.
              if (handIndex == CardLogic.handSize) {
                CardLogic.drawnCard = lastPlaced;
                CardLogic.drawnSuit = suit;
                CardLogic.drawnRank = rank;
                break;
              }
              // The hand bits are updated by suit, taking swapCard out of its suit word and
              // putting lastPlaced into its own, so both suits stay consistent with handCards.
              gameState.playerSlot.bits[swapCard >> 4] = CardLogic.removeCard(gameState.playerSlot.bits[swapCard >> 4], swapCard);
              gameState.playerSlot.bits[suit] = CardLogic.addCard(gameState.playerSlot.bits[suit], lastPlaced);
              CardLogic.handCards[handIndex] = lastPlaced;
            }
            break;
          case 1: {
            uiImages.getImage(27 + frameTick);
            int x;
            int y;
            if (handIndex == CardLogic.handSize) {
              x = 213;
              y = 278;
            } else if (handIndex < 7) {
              y = 278;
              x = 0 + handIndex * 27;
              if (CardLogic.handSize < 7) {
                x += (7 - CardLogic.handSize) * 27;
              }
            } else {
              y = 238;
              x = 4 + (handIndex - 7) * 27;
              if (CardLogic.handSize < 13) {
                x += (13 - CardLogic.handSize) * 27;
              }
            }
            int drawX = x - (404755985 >>> (frameTick << 3) & 0xff);
            int drawY = y - (1246979 >>> (frameTick << 3) & 0xff);
            g.drawImage(uiImages.image, drawX, drawY, 0x14);
            if (++frameTick >= 4) {
              cursor = 2;
              frameTick = 0;
            }
            break;
          }
          case 2:
            if (++idleTick > 4) {
              CardLogic.unpack(gameState.playerSlot.bits);
              pendingState = 32;
            }
            break;
          default:
            break;
        }
        break;

      case 96:
        GameCanvas2.titleScreen.drawExitScreen(g);
        break;

      case 97:
        g.setColor(0);
        g.fillRoundRect(0, 256, 240, 64, 20, 20);
        g.setColor(268435455);
        g.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 120, 258, 0x11);
        TitleScreen.drawLeftButton("\u786e\u5b9a", 16777215, -3, g);
        TitleScreen.drawRightButton("\u8fd4\u56de", 16777215, -3, g);
        // This screen reads TitleScreen.keyCode instead of previousKey and clears it every frame, so
        // a key counts once.
        switch (TitleScreen.keyCode) {
          case -7:
            pendingState = lastState;
            break;
          case -6:
          case 53:
            pendingState = 1;
            break;
          default:
            break;
        }
        // The key is cleared after being read, so it is acted on in one frame only.
        TitleScreen.keyCode = 268435455;
        break;

      default:
        break;
    }
  }

  /**
   * Help pager: back returns, left and right change the page, and the page's sixteen lines are
   * drawn with arrows on the sides that have more pages.
   */
  private void paintTextPage(Graphics g) {
    switch (GameCanvas2.previousKey) {
      case -7:
        pendingState = lastState;
        break;
      case -4:
      case 54:
        pageIndex = GameCanvas2.wrapNext(pageIndex, pageCount, false);
        break;
      case -3:
      case 52:
        pageIndex = GameCanvas2.wrapPrev(pageIndex, pageCount, false);
        break;
      default:
        break;
    }

    g.setColor(16776932);
    g.fillRect(0, 0, 240, 320);
    g.setColor(471230);
    g.drawRect(1, 1, 237, 298);
    g.setColor(1393602);

    if (pageIndex > 0) {
      g.drawLine(6, 160, 6, 154);
      g.drawLine(5, 160, 2, 157);
      g.drawLine(2, 157, 5, 154);
    }

    if (pageIndex < pageCount - 1) {
      g.drawLine(233, 160, 233, 154);
      g.drawLine(234, 160, 237, 157);
      g.drawLine(237, 157, 234, 154);
    }

    for (int i = pageIndex << 4, p = 7, c = 0;
         c < 16 && i < lineCount; c++, p += 18, i++) {
      g.drawString(contentText.getString(i), 10, p, 0x14);
    }

    g.drawString("- " + (pageIndex + 1) + "/" + pageCount + " -", 120, 302, 0x11);

    drawRightLabel("\u8FD4\u56DE", 1393602);
  }

  /**
   * Draws through GameCanvas2.graphics rather than a passed Graphics, so the label goes to that
   * shared context, left-aligned at the left soft key.
   */
  public static void drawLeftLabel(String s, int c) {
    GameCanvas2.graphics.setColor(c);
    GameCanvas2.graphics.drawString(s, 6, 301, 0x14);
  }

  public static void drawRightLabel(String s, int c) {
    GameCanvas2.graphics.setColor(c);
    GameCanvas2.graphics.drawString(s, 234, 301, 0x18);
  }

  public final void paintPaused(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(16777215);
    g.drawString("\u6E38\u620F\u6682\u505C\u4E2D", 120, 0xA0, 0x21);

    drawLeftLabel("\u7EE7\u7EED", 16777215);
  }

  /**
   * Draws a framed panel: four corner images, top and bottom edges and both sides tiled every 32
   * pixels, then the background tile filling the inside. Each tiling pass sets a clip so the last
   * tile does not overrun.
   */
  public final void drawFrame(Graphics g, int x, int y, int w, int h) {
    int right = x + w - 3;
    int bottom = y + h - 3;

    g.drawImage(frameCorner, x, y, 0x14);
    g.drawImage(frameCorner, right - 3, y, 0x14);
    g.drawImage(frameCorner, x, bottom - 3, 0x14);
    g.drawImage(frameCorner, right - 3, bottom - 3, 0x14);

    g.setClip(x + 3, y, w - 6, h);
    for (int i = x + 3; i < right; i += 32) {
      g.drawImage(frameEdge, i, y, 0x14);
      g.drawImage(frameEdge, i, bottom, 0x14);
    }

    g.setClip(x, y + 3, w, h - 6);
    for (int i = y + 3; i < bottom; i += 32) {
      g.drawImage(frameSide, x, i, 0x14);
      g.drawImage(frameSide, right, i, 0x14);
    }

    g.setClip(x + 3, y + 3, w - 6, h - 6);
    for (int i = x + 3; i < right; i += 32) {
      for (int j = y + 3; j < bottom; j += 32) {
        g.drawImage(bgTile, i, j, 0x14);
      }
    }

    // The clip is reset to the full 240 by 320 screen, which replaces any clip the caller had set.
    g.setClip(0, 0, 240, 320);
  }

  /**
   * The box image is centred on x 120 with its top at y; the two lines are centred, the first at
   * y+6 and the second 18 pixels lower.
   */
  public final void drawHintBox(Graphics g, String s, String s1, int y) {
    uiImages.getImage(0x12);
    g.drawImage(uiImages.image, 120, y, 0x11);

    g.setColor(0);

    g.drawString(s, 120, y + 6, 0x11);

    g.drawString(s1, 120, y + 6 + 18, 0x11);
  }

  /**
   * In-game menu of six items; item 1 is disabled when gameMode is 2. Every confirm plays
   * cancelSound first.
   */
  private void paintGameMenu(Graphics g) {
    switch (GameCanvas2.previousKey) {
      case -7:
        pendingState = 32;
        break;
      case -6:
      case -5:
      case 53:
        GameCanvas2.playOnce(cancelSound);
        switch (cursor) {
          case 0:
            pendingState = 32;
            break;
          case 1:
            if (gameMode != 2) {
              pendingState = 48;
            }
            break;
          case 2:
            pendingState = 4;
            break;
          case 3:
            // gameMode 1 opens the rules page at the entry given by requiredPattern.
            detailEntry = gameMode == 1 ? saveData.requiredPattern : 0;
            pendingState = 8;
            break;
          case 4:
            GameCanvas2.toggleSound(null);
            break;
          case 5:
            // keyCode is cleared first so the key that opened the return prompt is not read there
            // as an answer.
            TitleScreen.keyCode = 268435455;
            pendingState = 97;
            break;
          default:
            break;
        }
        break;

      case 56:
      case -2:
        cursor = GameCanvas2.wrapNext(cursor, 6, true);
        idleTick = 1;
        break;
      case 50:
      case -1:
        cursor = GameCanvas2.wrapPrev(cursor, 6, true);
        idleTick = 1;
        break;

      default:
        break;
    }

    gameState.drawBoard(g, false);

    uiImages.getImage(0x2C);
    g.drawImage(uiImages.image, 120, 10, 0x11);

    frameTick++;
    frameTick &= 3;

    if (frameTick > 1) {
      uiImages.getImage(0x2B);
      g.drawImage(uiImages.image, 120, 13, 0x11);
    }

    int x = 51;
    int y = 36;

    g.setColor(0);

    boolean enabled = true;

    if (cursor == 1 && gameMode == 2) {
      enabled = false;
    }

    for (int i = 0; i < 4; i++) {

      if (idleTick == 0) {
        GameCanvas2.drawSprite(gameState.handImage, x, y, enabled ? 0 : 27, 0, 27, 42);
      } else {
        GameCanvas2.drawSprite(gameState.bottomImage, x, y, 54, 0, 27, 42);
      }
      x += 37;
    }

    if (idleTick == 0) {
      // The label index is a 4-bit field of the constant at cursor*4. Cursor 3 and label 7 are
      // drawn with fixed characters, and the sound item uses 12 or 13 as on the title.
      int label = 8152450 >> (cursor << 2) & 15;
      if (cursor == 4) {
        label = GameCanvas2.soundVolume != 0 ? 12 : 13;
      }
      g.setColor(0);
      if (cursor == 3) {
        g.drawChar('\u756A', 64, 52, 0x11);
        g.drawChar('\u578B', 101, 52, 0x11);
        g.drawChar('\u4ECB', 138, 52, 0x11);
        g.drawChar('\u7ECD', 175, 52, 0x11);
      } else if (label == 7) {
        g.drawChar('\u56DE', 64, 52, 0x11);
        g.drawChar('\u4E3B', 101, 52, 0x11);
        g.drawChar('\u83DC', 138, 52, 0x11);
        g.drawChar('\u5355', 175, 52, 0x11);
      } else {
        for (int i = 0; i < 4; i++) {
          g.drawChar(menuLabels.charAt((label << 2) + i),
              64 + i * 37, 52, 0x11);
        }
      }
    }

    idleTick = 0;

    // gameMode 1 also draws saveData's info panel.
    if (gameMode == 1) {
      saveData.paintInfo(g, 220, 0);
    }
  }

  /**
   * Deals a hand as a step sequence kept in cursor: -2 shuffles, -1 clears the seats and deals, 0
   * to 2 animate three rounds of packets, 3 and 10 the last single tiles, 20 and 21 cover the hand
   * with backs, 22 unpacks the player's hand, and any later value starts play (32).
   */
  private void paintDeal(Graphics g) {
    // Back skips the animation to step 22, but only from steps 1 to 21, after the deal itself has
    // run.
    if (GameCanvas2.previousKey == -7 && cursor > 0 && cursor < 22) {
      cursor = 22;
    }

    gameState.drawBoard(g, true);

    switch (cursor) {
      case -2:
        hintTimer = 0;
        CardLogic.shuffle();

        cursor++;
        break;
      case -1: {
        Board board = gameState;

        for (int i = 0; i < 4; ++i) {
          board.slots[i].bits[0] = 0L;
          board.slots[i].bits[1] = 0L;
          board.slots[i].bits[2] = 0L;
          board.slots[i].bits[3] = 0L;
          board.slots[i].codes = new int[5];
          board.slots[i].count = 0;
          board.slots[i].timer = 0;
          board.slots[i].done = false;
          board.slots[i].tile = -1;
        }

        // With dealtFan below 0 the deal is random. Otherwise it follows stageText string
        // dealtFan*4+3.
        if (dealtFan < 0) {
          CardLogic.deal(board.slots, CardLogic.dealer, null, -1);
        } else {
          CardLogic.deal(board.slots, CardLogic.dealer, stageText.getString((dealtFan << 2) + 3), 1);
        }

        CardLogic.handSize = 0;
        CardLogic.turn = CardLogic.dealer;
        board.cursorIndex = 0;
        board.dealCount = -1;
        cursor++;
        // frameTick -1 makes step 0 first draw all four packets at the centre.
        frameTick = -1;
        break;
      }
      case 0:
      case 1:
      case 2:
        uiImages.getImage(0xC);
        if (frameTick < 0) {
          for (int seatPos = -2; seatPos <= 1; ++seatPos) {
            g.drawImage(uiImages.image, seatPos * 40 + 20 + 120, 190, 3);
          }
        } else {
          for (int seatPos = 1; seatPos >= -2; --seatPos) {
            // step counts frames since this packet left, one frame later per seat position, so
            // seatPos -2 (the dealer's seat) moves first and seatPos 1 moves last.
            int step = frameTick - seatPos - 1;
            if (step <= 0) {
              g.drawImage(uiImages.image, seatPos * 40 + 20 + 120, 190, 3);
            } else {
              int seat = seatPos + 2 + CardLogic.dealer & 3;
              // A packet stops at step 2, its target. The player's packet, seat 1, disappears at
              // step 3 and becomes hand tiles, handSize = cursor*4 + 4, so 4, 8 and 12 after the
              // three rounds.
              if (step > 2) {
                if (seat == 1) {
                  if (step == 3) {
                    GameCanvas2.playOnce(shuffleSound);
                    CardLogic.handSize = (cursor << 2) + 4;
                  }
                  continue;
                }
                step = 2;
              }
              byte targetX = (byte) (12582976 >>> (seat << 3));
              byte targetY = (byte) (-521191185 >>> (seat << 3));
              int c = seatPos * 40 + 20;
              // The position goes from the centre to the target in halves: step 1 is midway, step
              // 2 is at the target.
              g.drawImage(uiImages.image, c + 120 + (targetX - c) * step / 2, 190 + targetY * step / 2, 3);
            }
          }
        }

        // idleTick toggles each frame, so frameTick advances every second frame and each round
        // lasts about twelve frames.
        idleTick++;
        idleTick &= 1;
        if (idleTick == 0) {
          frameTick++;
        }
        if (frameTick > 5) {
          frameTick = -1;
          cursor++;
        }
        break;
      case 3:
        uiImages.getImage(0xC);
        g.drawImage(uiImages.image, 120, 190, 3);
        cursor = 10;
        frameTick = 0;
        idleTick = 0;
        break;
      case 10:
        for (int i = 3; i >= 0; --i) {
          // The four final tiles sit in a 2 by 2 group: odd i go on the lower row, and i >> 1
          // picks the column.
          int y = (i & 1) * 194 + (1 - (i & 1)) * 187;
          int x = ((i >> 1) - 1) * 20 + 10;
          int seat = i + CardLogic.dealer & 3;
          byte targetX = (byte) (12582976 >>> (seat << 3));
          byte targetY = (byte) (-521191185 >>> (seat << 3));
          int frame = frameTick;
          if (frame > 2) {
            if (seat == 1) {
              if (frame == 3) {
                GameCanvas2.playOnce(shuffleSound);
                // The last single tile brings the player's hand to 13.
                CardLogic.handSize = 13;
              }
              continue;
            }
            frame = 2;
          }
          GameCanvas2.drawSprite(gameState.dealImage, x + 120 + ((targetX - x) * frame - 20) / 2, y + (targetY * frame - 31) / 2, 40, 0, 20, 31);
        }
        idleTick++;
        idleTick &= 1;
        if (idleTick == 0) {
          frameTick++;
        }
        if (frameTick > 4) {
          cursor = 20;
        }
        break;
      case 20:
      case 21:
        // Steps 20 and 21 draw card backs over both hand rows and skip the hand draw below, so the
        // hand briefly flips before it is shown face up.
        for (int i = 7; i < CardLogic.handSize; i++) {
          GameCanvas2.drawSprite(gameState.bottomImage, (i - 7) * 27 + 4, 238, 54, 0, 27, 42);
        }
        for (int i = 0; i < 7; i++) {
          GameCanvas2.drawSprite(gameState.bottomImage, i * 27, 278, 54, 0, 27, 42);
        }
        cursor++;
        break;
      case 22:
        CardLogic.unpack(gameState.slots[1].bits);
        cursor++;
        break;
      default:
        pendingState = 32;
        break;
    }

    if (cursor < 20 || cursor > 21) {
      CardLogic.setTileImages(gameState.backImage, gameState.handImage, 23, 26, 27, 42, 2, 13);
      CardLogic.drawHand(g, CardLogic.handCards, CardLogic.handSize, -1, 4, 0, 238, 278);
    }

    uiImages.getImage(0x38);
    g.drawImage(uiImages.image, 232, 309, 0x14);
  }

  /**
   * Claim menu over a tile: the pass key declines, confirm acts on the option at cursor, and 4 and
   * 6 step between offered options. The # key (35) opens the discard view and * (42) the meld
   * view.
   */
  private void paintClaimMenu(Graphics g) {
    switch (GameCanvas2.previousKey) {
      case -7:
        gameState.flags = 0;

        if (1 != CardLogic.turn) {

          // On an opponent's turn, a seat that already chose a tile goes on to state 35. Otherwise
          // the other seats are checked in turn order for a match on moveCard, and the first
          // opponent that matches claims it.
          if (gameState.slots[CardLogic.turn].tile > 0) {
            pendingState = 35;
            break;
          }
          for (int i = 3; i >= 1; --i) {
            int seat = CardLogic.turn + i & 3;
            if (seat != 1) {
              CardLogic.checkMatch(gameState.slots[seat].bits, moveCard, 31);
              if (CardLogic.matchFlags != 0) {
                CardLogic.claimant = seat;

                CardLogic.scoreHand(gameState.slots[CardLogic.claimant], moveCard, 5);
                startMove(moveCard, 0, CardLogic.turn, seat);
                return;
              }
              pendingState = 32;
            }
          }
          break;
        }

        // On the player's own turn, passing either returns to the turn loop or discards the tile
        // the player chose.
        if (gameState.playerSlot.tile == -1) {
          pendingState = 32;
        } else {
          gameState.discardTile(gameState.playerSlot.tile);
        }
        break;
      case -6:
      case 53:
      case -5:

        // Each option is one bit of flags, and cursor is its bit number.
        switch (1 << cursor) {
          case 1:
            // Several chows open the picker (36); a single one is applied at once with the start
            // rank from firstChow.
            if (CardLogic.chowCount(gameState.claimValue) > 1) {
              pendingState = 36;
              break;
            }
            gameState.applyAction(CardLogic.firstChow(gameState.claimValue), 1);
            break;
          case 2:
            gameState.applyAction(0, 2);
            break;
          case 4:
            // On another seat's turn the kong uses the claimed tile (applyAction(0, 4)); on the
            // player's own turn several candidates open the kong picker (37).
            if (1 != CardLogic.turn) {
              gameState.applyAction(0, 4);
            } else {
              if (CardLogic.kongCount(gameState.bitmask) > 1) {
                pendingState = 37;
                break;
              }
              gameState.applyAction(CardLogic.firstKong(gameState.bitmask), 4);
            }
            break;
          case 8:
            CardLogic.claimant = 1;

            CardLogic.checkMatch(gameState.playerSlot.bits, pickedCard, 31);

            // The score flags differ by who supplied the tile: 2 with drawFlags for the player's
            // own draw, 1 with only bit 8 of drawFlags for another seat's tile.
            CardLogic.scoreHand(gameState.playerSlot, pickedCard, (CardLogic.turn == 1 ? 2 | CardLogic.drawFlags : 1 | CardLogic.drawFlags & 8));

            startMove(pickedCard, 0, CardLogic.turn, 1);
            break;
          default:
            break;
        }
        break;

      case 54:
      case -4:
        do {
          cursor = GameCanvas2.wrapNext(cursor, 5, true);
        } while ((1 << cursor & gameState.flags) == 0);
        break;
      case 52:
      case -3:
        do {
          cursor = GameCanvas2.wrapPrev(cursor, 5, true);
        } while ((1 << cursor & gameState.flags) == 0);
        break;
      case 35:
        pendingState = 41;
        break;
      case 42:
        pendingState = 38;
        break;
      default:
        break;
    }

    gameState.draw(g);

    uiImages.getImage(0x12);
    g.drawImage(uiImages.image, 120, 154, 0x11);

    frameTick++;
    frameTick &= 3;

    uiImages.getImage(0x13);
    GameCanvas2.drawSprite(uiImages.image, 64, 164, 0, 26, 112, 26);

    for (int i = 0; i < 4; i++) {
      if ((gameState.flags & 1 << i) != 0) {

        // frameTick cycles 0 to 3, and the option under the cursor is hidden in frames 2 and 3, so
        // it blinks.
        if (i != cursor || frameTick <= 1) {
          GameCanvas2.drawSprite(uiImages.image, 64 + i * 28, 164, i * 28, 0, 28, 26);
        }
      }
    }

    if (pickedCard > 0) {

      CardLogic.setTileImages(gameState.backImage, gameState.bottomImage, 23, 26, 27, 42, 2, 3);

      CardLogic.drawTile(pickedCard, 106, 120, false);
    }

    uiImages.getImage(0x38);
    g.drawImage(uiImages.image, 232, 309, 0x14);
  }

  /**
   * Shows hint 2 once when the player's hand is ready, skipping the isReady call when bit 2 of the
   * saved hint mask says the hint was already shown.
   */
  public final void checkReadyHand() {
    int m = GameCanvas2.readBits(0x274, 0);

    if ((m & 4) <= 0) {
      if (CardLogic.isReady(gameState.playerSlot.bits, gameState.playerSlot.count == 0)) {
        showHintOnce(2);
      }
    }
  }

  private void paintChowPicker(Graphics g) {
    switch (GameCanvas2.previousKey) {
      case -5:
      case 53:
        // cursor is the start rank whose bit is set in claimValue, and applyAction uses it as the
        // chow to make.
        gameState.applyAction(cursor, 1);
        return;
      case -2:
      case 56:
        do {
          cursor = GameCanvas2.wrapNext(cursor, 8, true);
        } while ((gameState.claimValue & 1 << cursor) == 0);
        break;
      case -1:
      case 50:
        do {
          cursor = GameCanvas2.wrapPrev(cursor, 8, true);
        } while ((gameState.claimValue & 1 << cursor) == 0);
        break;
      default:
        break;
    }

    gameState.draw(g);
    drawFrame(g, 75, 104, 89, 134);

    CardLogic.setTileImages(gameState.backImage, gameState.bottomImage, 23, 26, 27, 42, 2, 3);

    int y = 108;
    // Each start rank i from 1 to 7 with its bit set draws one row of three tiles in lastCard's
    // suit. For example, with suit 0x10 and i 3, the row is 0x13, 0x14, 0x15.
    for (int i = 1; i <= 7; i++) {
      if ((gameState.claimValue & 1 << i) != 0) {
        for (int j = 0; j < 3; j++) {
          CardLogic.drawTile((gameState.lastCard & 0xF0) + i + j, 79 + j * 27, y, i == cursor);
        }
        y += 42;
      }
    }
  }

  /**
   * bitmask bit i stands for tile code i, below 56; one row is drawn per set bit.
   */
  private void paintKongPicker(Graphics g) {
    switch (GameCanvas2.previousKey) {
      case -5:
      case 53:
        gameState.applyAction(cursor, 4);
        // pendingState is set after applyAction, so this screen goes to 32 whatever applyAction queued.
        pendingState = 32;
        break;
      case -2:
      case 56:
        do {
          cursor = GameCanvas2.wrapNext(cursor, 56, true);
        } while ((gameState.bitmask & 1L << cursor) == 0L);
        break;
      case -1:
      case 50:
        do {
          cursor = GameCanvas2.wrapPrev(cursor, 56, true);
        } while ((gameState.bitmask & 1L << cursor) == 0L);
        break;
      default:
        break;
    }

    gameState.draw(g);
    drawFrame(g, 75, 104, 89, 134);

    CardLogic.setTileImages(gameState.backImage, gameState.bottomImage, 23, 26, 27, 42, 2, 3);

    int y = 108;
    long bm = gameState.bitmask;
    int i = 0;
    while (bm > 0L) {
      if ((bm & 1L) == 1L) {
        CardLogic.drawTile(i, 106, y, i == cursor);
        y += 42;
      }
      bm >>= 1;
      i++;
    }
  }

  /**
   * Shows the melds of seats 0, 2 and 3 while a key is held; releasing it or pressing * (42)
   * returns. Meld codes are read from codes[1] to codes[count].
   */
  private void paintMeldView(Graphics g) {
    if (GameCanvas2.pressedKey == 268435455 || GameCanvas2.previousKey == 42) {
      pendingState = lastState;
      return;
    }

    gameState.drawBoard(g, false);

    CardLogic.setTileImages(gameState.frameImage, gameState.dealImage, 15, 20, 20, 31, 2, 2);

    for (int i = 0; i < 4; ++i) {
      if (i == 1) {
        continue;
      }
      int x = 1509949620 >>> (i << 3) & 255;
      int y = 7471218 >>> (i << 3) & 255;
      drawFrame(g, x - 3 - 1, y - 3 - 1, 68, 132);
      for (int j = 1; j <= gameState.slots[i].count; j++) {
        CardLogic.drawMeld(g, gameState.slots[i].codes[j], x, y + (j - 1) * 31, false);
      }
    }
  }

  /**
   * Shows all discards grouped by seat, twelve per seat per page; the left soft key flips between
   * pages 0 and 1, and back or # returns.
   */
  private void paintDiscardView(Graphics g) {
    switch (GameCanvas2.previousKey) {
      case -7:
      case 35:
        pendingState = lastState;
        return;
      case -6:
        frameTick++;
        frameTick &= 1;
        break;
      default:
        break;
    }

    gameState.drawBoard(g, false);
    g.setColor(471230);

    for (int i = 0; i < 4; i++) {
      // The per-seat counters are rebuilt from zero on every frame, because the loop below walks
      // the whole discard list again.
      gameState.slots[i].drawnCount = 0;
      gameState.slots[i].col = 0;
      gameState.slots[i].row = 0;
      gameState.slots[i].boxX = 1006910620 >>> (i << 3) & 255;
      gameState.slots[i].boxY = 57802353 >>> (i << 3) & 255;
      g.drawRect(gameState.slots[i].boxX, gameState.slots[i].boxY, (25700 >> (i << 2) & 15) * 20 - 1, (8995 >> (i << 2) & 15) * 31 - 1);
    }

    CardLogic.setTileImages(gameState.frameImage, gameState.dealImage, 15, 20, 20, 31, 2, 2);

    // show twelve discards per player per page
    int pageStart = 12 * frameTick;
    int pageEnd = pageStart + 12;
    for (int i = 0; i < CardLogic.discardCount; ++i) {
      // The low four bits of discardInfo hold the seat that discarded the tile, and bit 0x40 marks
      // the tile drawn highlighted.
      int seat = CardLogic.discardInfo[i] & 15;
      if (gameState.slots[seat].drawnCount >= pageStart &&
          gameState.slots[seat].drawnCount < pageEnd) {
        CardLogic.drawTile(CardLogic.discards[i], gameState.slots[seat].boxX +
            gameState.slots[seat].col * 20, gameState.slots[seat].boxY +
            gameState.slots[seat].row * 31, (CardLogic.discardInfo[i] & 64) > 0);
        gameState.slots[seat].drawnCount++;
        gameState.slots[seat].col++;
        // Each seat's box has its own column count from a nibble of the constant, and a full row
        // wraps to the next one.
        if (gameState.slots[seat].col >= (25700 >> (seat << 2) & 15)) {
          gameState.slots[seat].col = 0;
          gameState.slots[seat].row++;
        }
      } else {
        gameState.slots[seat].drawnCount++;
      }
    }

    drawLeftLabel("\u7FFB\u9875", 0);

    uiImages.getImage(0x38);
    g.drawImage(uiImages.image, 232, 309, 0x14);
  }

  /**
   * Lets the player buy a set deal before a hand: entry i costs fanTable[i*81] * 3 points and
   * needs a level of at least fanTable[i*81]; back deals at random.
   */
  private void paintFanMenu(Graphics g) {
    bgImages.getImage(0x11);
    g.drawImage(bgImages.image, 0, 0, 0x14);

    switch (GameCanvas2.previousKey) {
      case -7:
        dealtFan = -1;
        pendingState = 33;
        break;
      case -6:
      case -5:
      case 53:
        // Points are taken here; dealtFan makes the next deal follow this entry's pattern.
        if (CardLogic.fanTable[cursor * 81] * 3 <= saveData.points && saveData.level >= CardLogic.fanTable[cursor * 81]) {
          saveData.points -= CardLogic.fanTable[cursor * 81] * 3;
          dealtFan = cursor;
          pendingState = 33;
        }
        break;
      case -2:
      case 56:
        cursor = GameCanvas2.wrapNext(cursor, 38, true);
        break;
      case -1:
      case 50:
        cursor = GameCanvas2.wrapPrev(cursor, 38, true);
        break;
      default:
        break;
    }

    g.setColor(1393602);
    g.drawString("\u4E7E\u5764\u5927\u632A\u79FB", 4, 4, 0x14);

    uiImages.getImage(0x33);
    g.drawImage(uiImages.image, 0, 101, 0x14);

    int y = 24;
    // The list shows eight of the 38 entries starting three above the cursor and wrapping; for
    // example, cursor 1 shows entries 36, 37 and then 0 to 5.
    int i = (cursor - 3 + 38) % 38;
    for (int c = 0; c < 8; ++c) {
      // Entries the player cannot afford or has not reached are drawn in the second colour, using
      // the same test the confirm key applies.
      g.setColor(CardLogic.fanTable[i * 81] * 3 <= saveData.points &&
          saveData.level >= CardLogic.fanTable[i * 81] ? 1393602 : 11141120);
      String s = i < 9 ? ("0" + (i + 1)) : ("" + (i + 1));
      g.drawString(s + "." + stageText.getString(i << 2), 4, y, 0x14);
      g.drawString(CardLogic.fanTable[i * 81] + "\u756A", 235, y, 0x18);
      y += 26;
      i++;
      i %= 38;
    }

    drawLeftLabel("\u4F7F\u7528", 1393602);

    drawRightLabel("\u4E0D\u7528", 1393602);
  }

  /**
   * Rules screen with two views chosen by frameTick: 0 is a list of 80 entries in pages of ten,
   * and 1 is one entry's detail with its description and tile pattern.
   */
  private void paintRulesPage(Graphics g) {
    bgImages.getImage(0x11);
    g.drawImage(bgImages.image, 0, 0, 0x14);

    switch (frameTick) {

      case 0: {
        switch (GameCanvas2.previousKey) {
          case -7:
            pendingState = lastState;
            break;
          case -6:
          case -5:
          case 53:
            frameTick = 1;
            break;
          case -4:
          case 54:
            // Left and right jump by a page and wrap over 80; for example, 75 + 10 = 85 becomes 5.
            cursor += 10;
            if (cursor >= 80) {
              cursor -= 80;
            }
            break;
          case -3:
          case 52:
            cursor -= 10;
            if (cursor < 0) {
              cursor += 80;
            }
            break;
          case -2:
          case 56:
            cursor = GameCanvas2.wrapNext(cursor, 80, true);
            break;
          case -1:
          case 50:
            cursor = GameCanvas2.wrapPrev(cursor, 80, true);
            break;
          default:
            break;
        }
        uiImages.getImage(0x33);
        g.drawImage(uiImages.image, 0, 3 + cursor % 10 * 26, 0x14);

        int i = 4;
        // c is the 1-based number of the first entry on the cursor's page, so cursor 23 draws
        // entries 21 to 30.
        int c = 1 + cursor / 10 * 10;
        g.setColor(1393602);
        for (int j = 0; j < 10; ++j) {
          String s = c < 10 ? ("0" + c) : ("" + c);
          g.drawString(s + "." + stageText.getString(c - 1 << 2), 4, i, 0x14);
          g.drawString(CardLogic.fanTable[(c - 1) * 81] + "\u756A", 235, i, 0x18);
          i += 26;
          ++c;
        }

        int page = 1 + cursor / 10;
        idleTick++;
        idleTick &= 3;
        if (idleTick < 2) {
          g.drawString("< " + page + "/" + 8 + " >", 120, 302, 0x11);
        } else {
          g.drawString("<  " + page + "/" + 8 + "  >", 120, 302, 0x11);
        }

        drawLeftLabel("\u67E5\u770B", 1393602);
        break;
      }

      case 1: {
        switch (GameCanvas2.previousKey) {
          case -7:
            if (detailEntry > 0) {
              pendingState = lastState;
              break;
            }
            frameTick = 0;
            break;
          default:
            break;
        }

        uiImages.getImage(0x33);
        g.drawImage(uiImages.image, 0, 3, 0x14);

        g.setColor(1393602);

        int c = cursor + 1;
        String number = c < 10 ? ("0" + c) : ("" + c);
        g.drawString(number + "." + stageText.getString(cursor << 2), 4, 4, 0x14);
        g.drawString(CardLogic.fanTable[cursor * 81] + "\u756A", 235, 4, 0x18);

        String s = stageText.getString((cursor << 2) + 1);
        // splitLines returns the line count in element 0 and each line's length after it; the loop
        // draws each line as a substring that starts where the last one ended.
        byte[] lines = StringTable.splitLines(s, 224, 8);

        int i = 0;
        int j = 28;
        for (int k = 1; k <= lines[0]; ++k) {
          g.drawSubstring(s, i, lines[k], 8, j, 0x14);
          j += 18;
          i += lines[k];
        }

        // tile pattern: '#' face-down tile, '-' toggles highlight, '/' new row, '0' gap
        String pattern = stageText.getString((cursor << 2) + 2);
        int length = pattern.length();
        boolean highlight = true;
        j += 2;
        i = 8;

        CardLogic.setTileImages(gameState.backImage, gameState.bottomImage, 23, 26, 27, 42, 2, 3);

        for (int k = 0; k < length; ++k) {
          char ch = pattern.charAt(k);
          switch (ch) {
            case '#':
              GameCanvas2.drawSprite(gameState.bottomImage, i, j, 54, 0, 27, 42);
              i += 27;
              break;
            case '-':
              highlight = !highlight;
              break;
            case '/':
              i = 8;
              j += 42;
              break;
            case '0':
              i += 27;
              break;
            default:
              // Any other character is a tile code offset by 64: 'A' (65) gives tile 1 and 'Q'
              // (81) gives 17, rank 1 of suit 1.
              CardLogic.drawTile(ch - 64, i, j, highlight);
              i += 27;
              break;
          }
        }
        break;
      }
      default:
        return;
    }

    drawRightLabel("\u8FD4\u56DE", 1393602);
  }

  /**
   * Starts the display of a tile move: plays a sound, marks the giving seat with state 3 and the
   * receiving seat with state 2 for 15 frames, records the move for paintMove and queues state 39.
   */
  public final void startMove(int card, int flags, int from, int to) {
    SoundPlayer[] sounds;
    int index;
    if (flags > 0) {
      sounds = to == 1 ? altCardSounds : cardSounds;
      // With a meld, bits 8 and 9 of flags minus one give the sound: 1 gives 0, 2 gives 1, 3 gives
      // 2, and 0 wraps to 3. With no meld, 4 is a seat taking its own tile and 3 a tile from
      // another seat.
      index = ((flags & 0x300) >> 8) - 1 & 3;
    } else {
      sounds = to == 1 ? altCardSounds : cardSounds;
      index = from == to ? 4 : 3;
    }
    GameCanvas2.playOnce(sounds[index]);

    if (from != to) {
      gameState.setSlotState(gameState.slots[from], (byte) 3, 15);
    }

    gameState.setSlotState(gameState.slots[to], (byte) 2, 15);

    moveCard = card;
    moveFlags = flags;
    fromSlot = from;
    toSlot = to;
    pendingState = 39;
  }

  /**
   * Shows a move announced by startMove. Its kind comes from moveFlags, 3 when there is no meld.
   * Confirm or a soft key then decides what follows.
   */
  private void paintMove(Graphics g) {
    gameState.draw(g);

    uiImages.getImage(0x12);
    g.drawImage(uiImages.image, 120, 154, 0x11);

    uiImages.getImage(0x30);
    g.drawImage(uiImages.image, 120, 199 + animFrame, 0x11);

    byte x = (byte) (-677373361 >>> (toSlot << 3));
    byte y = (byte) (-168021508 >>> (toSlot << 3));

    uiImages.getImage(0x31);
    GameCanvas2.drawSprite(uiImages.image, x + 120, y + 154, 942084352 >>> (toSlot << 3) & 255, 0, 386995729 >>> (toSlot << 3) & 255, 0x11);

    int kind = 3;
    if (moveFlags > 0) {
      kind = ((moveFlags & 0x300) >> 8) - 1 & 3;
    }

    uiImages.getImage(0x13);
    GameCanvas2.drawSprite(uiImages.image, 120 - (byte) (1010621146 >>> (toSlot << 3)), 168, kind * 28, 0, 28, 26);

    CardLogic.setTileImages(gameState.backImage, gameState.bottomImage, 23, 26, 27, 42, 2, 3);

    switch (kind) {
      case 0:
        CardLogic.drawMeld(g, moveFlags, 120 - (byte) (50548302 >>> (toSlot << 3)), 159, false);
        // The claimed tile is drawn highlighted at its place in the meld: with a meld starting at
        // rank 3 and a tile of rank 5, it is drawn 2 * 27 = 54 pixels right.
        CardLogic.drawTile(moveCard, 120 - (byte) (50548302 >>> (toSlot << 3)) + ((moveCard & 15) - (moveFlags & 15)) * 27, 159, true);
        break;
      case 3:
        CardLogic.drawTile(moveCard, 120 - (byte) (50548302 >>> (toSlot << 3)) + 27, 159, false);
        break;
      default:
        CardLogic.drawMeld(g, moveFlags, 120 - (byte) (50548302 >>> (toSlot << 3)), 159, false);
        break;
    }

    switch (GameCanvas2.previousKey) {
      case -7:
      case -6:
      case -5:
      case 53:

        switch (kind) {
          case 2:
            // Kind 2: if the seat moved on its own turn, the other seats in turn order are checked
            // for a match on the tile. The player gets the claim menu, an opponent claims at once,
            // and with no match the turn passes to toSlot.
            CardLogic.drawnCard = 0;
            if (CardLogic.turn == toSlot) {
              for (int i = 3; i >= 1; --i) {
                int seat = CardLogic.turn + i & 3;
                CardLogic.checkMatch(gameState.slots[seat].bits, moveCard, 31);
                if (CardLogic.matchFlags != 0) {
                  if (seat == 1) {
                    gameState.flags = 8;
                    pickedCard = moveCard;
                    pendingState = 34;
                    return;
                  }
                  CardLogic.claimant = seat;
                  CardLogic.scoreHand(gameState.slots[CardLogic.claimant], moveCard, 5);
                  startMove(moveCard, 0, CardLogic.turn, seat);
                  return;
                }
              }
            }
            CardLogic.turn = toSlot;
            break;
          case 3:
            // Kind 3 ends the hand: the loser is marked (all seats when the tile was the winner's
            // own), the winner is marked, and state 43 leads to scoring.
            if (toSlot == fromSlot) {
              for (int i = 0; i < 4; i++) {
                gameState.setSlotState(gameState.slots[i], (byte) 1, 20);
              }
            } else {
              gameState.setSlotState(gameState.slots[fromSlot], (byte) 1, 20);
            }

            gameState.setSlotState(gameState.slots[toSlot], (byte) 2, 20);

            pendingState = 43;
            return;
          default:
            // Any other kind gives the turn to the receiving seat. An opponent then discards
            // through state 40; the player goes back to the turn loop.
            if ((CardLogic.turn = toSlot) != 1) {
              pendingState = 40;
              return;
            }
            break;
        }
        pendingState = 32;
        break;
      default:
        break;
    }
  }

  /**
   * Starts the hint for slot unless its bit in the record word at 0x274 is set. It sets the bit,
   * writes and saves the record at once, so each hint appears only once across games, and returns
   * whether it started.
   */
  private boolean showHintOnce(int slot) {
    int m = GameCanvas2.readBits(0x274, 0);

    if ((m & 1 << slot) > 0) {
      return false;
    }

    m |= 1 << slot;
    GameCanvas2.writeBits(m, 0x274, 0);
    GameCanvas2.saveRecord();

    hintIndex = slot;
    // 64 frames, about as many paints, unless a key ends it early in state 32.
    hintTimer = 64;
    animDir = GameCanvas2.randomInt() & 3;
    if (animDir == 1) {
      animDir = 3;
    }

    return true;
  }

  /**
   * Sets up a hand outside the story: resets the seats for difficulty, clears the deal choice and
   * used items, and sets level 99, 999 points and nine of each of the seven items.
   */
  public final void startStage(int difficulty) {
    gameState.resetSlots(difficulty);
    dealtFan = -1;
    usedItemMask = 0;
    saveData.level = 99;
    saveData.points = 999;
    saveData.location = CardLogic.randomBit(53214L, 0, 0xF);

    for (int i = 0; i < 7; i++) {
      saveData.itemCounts[i] = 9;
    }
  }

  private void paintItemMenu(Graphics g) {
    g.setColor(16776932);
    g.fillRect(0, 300, 240, 20);
    drawFrame(g, 0, 0, 240, 300);

    switch (GameCanvas2.previousKey) {
      case -7:
        pendingState = 32;
        break;
      case -6:
      case -5:
      case 53:
        // An item works only with a count above 0 and no use yet in this hand. Items 0 to 2 need
        // the player not done and go to tile selection (51); 3 and 6 are used at once; 4 goes to
        // the seat choice (54); 5 needs the player done and goes to the picker (50).
        if (saveData.itemCounts[cursor] > 0 && (usedItemMask & 1 << cursor) == 0) {
          selectedItem = cursor;
          switch (cursor) {
            case 0:
              if (!gameState.playerSlot.done) {
                pendingState = 51;
              }
              break;
            case 1:
              if (!gameState.playerSlot.done) {
                pendingState = 51;
              }
              break;
            case 2:
              if (!gameState.playerSlot.done) {
                pendingState = 51;
              }
              break;
            case 3:
              saveData.itemCounts[3]--;
              usedItemMask |= 8;
              pendingState = 32;
              break;
            case 4:
              pendingState = 54;
              break;
            case 5:
              if (gameState.playerSlot.done) {
                pendingState = 50;
              }
              break;
            case 6:
              saveData.itemCounts[6]--;
              usedItemMask |= 64;
              pendingState = 32;
              break;
            default:
              break;
          }
        }
        break;
      case -2:
      case 56:
        cursor = GameCanvas2.wrapNext(cursor, 7, true);
        frameTick = 20;
        break;
      case -1:
      case 50:
        cursor = GameCanvas2.wrapPrev(cursor, 7, true);
        frameTick = 20;
        break;
      default:
        break;
    }

    g.setColor(1393602);
    uiImages.getImage(0x33);
    // The highlight bar sits behind the selected row, each row 24 pixels tall.
    g.drawImage(uiImages.image, 0, 2 + 24 * cursor - 1, 0x14);

    int y = 2;
    for (int i = 0; i < 7; i++) {
      uiImages.getImage(20 + i);
      g.drawImage(uiImages.image, 6, y, 0x14);
      g.drawSubstring(itemNames, i << 2, 4, 26, y + 5, 0x14);
      g.drawString(saveData.itemCounts[i] + "\u4E2A", 234, y + 5, 0x18);
      y += 24;
    }

    g.setColor(1393602);
    g.drawLine(4, 172, 236, 172);

    String s = bonusText.getString(cursor);
    byte[] lines = StringTable.splitLines(s, 224, 8);

    int i = 0;
    y = 174;
    for (int j = 1; j <= lines[0]; ++j) {
      g.drawSubstring(s, i, lines[j], 8, y, 0x14);
      y += 18;
      i += lines[j];
    }

    if ((usedItemMask & 1 << cursor) != 0) {
      g.drawString("\u4E0D\u53EF\u4EE5\u518D\u6B21\u4F7F\u7528", 120, 276, 0x11);
    }

    if (saveData.itemCounts[cursor] > 0 && (usedItemMask & 1 << cursor) == 0) {
      drawLeftLabel("\u4F7F\u7528", 1393602);
    }

    drawRightLabel("\u8FD4\u56DE", 1393602);
  }

  /**
   * Tile picker for items 0, 2 and 5. The keys move cardValue over three suits of ranks 1 to 9 and
   * the honour row 49 to 55; confirm applies the item with the chosen tile.
   */
  private void paintCardPicker(Graphics g) {
    switch (GameCanvas2.previousKey) {
      case -7:
        pendingState = lastState;
        break;
      case -6:
      case -5:
      case 53:
        switch (selectedItem) {
          case 0:
            // Item 0 replaces the first wall tile equal to cardValue with swapCard; state 58 then
            // puts cardValue into the hand. If no tile matches, idleTick 8 shows the not-found
            // line for eight frames.
            for (int k = CardLogic.wallStart; k <= CardLogic.wallEnd; k++) {
              if (CardLogic.wall[k] == cardValue) {
                CardLogic.wall[k] = swapCard;
                usedItemMask |= 1;
                saveData.itemCounts[0]--;
                lastPlaced = cardValue;
                pendingState = 58;
                return;
              }
            }
            idleTick = 8;
            break;
          case 2:
            for (int k = 0; k < CardLogic.discardCount; k++) {
              // Item 2 does the same on the discards, skipping those flagged 0x40.
              if (CardLogic.discards[k] == cardValue && (CardLogic.discardInfo[k] & 0x40) <= 0) {
                CardLogic.discards[k] = swapCard;
                usedItemMask |= 4;
                saveData.itemCounts[2]--;
                lastPlaced = cardValue;
                pendingState = 58;
                return;
              }
            }
            idleTick = 8;
            break;
          case 5:
            // Item 5 only checks that cardValue would match the hand and sets bit 0x20, which
            // state 32 uses when drawing; without a match nothing happens.
            CardLogic.checkMatch(gameState.playerSlot.bits, cardValue, 31);
            if (CardLogic.matchFlags != 0) {
              usedItemMask |= 0x20;
              saveData.itemCounts[5]--;
              pendingState = 32;
            }
            return;
          default:
            break;
        }
        break;
      case -4:
      case 54:
        cardValue++;
        // Rank wraps inside the suit: 0x19 + 1 = 0x1A, whose low nibble is 10, so it becomes 0x11.
        // In the honour row 55 + 1 = 56 becomes 49.
        if ((cardValue & 0xf) == 10) {
          cardValue -= 9;
        }
        if (cardValue == 56) {
          cardValue = 49;
        }
        break;
      case -3:
      case 52:
        cardValue--;
        // A low nibble of 0 means the rank fell below 1, so it wraps to 9, and in the honour row
        // 48 becomes 57, which is set to 55.
        if ((cardValue & 0xf) == 0) {
          cardValue += 9;
        }
        if (cardValue == 57) {
          cardValue = 55;
        }
        break;
      case -2:
      case 56:
        cardValue += 16;
        cardValue &= 0x3f;
        // Moving down adds a suit and wraps at 64. From ranks 8 and 9 of the third suit (40, 41)
        // the honour row has no such rank, so 56 and 57 become 8 and 9 in the first suit.
        if (cardValue == 56) {
          cardValue = 8;
        }
        if (cardValue == 57) {
          cardValue = 9;
        }
        break;
      case -1:
      case 50:
        cardValue += 48;
        cardValue &= 0x3f;
        if (cardValue == 56) {
          cardValue = 40;
        }
        if (cardValue == 57) {
          cardValue = 41;
        }
        break;
      default:
        break;
    }

    bgImages.getImage(0x11);
    g.drawImage(bgImages.image, 0, 0, 0x14);

    CardLogic.setTileImages(gameState.frameImage, gameState.dealImage, 15, 20, 20, 31, 2, 2);

    // three suits of nine tiles and one row of seven honours
    int y = 6;
    for (int suit = 0; suit <= 48; suit += 16) {
      int x = 30;
      for (int rank = 1; rank <= (suit == 48 ? 7 : 9); rank++) {
        CardLogic.drawTile(suit | rank, x, y, (suit | rank) == cardValue);
        x += 20;
      }
      y += 32;
    }

    g.setColor(1393602);
    if (idleTick > 0) {
      g.drawString("\u6ca1\u6709\u8fd9\u5f20\u724c", 120, y + 1, 0x11);
      idleTick--;
    } else {
      g.drawString("\u9009\u62e9\u60f3\u8981\u7684\u724c", 120, y + 1, 0x11);
    }

    drawLeftLabel("\u9009\u62e9", 1393602);
    drawRightLabel("\u8fd4\u56de", 1393602);
  }

  /**
   * Item 1: keys 4, 2 and 6 choose seat 0, 2 or 3. A random tile is taken from that seat's hand
   * and swapCard put in its place; state 58 then gives the taken tile to the player.
   */
  private void paintTradeSelect(Graphics g) {
    int seat = -1;
    switch (GameCanvas2.previousKey) {
      case -7:
        pendingState = 51;
        break;
      case 54:
      case -4:
        seat = 0;
        break;
      case 52:
      case -3:
        seat = 2;
        break;
      case 50:
      case -1:
        seat = 3;
        break;
      default:
        break;
    }

    gameState.drawBoard(g, true);

    drawHintBox(g, "\u8981\u548C\u54EA\u5BB6\u4EA4\u6362", "4:\u4E0A,2:\u5BF9,6:\u4E0B", 268);

    uiImages.getImage(0x38);
    g.drawImage(uiImages.image, 232, 309, 0x14);

    if (seat < 0) {
      return;
    }

    long m = 0;
    for (int i = 0; i < 4; i++) {
      // The seat's four suit words are combined into one mask of tile codes, so randomBit can pick
      // one of the tiles the seat holds.
      m |= CardLogic.packSuit(gameState.slots[seat].bits[i], i);
    }
    cardValue = (byte) CardLogic.randomBit(m, 1, 55);

    int suit = cardValue >> 4;
    gameState.slots[seat].bits[suit] = CardLogic.removeCard(gameState.slots[seat].bits[suit], cardValue);
    gameState.slots[seat].bits[swapCard >> 4] = CardLogic.addCard(gameState.slots[seat].bits[swapCard >> 4], swapCard);

    usedItemMask |= 2;
    saveData.itemCounts[1]--;

    lastPlaced = cardValue;
    pendingState = 58;
  }

  /**
   * Shows the hands of seats 0, 2 and 3 while a key other than 7 is held. Each seat is unpacked
   * into the shared CardLogic.handCards and handSize in turn.
   */
  private void paintPreviewBoard(Graphics g) {
    if (GameCanvas2.pressedKey != 268435455 && GameCanvas2.previousKey != 55) {
      bgImages.getImage(0x11);
      g.drawImage(bgImages.image, 0, 0, 0x14);

      CardLogic.setTileImages(gameState.frameImage, gameState.dealImage, 15, 20, 20, 31, 2, 2);

      g.setColor(471230);
      for (int i = 0; i < 4; ++i) {
        if (i == 1) {
          continue;
        }
        int col = 0, row = 0;
        int x = 1006910620 >>> (i << 3) & 255;
        int y = 57802353 >>> (i << 3) & 255;
        int wTiles = 29700 >> (i << 2) & 15;
        g.drawRect(x, y, (29700 >> (i << 2) & 15) * 20 - 1, (9220 >> (i << 2) & 15) * 31 - 1);

        CardLogic.unpack(gameState.slots[i].bits);

        for (int j2 = 0; j2 < CardLogic.handSize; ++j2) {
          CardLogic.drawTile(CardLogic.handCards[j2], x + col * 20, y + row * 31, false);
          if (++col >= wTiles) {
            col = 0;
            row++;
          }
        }
      }
      return;
    }

    // Unpacking the opponents' hands overwrote the shared hand arrays, so the player's hand is
    // unpacked again before returning.
    CardLogic.unpack(gameState.playerSlot.bits);
    pendingState = lastState;
  }
}
