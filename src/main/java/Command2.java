/*
 * Runs one scripted behaviour step for a GameObject from a byte record. readCommand decodes the
 * leading type byte and its fields, applies anything that takes effect at once, and marks instant
 * kinds done. update is then called once per tick and keeps steering the owner until done is 1.
 * The kinds are: velocity ramp (0), angle and speed ramp (1), animation settings (2), volleys of
 * copies of an owner template (3), turning toward the nearest object in a layer list (4),
 * wave-shaped velocity (5), waiting (6), removing a child (7) and closing in on a point (8); kinds
 * 2 and 7 finish inside readCommand and have no update case. Angles are degrees, with special
 * negative values resolved against the player or the owner.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class Command2 {
	/**
	 * Ticks left in the pause between kind 3 volleys; reset from loopLimit.
	 */
	public int loopCounter;
	public int turns;
	public int baseX;
	public int baseY;
	public int angle;

	private Command2(GameObject owner, byte[] data) {
		this.owner = owner;
		this.data = data;
	}

	/**
	 * Only builds the command; readCommand must be called before update, since type and all
	 * parameters start at 0.
	 */
	public static final Command2 create(GameObject owner, byte[] data) {
		return new Command2(owner, data);
	}

    public byte[] data;
    /**
     * 1 once the command has finished, after which update does nothing.
     */
    public byte done;
    public int targetX;
    public int targetY;
    public int stepX;
    public int stepY;
    public int startAngle;
    public int targetAngle;
    public int angleSpacing;
    public int angleStep;
    public int posStep;
    public int targetDist;
    public int distStep;

    public GameObject owner;
    public byte type;
    public int repeatCount;
    public int count;
    public int interval;
    public int countdown;
    public int index;
    public int elapsed;
    public int startPos;
    /**
     * Passed as the speed argument of setAngle for each kind 3 shot; it starts at startPos and
     * grows by posStep per shot.
     */
    public int pos;
    public int loopLimit;
    /**
     * Unsigned byte handed to the owner sprite's computeOffset to place shots.
     */
    public int param;
    public int spriteIndex;
    public int turnSpeed;
    public GameObject target;
    public int scaleX;
    public int scaleY;
    public int angleSpeed;
    public int turned;
    public int waitCount;
    public int zoomX;
    public int zoomY;
    public int zoomLimit;
    public int zoomDiv;
	/**
	 * Set when a kind 3 volley has fired all its shots and cleared when the pause after it ends.
	 */
	public boolean finished;
	/**
	 * Kind 4 tick limit; a value of 0 or less lets homing run until the target leaves
	 * activeSprites.
	 */
	public int timeout;
	
    public final void update() throws Exception {
        if (this.done == 1) {
            return;
        }
        switch (this.type) {
            case 0: {
                // Kind 0 adds the per-tick step to the owner's velocity and clamps each axis at
                // its target on the side the step approaches. E.g. velX 0 with target 100 over 4
                // ticks gives a step of 25 and values 25, 50, 75, 100. The command ends when both
                // axes match.
                int x = this.owner.velX + this.stepX;
                if (this.stepX > 0) {
                    if (x > this.targetX) {
                        x = this.targetX;
                    }
                }
                else if (this.stepX < 0 && x < this.targetX) {
                    x = this.targetX;
                }
                int y = this.owner.velY + this.stepY;
                if (this.stepY > 0) {
                    if (y > this.targetY) {
                        y = this.targetY;
                    }
                }
                else if (this.stepY < 0 && y < this.targetY) {
                    y = this.targetY;
                }
                this.owner.setVelocity(x, y);
                if (x == this.targetX && y == this.targetY) {
                    this.done = 1;
                    break;
                }
                break;
            }
            case 1: {
                int angle = this.owner.angle;
                int speed = this.owner.speed;
                // The angle advances by angleStep and snaps to the target when this step crosses
                // it, otherwise it wraps into range. E.g. angle 350, target 10, step 15: 365 does
                // not cross from below, so it wraps to 5; the next step, 5 to 20, crosses and
                // snaps to 10.
                if (angle != this.targetAngle) {
                    final int previousAngle = this.owner.angle;
                    angle = this.owner.angle + this.angleStep;
                    if ((this.angleStep > 0 && angle >= this.targetAngle && previousAngle < this.targetAngle) || (this.angleStep < 0 && angle <= this.targetAngle && previousAngle > this.targetAngle)) {
                        angle = this.targetAngle;
                    }
                    else if (angle > 360) {
                        angle -= 360;
                    }
                    else if (angle < 0) {
                        angle += 360;
                    }
                }
                // Speed moves by distStep and is clamped at targetDist.
                if (speed != this.targetDist) {
                    speed = this.owner.speed + this.distStep;
                    if ((this.distStep > 0 && speed > this.targetDist) || (this.distStep < 0 && speed < this.targetDist)) {
                        speed = this.targetDist;
                    }
                }
                this.owner.setAngle(speed, angle);
                if (angle == this.targetAngle && speed == this.targetDist) {
                    this.done = 1;
                    break;
                }
                break;
            }
            case 3: {
                // While finished, the pause counts loopCounter down from loopLimit to -1, taking
                // loopLimit + 1 ticks. The volley state then resets, so the next tick starts a new
                // volley.
                if (this.finished) {
                    if (--this.loopCounter <= -1) {
                        this.index = 0;
                        this.pos = this.startPos;
                        this.loopCounter = this.loopLimit;
                        this.finished = false;
                    }
                    break;
                }
                if (this.interval == 0) {
                    // fire the whole volley at once
                    GameObject gameObject = null;
                    final GameObject template = this.owner.templates[this.spriteIndex];
                    final byte[] offset = this.owner.sprite.computeOffset(this.param, template.sprite);
                    // The spawn point is the owner sprite's position plus the offset computeOffset
                    // derives from param and the template's sprite.
                    final int spawnX = this.owner.sprite.posX + offset[0];
                    final int spawnY = this.owner.sprite.posY + offset[1];
                    for (int i = 0; i < this.count; ++i) {
                        gameObject = new GameObject(template);
                        // Each shot is angleSpacing further round than the previous one.
                        // resolveAngle runs per shot, so player-relative aims use current
                        // positions, and one 360 is added to a negative result.
                        int shotAngle = this.resolveAngle(this.startAngle) + i * this.angleSpacing;
                        if (shotAngle < 0) {
                            shotAngle += 360;
                        }
                        gameObject.setAngle(this.pos, shotAngle);
                        gameObject.moveTo(0, 0);
                        gameObject.moveAnchored(spawnX, spawnY, 20, true);
                        gameObject.owner = this.owner;
                        gameObject.spawn();
                        this.pos += this.posStep;
                    }
                    // For templates on layer 1, a one-frame effect object of kind 5 is placed at
                    // the last shot's world position.
                    if (template.layer == 1) {
                        final GameObject flashRef = new GameObject();
                        flashRef.sprite = new Sprite(GameObject.gameScreen.enemyShootSheet);
                        flashRef.dieOnExpire = true;
                        flashRef.lifeFrames = 1;
                        flashRef.frameDelay = 1;
                        flashRef.frameTimer = 1;
                        flashRef.kind = 5;
                        flashRef.moveTo(gameObject.worldX, gameObject.worldY);
                        flashRef.spawn();
                    }
                    this.finished = true;
                }
                else if (--this.countdown <= 0) {
                    // fire one shot of the volley per interval
                    final GameObject shot = new GameObject(this.owner.templates[this.spriteIndex]);
                    // The shot's index within the volley sets its angle. countdown starts at
                    // interval, so the first shot fires once it has run down, e.g. on the third
                    // tick for interval 3.
                    int shotAngle = this.resolveAngle(this.startAngle) + this.index * this.angleSpacing;
                    if (shotAngle < 0) {
                        shotAngle += 360;
                    }
                    shot.setAngle(this.pos, shotAngle);
                    final byte[] offset = this.owner.sprite.computeOffset(this.param, shot.sprite);
                    shot.moveTo(0, 0);
                    shot.moveAnchored(this.owner.sprite.posX + offset[0], this.owner.sprite.posY + offset[1], 20, true);
                    shot.owner = this.owner;
                    shot.spawn();
                    this.countdown = this.interval;
                    ++this.index;
                    this.pos += this.posStep;
                    if (shot.layer == 1) {
                        final GameObject flashRef = new GameObject();
                        flashRef.sprite = new Sprite(GameObject.gameScreen.enemyShootSheet);
                        flashRef.dieOnExpire = true;
                        flashRef.lifeFrames = 1;
                        flashRef.frameDelay = 1;
                        flashRef.frameTimer = 1;
                        flashRef.kind = 5;
                        flashRef.moveTo(shot.worldX, shot.worldY);
                        flashRef.spawn();
                    }
                    // After count shots the volley is finished, and the pause begins on the
                    // following tick.
                    if (this.index >= this.count) {
                        this.finished = true;
                    }
                }
                // elapsed counts finished volleys, so repeatCount volleys fire, and a repeatCount
                // of 0 or 1 still allows one.
                if (this.finished && ++this.elapsed >= this.repeatCount) {
                    this.done = 1;
                    break;
                }
                break;
            }
            case 4: {
                // Homing ends when a positive timeout runs out or the target is no longer in the
                // screen's activeSprites; otherwise it never finishes by itself.
                if ((this.timeout > 0 && --this.timeout <= 0) || !GameObject.gameScreen.activeSprites.contains(this.target)) {
                    this.done = 1;
                    break;
                }
                int turn = this.turnSpeed;
                final int angleTo = this.angleTo(this.target);
                final int difference = angleTo - this.owner.angle;
                // turn the shorter way round
                if (difference > 0) {
                    // E.g. angle 10, target 350 and turnSpeed 5 give a difference of 340, which is
                    // more than 180, so the turn is negative: 5, 0, then -5 wraps to 355, and the
                    // step to 350 snaps onto the target.
                    if (difference > 180) {
                        turn = -turn;
                    }
                }
                else if (difference > -180) {
                    turn = -turn;
                }
                final int previousAngle = this.owner.angle;
                int angle = this.owner.angle + turn;
                // Snaps onto the target angle when this turn reaches or passes it; the owner's
                // speed is left unchanged.
                if ((turn > 0 && angle >= angleTo && previousAngle < angleTo) || (turn < 0 && angle <= angleTo && previousAngle > angleTo)) {
                    angle = angleTo;
                }
                else if (angle > 360) {
                    angle -= 360;
                }
                else if (angle < 0) {
                    angle += 360;
                }
                this.owner.setAngle(this.owner.speed, angle);
                break;
            }
            case 5: {
                // Kind 5 stops once the accumulated turn reaches turns full circles and restores
                // the velocity saved when the command was read; turns 0 ends it on the first
                // update.
                if (this.turned >= 360 * this.turns) {
                    this.owner.setVelocity(this.baseX, this.baseY);
                    this.done = 1;
                    break;
                }
                this.turned += this.angleSpeed;
                // For each axis with a positive scale, the velocity is the change of Game.cos
                // between this phase and the next, times the scale, so successive velocities
                // follow one wave. Axes with a scale of 0 or less keep their velocity.
                final int phase = this.angle % 360;
                final int nextPhase = phase + this.angleSpeed;
                final int waveStep = Game.cos(nextPhase) - Game.cos(phase);
                int velX = this.owner.velX;
                if (this.scaleX > 0) {
                    velX = waveStep * this.scaleX;
                }
                int velY = this.owner.velY;
                if (this.scaleY > 0) {
                    velY = waveStep * this.scaleY;
                }
                this.owner.setVelocity(velX, velY);
                // The phase is stored unwrapped; the % 360 above and the one inside Game.cos bring
                // it back into range.
                this.angle = nextPhase;
                break;
            }
            case 6: {
                // Ends on the tick waitCount reaches 0, so a count of 1 or less ends on the first
                // update.
                if (--this.waitCount <= 0) {
                    this.done = 1;
                    break;
                }
                break;
            }
            case 8: {
                // Kind 8 points the velocity at the full remaining offset each tick, then rescales
                // it. At a speed of 512 (half of 1024) or less, it stops, snaps onto the point and
                // ends.
                final int offsetX = this.zoomX - this.owner.worldX;
                final int offsetY = this.zoomY - this.owner.worldY;
                this.owner.setVelocity(offsetX, offsetY);
                if (this.owner.speed <= 512) {
                    this.owner.setAngle(0, this.owner.angle);
                    this.owner.setPosition(this.zoomX, this.zoomY, false);
                    this.done = 1;
                    break;
                }
                // Otherwise the speed becomes that speed divided by zoomDiv, capped at zoomLimit,
                // keeping the new direction; e.g. 40960 with zoomDiv 4 and zoomLimit 5000 gives
                // 5000.
                int speed = this.owner.speed / this.zoomDiv;
                if (speed > this.zoomLimit) {
                    speed = this.zoomLimit;
                }
                if (speed != this.owner.speed) {
                    this.owner.setAngle(speed, this.owner.angle);
                    break;
                }
                break;
            }
        }
    }
    
    // The per-tick step from current to target over ticks, truncated toward zero but at least 1 in
    // size, so the target is always reached.
    private static int stepToward(final int target, final int current, final int ticks) {
        final int step = (target - current) / ticks;
        if (step == 0) {
            return target < current ? -1 : 1;
        }
        return step;
    }
    
    // Values around -1000 are relative to the direction of the player, values around -2000 to the owner's own angle
    public final int resolveAngle(final int angle) {
        // Each band reaches just under 360 either side of its centre. -1000 plus d means d degrees
        // off the direction to the player, and -2000 plus d means d off the owner's angle; e.g.
        // -1030 with the player at 20 gives -10. Results are not wrapped.
        if (angle > -1360 && angle < -640) {
            return angle + 1000 + this.angleTo(GameObject.gameScreen.player);
        }
        if (angle > -2360 && angle < -1640) {
            return angle + 2000 + this.owner.angle;
        }
        return angle;
    }
    
    /**
     * Passes owner-minus-target x and target-minus-owner y, so the result is 0 for a target with
     * the same x and smaller y, and 90 for one with the same y and smaller x.
     */
    public final int angleTo(final GameObject gameObject) {
        return Game.angleBetween(this.owner.worldX - gameObject.worldX, gameObject.worldY - this.owner.worldY);
    }
    
    public final void readCommand() throws Exception {
        // Each call parses data again from its first byte and overwrites the fields of the kind it
        // reads.
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.data));
        this.type = dataInputStream.readByte();
        switch (this.type) {
            // Each axis takes a target velocity and an unsigned tick count. A count of 0 applies
            // that axis at once; otherwise the step is the difference divided by the count,
            // truncated toward zero but at least 1 in size, so the target is always reached.
            case 0: {
                this.targetX = dataInputStream.readShort();
                this.targetY = dataInputStream.readShort();
                final int read = dataInputStream.read();
                final int read2 = dataInputStream.read();
                if (read == 0) {
                    this.owner.setVelocity(this.targetX, this.owner.velY);
                }
                else {
                    this.stepX = stepToward(this.targetX, this.owner.velX, read);
                }
                if (read2 == 0) {
                    this.owner.setVelocity(this.owner.velX, this.targetY);
                }
                else {
                    this.stepY = stepToward(this.targetY, this.owner.velY, read2);
                }
                // With both counts 0 nothing is left for update to do.
                if (read == 0 && read2 == 0) {
                    this.done = 1;
                    break;
                }
                break;
            }
            // snapAngle and snapSpeed stay -1 unless the angle or the speed is applied at once. A
            // zero step or an angle already reached snaps the angle; a zero tick count or an equal
            // speed snaps the speed.
            case 1: {
                int snapAngle = -1;
                int snapSpeed = -1;
                this.targetAngle = dataInputStream.readShort();
                this.targetAngle = this.resolveAngle(this.targetAngle);
                this.angleStep = dataInputStream.readShort();
                if (this.angleStep == 0 || this.targetAngle == this.owner.angle) {
                    snapAngle = this.targetAngle;
                }
                this.targetDist = dataInputStream.readShort();
                final int ticks = dataInputStream.read();
                // A negative target speed means keep the current speed.
                if (this.targetDist < 0) {
                    this.targetDist = this.owner.speed;
                }
                if (ticks == 0 || this.targetDist == this.owner.speed) {
                    snapSpeed = this.targetDist;
                }
                else {
                    this.distStep = stepToward(this.targetDist, this.owner.speed, ticks);
                }
                // Snapped parts are applied together here and the rest is left for update; with
                // both parts snapped the command ends.
                if (snapAngle != -1 || snapSpeed != -1) {
                    int speed = this.owner.speed;
                    int angle = this.owner.angle;
                    if (snapAngle != -1) {
                        angle = snapAngle;
                    }
                    if (snapSpeed != -1) {
                        speed = snapSpeed;
                    }
                    this.owner.setAngle(speed, angle);
                }
                if (snapAngle != -1 && snapSpeed != -1) {
                    this.done = 1;
                    break;
                }
                break;
            }
            // Sets lifeFrames, the frame delay (also loaded into the timer) and dieOnExpire on the
            // owner. An animation or frame of -1 leaves that value unchanged, and the command
            // finishes at once.
            case 2: {
                final byte byte1 = dataInputStream.readByte();
                final byte byte2 = dataInputStream.readByte();
                final byte byte3 = dataInputStream.readByte();
                final boolean boolean1 = dataInputStream.readBoolean();
                final byte byte4 = dataInputStream.readByte();
                this.owner.lifeFrames = byte2;
                this.owner.frameDelay = byte3;
                this.owner.frameTimer = byte3;
                this.owner.dieOnExpire = boolean1;
                if (byte1 != -1) {
                    this.owner.sprite.setAnimation(byte1);
                }
                if (byte4 != -1) {
                    this.owner.sprite.setFrame(byte4);
                }
                this.done = 1;
                break;
            }
            case 3: {
                // Record order: start angle, spacing, shot count, interval, template index, start
                // pos, volley count, pause, pos step, then an unsigned offset parameter.
                this.startAngle = dataInputStream.readShort();
                this.angleSpacing = dataInputStream.readShort();
                this.count = dataInputStream.readShort();
                this.interval = dataInputStream.readShort();
                this.spriteIndex = dataInputStream.readByte();
                this.countdown = this.interval;
                this.startPos = dataInputStream.readShort();
                this.repeatCount = dataInputStream.readByte();
                this.loopLimit = dataInputStream.readByte();
                this.loopCounter = this.loopLimit;
                this.posStep = dataInputStream.readShort();
                this.pos = this.startPos;
                this.param = dataInputStream.read();
                break;
            }
            case 4: {
                // An initial angle that resolves to -1 keeps the owner's current angle. The angle
                // is applied at once, then the nearest target is chosen.
                int initialAngle = this.resolveAngle(dataInputStream.readShort());
                if (initialAngle == -1) {
                    initialAngle = this.owner.angle;
                }
                this.turnSpeed = dataInputStream.readShort();
                this.timeout = dataInputStream.readShort();
                this.owner.setAngle(this.owner.speed, initialAngle);
                // Owners of team 1 search layer list 2; all others search layer list 1.
                int layerIndex = 1;
                if (this.owner.team == 1) {
                    layerIndex = 2;
                }
                // pick the nearest object of the opposing side
                GameObject target = null;
                int nearest = Integer.MAX_VALUE;
                for (int i = 0; i < GameObject.gameScreen.layers[layerIndex].size(); ++i) {
                    final GameObject gameObject = (GameObject)GameObject.gameScreen.layers[layerIndex].elementAt(i);
                    if (gameObject.layer == 0) {
                        // Distance is |dx| + |dy| in world units, and only objects whose layer
                        // field is 0 count; the strict comparison keeps the earlier of equally
                        // near objects.
                        final int distance = Math.abs(gameObject.worldX - this.owner.worldX) + Math.abs(gameObject.worldY - this.owner.worldY);
                        if (distance < nearest) {
                            nearest = distance;
                            target = gameObject;
                        }
                    }
                }
                this.target = target;
                // With no candidate the command ends immediately.
                if (this.target == null) {
                    this.done = 1;
                    break;
                }
                break;
            }
            case 5: {
                // Reads the two axis scales, the starting phase, the phase step per tick and the
                // number of full turns, then saves the current velocity to restore at the end.
                this.scaleX = dataInputStream.readShort();
                this.scaleY = dataInputStream.readShort();
                this.angle = dataInputStream.readShort();
                this.angleSpeed = dataInputStream.readShort();
                this.turns = dataInputStream.readShort();
                this.baseX = this.owner.velX;
                this.baseY = this.owner.velY;
                break;
            }
            case 6: {
                this.waitCount = dataInputStream.readShort();
                break;
            }
            case 7: {
                // Removes the owner's child at the given unsigned index and ends at once.
                final int childIndex = dataInputStream.read();
                this.owner.removeChild(childIndex);
                this.done = 1;
                break;
            }
            case 8: {
                // Coordinates are shifted left by 10, i.e. multiplied by 1024, to match the worldX
                // and worldY they are compared with in update.
                this.zoomX = dataInputStream.readShort() << 10;
                this.zoomY = dataInputStream.readShort() << 10;
                this.zoomLimit = dataInputStream.readShort();
                this.zoomDiv = dataInputStream.read();
                // A zero speed cap or divisor means no approach: the owner is placed on the point
                // and the command ends.
                if (this.zoomLimit == 0 || this.zoomDiv == 0) {
                    this.owner.setPosition(this.zoomX, this.zoomY, true);
                    this.done = 1;
                    break;
                }
                break;
            }
        }
        dataInputStream.close();
    }
}
