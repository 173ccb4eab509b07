/*
 * Plays the opening sequence and the exit prompt on a 240x320 screen. loadResources must run
 * before drawFrame, which is called once per frame and advances a state counter. State -1 shows
 * the title for 20 frames, state 0 waits for a key that turns sound on or off, and states 1 to 25
 * step through a logo animation. At the end of state 25, every image except lastImage and the
 * music player is dropped, and introDone is set. drawExitScreen runs a two-step exit dialog driven
 * by keyCode, and a static block picks the system font whose height is nearest 18 pixels.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TitleScreen {

    // ---------------------
    // 界面图片
    // ---------------------
    private Image background = null;
    /**
     * Indexed 0 to 5 to match the files logo0.png to logo5.png.
     */
    private Image[] logos; //logo0~5
    private Image gameLogo;
    private Image soundAsk;
    private Image logoFirst = null;
    private Image logoSecond = null;
    /**
     * Kept after the intro, because drawExitScreen step 1 still draws it.
     */
    private Image lastImage = null;
    private Image levelStar = null;

    // ---------------
    // 音乐
    // ---------------
    private Player music = null;

    /**
     * Frame counter shared by the holding states -1, 1 and 25; state starts at -1, and each
     * holding state resets this counter to 0 when it moves on.
     */
    private int frameCount;
    // ---------------
    // 画面状态
    // ---------------
    private int state = -1;

    // ---------------
    // 输入控制
    // ---------------
    public static int keyCode;

    /**
     * Target of the black fill and the buttons in drawExitScreen, separate from that method's
     * parameter, so it must be set before that method runs.
     */
    public static Graphics graphics = null;
    // ---------------
    // 出口状态
    // ---------------------
    public int exitStep;
    /**
     * Lines drawn at exit step 1, 23 pixels apart starting at y 88.
     */
    private String[] moreLinks = {
        "更多精彩游戏",
        "尽在游戏频道",
        "wap.portal.example"
    };

    private static Font font;

    public static boolean isTrial = true;
    public static boolean introDone;

    /**
     * Any failure here only prints a message, so every image after the failing one, and the music,
     * stay null.
     */
    public final void loadResources() {
        readRecordFlag();

        try {
            gameLogo = Image.createImage("/logo2/gameLogo.png");
            soundAsk = Image.createImage("/logo2/soundAsk.png");
            background = Image.createImage("/logo2/bg.png");

            logos = new Image[6];
            for (int i = 0; i < 6; ++i) {
                logos[i] = Image.createImage("/logo2/logo" + i + ".png");
            }
            logoFirst = Image.createImage("/logo2/logo51.png");
            logoSecond = Image.createImage("/logo2/logo52.png");
            lastImage = Image.createImage("/logo2/last.png");
            levelStar = Image.createImage("/logo2/levelstar.png");

            // The player is built from a MIDI resource and is started only if the player turns
            // sound on in state 0.
            music = Manager.createPlayer("".getClass().getResourceAsStream("/gj.mid"), "audio/midi");
        } catch (Exception ex) {
            System.out.println("there is a error when init");
        }

    }

    /**
     * 打开记录仓库并读取第一条记录的标记（读取结果未被使用）
     */
    private static void readRecordFlag() {
        // A RecordStoreException is only printed, never passed on.
        try {
            byte[] flag = new byte[1];
            // Opened with create set to true, so a missing store is made empty instead of failing.
            RecordStore dataStore = RecordStore.openRecordStore("Pyrsasdfsid", true);
            if (dataStore.getNumRecords() > 0) {
                // Record ids start at 1, so this reads the first record stored.
                byte[] data = dataStore.getRecord(1);
                if (data[0] != 0) {
                }
            } else {
                flag[0] = 0;
            }
            dataStore.closeRecordStore();
        } catch (RecordStoreException err) {
            err.printStackTrace();
        }
    }

    // -------------------------------
    // Draw
    // -------------------------------
    public final void drawFrame(Graphics graphics) {
        // States 2 to 25 sleep 80 ms inside the draw call, pacing the animation at one state per
        // 80 ms plus drawing time.
        if (state >= 2 && state <= 25) {

            try {
                Thread.sleep(80);
            } catch (Exception err) {
            }
        }

        switch (state) {
            // Returns early until frameCount reaches 20, so the title stays up for 20 calls.
            case -1: //level star
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(gameLogo, 120, 147, modBC);
                graphics.drawImage(levelStar, 106, 160, modTL);
                ++frameCount;
                if (frameCount < 20) {
                    return;
                }
                frameCount = 0;
                ++state;
                break;

            case 0://选择声音                
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(gameLogo, 120, 147, modBC);
                graphics.drawImage(soundAsk, 0, 261, modTL);
                graphics.drawImage(levelStar, 106, 160, modTL);
                // keyCode holds the latest key. -6, -5 and 53 turn sound on and start the music,
                // and -7 turns it off; any other value returns without advancing, so this screen
                // stays until one of these keys arrives.
                switch (TitleScreen.keyCode) {
                    case -6: //voice
                    case -5:
                    case 53: {
                        try {
                            // A failed start is only logged; the volume is still set to 255.
                            music.start();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        GameCanvas2.soundVolume = 255;
                        break;
                    }
                    case -7: {
                        GameCanvas2.soundVolume = 0;
                        break;
                    }
                    default:
                        return;
                }
                ++state;
                break;

            // Draws the three logo pieces at rest for 10 calls. States 2 and 3 then shift them
            // down by 3 and then 9 more pixels, one state per call (y 131, 134, 143 for logos[2]).
            case 1:

                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[2], 46, 131, modTL);
                graphics.drawImage(logos[0], 97, 139, modTL);
                graphics.drawImage(logos[1], 149, 139, modTL);
                ++frameCount;
                if (frameCount < 10) {
                    return;
                }
                frameCount = 0;
                ++state;
                break;
            case 2:

                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[2], 46, 134, modTL);
                graphics.drawImage(logos[0], 97, 142, modTL);
                graphics.drawImage(logos[1], 149, 142, modTL);
                ++state;
                break;
            case 3:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[2], 46, 143, modTL);
                graphics.drawImage(logos[0], 97, 151, modTL);
                graphics.drawImage(logos[1], 149, 151, modTL);
                ++state;
                break;
            // From here through state 18, each state draws one fixed arrangement for exactly one
            // call and moves on; state 4 shows the bare background.
            case 4:
                graphics.drawImage(background, 0, 0, modTL);
                ++state;
                break;
            case 5:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logoFirst, 95, 124, modTL);
                ++state;
                break;
            case 6:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logoSecond, 95, 123, modTL);
                ++state;
                break;
            case 7:
                graphics.drawImage(background, 0, 0, modTL);
                ++state;
                break;

            case 8:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logoFirst, 95, 124, modTL);
                ++state;
                break;
            case 9:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logoSecond, 95, 123, modTL);
                graphics.drawImage(logos[5], 152, 118, modTL);
                ++state;
                break;
            case 10:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logoFirst, 43, 124, modTL);
                graphics.drawImage(logoSecond, 147, 123, modTL);
                ++state;
                break;
            case 11:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logoSecond, 43, 123, modTL);
                graphics.drawImage(logos[5], 97, 118, modTL);
                graphics.drawImage(logoFirst, 147, 124, modTL);
                ++state;
                break;
            case 12:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logoSecond, 95, 123, modTL);
                graphics.drawImage(logos[5], 152, 118, modTL);
                ++state;
                break;
            case 13:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logoFirst, 43, 124, modTL);
                graphics.drawImage(logoSecond, 147, 123, modTL);
                ++state;
                break;
            case 14:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logoSecond, 43, 123, modTL);
                graphics.drawImage(logos[2], 97, 145, modTL);
                graphics.drawImage(logoFirst, 147, 124, modTL);
                ++state;
                break;
            case 15:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[2], 97, 143, modTL);
                graphics.drawImage(logos[5], 152, 121, modTL);
                ++state;
                break;
            case 16:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[5], 47, 121, modTL);
                graphics.drawImage(logos[2], 97, 130, modTL);
                ++state;
                break;
            case 17:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logoSecond, 43, 123, modTL);
                graphics.drawImage(logos[2], 97, 126, modTL);
                graphics.drawImage(logoFirst, 147, 124, modTL);
                ++state;
                break;
            case 18:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[2], 97, 127, modTL);
                graphics.drawImage(logos[5], 152, 122, modTL);
                ++state;
                break;
            // From state 19, logos[3] rises from y 167 through 132 and 127 to 124 and settles at
            // 127. From state 23, logos[4] rises from 150 through 141 to 133.
            case 19:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[3], 45, 167, modTL);
                graphics.drawImage(logos[2], 97, 131, modTL);
                ++state;
                break;
            case 20:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[3], 45, 132, modTL);
                graphics.drawImage(logos[2], 97, 131, modTL);
                graphics.drawImage(logos[5], 152, 124, modTL);
                ++state;
                break;
            case 21:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[3], 45, 127, modTL);
                graphics.drawImage(logos[2], 97, 131, modTL);
                graphics.drawImage(logoSecond, 147, 123, modTL);
                ++state;
                break;
            case 22:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[3], 45, 124, modTL);
                graphics.drawImage(logos[2], 97, 131, modTL);
                ++state;
                break;
            case 23:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[3], 45, 127, modTL);
                graphics.drawImage(logos[2], 97, 131, modTL);
                graphics.drawImage(logos[4], 148, 150, modTL);
                ++state;
                break;
            case 24:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[3], 45, 127, modTL);
                graphics.drawImage(logos[2], 97, 131, modTL);
                graphics.drawImage(logos[4], 148, 141, modTL);
                ++state;
                break;
            // State 25 is entered with frameCount 0, since state 1 was the last to reset it, and
            // holds for 10 calls.
            case 25:
                graphics.drawImage(background, 0, 0, modTL);
                graphics.drawImage(logos[3], 45, 127, modTL);
                graphics.drawImage(logos[2], 97, 131, modTL);
                graphics.drawImage(logos[4], 148, 133, modTL);
                // Resources are dropped on the tenth call, after this call's images are already
                // drawn, so the last frame is complete.
                if (frameCount == 9) {

                    // release resources after last display
                    gameLogo = null;
                    soundAsk = null;
                    background = null;

                    for (int i = 0; i < 6; ++i) {
                        logos[i] = null;
                    }
                    logos = null;

                    logoFirst = null;
                    logoSecond = null;
                    levelStar = null;
                    try {
                        music.stop();
                        music.close();
                    } catch (Exception ex) {
                    }

                    music = null;
                    // Asks for collection right after the references are cleared, so the released
                    // images and player can be reclaimed.
                    System.gc();
                    introDone = true;
                }
                ++frameCount;
                if (frameCount < 10) {
                    return;
                }
                frameCount = 0;
                ++state;
                break;
            // Past state 25 nothing is drawn; state just keeps counting.
            default:
                ++state;
                break;
        }
    }

    public final void drawExitScreen(Graphics graphics) {
        // exitStep 0 asks for confirmation and step 1 shows the link text. -6 counts the step up,
        // while -7 acts on the current step without changing it.
        switch (keyCode) {
            default: {
                break;
            }
            case -6: {
                ++exitStep;
                switch (exitStep) {
                    // The second -6 press reaches step 2, which sets requested and passes the link
                    // to openUrl; openUrl then stops the canvas.
                    case 2: {
                        requested = true;
                        openUrl("http://games.portal.example/go/more");
                        break;
                    }
                }
                break;
            }
            case -7: {
                switch (exitStep) {
                    case 0: {
                        // At step 0, -7 hands control to renderer.setPendingState(1); at step 1 it stops
                        // the canvas.
                        GameCanvas2.renderer.setPendingState(1);
                        break;
                    }
                    case 1: {
                        GameCanvas2.stop();
                        break;
                    }
                }
                break;
            }
        }

        // 268435455 matches none of the handled codes, so each press acts only once even though
        // this method runs again on later frames.
        keyCode = 268435455; // 清除按键
        // Step 0 clears to black through the static graphics field, and step 1 draws lastImage
        // full-screen; from step 2 on, nothing redraws the background.
        switch (exitStep) {
            case 0: {
                TitleScreen.graphics.setColor(0x000000);
                TitleScreen.graphics.fillRect(0, 0, 240, 320);
                break;
            }
            case 1: {
                graphics.drawImage(lastImage, 0, 0, modTL);
                break;
            }
        }
        graphics.setColor(0xffffff);
        // The link lines land at y 88, 111 and 134.
        int y = 88;
        switch (exitStep) {
            case 0: {
                graphics.drawString("确认退出？", 120, 160, modTC);
                break;
            }
            case 1: {
                for (int i = 0; i < moreLinks.length; ++i) {
                    graphics.drawString(moreLinks[i], 120, y, modTC);
                    y += 23;
                }
                break;
            }
        }
        // Passing -5 puts the top of both buttons at y 295, one left-anchored at x 6 and one
        // right-anchored at x 234; the labels differ between step 0 and later steps.
        drawLeftButton(exitStep == 0 ? "是" : "确认", 0xffffff, -5, TitleScreen.graphics);
        drawRightButton(exitStep == 0 ? "否" : "退出", 0xffffff, -5, TitleScreen.graphics);
    }
    private static final int shadowStringColor = 0x024165;

    /**
     * Draws four copies in backColor, offset one pixel left, right, up and down, then the text in
     * foreColor on top, giving a one-pixel outline.
     */
    private static void drawOutlinedString(Graphics graphics, String string, int x, int y, int anchor, int foreColor,
            int backColor) {
        graphics.setColor(backColor);
        graphics.drawString(string, x - 1, y, anchor);
        graphics.drawString(string, x + 1, y, anchor);
        graphics.drawString(string, x, y - 1, anchor);
        graphics.drawString(string, x, y + 1, anchor);
        graphics.setColor(foreColor);
        graphics.drawString(string, x, y, anchor);
    }

    public static void drawLeftButton(String string, int color, int y, Graphics graphics) {
        graphics.setColor(color);
        drawOutlinedString(graphics, string, 6, y + 300, modTL, color, shadowStringColor);
    }

    public static void drawRightButton(String string, int color, int y, Graphics graphics) {
        graphics.setColor(color);
        drawOutlinedString(graphics, string, 234, y + 300, modTR, color, shadowStringColor);
    }
    /**
     * Anchor combinations for the draw calls; modBC places gameLogo by its bottom centre.
     */
    private static final int modBC = Graphics.BOTTOM | Graphics.HCENTER;
    private static final int modTR = Graphics.TOP | Graphics.RIGHT;
    private static final int modTL = Graphics.TOP | Graphics.LEFT;
    private static final int modTC = Graphics.TOP | Graphics.HCENTER;
    private static boolean requested;

    /**
     * A failing platformRequest is ignored, and the canvas is stopped in every case.
     */
    public final void openUrl(String url) {
        try {
            Gamelet.instance.platformRequest(url);
        } catch (Exception err) {
        }
        GameCanvas2.stop();
    }
    private static final String[] trialLines = {
        "本游戏为试玩版游戏",
        "试玩后可自行选择",
        "购买该游戏。",
        "您尚未购买。",
        "购买一次，付款6元。",
        "(无月租，不含通信费，",
        "需发送3条短信)",
        "即可获得完整版游戏。",
        "永久使用，",
        "不再收取任何费用。",
        "如有任何疑问，",
        "请与ACME客服联系，",
        "电话：010-55550100",
        "邮箱：sms@service.example"
    };
    private static final String[] thanksLines = {
        "感谢您的购买！",
        "本游戏已转为完整版游戏",
        "可永久使用，",
        "不再收取任何费用。",
        "如有任何疑问，",
        "请与ACME客服联系，",
        "电话：010-55550100",
        "邮箱：sms@service.example"
    };

    static {
        //判断使用的字体
        int[] fontHeight = new int[3];
        // Picks the size whose height is nearest 18 pixels; the strict comparison keeps the
        // smaller size on a tie. Heights 14, 18 and 22 give differences 4, 0 and 4, so the medium
        // font is chosen.
        fontHeight[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        fontHeight[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        fontHeight[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        int targetHeight = 18;
        int min = 100;
        int select = -1;
        for (int i = 0; i < fontHeight.length; i++) {
            if (Math.abs(fontHeight[i] - targetHeight) < min) {
                select = i;
                min = Math.abs(fontHeight[i] - targetHeight);
            }
        }
        switch (select) {
            case 0:
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                break;
            case 1:
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                break;
            // The default covers both the large size and select staying -1, which happens only if
            // every height is 100 or more away from 18.
            default:
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                break;
        }
    }
}
