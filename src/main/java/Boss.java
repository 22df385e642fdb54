/**
 * Runs three multi-part bosses chosen by bossKind; every frame it checks part hit points, advances
 * small per-part state machines, and then hands off to GameObject.update. Kind 0 is seven
 * head/body segments that enter one at a time and replay a new attack stage, cycling 4 to 9, once
 * everything has left the screen. Kind 1 has two arms and a core, and kind 2 has two arms before
 * it swaps itself for templates 5 and then 7. A broken part shakes through setScreenPos and sparks
 * for a counted number of frames, then is replaced by a wreck template. Once all required parts
 * are gone, state 1 runs a final countdown that ends in removeFromWorld, so the templates array
 * must match the fixed indices used throughout.
 */
public final class Boss extends GameObject {
    /**
     * Frames the kind 0 boss waits after it and all heads are off screen before loading the next
     * stage; restored to 20 each time.
     */
    public int cooldown = 20;
    /**
     * Frames until the next kind 0 head enters: 7 before the first head, then 6 between later
     * heads.
     */
    public int spawnDelay;
    /**
     * For kind 0, the template index of the current attack pattern, 4 to 9; for kind 2, the
     * pattern counter within a phase, starting at 0.
     */
    public int stage;
    public GameObject core;
    public GameObject[] heads;
    public GameObject base;
    public GameObject[] bodies;
    /**
     * Next kind 0 head to bring in; a value of 7 means all heads are in and the off-screen check
     * may run.
     */
    public int index;
    public byte bossKind;
    /**
     * Starts at 3, and kind 1 drops it to 0 after timer counts down from 50; for every kind, 1
     * marks the final death countdown.
     */
    public byte state = 3;
    public GameObject[] partTemplates;
    /**
     * Per kind 0 segment: 0 alive, 1 sparking after its body lost all hp, 2 replaced by the wreck
     * template.
     */
    public byte[] phases;
    public byte[] timers;
    public int timer = 50;
    /**
     * Kind 1 core progress: 0 intact, 1 falling and sparking, 2 gone.
     */
    public int subState;
    public int fadeTimer;
    public int phase;
    public GameObject[] arms;
    /**
     * Per arm: 0 alive, 1 sparking, 2 wrecked; kind 2 also uses 3 to mean the arm's attack tasks
     * still need loading.
     */
    public byte[] armStates;
    public byte[] flashes;
    /**
     * variant and direction are the random arguments given to setScreenPos while a part explodes;
     * setting both to 0 stops the shake.
     */
    public int variant;
    public int direction;

    public Boss(byte kind, GameObject[] templates) {
        super(templates[0]);
        this.bossKind = kind;
        this.partTemplates = templates;
        // Kind 2 hides its own sprite; its arms start in state 3, so the first update loads their
        // tasks.
        if (kind == 2) {
            this.sprite.setVisible(false);
            this.arms = new GameObject[2];
            this.armStates = new byte[2];
            this.flashes = new byte[2];
            for (int i = 0; i < 2; i++) {
                this.arms[i] = this.children[i];
                this.arms[i].autoRemove = false;
                // Arms get five times their template hp and autoRemove off, because update watches
                // their hp itself and swaps in wrecks.
                this.arms[i].hp *= 5;
                this.armStates[i] = 3;
            }
        } else if (kind == 1) {
            this.arms = new GameObject[2];
            this.armStates = new byte[2];
            this.flashes = new byte[2];
            for (int i = 0; i < 2; i++) {
                this.arms[i] = this.children[i];
                this.arms[i].autoRemove = false;
                this.arms[i].hp *= 5;
            }
            // The kind 1 core is child 3; when it dies, child 2 is turned into the next target.
            this.core = this.children[3];
            this.core.hp *= 5;
        } else if (kind == 0) {
            this.heads = new GameObject[7];
            this.bodies = new GameObject[7];
            this.phases = new byte[7];
            this.timers = new byte[7];
            for (int i = 0; i < 7; i++) {
                // Head 6 comes from template 1 and its body stays hidden, so it is never a target;
                // heads 0 to 5 use template 2, their own sprite is hidden and their body hp is
                // multiplied by 5.
                if (i == 6) {
                    this.heads[i] = new GameObject(templates[1]);
                    this.bodies[i] = this.heads[i].children[0];
                    this.bodies[i].sprite.setVisible(false);
                } else {
                    this.heads[i] = new GameObject(templates[2]);
                    this.bodies[i] = this.heads[i].children[0];
                    this.bodies[i].hp *= 5;
                    this.heads[i].sprite.setVisible(false);
                }
                this.bodies[i].autoRemove = false;
                // Parks each head at -200 pixels on both axes, shifted by 10 into world units
                // (-204800), until its turn to enter.
                this.heads[i].moveTo(-200 << 10, -200 << 10);
                this.heads[i].spawn();
                this.bodies[i] = this.heads[i].children[0];
            }
            // The first attack pattern is template 4; children[0] becomes the base that later
            // follows each new stage.
            this.stage = 4;
            copyTasks(templates[this.stage]);
            this.spawnDelay = 7;
            this.base = this.children[0];
        }
    }

    /**
     * Builds a one-shot effect from the level's cached sprite table at a world position, with kind
     * 4 and templates set before spawn.
     */
    public final void spawnEffect(int x, int y, byte type) {
        GameObject gameObject = new GameObject(gameScreen.cachedLevelSprites[type]);
        gameObject.templates = gameScreen.cachedLevelSprites;
        gameObject.kind = 4;
        gameObject.moveTo(x, y);
        gameObject.spawn();
    }

    /**
     * Spawns two effects per call: the first is randomly type 1 or 5, the second is type 6. Each
     * is offset by nextRandom() modulo half the sprite size, shifted by 10 into world units; a
     * 40-pixel-wide part gives an x offset of nextRandom() % 20 pixels.
     */
    public final void sparkAround(GameObject gameObject) {
        byte type;
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                if (GameCanvasMain.nextRandom() % 2 == 0) {
                    type = 1;
                } else {
                    type = 5;
                }
            } else {
                type = 6;
            }
            spawnEffect(gameObject.worldX + ((GameCanvasMain.nextRandom() % (gameObject.sprite.width / 2)) << 10), gameObject.worldY + ((GameCanvasMain.nextRandom() % (gameObject.sprite.height / 2)) << 10), type);
        }
    }

    /**
     * True when the sprite rectangle overlaps the screen at all, using screen-space sprite
     * positions; posX -30 with width 40 still counts, since -30 + 40 >= 0.
     */
    public final boolean isOnScreen(GameObject gameObject) {
        return gameObject.sprite.posX < gameScreen.screenWidth && gameObject.sprite.posX + gameObject.sprite.width >= 0 && gameObject.sprite.posY < gameScreen.screenHeight && gameObject.sprite.posY + gameObject.sprite.height >= 0;
    }

    /**
     * Whatever branch runs, super.update is still called at the end, including on the frame
     * removeFromWorld is reached.
     */
    public final void update() throws Exception {
        switch (this.bossKind) {
            case 0: {
                // Kind 0 death countdown from 16: timer is decremented before the test, so sparks
                // and a new shake come on 14, 12 and so on down to 0, eight in all. At 0, every
                // head gets an explosion and is removed along with the boss.
                if (this.state == 1) {
                    GameCanvasMain.vibrate(200);
                    if (--this.timer % 2 == 0) {
                        sparkAround(this.base);
                        sparkAround(this.heads[6]);
                        this.variant = GameCanvasMain.nextRandom() % 3;
                        this.direction = GameCanvasMain.nextRandom() % 2;
                        setScreenPos(this.variant, this.direction);
                    }
                    if (this.timer == 0) {
                        for (int i = 0; i < 7; i++) {
                            spawnEffect(this.heads[i].worldX, this.heads[i].worldY, (byte) 1);
                            this.heads[i].removeFromWorld();
                            this.heads[i] = null;
                        }
                        removeFromWorld();
                    }
                    break;
                }
                // Only segments 0 to 5 decide the kill; head 6 never has to break.
                boolean allDestroyed = true;
                for (int i = 0; i < 6; i++) {
                    if (this.phases[i] != 2) {
                        allDestroyed = false;
                    }
                    switch (this.phases[i]) {
                        case 0:
                            // An hp of exactly -100 is not taken as a kill; -100 is the value kind
                            // 2 stamps on arms it has already wrecked.
                            if (this.bodies[i].hp != -100 && this.bodies[i].hp <= 0) {
                                this.phases[i] = 1;
                                this.timers[i] = 12;
                            }
                            break;
                        case 1:
                            GameCanvasMain.vibrate(200);
                            this.variant = GameCanvasMain.nextRandom() % 4;
                            this.direction = GameCanvasMain.nextRandom() % 3;
                            // timers is a byte counting down from 12, so sparks fall on 10, 8, 6,
                            // 4, 2 and 0.
                            if (--this.timers[i] % 2 == 0) {
                                sparkAround(this.bodies[i]);
                            }
                            if (this.timers[i] <= 0) {
                                this.variant = 0;
                                this.direction = 0;
                                // copyFrom overwrites animIndex, so the value is saved first and
                                // restored after the wreck template is copied in.
                                byte anim = this.bodies[i].animIndex;
                                this.bodies[i].copyFrom(this.partTemplates[3]);
                                this.bodies[i].moveTo(0, 0);
                                this.bodies[i].animIndex = anim;
                                this.phases[i] = 2;
                            }
                            // Shakes with fresh random values every sparking frame and with zeros
                            // on the frame the segment turns into a wreck.
                            this.heads[i].setScreenPos(this.variant, this.direction);
                            break;
                        default:
                            break;
                    }
                }
                if (allDestroyed) {
                    this.state = 1;
                    this.timer = 16;
                    break;
                }
                // heads enter one after another
                if (this.index < 7) {
                    // Each time spawnDelay reaches 0, one head takes the current stage's tasks.
                    // While it is still phase 0, its body takes template 19 + stage - 4 (19 to
                    // 24), except head 6. While heads are still entering, the break skips the
                    // off-screen check below.
                    if (--this.spawnDelay <= 0) {
                        this.heads[this.index].copyTasks(this.partTemplates[this.stage]);
                        this.heads[this.index].moveTo(0, 0);
                        this.heads[this.index].setPosition(this.heads[this.index].worldX, this.heads[this.index].worldY, true);
                        // Wrecked segments keep their wreck template and are not given new attack
                        // tasks.
                        if (this.phases[this.index] == 0) {
                            if (this.index != 6) {
                                this.bodies[this.index].copyTasks(this.partTemplates[19 + this.stage - 4]);
                            }
                            this.bodies[this.index].moveTo(this.bodies[this.index].worldX, this.bodies[this.index].worldY);
                        }
                        this.index++;
                        this.spawnDelay = 6;
                    }
                    break;
                }
                // The boss counts as off screen only if its own sprite and all seven heads are
                // outside the screen.
                boolean offScreen = !isOnScreen(this);
                if (offScreen) {
                    for (int i = 0; i < 7; i++) {
                        if (isOnScreen(this.heads[i])) {
                            offScreen = false;
                            break;
                        }
                    }
                }
                // once everything has left the screen, start the next attack pattern
                if (offScreen && --this.cooldown == 0) {
                    // Cycles the stage through 4 to 9: stage 9 gives 4 + (5 + 1) % 6 = 4. The base
                    // then takes template 13 + stage - 4, which is 13 to 18.
                    this.stage = 4 + (this.stage - 4 + 1) % 6;
                    copyTasks(this.partTemplates[this.stage]);
                    moveTo(0, 0);
                    // Resetting index replays the one-by-one head entry for the new stage.
                    this.index = 0;
                    this.cooldown = 20;
                    this.spawnDelay = 7;
                    this.base.copyTasks(this.partTemplates[13 + this.stage - 4]);
                    this.base.moveTo(this.worldX, this.worldY);
                }
                break;
            }
            case 1:
                // Kind 1 death countdown from 24: it shakes every frame and sparks on even counts
                // until removeFromWorld at 0.
                if (this.state == 1) {
                    GameCanvasMain.vibrate(200);
                    this.variant = GameCanvasMain.nextRandom() % 5;
                    this.direction = GameCanvasMain.nextRandom() % 3;
                    setScreenPos(this.variant, this.direction);
                    if (--this.timer % 2 == 0) {
                        sparkAround(this);
                    }
                    if (this.timer == 0) {
                        removeFromWorld();
                    }
                    break;
                }
                // The opening wait only changes state; parts are checked from the first frame.
                if (this.state == 3 && --this.timer <= 0) {
                    this.state = 0;
                }
                switch (this.subState) {
                    case 1:
                        GameCanvasMain.vibrate(200);
                        // The falling core sparks on every even count of its 20-frame fade, then
                        // the reference is dropped.
                        if (--this.fadeTimer % 2 == 0) {
                            sparkAround(this.core);
                        }
                        if (this.fadeTimer <= 0) {
                            this.core = null;
                            this.subState = 2;
                        }
                        break;
                    case 0:
                        // Once the core's hp is used up, a free copy falls away: kind 5, team 0,
                        // velocity 1024 (1 << 10) downward. The attached core is removed as child
                        // 3, and child 2 becomes template 11 with five times its hp, which is the
                        // part whose removal is required below. The position is read from
                        // children[3] before removeChild(3) runs.
                        if (this.core.hp <= 0) {
                            this.subState = 1;
                            this.fadeTimer = 20;
                            this.core = new GameObject(this.core);
                            this.core.kind = 5;
                            this.core.animIndex = -1;
                            this.core.team = 0;
                            this.core.blinkTimer = 20;
                            this.core.moveTo(this.children[3].worldX, this.children[3].worldY);
                            this.core.spawn();
                            this.core.setVelocity(0, 1024);
                            removeChild(3);
                            this.children[2].copyFrom(this.partTemplates[11]);
                            this.children[2].hp *= 5;
                            this.children[2].moveTo(this.worldX, this.worldY);
                        }
                        break;
                    default:
                        break;
                }
                // Same alive, sparking, wrecked cycle as the kind 0 segments, with wreck template
                // 12 + i, but the shake goes to the whole boss.
                for (int i = 0; i < this.armStates.length; i++) {
                    switch (this.armStates[i]) {
                        case 0:
                            if (this.arms[i].hp <= 0) {
                                this.armStates[i] = 1;
                                this.flashes[i] = 12;
                            }
                            break;
                        case 1:
                            GameCanvasMain.vibrate(200);
                            this.variant = GameCanvasMain.nextRandom() % 5;
                            this.direction = GameCanvasMain.nextRandom() % 3;
                            if (--this.flashes[i] % 2 == 0) {
                                sparkAround(this.arms[i]);
                            }
                            if (this.flashes[i] <= 0) {
                                this.variant = 0;
                                this.direction = 0;
                                this.armStates[i] = 2;
                                byte anim = this.children[i].animIndex;
                                this.children[i].copyFrom(this.partTemplates[12 + i]);
                                this.children[i].moveTo(0, 0);
                                this.children[i].animIndex = anim;
                            }
                            setScreenPos(this.variant, this.direction);
                            break;
                        default:
                            break;
                    }
                }
                // Kind 1 dies only after both arms are wrecked and the replacement child 2 has
                // been removed.
                if (this.armStates[0] == 2 && this.armStates[1] == 2 && this.children[2].removed) {
                    this.state = 1;
                    this.timer = 24;
                }
                break;
            case 2:
                // Kind 2 countdown from 24: even counts spark the body, and in phase 0 odd counts
                // spark arm 1 as well.
                if (this.state == 1) {
                    GameCanvasMain.vibrate(200);
                    this.variant = GameCanvasMain.nextRandom() % 5;
                    this.direction = GameCanvasMain.nextRandom() % 3;
                    if (--this.timer % 2 == 0) {
                        sparkAround(this);
                    } else if (this.phase == 0) {
                        sparkAround(this.arms[1]);
                    }
                    // At 0, phase 0 becomes template 5 and phase 1 becomes template 7, each reset
                    // to stage 0 and back to state 0; phase 2 removes the boss.
                    if (this.timer == 0) {
                        this.stage = 0;
                        if (this.phase == 0) {
                            GameObject next = this.partTemplates[5];
                            // The new form is anchored at the old sprite's screen position plus
                            // the offset computeOffset returns for point 3. The position is read
                            // before copyFrom replaces the sprite.
                            byte[] offset = this.sprite.computeOffset(3, next.sprite);
                            int x = this.sprite.posX;
                            int y = this.sprite.posY;
                            copyFrom(next);
                            moveTo(0, 0);
                            moveAnchored(x + offset[0], y + offset[1], 20, true);
                            spawn();
                            this.children[0].hp *= 5;
                            this.phase = 1;
                            this.state = 0;
                        } else if (this.phase == 1) {
                            // Same swap as phase 0, using template 7 and offset point 1.
                            GameObject next = this.partTemplates[7];
                            byte[] offset = this.sprite.computeOffset(1, next.sprite);
                            int x = this.sprite.posX;
                            int y = this.sprite.posY;
                            copyFrom(next);
                            moveTo(0, 0);
                            moveAnchored(x + offset[0], y + offset[1], 20, true);
                            spawn();
                            this.children[0].hp *= 5;
                            this.phase = 2;
                            this.state = 0;
                        } else {
                            removeFromWorld();
                        }
                        setScreenPos(0, 0);
                        break;
                    }
                    setScreenPos(this.variant, this.direction);
                    break;
                }
                // Phase 0 is the two-arm stage. Arms in state 3 first load tasks 14 + i; a wrecked
                // arm keeps its object but gains a child made from template 3 + i with animIndex
                // 2, and its hp is set to -100.
                if (this.phase == 0) {
                    for (int i = 0; i < this.armStates.length; i++) {
                        switch (this.armStates[i]) {
                            case 0:
                                if (this.arms[i].hp <= 0) {
                                    this.armStates[i] = 1;
                                    this.flashes[i] = 12;
                                }
                                break;
                            case 1:
                                GameCanvasMain.vibrate(200);
                                this.variant = GameCanvasMain.nextRandom() % 5;
                                this.direction = GameCanvasMain.nextRandom() % 3;
                                if (--this.flashes[i] % 2 == 0) {
                                    sparkAround(this.arms[i]);
                                }
                                if (this.flashes[i] <= 0) {
                                    this.variant = 0;
                                    this.direction = 0;
                                    this.armStates[i] = 2;
                                    GameObject wreck = new GameObject(this.partTemplates[3 + i]);
                                    wreck.animIndex = 2;
                                    wreck.spawn();
                                    this.arms[i].addChild(wreck);
                                    this.arms[i].hp = -100;
                                    this.arms[i].moveTo(this.arms[i].worldX, this.arms[i].worldY);
                                }
                                // The arm is reset on every sparking frame, not just the last one.
                                this.arms[i].reset();
                                setScreenPos(this.variant, this.direction);
                                break;
                            case 3:
                                this.arms[i].copyTasks(this.partTemplates[14 + i]);
                                this.arms[i].moveTo(this.arms[i].worldX, this.arms[i].worldY);
                                this.armStates[i] = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    // With both arms wrecked, the body loads template 16 and starts the 24-frame
                    // countdown.
                    if (this.armStates[0] == 2 && this.armStates[1] == 2) {
                        copyTasks(this.partTemplates[16]);
                        moveTo(this.worldX, this.worldY);
                        this.state = 1;
                        this.timer = 24;
                    }
                    break;
                }
                // when the current task list is done, cycle through this phase's patterns
                if (this.taskIndex == -1) {
                    int bodyBase;
                    int partBase;
                    int count;
                    // Phase 1 alternates two patterns: body templates 17 to 18 and part templates
                    // 19 to 20. Phase 2 rotates through three: body 21 to 23 and part 24 to 26.
                    // For example, phase 2 at stage 2 loads 23 and 26, and stage wraps to 0.
                    if (this.phase == 1) {
                        bodyBase = 17;
                        partBase = 19;
                        count = 2;
                    } else {
                        bodyBase = 21;
                        partBase = 24;
                        count = 3;
                    }
                    copyTasks(this.partTemplates[bodyBase + this.stage]);
                    this.children[0].copyTasks(this.partTemplates[partBase + this.stage]);
                    moveTo(this.worldX, this.worldY);
                    this.stage = (this.stage + 1) % count;
                }
                // Destroying child 0 ends phase 1 or 2 through template 16 and the same countdown.
                if (this.children[0].removed) {
                    copyTasks(this.partTemplates[16]);
                    moveTo(this.worldX, this.worldY);
                    this.state = 1;
                    this.timer = 24;
                }
                break;
            default:
                break;
        }
        super.update();
    }
}
