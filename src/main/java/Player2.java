/**
 * Player ship: each frame it reads held keys from the static canvas, which must be set before
 * update runs, and handles movement, firing, a shield, lives and weapon level. update advances the
 * shield state machine, then the mode machine, then invulnerability blinking, steering, animation
 * and exhaust. Mode 0 takes input, 2 waits to respawn after a death, and 3 runs a task list until
 * taskIndex becomes -1. After GameObject.update it fires main shots and, from level 2, side-gun
 * shots. onHit collects layer 2 pickups; for other objects, unless an active shield blocks a layer
 * 1 hit, it costs a life and the weapon level when not invulnerable.
 */
public final class Player2 extends GameObject {
    public GameObject[] partTemplates;
    public GameObject turret;
    public int level;
    public GameObject[] guns;
    /**
     * Chosen at construction. 2 means twin main shots at level 3 and side guns every 12 frames; 1
     * means side-gun cooldowns of 6 or 4 with alternating straight volleys; other values give a
     * cooldown of 4.
     */
    public byte weaponLevel;
    public byte mode;
    /**
     * Respawn needs lives >= 0, so starting at 2 gives three ships: hits take it to 1, 0 and then
     * -1, after which no respawn happens.
     */
    public int lives;
    public int score;
    /**
     * Moves with score in addPoints, but unlike score it is cleared by every reset, even when
     * progress is kept.
     */
    public int energy;
    public int alternate;
    public boolean invulnerable;
    /**
     * Frames of invulnerability left; -1 would keep the ship invulnerable, since the countdown
     * skips that value.
     */
    public int invulnTimer;
    public static GameCanvasMain canvas;
    /**
     * Main-gun refire countdown; set to 3 after a shot and decremented before the test, so the
     * main gun fires every third frame.
     */
    public int dropTimer;
    public int shotTimer;
    public int puffTimer;
    /**
     * Counts subKind 1 pickups and is cleared on death.
     */
    public int hitCount;
    public int fireCooldown;
    public boolean dead;
    public int shieldsMade;
    public GameObject shield;
    /**
     * Shield states: 0 none, with health recharging; 2 appearing; 1 active and draining; 3
     * breaking.
     */
    public byte shieldState;
    public int shieldIndex;
    /**
     * Shield energy from 0 to 100. It recharges by 1 per frame with no shield and drains by 2
     * while active, so a full shield lasts 50 frames.
     */
    public int health;
    /**
     * When set, steering and the shield key are skipped, but the main and side guns fire without a
     * key.
     */
    public boolean locked;
    public int delay;
    /**
     * Frames during which the side guns are flagged for redraw on even counts after they appear.
     */
    public int gunBlinkTimer;

    /**
     * Turret uses template 14 and the guns use templates 3 and 4, hidden until level 2. The final
     * copyTasks switches mode from 0 to 3, so the ship starts by running template 1's tasks.
     */
    public Player2(byte level, GameObject[] templates) {
        this.health = 100;
        this.lives = 2;
        this.score = 0;
        this.energy = 0;
        this.hitCount = 0;
        this.shotTimer = 0;
        this.shieldsMade = 0;
        this.shieldState = 0;
        this.mode = 0;
        this.weaponLevel = level;
        this.partTemplates = templates;
        this.sprite = new Sprite(templates[0].sprite);
        this.turret = new GameObject(templates[14]);
        this.turret.animIndex = 0;
        addChild(this.turret);
        this.guns = new GameObject[2];
        for (int i = 0; i < 2; i++) {
            this.guns[i] = new GameObject(templates[3 + i]);
            this.guns[i].animIndex = (byte) (1 + i);
            this.guns[i].anchor = 1;
            this.guns[i].moveTo(this.worldX, this.worldY);
            this.guns[i].spawn();
            this.guns[i].sprite.setVisible(false);
            addChild(this.guns[i]);
        }
        this.kind = 4;
        this.attack = 20;
        copyTasks(templates[1]);
    }

    /**
     * The shield child starts on animation 2 with lifeFrames 1; update waits for lifeFrames to
     * reach 0 before switching it to the active loop. shieldIndex is kept for the later
     * removeChild.
     */
    public final void spawnShield() {
        this.shieldState = 2;
        this.shield = new GameObject(gameScreen.cachedLevelSprites[3]);
        this.shield.animIndex = -1;
        this.shield.layer = 3;
        this.shield.moveTo(0, 0);
        this.shield.sprite.setAnimation(2);
        this.shield.lifeFrames = 1;
        this.shield.templates = null;
        this.shield.spawn();
        this.shieldIndex = addChild(this.shield);
        this.shieldsMade++;
    }

    /**
     * Accepts negative points and clamps both totals at 0.
     */
    public final void addPoints(int points) {
        this.score += points;
        this.energy += points;
        if (this.score < 0) {
            this.score = 0;
        }
        if (this.energy < 0) {
            this.energy = 0;
        }
    }

    /**
     * Layer 2 pickups: subKind 0 raises the level up to 3 and, beyond that, gives 1000 points;
     * subKind 1 adds to hitCount. The pickup is removed and a spark is queued at its position.
     */
    public final void onHit(GameObject other) {
        if (other.layer == 2) {
            if (other.subKind == 0) {
                if (this.level == 3) {
                    showScore(1000, this.worldX, this.worldY);
                    addPoints(1000);
                } else {
                    setLevel(this.level + 1);
                    GameObject levelUp = new GameObject(gameScreen.cachedLevelSprites[4]);
                    levelUp.moveTo(this.worldX, this.worldY);
                    placeOnScreen(levelUp);
                    levelUp.spawn();
                }
            }
            if (other.subKind == 1) {
                this.hitCount++;
            }
            other.removeFromWorld();
            GameObject spark = new GameObject();
            spark.sprite = new Sprite(gameScreen.pickupSpark);
            spark.dieOnExpire = true;
            spark.lifeFrames = 1;
            spark.kind = 5;
            spark.setPosition(other.worldX, other.worldY, true);
            gameScreen.queueSprite(spark);
        } else if (this.shieldState != 1 || other.layer != 1) {
            if (this.mode == 0 && !this.invulnerable) {
                this.lives--;
                GameObject explosion = new GameObject(gameScreen.cachedLevelSprites[5]);
                explosion.templates = gameScreen.cachedLevelSprites;
                explosion.moveTo(this.worldX, this.worldY);
                explosion.spawn();
                this.hitCount = 0;
                // Drops one spawnEffect(0) for each weapon level held before resetting it to 0.
                for (int i = 0; i < this.level; i++) {
                    spawnEffect((byte) 0);
                }
                setLevel(0);
                this.mode = 2;
                this.sprite.setVisible(false);
                // The dead ship is hidden and parked below the bottom centre (screenHeight + 10)
                // for 20 frames of delay.
                moveAnchored(gameScreen.screenWidth / 2, gameScreen.screenHeight + 10, 17, true);
                setVelocity(0, 0);
                this.delay = 20;
                GameCanvasMain.vibrate(1000);
            }
            super.onHit(other);
        }
    }

    /**
     * Every call refills shield health, removes any shield, returns to mode 0 and ends
     * invulnerability. With keepProgress false it also clears score, lives (back to 2), counters
     * and level.
     */
    public final void reset(boolean keepProgress) {
        this.health = 100;
        reset();
        if (this.shield != null) {
            removeChild(this.shieldIndex);
            this.shield = null;
        }
        this.shieldState = 0;
        this.mode = 0;
        this.sprite.setVisible(true);
        this.turret.sprite.setVisible(true);
        this.invulnTimer = 0;
        this.invulnerable = false;
        setVelocity(0, 0);
        this.energy = 0;
        if (!keepProgress) {
            this.hitCount = 0;
            this.shotTimer = 0;
            this.shieldsMade = 0;
            this.score = 0;
            this.lives = 2;
            setLevel(0);
        }
    }

    /**
     * Any new task list puts the player in mode 3 until taskIndex reaches -1.
     */
    public final void copyTasks(GameObject gameObject) {
        super.copyTasks(gameObject);
        this.mode = 3;
    }

    /**
     * Levels from 2 up show both guns and start the 20-frame redraw blink; lower levels hide them
     * when guns exist.
     */
    public final void setLevel(int level) {
        if (level < 2) {
            if (this.guns != null) {
                this.guns[0].sprite.setVisible(false);
                this.guns[1].sprite.setVisible(false);
            }
        } else if (level >= 2) {
            this.guns[0].sprite.setVisible(true);
            this.guns[1].sprite.setVisible(true);
            this.gunBlinkTimer = 20;
        }
        this.level = level;
    }

    public final void update() throws Exception {
        // Setting 2 turns on constant fire and lets fire key bit 16 also raise the shield.
        boolean autoFire = GameScreen.isSettingOn(2);
        switch (this.shieldState) {
            case 0:
                if (this.health < 100) {
                    this.health++;
                }
                break;
            case 1:
                this.health -= 2;
                if (this.health <= 0) {
                    this.shieldState = 3;
                    this.health = 0;
                    this.shield.sprite.setAnimation(3);
                    this.shield.lifeFrames = 1;
                    this.shield.sprite.setVisible(true);
                    break;
                }
                // shield flickers shortly before it runs out
                if (this.health <= 20) {
                    this.shield.sprite.setVisible(!this.children[this.shieldIndex].sprite.isVisible());
                }
                break;
            case 2:
                // The appear animation ends when lifeFrames reaches 0; -1 then keeps the active
                // shield alive.
                if (this.shield.lifeFrames == 0) {
                    this.shieldState = 1;
                    this.shield.sprite.setAnimation(0);
                    this.shield.lifeFrames = -1;
                }
                break;
            case 3:
                // After breaking, health restarts at 0, so a new shield needs 100 recharge frames
                // to reach the required full 100.
                if (this.shield.lifeFrames == 0) {
                    this.shieldState = 0;
                    this.shield = null;
                    removeChild(this.shieldIndex);
                }
                break;
            default:
                break;
        }
        switch (this.mode) {
            case 2:
                // While delay runs, invulnerability is refreshed at 60 so the blink starts fresh
                // at respawn.
                if (this.delay > 0) {
                    this.delay--;
                    this.invulnerable = true;
                    this.invulnTimer = 60;
                } else if (this.lives >= 0) {
                    this.sprite.setVisible(true);
                    this.invulnerable = true;
                    this.invulnTimer = 60;
                    if (this.shield != null) {
                        this.health = 100;
                        this.shieldState = 0;
                        this.shield = null;
                        removeChild(this.shieldIndex);
                    }
                    // Respawn loads template 0's tasks; copyTasks sets mode 3, so control returns
                    // only after those tasks finish.
                    copyTasks(this.partTemplates[0]);
                    moveTo(this.worldX, this.worldY);
                }
                break;
            case 3:
                if (this.taskIndex == -1) {
                    this.mode = 0;
                }
                break;
            default:
                break;
        }
        if (this.invulnerable) {
            // Blinks by toggling visibility every frame until the timer runs out, and the turret
            // mirrors the ship's visibility.
            if (this.invulnTimer != -1 && --this.invulnTimer <= 0) {
                this.sprite.setVisible(true);
                this.invulnerable = false;
            } else {
                this.sprite.setVisible(!this.sprite.isVisible());
            }
            this.turret.sprite.setVisible(this.sprite.isVisible());
        }
        if (this.guns != null && this.gunBlinkTimer > 0) {
            if (this.gunBlinkTimer % 2 == 0) {
                this.guns[0].needsRedraw = true;
                this.guns[1].needsRedraw = true;
            }
            this.gunBlinkTimer--;
        }
        if (this.mode == 0 && !this.locked) {
            // Both key states are cleared on any press, and a shield starts only with none present
            // and health at exactly 100.
            if (canvas.isKeyHeld(32) || (canvas.isKeyHeld(16) && autoFire)) {
                canvas.clearKeyState(16);
                canvas.clearKeyState(32);
                if (this.shieldState == 0 && this.health == 100) {
                    spawnShield();
                }
            }
            // Key bit 4 sets velX to -6144 (6 << 10) and bit 8 sets +6144, each only while the
            // sprite is inside that screen edge. At posX 0, pressing 4 falls through and stops the
            // ship.
            if (canvas.isKeyHeld(4) && this.sprite.posX > 0) {
                if (this.velX >= 0) {
                    this.velX = -6144;
                }
            } else if (canvas.isKeyHeld(8) && this.sprite.posX + this.sprite.width < gameScreen.screenWidth) {
                if (this.velX <= 0) {
                    this.velX = 6144;
                }
            } else if (this.velX != 0) {
                this.velX = 0;
            }
            // Vertical input works the same way but sets velY every frame.
            if (canvas.isKeyHeld(1) && this.sprite.posY > 0) {
                this.velY = -6144;
            } else if (canvas.isKeyHeld(2) && this.sprite.posY + this.sprite.height < gameScreen.screenHeight) {
                this.velY = 6144;
            } else {
                this.velY = 0;
            }
        }
        if (this.velX < 0) {
            this.sprite.setAnimation(2);
        } else if (this.velX > 0) {
            this.sprite.setAnimation(1);
        } else {
            this.sprite.setAnimation(0);
        }
        if (this.velY < 0) {
            // Turret animation is set only when it changes, so the running animation is not
            // restarted each frame.
            if (this.turret.sprite.animIndex != 2) {
                this.turret.sprite.setAnimation(2);
            }
        } else if (this.velY > 0) {
            if (this.turret.sprite.animIndex != 1) {
                this.turret.sprite.setAnimation(1);
            }
        } else if (this.turret.sprite.animIndex != 0) {
            this.turret.sprite.setAnimation(0);
        }
        // exhaust puff every other frame
        if (++this.puffTimer % 2 == 0) {
            GameObject puff = new GameObject(this.partTemplates[15]);
            puff.dieOnExpire = true;
            puff.lifeFrames = 1;
            puff.frameDelay = 3;
            puff.frameTimer = 3;
            puff.setVelocity(0, (GameCanvasMain.randomBelow(3) + 4) << 10);
            puff.moveAnchored(this.sprite.posX + this.sprite.width / 2 + GameCanvasMain.nextRandom() % this.sprite.hitBoxes[0][2], this.sprite.posY + this.sprite.height, 17, true);
            puff.spawn();
            this.puffTimer = 0;
        }
        super.update();
        // Firing runs after super.update, so shots use the positions that call leaves behind.
        if (this.mode == 0 && !this.dead) {
            if (this.dropTimer > 0) {
                this.dropTimer--;
            }
            if (this.fireCooldown > 0) {
                this.fireCooldown--;
            }
            if (this.locked || autoFire || canvas.isKeyHeld(16)) {
                if (this.dropTimer <= 0) {
                    // Main shots use template 5 + level, which is 5 to 8. weaponLevel 2 at level 3
                    // fires two shots a quarter width either side of centre; width 32 puts them 8
                    // pixels left and right. The muzzle flash uses template 13 at offset point 3.
                    if (this.weaponLevel == 2 && this.level == 3) {
                        GameObject leftShot = new GameObject(this.partTemplates[5 + this.level]);
                        leftShot.owner = this;
                        leftShot.moveTo(0, 0);
                        leftShot.moveAnchored(this.sprite.posX + this.sprite.width / 2 - this.sprite.width / 4, this.sprite.posY, 33, true);
                        leftShot.spawn();
                        GameObject rightShot = new GameObject(this.partTemplates[5 + this.level]);
                        rightShot.owner = this;
                        rightShot.moveTo(0, 0);
                        rightShot.moveAnchored(this.sprite.posX + this.sprite.width / 2 + this.sprite.width / 4, this.sprite.posY, 33, true);
                        rightShot.spawn();
                    } else {
                        GameObject shot = new GameObject(this.partTemplates[5 + this.level]);
                        shot.owner = this;
                        shot.moveTo(0, 0);
                        shot.moveAnchored(this.sprite.posX + this.sprite.width / 2, this.sprite.posY, 33, true);
                        shot.spawn();
                    }
                    GameObject muzzle = new GameObject(this.partTemplates[13]);
                    byte[] offset = this.sprite.computeOffset(3, muzzle.sprite);
                    muzzle.moveTo(0, 0);
                    muzzle.moveAnchored(this.sprite.posX + offset[0], this.sprite.posY + offset[1], 20, true);
                    muzzle.spawn();
                    this.dropTimer = 3;
                }
                // side guns fire from level 2 on
                if (this.level >= 2 && this.fireCooldown <= 0) {
                    GameObject leftShot = new GameObject(this.partTemplates[9 + (this.level - 2) * 2]);
                    leftShot.owner = this;
                    byte[] leftOffset = this.guns[0].sprite.computeOffset(0, leftShot.sprite);
                    leftShot.moveTo(0, 0);
                    leftShot.moveAnchored(this.guns[0].sprite.posX + leftOffset[0], this.guns[0].sprite.posY + leftOffset[1], 20, true);
                    leftShot.spawn();
                    GameObject rightShot = new GameObject(this.partTemplates[10 + (this.level - 2) * 2]);
                    rightShot.owner = this;
                    if (rightShot.sprite.animTable.length > 1) {
                        rightShot.sprite.setAnimation(1);
                    }
                    byte[] rightOffset = this.guns[1].sprite.computeOffset(0, rightShot.sprite);
                    rightShot.moveTo(0, 0);
                    rightShot.moveAnchored(this.guns[1].sprite.posX + rightOffset[0], this.guns[1].sprite.posY + rightOffset[1], 20, true);
                    rightShot.spawn();
                    // fireCooldown is decremented before the test, so 12 means a volley every 12
                    // frames.
                    if (this.weaponLevel == 2) {
                        this.fireCooldown = 12;
                    } else if (this.weaponLevel == 1) {
                        if (this.level == 2) {
                            this.fireCooldown = 6;
                        } else if (this.level == 3) {
                            this.fireCooldown = 4;
                        }
                        // every other volley flies straight up
                        if (this.alternate == 0) {
                            // Keeps each shot's velY but zeroes its x velocity.
                            leftShot.setVelocity(0, leftShot.velY);
                            rightShot.setVelocity(0, rightShot.velY);
                            this.alternate = 1;
                        } else {
                            this.alternate = 0;
                        }
                    } else if (this.level == 2) {
                        this.fireCooldown = 4;
                    } else if (this.level == 3) {
                        this.fireCooldown = 4;
                    }
                }
            }
        }
    }
}
