/*
 * Runs one game screen as a small state machine in which update() advances the current state each
 * tick and then repaints, paint() draws by state, and handleKey() sends input by state. Calling
 * setMode enters state 15, which waits for the loading dialog, builds the game at tick 5 and moves
 * to state 4 at tick 8. State 4 scrolls the board until it stops, then goes either to the
 * selection state 6 or back through state 4 into play state 5. The screen shares
 * GameConfig.outcome, GameConfig.paused, GameFlags.bonusOn, GameModel.credits and
 * TipDialog.instance with other classes, so the order in which these are written matters.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * GameScreen - 游戏核心逻辑
 * 包含所有游戏状态和渲染逻辑
 */
public final class GameScreen extends GameBase {
    // ===== 静态/工具 =====
    private Hashtable imageCache = new Hashtable(3);
    /**
     * Created on the first initGame call and kept for later games; most drawing and key paths read
     * it, so they rely on state 15 having built it first.
     */
    public GameModel model;
    
    // ===== 状态变量 =====
    private int state = 1;
    /**
     * Sign of the board scroll in state 4: 1 scrolls by +10 per tick and -1 by -10 per tick. A
     * finished scroll with -1 is what starts play.
     */
    private byte subState = 1;
    /**
     * Forces drawScore to show 9999 whatever the real credits are; it is set only by onConfirm(3)
     * and cleared when a new load starts.
     */
    public boolean showAll = false;
    /**
     * Static, so every instance shares it; it is true only when saved value 4 equals 2.
     */
    public static boolean hardMode = false;
    /**
     * While set, the pause menu takes over drawing in drawPlay and drawSelect and takes over keys
     * in both key handlers.
     */
    public boolean inMenu = false;
    /**
     * Result from model.checkResult. It is 0 until a round ends and stays positive afterwards,
     * which keeps the result block in update from running twice; 100 marks the case that leads to
     * outcome 4.
     */
    private int resultCode = 0;
    /**
     * Highlighted pause-menu row, wrapped within 0 to 6.
     */
    private int menuIndex = 0;

    // ===== 模式 =====
    private int mode = 0;

    // ===== 渲染 =====
    public BoardRenderer boardRenderer;
    public GameCanvas app;
    /**
     * Counts only the ticks in state 15 during which the loading dialog is showing, and is cleared
     * on entering 15.
     */
    private int stateTimer = 0;

    // ===== 引导/数据 =====
    private int tutorialStep = 0;
    /**
     * Always created in the constructor, because the field starts as null.
     */
    public SaveData2 saveData = null;

    // ===== 音乐 =====
    public MusicPlayer music = new MusicPlayer();

    // ===== 游戏状态 =====
    private int delayFrames = 0;
    /**
     * Ranges from 0 up to 10 and is derived from model progress in update. It is lowered by 2 for
     * each sprite drop while delayFrames runs.
     */
    private int countdown = 0;
    /**
     * Progress value at the moment the last drop animation started; 0 means none, and update then
     * divides the raw progress.
     */
    private int startProgress = 0;
    /**
     * Sprite being dragged on the board; while it is non-null, play keys go to boardRenderer and
     * the slot cursor is hidden.
     */
    public Sprite selectedSprite = null;

    // ===== 游戏基础变量 =====
    private int cursorRow = 0, cursorCol = 0;

    /**
     * Tiles built in setState(4) for the selection list; they are left unchanged for mode 0 world
     * 0.
     */
    private Tile[] items = null;

    // ===== 选择界面 =====
    private Tile hoverItem = null;
    /**
     * When either hoverSprite or hoverItem is set, the selection screen shows a detail panel and
     * accepts only the menu key, which closes it.
     */
    private Sprite hoverSprite = null;

    public GameScreen(GameCanvas app) {
        setFullScreenMode(true);
        this.app = app;
        // The check always passes here, since field initialisers run before the constructor body.
        if (saveData == null) saveData = new SaveData2(this);

        // Reads the persisted setting at construction time; onConfirm(4) can change it later.
        hardMode = saveData.get(4) == 2;
    }

    // ===== 初始化 =====
    private void initGame() {
        // The model is built once and given a back reference to this screen, so later games reuse
        // the same object and only re-initialise it.
        if (model == null) {
            model = new GameModel();
            model.screen = this;
        }

        // Bonus and outcome are cleared first so no value carries over from the previous round
        // into init.
        GameFlags.bonusOn = false;
        GameConfig.outcome = 0;

        // Mode 1 always starts from saved slots 9, 10 and 11; other modes take the next triple
        // from saved data, and a first value of 2 turns the bonus on.
        if (mode == 1) {
            GameFlags.bonusOn = false;
            model.init(mode, GameConfig.saveData.slots[9], GameConfig.saveData.slots[10], GameConfig.saveData.slots[11]);
        } else {
            int[] next = GameConfig.saveData.next();
            model.init(mode, next[0], next[1], next[2]);
            if (next[0] == 2) GameFlags.bonusOn = true;
        }

        // The renderer is bound to the single model on first use, then reset for each new game.
        if (boardRenderer == null) {
            boardRenderer = new BoardRenderer(model);
        }
        boardRenderer.reset();

        countdown = 0;
        delayFrames = 0;
    }

    // ===== 模式选择 =====
    public final void setMode(int mode) {
        // Only the mode is stored here; the game itself is built later, when state 15 reaches tick
        // 5.
        this.mode = mode;
        setState(15);
    }

    // ===== 更新逻辑 =====
    public final void update() {
        switch (state) {
            case 5:
                // delayFrames is non-zero only during a drop animation, and countdown is not
                // recomputed until the animation has run out.
                if (delayFrames == 0) {
                    if (countdown != 10) {
                        // Once countdown reaches 10 it is no longer recomputed, and 10 is the
                        // value that enables key 11 in handleKeyPlaying. After a drop,
                        // startProgress makes the count restart from the progress at that moment:
                        // with startProgress 20 and progress 60, countdown is (60 - 20) / 4 = 10.
                        countdown = startProgress != 0 ? (model.getProgress() - startProgress) / 4 : model.getProgress() / 4;
                    }
                } else {
                    // From 24, the frames where delayFrames % 5 == 2 are 22, 17, 12, 7 and 2,
                    // giving five drops that take countdown from 10 to 0. The y position is 66 +
                    // (4 - countdown / 2) * 36, which is 30, 66, 102, 138 and 174 in turn.
                    delayFrames--;
                    if (delayFrames % 5 == 2) {
                        Sprite s = model.getSprite(13);
                        s.setPosition(0, 66 + (4 - countdown / 2) * 36);
                        Sprite.drop(s);
                        countdown -= 2;
                    }
                }

                // Checked only while resultCode is still at most 0, and the assignment sits inside
                // the condition. Once a positive result appears with outcome still 0, the block
                // below runs exactly once.
                if (resultCode <= 0 && (resultCode = model.checkResult()) > 0 && GameConfig.outcome == 0) {
                    if (resultCode == 100) {
                        GameConfig.outcome = 4;
                    } else if (resultCode == 1) {
                        TipDialog.show(19, 2);
                    } else if (resultCode == 2) {
                        TipDialog.show(20, 2);
                    }

                    // Extra story tip after stage 4 of worlds below 4; for example, world 2 shows
                    // tip 14 with second argument 4.
                    if (model.stage == 4 && model.world < 4) {
                        TipDialog.show(12 + (model.world - 1) * 2, model.world * 2);
                    }

                    // Outcome becomes 2 unless result 100 already set it to 4, and the win tune
                    // plays once.
                    model.finish();
                    if (GameConfig.outcome == 0) GameConfig.outcome = 2;
                    music.play("mid/win.mid", 1);
                }

                if (model != null) {
                    // Model stepping and animation continue after a result, so the board keeps
                    // moving behind the result overlay.
                    model.advance();
                    model.animate();
                }
                break;

            case 6:
                // Selection state does nothing each tick except ask the runtime to collect
                // garbage.
                System.gc();
                break;

            case 15:
                // The timer advances only while the loading dialog with argument 2 is up. Tick 5
                // builds the game, and tick 8 clears the board and counts, closes the dialog and
                // enters state 4, so building happens three ticks before the board appears.
                if (TipDialog.instance != null && TipDialog.instance.isShowing(2)) {
                    stateTimer++;
                    if (stateTimer == 5) {
                        initGame();
                    } else if (stateTimer == 8) {
                        model.clearBoard();
                        model.resetCounts();
                        stateTimer = 0;
                        TipDialog.dismiss();
                        setState(4);
                    }
                }
                break;

            case 4:
                // Moves the board by subState * 10 until BoardRenderer.scroll reports false.
                if (!BoardRenderer.scroll(subState * 10)) {
                    // With -1 the return scroll has ended, so play begins.
                    if (subState == -1) {
                        setState(5);
                    } else {
                        // Mode 0 world 0 skips the selection screen: tiles 0 (and 1 on stage 1)
                        // are picked automatically, and subState -1 makes the board scroll back
                        // before play starts.
                        if (mode == 0 && model.world == 0) {
                            model.pickTile(0);
                            if (model.stage == 1) {
                                model.pickTile(1);
                            }
                        } else {
                            // Any other game shows the selection screen; subState is set to -1
                            // afterwards so that leaving state 6 scrolls back.
                            setState(6);
                        }
                        subState = -1;
                    }
                }
                break;
        }
        // Every state repaints on every tick, including states that change nothing.
        repaint();
    }

    // ===== 剧情绘制 =====
    private void drawIntro(Graphics g) {
        // The intro panel stays hidden while any tip dialog is open, so the dialog is not covered.
        if (TipDialog.instance != null) return;

        // Text blinks by visibility: it is drawn when time % 600 > 200, which is two thirds of
        // each 600 ms cycle.
        CutsceneHelper.drawFrame(g);
        ImageDraw.draw(g, ImageLoader.load(GameConfig.imageTable,
                        "/tip.png"), screenWidth >> 1, 100,
                17);

        // 闪烁提示
        if (System.currentTimeMillis() % 600 > 200) {
            ImageDraw.draw(g, ImageLoader.load(GameConfig.imageTable,
                            "/5.png"), screenWidth >> 1, 170,
                    33);
        }

        // Mode 1 uses the word1 strip at y 680. Other modes use the strip at y 720 and add the
        // current player's figure, plus the arm0 row at 15 * playerIndex.
        if (mode == 1) {
            ImageDraw.draw(g, ImageLoader.load(GameConfig.imageTable,
                    "/word1.png"), 0, 680, 208, 40, 0,
                    screenWidth >> 1, 105, 17);
        } else {
            ImageDraw.draw(g, ImageLoader.load(GameConfig.imageTable,
                            "/word1.png"), 0, 720, 208, 40, 0,
                    screenWidth >> 1, 105,
                    17);
            model.players[model.playerIndex].draw(g, screenWidth - 55, 105);
            ImageDraw.draw(g, ImageLoader.load(imageCache,
                    "/arm0.png"), 0, 15 * model.playerIndex, 74, 15, 0,
                    screenWidth - 45, 150, 17);
        }
    }

    // ===== 渲染 =====
    public final void paint(Graphics g) {
        // Each frame starts by clearing to black and ends with a one-pixel white border drawn over
        // everything.
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        switch (state) {
            case 5:
                drawPlay(g);
                break;
            case 6:
                drawSelect(g);
                break;
            case 4:
                // Nothing is drawn until initGame has created the renderer.
                if (boardRenderer == null) return;
                boardRenderer.render(g, 1, 1);
                // In world 2, six 36-pixel rows of tmbg.png are drawn, clipped to the top 210
                // pixels, and the full clip is restored afterwards.
                if (model.world == 2) {
                    g.setClip(0, 0, screenWidth, 210);
                    for (int i = 0; i < 6; i++) {
                        ImageDraw.draw(g, ImageLoader.load(imageCache,
                                "/tmbg.png"), 0, i * 36, 0);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                // Passing -1 draws the slots with no cursor while the board scrolls.
                drawSlots(g, -1);
                break;
            case 15:
                if (TipDialog.instance != null && TipDialog.instance.isShowing(2)) {
                    // During loading, only the loading dialog is drawn over the black background.
                    TipDialog.instance.draw(g);
                }
                break;
        }

        g.setColor(0xFFFFFF);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    }

    private void drawPlay(Graphics g) {
        // The pause menu replaces the whole play view.
        if (inMenu) {
            drawMenu(g);
            return;
        }

        // Later draws cover earlier ones in order: board, then hints, then slots and status, then
        // result panels, then dialogs, then the intro.
        g.setColor(0x000000);
        g.fillRect(1, 1, screenWidth - 2, screenHeight - 2);

        // 渲染棋盘 + 信息
        boardRenderer.render(g, 1, 1);
        BoardRenderer.drawInfo(g, model.info);

        // 渲染提示
        BoardRenderer.drawHint(g, GameModel.hintMap);

        // 渲染拖拽的精灵
        if (selectedSprite == null) {
            // When nothing is dragged, scroll arrows bob 3 pixels every 300 ms, shown only on
            // sides where BoardRenderer reports more board to scroll to.
            if (System.currentTimeMillis() % 600 > 300) {
                if (BoardRenderer.hasLeft()) {
                    ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/t13.png"), 0, 0, 20, 17, 0, 20, 5, 0);
                }
                if (BoardRenderer.hasRight()) {
                    ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/t13.png"), 20, 0, 20, 17, 0, screenWidth - 100, 5, 24);
                }
            } else {
                if (BoardRenderer.hasLeft()) {
                    ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/t13.png"), 0, 0, 20, 17, 0, 23, 5, 0);
                }
                if (BoardRenderer.hasRight()) {
                    ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/t13.png"), 20, 0, 20, 17, 0, screenWidth - 103, 5, 24);
                }
            }
        } else {
            boardRenderer.renderSprite(g, selectedSprite);
        }
        // The bar is drawn after the dragged sprite, so it always appears above it.
        BoardRenderer.drawBar(g, model.grid);

        // 渲染槽位网格
        drawSlots(g, selectedSprite == null ? cursorRow * 2 + cursorCol : -1);

        // 进度条
        drawProgressBar(g, 51, 223);

        // 分数和关卡信息
        drawStatus(g, 175, screenHeight - 19);

        // 等待指示器
        if (countdown == 10 && System.currentTimeMillis() % 600 > 300) {
            ImageDraw.draw(g, ImageLoader.load(imageCache, "/xing.png"), screenWidth >> 1, 5, 17);
        }

        // 倒计时
        if (GameConfig.outcome == 0) {
            boardRenderer.renderCountdown(g, countdown);
        }

        // 第2世界的顶部覆盖
        if (model.world == 2) {
            g.setClip(0, 0, screenWidth, 210);
            for (int i = 0; i < 6; i++) {
                ImageDraw.draw(g, ImageLoader.load(imageCache,
                        "/tmbg.png"), 0, i * 36, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // 结果画面
        switch (GameConfig.outcome) {
            case 3:
                CutsceneHelper.drawFrame(g);
                ImageDraw.draw(g, ImageLoader.load(imageCache,
                        "/tip.png"), screenWidth >> 1, 100, 17);
                ImageDraw.draw(g, ImageLoader.load(imageCache,
                        "/result.png"), 0, 0, 100, 24, 0, screenWidth >> 1, 120, 17);
                break;
            case 4:
                CutsceneHelper.drawFrame(g);
                ImageDraw.draw(g, ImageLoader.load(imageCache,
                        "/tip.png"), screenWidth >> 1, 100, 17);
                ImageDraw.draw(g, ImageLoader.load(imageCache,
                        "/result.png"), 0, 48, 100, 24, 0, screenWidth >> 1, 120, 17);
                break;
        }

        // A dialog is drawn over the result panel, so it stays readable.
        if (TipDialog.instance != null) {
            TipDialog.instance.draw(g);
        }

        // 剧情介绍覆盖
        if (resultCode > 0 && resultCode != 100 && GameConfig.outcome == 2) {
            drawIntro(g);
        }
    }

    private void drawMenu(Graphics g) {
        // drawSlots also calls this method, so the early return keeps the menu from being drawn
        // when it is closed.
        if (!inMenu) return;

        CutsceneHelper.drawBackground(g, 0);
        g.setColor(0x000000);
        g.setFont(Fonts.font);
        int cx = screenWidth >> 1;

        // 菜单项
        for (int i = 0; i < 7; i++) {
            int y = 50 + 25 * i;
            if (menuIndex == i) {
                // 选中状态
                if (menuIndex == 3 && !MusicPlayer.isOn()) {
                    ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/sytemw.png"), 71, 112, 76, 16, 0, cx - 4, y, 17);
                } else {
                    ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/sytemw.png"), 71, 16 * menuIndex, 76, 16, 0, cx - 4, y, 17);
                }
            } else {
                // 非选中状态
                if (i == 3 && !MusicPlayer.isOn()) {
                    ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/sytemw.png"), 0, 112, 71, 16, 0, cx, y, 17);
                } else {
                    ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/sytemw.png"), 0, 16 * i, 71, 16, 0, cx, y, 17);
                }
            }
        }

        // 光标效果
        if (System.currentTimeMillis() % 600 > 300) {
            ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/flag.png"), 0, 0, 22, 7, 0, 50, 54 + 25 * menuIndex,
                    0);
            ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/flag.png"), 0, 7, 22, 7, 0, screenWidth - 50, 54 + 25 * menuIndex,
                    24);
        } else {
            ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/flag.png"), 0, 0, 22, 7, 0, 53, 54 + 25 * menuIndex,
                    0);
            ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/flag.png"), 0, 7, 22, 7, 0, screenWidth - 53, 54 + 25 * menuIndex,
                    24);
        }

        CutsceneHelper.drawFrame(g, 3, 2);
    }

    private void drawStatus(Graphics g, int x, int y) {
        // Credits are drawn 50 pixels right of the world and stage numbers.
        drawScore(g, GameModel.credits, x + 50, y);
        GameCanvas.drawNumber(g, x, y, mode, model.world, model.stage);
    }

    private void drawScore(Graphics g, int score, int x, int y) {
        // A negative score draws nothing at all, not even the label.
        if (score < 0) return;

        ImageDraw.draw(g, ImageLoader.load(imageCache,
                "/liang.png"), 0, 90, 43, 16, 0, x, y, 20);

        if (showAll) score = 9999;

        int displayX = x + 35;

        // Zero would skip the digit loop, so a single 0 is drawn here instead.
        if (score == 0) {
            displayX -= 6;
            ImageDraw.draw(g, ImageLoader.load(imageCache,
                            "/number.png"), 0, 0, 6, 7, 0, displayX, y + 5,
                    0);
        }

        // 从个位起向左逐位绘制
        while (score != 0) {
            // Digits are drawn right to left, ending at x + 35; for example, 305 draws 5 at x +
            // 29, 0 at x + 23 and 3 at x + 17, each cut from number.png at d * 6.
            int d = score % 10;
            score /= 10;
            displayX -= 6;
            ImageDraw.draw(g, ImageLoader.load(imageCache,
                    "/number.png"), d * 6, 0, 6, 7, 0, displayX, y + 5, 0);
        }
    }

    private void drawSelect(Graphics g) {
        if (inMenu) {
            drawMenu(g);
            return;
        }

        boardRenderer.render(g, 1, 1);
        // Column 5 rows 0 to 3 highlight an entry in the item list.
        boardRenderer.renderItems(g, items, cursorCol == 5 && cursorRow < 4 ? cursorRow : -1);

        if (model.world == 2) {
            g.setClip(0, 0, screenWidth, 210);
            for (int y = 0; y < 6; y++) {
                ImageDraw.draw(g, ImageLoader.load(imageCache,
                        "/tmbg.png"), 0, y * 36, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        ImageDraw.draw(g, ImageLoader.load(imageCache,
                "/s_bg.png"), 1, 1, 0);
        // Columns 0 to 4 form a five-wide grid (cell = row * 5 + col), and columns 6 to 7 map to
        // slot row * 2 + col - 6; for example, row 1 column 7 is slot 3.
        int gridCursor = cursorCol < 5 ? cursorRow * 5 + cursorCol : -1;
        model.drawGrid(g, 10, 30, gridCursor);

        int slotCursor = cursorCol > 5 ? cursorRow * 2 + cursorCol - 6 : -1;
        drawSlots(g, slotCursor);

        // 开始按钮
        if (System.currentTimeMillis() % 600 > 300 && model.placed != null && model.placed.size() != 0) {
            ImageDraw.draw(g, ImageLoader.load(imageCache,
                    "/start.png"), screenWidth >> 1, 223, 17);
        }

        // Hover详情
        if (hoverSprite != null) {
            CutsceneHelper.drawFrame(g);
            ImageDraw.draw(g, ImageLoader.load(imageCache,
                    "/s_sm.png"), screenWidth >> 1, 50, 17);
            GameModel.drawSpriteInfo(g, 50, 70, hoverSprite);
        } else if (hoverItem != null) {
            CutsceneHelper.drawFrame(g);
            ImageDraw.draw(g, ImageLoader.load(imageCache,
                    "/s_sm.png"), screenWidth >> 1, 50, 17);
            GameModel.drawTileInfo(g, 50, 70, hoverItem);
        } else {
            return;
        }

        ImageDraw.draw(g, ImageLoader.load(imageCache,
                        "/word.png"), 0, 28, 26, 14, 0, screenWidth - 65,
                170, 40);
    }

    private void drawSlots(Graphics g, int cursorIndex) {
        ImageDraw.draw(g, ImageLoader.load(imageCache,
                        "/d_d.png"), screenWidth - 1, screenHeight - 19,
                40);

        // Ten slots in two columns by five rows, from (243, 10), stepping 39 pixels across and 41
        // down.
        int count = model.placed == null ? 0 : model.placed.size();
        int startX = 243;
        int startY = 10;

        for (int i = 0; i < 10; i++) {
            if (count > i) {
                Sprite sp = (Sprite) model.placed.elementAt(i);
                sp.draw(g, startX, startY);
                // Since && binds before ||, a slot is dimmed when, during play, its tile costs
                // more than the current credits, or when the bonus is off and the tile's locked
                // flag is 1.
                if (state == 5 && sp.tile.value > GameModel.credits || !GameFlags.bonusOn && sp.tile.locked == 1) {
                    Sprite.drawOverlay(g, startX, startY);
                }
            }

            if (cursorIndex == i) {
                ImageDraw.draw(g, ImageLoader.load(imageCache,
                                "/s_szk.png"), startX - 3, startY - 1, 0);
            }

            // Slots at or beyond saved value 5 show a lock; for example, with value 4, slots 4 to
            // 9 are locked.
            if (saveData.get(5) <= i) {
                // 锁定标记
                ImageDraw.draw(g, ImageLoader.load(imageCache,
                        "/lock.png"), startX + 4, startY + 5, 0);
            }

            startX += 39;
            if (i % 2 == 1) {
                startY += 41;
                startX = 243;
            }
        }

        // 选中框架
        CutsceneHelper.drawFrame(g, state == 6 ? 0 : 3, 1);
        drawMenu(g);
    }

    // ===== 状态管理 =====
    private void setState(int newState) {
        // state still holds the old value inside this switch, because it is assigned only after
        // the switch.
        switch (newState) {
            case 4:
                // Coming from selection means scrolling back into play. Any other source starts a
                // fresh scroll forward, with the world's looping tune.
                if (state == 6) {
                    subState = -1;
                } else {
                    if (mode != 0 || model.world != 0) {
                        showAll = false;
                        saveData.increment(3);
                    }
                    subState = 1;
                    // World 4 reuses track 3; for example, world 2 gives "mid/bg2.mid".
                    music.play(new StringBuffer("mid/bg").append(model.world == 4 ? 3 : model.world).append(".mid").toString(), -1);
                }

                // Mode 1 takes layout row 3 at stage % 5, while worlds 1 and up take row world - 1
                // at the stage. Each tile gets a fresh shuffle key and the key for its index.
                if (mode == 1) {
                    items = new Tile[Tile.layouts[3][model.stage % 5].length];

                    for (int i = 0; i < items.length; i++) {
                        Tile tile = model.createTile(Tile.layouts[3][model.stage % 5][i]);
                        tile.shuffleKey = Shuffler.nextKey();
                        tile.order = Shuffler.keyAt(i);
                        items[i] = tile;
                    }
                } else if (model.world >= 1) {
                    items = new Tile[Tile.layouts[model.world - 1][model.stage].length];

                    for (int i = 0; i < items.length; i++) {
                        Tile tile = model.createTile(Tile.layouts[model.world - 1][model.stage][i]);
                        tile.shuffleKey = Shuffler.nextKey();
                        tile.order = Shuffler.keyAt(i);
                        items[i] = tile;
                    }
                }
                break;

            case 5:
                // Only mode 0 shows entry tips. World 0 stage 0 starts the tutorial at step 0 and
                // leaves tutorialStep at 1, and other world 0 stages show tip 21. Stage 0 of world
                // w shows tip 11 + (w - 1) * 2; for example, world 2 shows tip 13 with argument 3.
                if (mode == 0) {
                    if (model.world == 0) {
                        if (model.stage == 0) {
                            tutorialStep = 0;
                            TipDialog.show(tutorialStep++, 2);
                        } else {
                            TipDialog.show(21, 2);
                        }
                    } else if (model.stage == 0) {
                        TipDialog.show(11 + (model.world - 1) * 2, model.world * 2 - 1);
                    }
                }
                // The play cursor starts on slot 1.
                cursorRow = 0;
                cursorCol = 1;
                model.start();
                break;

            case 6:
                // resetCursor then overrides the column to 2 and drops any dragged sprite.
                cursorRow = 0;
                cursorCol = 1;
                resetCursor();
                model.players[0].select();
                break;

            case 15:
                // Per-round fields are cleared and credits reset to 100. The outcome ends at 2,
                // which keeps the countdown and play keys inactive until the next game clears it.
                stateTimer = 0;
                resultCode = 0;
                countdown = 0;
                startProgress = 0;
                GameConfig.outcome = 0;
                showAll = false;
                GameModel.credits = 100;
                if (TipDialog.instance != null) TipDialog.instance.clear();
                GameConfig.outcome = 2;
                TipDialog.showLoading();
                state = newState;
                break;
        }

        // Every branch ends here, so state changes only after the old value has been used above.
        state = newState;
    }

    // ===== 输入处理 =====
    public final void handleKey(int keyCode) {
        // Keys are ignored during loading (15) and scrolling (4).
        switch (state) {
            case 5:
                handleKeyPlaying(keyCode);
                break;
            case 6:
                handleMenuKey(keyCode);
        }
    }

    private void handleMenuKey(int keyCode) {
        if (inMenu) {
            handlePauseMenuKey(keyCode);
            return;
        }

        // 菜单项悬停状态
        if (hoverSprite == null && hoverItem == null) {
            if (keyCode == keyFire) {
                if (cursorCol == 5 && cursorRow < 4) {
                    if (cursorRow < items.length) {
                        hoverItem = model.lookupTile(items[cursorRow].info.id);
                    } else {
                        hoverItem = model.lookupTile(items[items.length - 1].info.id);
                    }
                } else if (cursorCol < 5) {
                    if (cursorRow < 4) {
                        hoverSprite = model.spriteAt(cursorRow * 5 + cursorCol);
                    } else if (model.placed != null) {
                        int idx = (cursorRow - 4) * 5 + cursorCol;
                        if (idx < model.placed.size()) {
                            Sprite sel = (Sprite) model.placed.elementAt(idx);
                            hoverSprite = model.spriteAt(sel.tile.id);
                        }
                    }
                }
            }
        } else if (keyCode == keyMenu) {
            hoverSprite = null;
            hoverItem = null;
            return;
        }

        // 非悬停时的导航
        if (hoverSprite == null && hoverItem == null) {
            if (keyCode == keyUp || keyCode == 2) {
                if (cursorCol > 5) {
                    cursorRow = cursorRow == 0 ? 4 : cursorRow - 1;
                } else {
                    cursorRow = cursorRow == 0 ? 3 : cursorRow - 1;
                }
            } else if (keyCode == keyDown || keyCode == 8) {
                if (cursorCol > 5) {
                    cursorRow = cursorRow == 4 ? 0 : cursorRow + 1;
                } else {
                    cursorRow = cursorRow == 3 ? 0 : cursorRow + 1;
                }
            } else if (keyCode == keyLeft || keyCode == 4) {
                // Rows 0-3 wrap across all eight columns, while row 4 only steps between columns 6
                // and 7.
                if (cursorRow < 4) {
                    cursorCol = cursorCol == 0 ? 7 : cursorCol - 1;
                } else {
                    cursorCol = cursorCol == 6 ? 7 : cursorCol - 1;
                }
            } else if (keyCode == keyRight || keyCode == 6) {
                if (cursorRow < 4) {
                    cursorCol = cursorCol == 7 ? 0 : cursorCol + 1;
                } else {
                    cursorCol = cursorCol == 7 ? 6 : cursorCol + 1;
                }
            }

            // 选择/开始
            if (keyCode == keySelect || keyCode == 5) {
                // Grid cell index, used by the checks on cells 1, 7 and 17.
                int slotIdx = cursorRow * 5 + cursorCol;

                // 检查是否可选
                if (cursorRow < 4 && cursorCol < 5) {
                    // Picking cell 1, 7 or 17 raises saved value 4, stopping at 2, which is the
                    // value that hardMode compares against.
                    if (slotIdx == 1 || slotIdx == 7 || slotIdx == 17) {
                        if (saveData.get(4) < 2) {
                            saveData.increment(4);
                        }
                    }

                    model.pickTile(cursorRow * 5 + cursorCol);
                } else if (cursorCol > 5) {
                    // This is a slot index (0 to 9): an already unlocked slot is passed to
                    // model.unlockSlot, while the first locked slot or one beyond it raises saved
                    // value 5 instead.
                    int unlockCost = cursorRow * 2 + cursorCol - 6;
                    if (unlockCost < saveData.get(5)) {
                        model.unlockSlot(unlockCost);
                    } else {
                        saveData.increment(5);
                    }
                }
            } else if (keyCode == keyMenu) {
                inMenu = true;
                menuIndex = 0;
                music.stop();
            } else if (keyCode == 11 && model != null && model.placed != null && model.placed.size() > 0) {
                // 开始游戏
                if (mode == 0) {
                    if (model.stage == 0 && model.world == 1) {
                        if (saveData.get(0) < 3) {
                            saveData.increment(0);
                            return;
                        }
                    }
                } else if (mode == 1) {
                    if (model.stage == 0 && saveData.get(1) < 2) {
                        saveData.increment(1);
                        return;
                    }
                } else {
                    return;
                }
                // Since state is 6 here, setState(4) sets subState -1 and the board scrolls back
                // into play.
                setState(4);
            }
        }
    }

    private void handleKeyPlaying(int keyCode) {
        if (inMenu) {
            handlePauseMenuKey(keyCode);
            return;
        }

        // 结果画面
        if (TipDialog.instance != null) {
            TipDialog.instance.handleKey(keyCode);
            return;
        }

        // On either final result screen, select releases sound and hands control back to the app.
        if (GameConfig.outcome == 3 && (keyCode == keySelect || keyCode == 5)) {
            releaseResources();
            app.onStart();
            return;
        }
        if (GameConfig.outcome == 4 && (keyCode == keySelect || keyCode == 5)) {
            releaseResources();
            app.onStart();
            return;
        }

        // After a normal result, select reloads via state 15, and every other key is swallowed.
        if (resultCode > 0 && GameConfig.outcome == 2) {
            if (keyCode == keySelect || keyCode == 5) {
                setState(15);
            }
            return;
        }

        // 未拖拽状态
        if (keyCode == 11 && countdown == 10 && GameConfig.outcome == 0) {
            if (mode == 0 && model.world == 0) {
                delayFrames = 24;
                startProgress = model.getProgress();
            } else {
                saveData.increment(2);
            }
        } else if (selectedSprite != null) {
            // 拖拽状态
            boardRenderer.handleKey(keyCode);
            if (keyCode == 12) {
                selectedSprite = null;
                boardRenderer.cursorX = 2;
                boardRenderer.cursorY = 3;
            }
        } else {
            // 槽位导航
            if (keyCode == keyDown || keyCode == 8) {
                cursorRow = cursorRow == 4 ? 0 : cursorRow + 1;
            } else if (keyCode == keyUp || keyCode == 2) {
                cursorRow = cursorRow == 0 ? 4 : cursorRow - 1;
            } else if (keyCode == keyLeft || keyCode == 4) {
                cursorCol = cursorCol == 1 ? 0 : 1;
            } else if (keyCode == keyRight || keyCode == 6) {
                cursorCol = cursorCol == 1 ? 0 : 1;
            } else if (keyCode == 3) { // 滚动
                BoardRenderer.scroll(30);
            } else if (keyCode == 1) { // 向上滚动
                BoardRenderer.scroll(-30);
            }

            // 教程推进
            if (mode == 0 && model.world == 0 && model.stage == 0 && cursorRow == 0 && cursorCol == 0) {
                if (tutorialStep == 1 || tutorialStep == 2) {
                    TipDialog.show(tutorialStep++, 2);
                    return;
                }
            }
        }

        // 选择/菜单
        if (keyCode == keySelect || keyCode == 5 || keyCode == keyFire) {
            if (selectedSprite != null) {
                // The sprite is cleared only on a successful placement; on failure it stays
                // selected so the player can try another cell.
                if (model.tryPlace(selectedSprite, boardRenderer.cursorX, boardRenderer.cursorY)) {
                    selectedSprite = null;
                    // 教程
                    if (mode == 0 && model.world == 0 && model.stage == 0 && cursorRow == 0 && cursorCol == 0 && tutorialStep == 4) {
                        TipDialog.show(tutorialStep++, 2);
                    }
                }
            } else {
                // Before a new pick, the board cursor is reset to (2, 3).
                boardRenderer.cursorX = 2;
                boardRenderer.cursorY = 3;

                int slotIdx = cursorRow * 2 + cursorCol;
                // The slot must lie within the placed list, and findAt must return an owner of at
                // least 0.
                if (slotIdx < model.placed.size()) {
                    int ownerSlot = model.findAt(slotIdx);
                    if (ownerSlot >= 0) {
                        if (mode == 0 && model.world == 0 && tutorialStep == 3) {
                            TipDialog.show(tutorialStep++, 2);
                        }
                        selectedSprite = model.getSprite(ownerSlot);
                        selectedSprite.select();
                    }
                }
            }
        } else if (keyCode == keyMenu) {
            inMenu = true;
            menuIndex = 0;
            music.stop();
            // 暂停
            if (GameConfig.outcome == 0) {
                GameConfig.paused = true;
            }
        }
    }

    private void releaseResources() {
        // The outcome is reset to 0 so the next screen starts without a result.
        GameConfig.outcome = 0;
        System.gc();
        music.stop();
    }

    private void resetCursor() {
        selectedSprite = null;
        cursorRow = 0;
        cursorCol = 2;
    }

    private void handlePauseMenuKey(int keyCode) {
        // Up and down wrap over rows 0 to 6. Any key other than select, fire, 5 or menu is
        // ignored, and menu closes and resumes the world tune.
        if (keyCode == keyUp || keyCode == 2) {
            menuIndex = menuIndex == 0 ? 6 : menuIndex - 1;
        } else if (keyCode == keyDown || keyCode == 8) {
            menuIndex = menuIndex == 6 ? 0 : menuIndex + 1;
        } else if (keyCode != keySelect && keyCode != keyFire && keyCode != 5) {
            if (keyCode != keyMenu) return;
            inMenu = false;
            menuIndex = 0;
            GameConfig.paused = false;
            // 回退
            music.play(new StringBuffer("mid/bg").append(model.world == 4 ? 3 : model.world).append(".mid").toString(), -1);
            return;
        } else {
            switch (menuIndex) {
                case 0:
                    inMenu = false;
                    GameConfig.paused = false;
                    // 恢复
                    music.play(new StringBuffer("mid/bg").append(model.world == 4 ? 3 : model.world).append(".mid").toString(), -1);
                    break;
                case 1:
                    // Row 1 restarts through the loading state.
                    inMenu = false;
                    setState(15);
                    GameConfig.paused = false;
                    break;
                case 2:
                    if (app.cutscene == null) {
                        app.cutscene = new CutsceneHelper();
                    }
                    app.cutscene.enter(this);
                    break;
                case 3:
                    // Row 3 toggles music, which drawMenu shows with the alternate row-3 label.
                    MusicPlayer.setEnabled(!MusicPlayer.isOn());
                    break;
                case 4:
                    if (app.cutscene == null) {
                        app.cutscene = new CutsceneHelper();
                    }
                    app.cutscene.exit(this);
                    break;
                case 5:
                    // Row 5 returns to the app menu and drops the dialog singleton, so other code
                    // sees no open dialog.
                    app.enterMenu();
                    inMenu = false;
                    GameConfig.paused = false;
                    if (TipDialog.instance != null) {
                        TipDialog.instance.clear();
                        TipDialog.instance = null;
                    }
                    break;
                case 6:
                    // Row 6 ends the whole application through the MIDlet.
                    getMidlet().notifyDestroyed();
                    break;
            }
        }
    }

    private void drawProgressBar(Graphics g, int x, int y) {
        int progress = model.getProgress();
        // process.png is cropped to progress pixels wide, so values above 100 are capped; for
        // example, 37 shows 37 pixels.
        if (progress > 100) {
            progress = 100;
        }

        // The darker 99 by 12 fill over the lighter 100 by 13 one leaves a one-pixel light edge on
        // the right and bottom.
        g.setColor(0x837453);
        g.fillRect(x, y, 100, 13);
        g.setColor(0x564B33);
        g.fillRect(x, y, 99, 12);

        ImageDraw.draw(g, ImageLoader.load(imageCache,
                        "/process.png"), 0, 0, progress, 11,
                0, x + 1, y + 1, 0);
    }

    public final void start() {
        super.start();
        // After the base start, this screen is registered with GameLoop, which drives the ticks.
        GameLoop.attach(this);
    }

    public final void hideNotify() {
        // When the screen is hidden, music pauses and the global pause flag is set; showNotify
        // undoes both.
        music.pause();
        GameConfig.paused = true;
    }

    public final void showNotify() {
        music.resume();
        GameConfig.paused = false;
    }

    public final void playFailMusic() {
        // The fail tune plays once rather than looping.
        music.play("mid/fail.mid", 1);
    }

    public final void onConfirm(int id) {
        switch (id) {
            case 1:
                app.onStart();
                break;
            case 2:
                // When saved value 2 is 1, this starts the same 24-frame drop as key 11 and writes
                // 0 to store entry 3.
                if (saveData.get(id) == 1) {
                    delayFrames = 24;
                    startProgress = model.getProgress();
                    saveData.store.setValue(id + 1, 0);
                    return;
                }
                break;
            case 3:
                // When saved value 3 is 2, credits become 9999, showAll is set and store entry 4
                // is written to 0; any other value clears showAll.
                if (saveData.get(id) == 2) {
                    GameModel.credits = 9999;
                    showAll = true;
                    saveData.store.setValue(id + 1, 0);
                    System.out.println("====");
                    return;
                }
                showAll = false;
                return;
            case 4:
                // hardMode follows saved value 4, true only when it is 2.
                if (saveData.get(id) == 2) {
                    hardMode = true;
                    return;
                }
                hardMode = false;
                return;
            default:
                break;
        }
    }
}
