import javax.microedition.lcdui.Graphics;

public final class Scenery extends Scene {
    private boolean bossWave;
    public static int scrollX;
    public static int scrollY;
    private static int noKey = -1000;
    private int[] pressedKeys;
    private int[] releasedKeys;
    private int keyBufferSize;
    private boolean keyHandled;
    public static int gameState;
    private static SpriteSheet backgroundSprite = null;
    private static SpriteSheet cachedSprite;
    private int stepTimer;
    public int frameCount;
    public Ship player;
    private int enemyShipCount;
    private int torpedoCount;
    private int bombCount;
    private int enemyCount;
    private int targetCount;
    private int spawnedCount;
    private int spawnLimit;
    private int bubbleCount;
    private int rippleCount;
    private Submarine[] enemyShips;
    private EffectSprite[] torpedoes;
    private EffectSprite[] bombs;
    private EffectSprite[] missiles;
    private EffectSprite[] targets;
    private SparkEffect[] bubbles;
    private SparkEffect[] ripples;
    private int endCountdown;
    private int saveCountdown;
    private boolean blinkOn;
    private boolean levelOver;
    private boolean sceneDone;
    private int stage;
    public int originX;
    public int originY;
    public int backgroundWidth;
    public int backgroundHeight;
    public int skyTop;
    private int surfaceHeight;
    public int waterLeft;
    public int seaTop;
    public int seaRight;
    public int seaBottom;
    public int areaWidth;
    public int areaHeight;
    private int bossClass;
    private int rowCount;
    public int laneCount;
    public int laneHeight;
    public int laneSlots;
    public int reservedSlots;
    public boolean[] laneUsed;
    private int nextTorpedo;

    public final void execute() {
        try {
            this.levelOver = false;
            super.active = true;

            do {
                this.sceneDone = false;
                gameState = 0;
                if (gameState == 0) {
                    this.initialize();
                    gameState = 4;
                }

                gameState = 4;
                super.active = true;

                do {
                    Util.startTimer();
                    ++this.frameCount;
                    this.updateState();
                    this.refreshScreen();
                    this.updateSprites();
                    Util.elapsedMs();
                    Util.sleepRemaining(this.stepTimer);
                } while (!this.sceneDone && !this.levelOver);

                this.unload();
            } while (!this.levelOver);

            super.active = false;
        } catch (Exception e) {
            System.out.println("Excepcion Scenery " + e);
            e.printStackTrace();
        }

    }

    public final void initialize() throws Exception {
        try {
            this.stepTimer = 100;
            GameMain.loadingStep = 0;
            GameMain.loadingSteps = 8;
            this.bossWave = (GameMain.level + 1) % 10 == 0;
            this.stage = GameMain.level / 50;
            if (GameMain.level == 0) {
                this.stage = 0;
                this.bossWave = false;
            }

            this.keyBufferSize = 10;
            this.pressedKeys = new int[this.keyBufferSize];
            this.releasedKeys = new int[this.keyBufferSize];
            this.clearPressedKeys();
            this.clearReleasedKeys();
            if (backgroundSprite == null) {
                backgroundSprite = new SpriteSheet("background");
            }

            scrollX = 0;
            scrollY = 0;
            this.backgroundWidth = backgroundSprite.getFrameWidth(0);
            this.backgroundHeight = backgroundSprite.getFrameHeight(0);
            this.originX = GameCanvas.halfWidth - this.backgroundWidth / 2;
            this.originY = GameCanvas.halfHeight - this.backgroundHeight / 2;
            this.surfaceHeight = this.backgroundHeight / 5;
            this.skyTop = this.originY;
            this.areaWidth = this.backgroundWidth;
            this.areaHeight = this.backgroundHeight - this.surfaceHeight;
            this.waterLeft = this.originX;
            this.seaTop = this.originY + this.surfaceHeight;
            this.seaRight = this.waterLeft + this.areaWidth;
            this.seaBottom = this.seaTop + this.areaHeight;
            this.rowCount = 13;
            this.laneSlots = 8;
            this.reservedSlots = 2;
            this.laneCount = this.laneSlots - this.reservedSlots;
            this.laneHeight = this.areaHeight / this.rowCount;
            this.laneUsed = new boolean[this.laneCount];

            for(int lane = 0; lane < this.laneUsed.length; ++lane) {
                this.laneUsed[lane] = false;
            }

            this.advanceLoading();
            this.player = new Ship(this);
            this.advanceLoading();
            System.gc();
            this.player.spawnAt(this.waterLeft + this.areaWidth / 2, this.seaTop);
            this.enemyShipCount = this.laneCount;
            this.enemyCount = 20;
            this.targetCount = 20;
            this.bombCount = 10;
            this.torpedoCount = 10;
            this.spawnedCount = 0;
            this.spawnLimit = GameMain.level + 2;
            this.bubbleCount = 20;
            this.rippleCount = 20;
            this.enemyShips = new Submarine[this.enemyShipCount];
            this.missiles = new EffectSprite[this.enemyCount];
            this.targets = new EffectSprite[this.targetCount];
            this.bombs = new EffectSprite[this.bombCount];
            this.torpedoes = new EffectSprite[this.torpedoCount];
            this.bubbles = new SparkEffect[this.bubbleCount];
            this.ripples = new SparkEffect[this.rippleCount];

            int i;
            for(i = 0; i < this.enemyShipCount; ++i) {
                this.enemyShips[i] = new Submarine(this);
            }

            this.advanceLoading();

            for(i = 0; i < this.torpedoCount; ++i) {
                this.torpedoes[i] = new EffectSprite(this);
            }

            this.advanceLoading();

            for(i = 0; i < this.bombCount; ++i) {
                this.bombs[i] = new EffectSprite(this);
            }

            this.advanceLoading();

            for(i = this.missiles.length; --i >= 0; this.missiles[i] = new EffectSprite(this)) {
            }

            this.advanceLoading();

            for(i = this.targets.length; --i >= 0; this.targets[i] = new EffectSprite(this)) {
            }

            this.advanceLoading();

            for(i = 0; i < this.bubbleCount; ++i) {
                this.bubbles[i] = new SparkEffect(this, 1);
            }

            for(i = 0; i < this.rippleCount; ++i) {
                this.ripples[i] = new SparkEffect(this, 2);
            }

            this.advanceLoading();
            if (this.bossWave) {
                this.bossClass = (GameMain.level + 1) / 10 - this.stage * 5;
                this.spawnBoss();
                this.spawnLimit = this.stage + 10;
                if (this.bossClass == 5) {
                    this.spawnLimit *= 20;
                }
            }

            this.nextTorpedo = 0;
            this.endCountdown = 40;
            this.saveCountdown = 10;
            gameState = 1;
        } catch (Exception e) {
            System.out.println("Error intialize sceney " + e);
            e.printStackTrace();
            throw e;
        }

    }

    private void unload() {
        this.player.release();
        this.player = null;

        int i;
        for(i = 0; i < this.enemyShipCount; ++i) {
            if (this.enemyShips[i] != null) {
                this.enemyShips[i].release();
                this.enemyShips[i] = null;
            }
        }

        for(i = 0; i < this.torpedoCount; ++i) {
            if (this.torpedoes[i] != null) {
                this.torpedoes[i].release();
                this.torpedoes[i] = null;
            }
        }

        for(i = this.targets.length; --i >= 0; this.targets[i] = null) {
            if (this.targets[i] != null) {
                this.targets[i].release();
            }
        }

        for(i = 0; i < this.bombCount; ++i) {
            if (this.bombs[i] != null) {
                this.bombs[i].release();
                this.bombs[i] = null;
            }
        }

        for(i = this.missiles.length; --i >= 0; this.missiles[i] = null) {
            if (this.missiles[i] != null) {
                this.missiles[i].release();
            }
        }

        for(i = 0; i < this.bubbleCount; ++i) {
            if (this.bubbles[i] != null) {
                this.bubbles[i] = null;
            }
        }

        for(i = 0; i < this.rippleCount; ++i) {
            if (this.ripples[i] != null) {
                this.ripples[i] = null;
            }
        }

        if (this.torpedoes != null) {
            this.torpedoes = null;
        }

        if (this.bombs != null) {
            this.bombs = null;
        }

        if (this.missiles != null) {
            this.missiles = null;
        }

        if (this.enemyShips != null) {
            this.enemyShips = null;
        }

        if (this.bubbles != null) {
            this.bubbles = null;
        }

        if (this.ripples != null) {
            this.ripples = null;
        }

        System.gc();
    }

    public final void releaseCache() {
        if (cachedSprite != null) {
            cachedSprite = null;
        }

        Sprite.clearImageCache();
        System.gc();
    }

    public final void advanceLoading() {
        ++GameMain.loadingStep;
        this.refreshScreen();
        Util.sleep(200L);
    }

    private void clearPressedKeys() {
        for(int i = 0; i < this.pressedKeys.length; ++i) {
            this.pressedKeys[i] = noKey;
        }

    }

    private void clearReleasedKeys() {
        for(int i = 0; i < this.releasedKeys.length; ++i) {
            this.releasedKeys[i] = noKey;
        }

    }

    private void checkCollisions() throws Exception {
        int i;
        for(i = 0; i < this.missiles.length; ++i) {
            if (this.missiles[i].moving) {
                int j;
                if (this.missiles[i].variant == 1 || this.missiles[i].variant == 2 || this.missiles[i].variant == 5) {
                    for(j = 0; j < this.missiles.length; ++j) {
                        if (this.missiles[j] != this.missiles[i] && this.missiles[j].variant != this.missiles[i].variant && this.missiles[j].moving) {
                            if (this.missiles[i].variant == 5) {
                                if (this.missiles[j].variant == 3 && this.missiles[i].collidesWith(this.missiles[j])) {
                                    GameMain.score += 50;
                                    this.missiles[i].moving = false;
                                    this.missiles[j].moving = false;
                                    this.addTarget(this.missiles[j].x, this.missiles[j].y, 2);
                                }
                            } else if (this.missiles[i].collidesWith(this.missiles[j])) {
                                if (this.missiles[i].variant == 1 && this.missiles[j].variant == 2) {
                                    this.missiles[i].moving = false;
                                    this.missiles[j].moving = false;
                                    this.addTarget(this.missiles[j].x, this.missiles[j].y, 4);
                                    EffectSprite.repaintPending = true;
                                    break;
                                }

                                if (this.missiles[i].variant == 1 && this.missiles[j].variant == 4) {
                                    GameMain.score += 100;
                                    this.missiles[i].moving = false;
                                    this.missiles[j].moving = false;
                                    this.addTarget(this.missiles[j].x, this.missiles[j].y, 4);
                                    break;
                                }
                            }
                        }
                    }

                    if (this.missiles[i].variant != 5) {
                        for(j = 0; j < this.enemyShips.length; ++j) {
                            if (this.enemyShips[j].moving && !this.enemyShips[j].isGrounded() && this.enemyShips[j].collidesWith(this.missiles[i])) {
                                this.enemyShips[j].setState(2);
                                this.missiles[i].moving = false;
                                if (this.enemyShips[j].kind == 2) {
                                    this.fireTorpedo(this.missiles[i].x - this.enemyShips[j].x, this.enemyShips[j]);
                                }

                                if (this.missiles[i].variant == 1) {
                                    this.addTarget(this.missiles[i].x, this.missiles[i].y, 2);
                                } else if (this.missiles[i].variant == 2) {
                                    GameMain.score += 100;
                                    this.addTarget(this.missiles[i].x, this.missiles[i].y, 3);
                                }
                            }
                        }
                    }
                }

                if ((this.missiles[i].variant == 3 || this.missiles[i].variant == 4) && this.player.collidesWith(this.missiles[i])) {
                    this.missiles[i].moving = false;
                    this.addTarget(this.missiles[i].x, this.missiles[i].y, 1);
                    this.player.setState(2);
                }

                for(j = 0; j < this.targets.length; ++j) {
                    if (this.targets[j].moving) {
                        if (this.targets[j].variant == 3) {
                            if (this.missiles[i].collidesWith(this.targets[j]) && this.missiles[i].moving) {
                                this.missiles[i].moving = false;
                                if (this.missiles[i].variant == 2) {
                                    this.addTarget(this.missiles[i].x, this.missiles[i].y, 4);
                                } else if (this.missiles[i].variant == 4) {
                                    this.addTarget(this.missiles[i].x, this.missiles[i].y, 3);
                                } else {
                                    this.addTarget(this.missiles[i].x, this.missiles[i].y, 2);
                                }
                            }
                        } else if (this.targets[j].active && this.missiles[i].moving && this.missiles[i].intersectsRect(this.targets[j].boxLeft, this.targets[j].boxTop, this.targets[j].boxWidth, this.targets[j].boxHeight)) {
                            this.missiles[i].moving = false;
                            if (this.missiles[i].variant == 2) {
                                this.addTarget(this.missiles[i].x, this.missiles[i].y, 4);
                            } else if (this.missiles[i].variant == 4) {
                                this.addTarget(this.missiles[i].x, this.missiles[i].y, 3);
                            } else {
                                this.addTarget(this.missiles[i].x, this.missiles[i].y, 2);
                            }
                        }
                    }
                }
            }
        }

        for(i = 0; i < this.enemyShips.length; ++i) {
            for(int j = 0; j < this.targets.length; ++j) {
                if (this.targets[j].moving && this.enemyShips[i].moving && !this.enemyShips[i].evading) {
                    if (this.targets[j].variant == 3) {
                        if (this.enemyShips[i].collidesWith(this.targets[j])) {
                            if (this.enemyShips[i].kind == 2) {
                                this.fireTorpedo(Util.randomRange(-this.enemyShips[i].hitHalfWidth, this.enemyShips[i].hitHalfWidth), this.enemyShips[i]);
                            }

                            this.enemyShips[i].setState(2);
                            this.enemyShips[i].evading = true;
                        }
                    } else if (this.targets[j].variant == 4 && this.targets[j].active && this.enemyShips[i].intersectsRect(this.targets[j].boxLeft, this.targets[j].boxTop, this.targets[j].boxWidth, this.targets[j].boxHeight)) {
                        if (this.enemyShips[i].kind == 2) {
                            this.fireTorpedo(Util.randomRange(-this.enemyShips[i].hitHalfWidth, this.enemyShips[i].hitHalfWidth), this.enemyShips[i]);
                        }

                        this.enemyShips[i].setState(2);
                        this.enemyShips[i].evading = true;
                    }
                }
            }
        }

        for(i = 0; i < this.bombs.length; ++i) {
            if (this.bombs[i].moving && !this.player.isGrounded() && this.player.collidesWith(this.bombs[i])) {
                this.player.applyPowerUp(this.bombs[i].variant);
                this.bombs[i].moving = false;
            }
        }

    }

    private void checkWaveClear() throws Exception {
        boolean anyEnemy = false;
        boolean anyBomb = false;

        int i;
        for(i = 0; i < this.enemyShips.length; ++i) {
            if (this.enemyShips[i].moving) {
                anyEnemy = true;
            }
        }

        for(i = 0; i < this.bombs.length; ++i) {
            if (this.bombs[i].moving) {
                anyBomb = true;
            }
        }

        if (!anyEnemy && !anyBomb) {
            this.advanceLevel();
        }

    }

    private int pickFreeLane() {
        int attempts = 0;

        do {
            ++attempts;
            int lane = Util.randomRange(0, this.laneCount - 1);
            if (!this.laneUsed[lane]) {
                this.laneUsed[lane] = true;
                return lane;
            }
        } while(attempts < 20);

        for(int i = 0; i < this.laneUsed.length; ++i) {
            if (!this.laneUsed[i]) {
                this.laneUsed[i] = true;
                return i;
            }
        }

        return 0;
    }

    private void spawnBoss() throws Exception {
        if (this.bossWave) {
            int lane = this.reservedSlots;
            if (this.bossClass > 2) {
                lane = this.pickFreeLane();
            }

            System.out.println("bossClass " + this.bossClass + " (Submarines.BOSS_1 - 1) + bossClass " + (4 + this.bossClass));
            this.enemyShips[0].configure(Util.randomRange(1, 2), this.reservedSlots + lane, 4 + this.bossClass);
            ++this.spawnedCount;
        }

    }

    private void spawnIfNeeded() throws Exception {
        if (this.spawnedCount < this.spawnLimit) {
            this.spawnEnemies();
        }

    }

    private int randomClass() {
        int roll;
        if ((roll = Util.randomRange(0, 100)) < 20) {
            return 1;
        } else if (roll < 40) {
            return 2;
        } else if (roll < 60) {
            return 3;
        } else {
            return 4;
        }
    }

    private void spawnEnemies() throws Exception {
        for(int i = 0; i < Math.min(this.enemyShips.length, this.spawnLimit); ++i) {
            if (!this.enemyShips[i].moving) {
                int lane = this.reservedSlots + this.pickFreeLane();
                int type = this.randomClass();
                if (this.bossWave && this.bossClass == 5) {
                    type = 9;
                }

                this.enemyShips[i].configure(Util.randomRange(1, 2), lane, type);
                ++this.spawnedCount;
            }
        }

    }

    public final void addEnemy(int x, int y, int kind) throws Exception {
        boolean found = false;

        for(int i = 0; i < this.missiles.length; ++i) {
            if (!this.missiles[i].moving) {
                found = true;
                this.missiles[i].configure(x, y, 1, kind);
                return;
            }
        }

        if (!found) {
            EffectSprite[] grown;
            grown = new EffectSprite[this.missiles.length + 1];

            int j;
            for(j = 0; j < this.missiles.length; ++j) {
                grown[j] = this.missiles[j];
            }

            this.missiles = grown;
            this.missiles[this.missiles.length - 1] = new EffectSprite(this);
            this.missiles[this.missiles.length - 1].configure(x, y, 1, kind);
        }

    }

    public final void addTarget(int x, int y, int kind) throws Exception {
        boolean found = false;

        for(int i = 0; i < this.targets.length; ++i) {
            if (!this.targets[i].moving) {
                found = true;
                this.targets[i].configure(x, y, 3, kind);
                return;
            }
        }

        if (!found) {
            EffectSprite[] grown;
            grown = new EffectSprite[this.targets.length + 1];

            int j;
            for(j = 0; j < this.targets.length; ++j) {
                grown[j] = this.targets[j];
            }

            this.targets = grown;
            this.targets[this.targets.length - 1] = new EffectSprite(this);
            this.targets[this.targets.length - 1].configure(x, y, 3, kind);
        }

    }

    public final void addBubble(Sprite source) throws Exception {
        for(int i = 0; i < this.bubbles.length; ++i) {
            if (!this.bubbles[i].running) {
                this.bubbles[i].start(source);
                break;
            }
        }

    }

    public final void addRipple(Sprite source, int mode) throws Exception {
        for(int i = 0; i < this.ripples.length; ++i) {
            if (!this.ripples[i].running) {
                this.ripples[i].startWithMode(source, mode);
                return;
            }
        }

    }

    public final void addBomb(int x, int y) throws Exception {
        for(int i = 0; i < this.bombs.length; ++i) {
            if (!this.bombs[i].moving) {
                this.bombs[i].place(x, y, 2);
                break;
            }
        }

    }

    public final void fireTorpedo(int x, GameEntity owner) throws Exception {
        ++this.nextTorpedo;
        if (this.nextTorpedo >= this.torpedoes.length) {
            this.nextTorpedo = 0;
        }

        this.torpedoes[this.nextTorpedo].attachTo(x, owner);
    }

    public final void advanceLevel() throws Exception {
        if (gameState != 5) {
            this.player.setState(3);
            gameState = 5;
            ++GameMain.level;
        }

    }

    private void updateEndTimer() {
        --this.endCountdown;
        if (this.endCountdown == 0) {
            this.levelOver = true;
            this.sceneDone = true;
        }

    }

    private void updateSaveTimer() throws Exception {
        --this.saveCountdown;
        if (this.saveCountdown == 0) {
            super.active = false;

            try {
                RecordStorage.writeRecord(0, Integer.toString(GameMain.level).getBytes());
                RecordStorage.writeRecord(1, Integer.toString(GameMain.ships).getBytes());
                RecordStorage.writeRecord(2, Integer.toString(GameMain.spreadCharges).getBytes());
                RecordStorage.writeRecord(3, Integer.toString(GameMain.heavyCharges).getBytes());
                RecordStorage.writeRecord(4, Integer.toString(GameMain.score).getBytes());
            } catch (Exception e) {
                System.out.println("Error DataStore Simulator " + e);
            }

            this.sceneDone = true;
            super.active = true;
        }

    }

    public final void updateState() throws Exception {
        if (gameState != 1 && gameState != 4) {
            if (gameState == 2) {
                this.updateEndTimer();
            } else if (gameState == 6) {
                super.active = false;
                super.active = true;
                this.levelOver = true;
                this.sceneDone = true;
            } else if (gameState == 3) {
                super.active = false;
                if (GameMain.menu.chooseOption(5) == 14) {
                    this.levelOver = true;
                    this.sceneDone = true;
                } else {
                    gameState = 1;
                }

                super.active = true;
                this.clearPressedKeys();
            } else if (gameState == 5) {
                this.updateSaveTimer();
            }
        } else {
            this.readKeys();
            if (gameState != 4) {
                if (gameState == 1) {
                    if (this.enemyShipCount > 0) {
                        this.spawnIfNeeded();
                    }

                    this.checkWaveClear();
                    this.player.update4();

                    int i;
                    for(i = 0; i < this.enemyShips.length; ++i) {
                        if (this.enemyShips[i].moving) {
                            this.enemyShips[i].update3();
                        }
                    }

                    for(i = 0; i < this.torpedoes.length; ++i) {
                        if (this.torpedoes[i].moving) {
                            this.torpedoes[i].update5();
                        }
                    }

                    for(i = 0; i < this.bombCount; ++i) {
                        if (this.bombs[i].moving) {
                            this.bombs[i].update5();
                        }
                    }

                    for(i = this.missiles.length; --i >= 0; ) {
                        if (this.missiles[i].moving) {
                            this.missiles[i].update5();
                        }
                    }

                    for(i = this.targets.length; --i >= 0; ) {
                        if (this.targets[i].moving) {
                            this.targets[i].update5();
                        }
                    }

                    for(i = 0; i < this.rippleCount; ++i) {
                        if (this.ripples[i].running) {
                            this.ripples[i].update2();
                        }
                    }

                    this.checkCollisions();

                    for(i = 0; i < this.bubbleCount; ++i) {
                        if (this.bubbles[i].running) {
                            this.bubbles[i].update2();
                        }
                    }

                    if (this.player.exitState == 1 && this.player.exited) {
                        gameState = 2;
                    }
                }
            }
        }

    }

    private void drawHud(Graphics g) {
        int barWidth = this.player.cooldownMax;
        int barX = GameCanvas.width - 2 - 1 - barWidth;
        int barFill = this.player.cooldownCount;
        g.setColor(0);
        g.fillRect(barX - 1, 2, barWidth + 2, 6);
        if (this.player.ready) {
            g.setColor(0, 255, 0);
        } else {
            g.setColor(0);
        }

        g.fillRect(barX, 3, barWidth, 4);
        g.setColor(255, 0, 0);
        g.fillRect(barX, 3, barFill, 4);

        try {
            TextRenderer.selectFont("fontInterface");
            int lineHeight = TextRenderer.getLineHeight() + 1;
            TextRenderer.drawText(g, 1, 2, 20, new StringBuffer().append("s ").append(GameMain.ships).toString());
            TextRenderer.drawText(g, 1, 2 + lineHeight, 20, new StringBuffer().append("m ").append(GameMain.heavyCharges).toString());
            TextRenderer.drawText(g, 1, 2 + lineHeight * 2, 20, new StringBuffer().append("c ").append(GameMain.spreadCharges).toString());
            TextRenderer.drawText(g, GameCanvas.halfWidth, 2, 20, Integer.toString(GameMain.score));
        } catch (Exception e) {
            System.out.println("Error interface font " + e);
        }

    }

    public final void render(Graphics g, boolean full) {
        if (gameState != 1 && gameState != 4) {
            if (gameState == 2) {
                g.setColor(0, 0, 0);
                int lines = GameCanvas.height / 2;
                int line = 0;
                int lineY = 0;

                while(line < lines) {
                    g.drawLine(0, lineY, GameCanvas.width, lineY);
                    ++line;
                    lineY += 2;
                }

                TextRenderer.selectFont("fontSmall");
                TextRenderer.drawTextAligned(g, GameCanvas.halfWidth, GameCanvas.halfHeight, 33, 8);
            } else if (gameState == 0) {
                MenuScreen.drawLoadingBar(g, GameMain.loadingStep, GameMain.loadingSteps, false);
                TextRenderer.drawText(g, GameCanvas.halfWidth, GameCanvas.halfHeight - GameCanvas.halfHeight / 2, 3, new StringBuffer().append(TextRenderer.getString(20)).append(" ").append(GameMain.level + 1).toString());
            }
        } else if (gameState != 4) {
            int belowSea;
            if ((belowSea = GameCanvas.height - (this.seaTop + backgroundSprite.getFrameHeight(0))) > 0) {
                g.setColor(8, 66, 96);
                g.fillRect(this.waterLeft, this.seaTop + backgroundSprite.getFrameHeight(0), this.areaWidth, belowSea + 1);
            }

            backgroundSprite.drawFrame(g, 0, GameCanvas.halfWidth, GameCanvas.halfHeight, 3, 0);

            int i;
            for(i = this.targets.length; --i >= 0; ) {
                if (this.targets[i].moving && this.targets[i].active) {
                    this.targets[i].drawBeam(g);
                }
            }

            for(i = 0; i < this.bubbleCount; ++i) {
                if (this.bubbles[i].running) {
                    this.bubbles[i].render(g);
                }
            }

            for(i = 0; i < this.rippleCount; ++i) {
                if (this.ripples[i].running) {
                    this.ripples[i].render(g);
                }
            }

            for(i = this.missiles.length; --i >= 0; ) {
                if (this.missiles[i].moving) {
                    this.missiles[i].draw(g);
                }
            }

            for(i = 0; i < this.enemyShipCount; ++i) {
                if (this.enemyShips[i].moving) {
                    this.enemyShips[i].draw(g);
                }
            }

            for(i = 0; i < this.torpedoes.length; ++i) {
                if (this.torpedoes[i].moving) {
                    this.torpedoes[i].draw(g);
                }
            }

            if (this.player.moving) {
                this.player.draw(g);
            }

            for(i = this.targets.length; --i >= 0; ) {
                if (this.targets[i].moving) {
                    this.targets[i].draw(g);
                }
            }

            for(i = 0; i < this.bombs.length; ++i) {
                if (this.bombs[i].moving) {
                    this.bombs[i].draw(g);
                }
            }

            if (EffectSprite.repaintPending) {
                EffectSprite.clearBackground(g);
            }

            this.drawHud(g);

            GameMain.systemSymbols.drawFrame(g, 0, 0 + MenuScreen.footerOffset, GameCanvas.height - MenuScreen.footerMargin, 36, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            TextRenderer.drawText(g, GameCanvas.halfWidth, GameCanvas.halfHeight - GameCanvas.halfHeight / 2, 3, new StringBuffer().append(TextRenderer.getString(20)).append(" ").append(GameMain.level + 1).toString());
            if (this.frameCount % 5 == 0) {
                this.blinkOn = !this.blinkOn;
            }

            if (this.blinkOn) {
                TextRenderer.drawTextAligned(g, GameCanvas.halfWidth, GameCanvas.height - 5, 33, 10);
            }
        }

    }

    private void updateSprites() {
        int i;
        for(i = 0; i < this.enemyShipCount; ++i) {
            if (this.enemyShips[i].moving) {
                this.enemyShips[i].update();
            }
        }

        for(i = 0; i < this.torpedoes.length; ++i) {
            if (this.torpedoes[i].moving) {
                this.torpedoes[i].update();
            }
        }

        if (this.player.moving) {
            this.player.update();
        }

        i = this.missiles.length;

        while(true) {
            --i;
            if (i >= 0) {
                if (this.missiles[i].moving) {
                    this.missiles[i].update();
                }
                continue;
            }

            int j = this.targets.length;

            while(true) {
                --j;
                if (j < 0) {
                    break;
                }

                if (this.targets[j].moving) {
                    this.targets[j].update();
                }
            }

            for(j = 0; j < this.bombs.length; ++j) {
                if (this.bombs[j].moving) {
                    this.bombs[j].update();
                }
            }

            return;
        }
    }

    public final void readKeys() throws Exception {
        this.keyHandled = false;

        int i;
        int key;
        int j;
        for(i = 0; i < this.pressedKeys.length; ++i) {
            if ((key = this.pressedKeys[i]) == 2 || key == 52) {
                this.player.targetDir = 1;
                this.player.setState(0);
                this.keyHandled = true;
            } else if (key == 5 || key == 54) {
                this.player.targetDir = 2;
                this.player.setState(0);
                this.keyHandled = true;
            } else if (key == -1) {
                if (gameState == 1) {
                    gameState = 3;
                }
            } else if ((key == -4 || key == -26 || key == 53) && gameState == 1) {
                this.player.setState(5);
            }

            // a key that was also released this frame is dropped from the pressed buffer
            for(j = 0; j < this.releasedKeys.length; ++j) {
                if (this.releasedKeys[j] != noKey && this.releasedKeys[j] == key) {
                    this.pressedKeys[i] = noKey;
                    break;
                }
            }
        }

        for(i = 0; i < this.releasedKeys.length; ++i) {
            if ((key = this.releasedKeys[i]) != noKey) {
                if (gameState == 4) {
                    gameState = 1;
                } else {
                    if (key == 6 || key == 56) {
                        if (gameState == 1) {
                            this.player.setState(7);
                        }
                    }

                    if (key == 1 || key == 50) {
                        if (gameState == 1) {
                            this.player.setState(6);
                        }
                    }
                }
            }
        }

        if (!this.keyHandled) {
            this.player.setState(4);
        }

        this.clearReleasedKeys();
    }

    public final void onKeyPressed(int keyCode, int button) {
        for(int i = 0; i < this.releasedKeys.length; ++i) {
            if (this.pressedKeys[i] == noKey) {
                this.pressedKeys[i] = keyCode;
                break;
            }

            if (i == this.pressedKeys.length - 1) {
                this.pressedKeys[0] = keyCode;
            }
        }

    }

    public final void onKeyReleased(int keyCode, int button) {
        for(int i = 0; i < this.releasedKeys.length; ++i) {
            if (this.releasedKeys[i] == noKey) {
                this.releasedKeys[i] = keyCode;
                break;
            }

            if (i == this.releasedKeys.length - 1) {
                this.releasedKeys[0] = keyCode;
            }
        }

    }
}
