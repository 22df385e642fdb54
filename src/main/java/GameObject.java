/*
 * Models a scripted, animated entity: each object owns a Sprite for drawing and collision, a list
 * of child objects that follow it, and byte scripts that run as Command2 tasks. Positions are kept
 * both as fixed-point world coordinates (worldX/worldY, shifted left by 10 bits) and as sprite
 * pixel positions. setPosition converts world to pixels and setWorldPos converts back, and both
 * reposition every child through anchor offsets from Sprite.computeOffset. The static gameScreen
 * must be set before any constructor runs, because both constructors read its levelSprites; spawn
 * and removeFromWorld hand objects to it. Each frame, update moves the object, advances its
 * animation and steps its tasks, while onHit applies damage, scoring and effects.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject {
   /**
    * Shared by every instance: the screen that queues, removes and measures objects.
    */
   public static GameScreen gameScreen;
   public byte layer;
   /**
    * -1 by default; spawnEffect stores the drop type here.
    */
   public byte subKind = -1;
   public GameObject[] children;
   public int worldX;
   public int worldY;
   public int screenX;
   public int screenY;
   public GameObject[] templates;
   /**
    * When set, copyFrom takes scripts and stats from this object rather than from the template
    * itself.
    */
   public GameObject source;
   /**
    * Script index that runTasks starts from; -1 means no scripts run.
    */
   public int startTask;
   /**
    * Tasks started by stepTasks that have not finished at once; update polls them each frame.
    */
   public Command2[] activeTasks;
   /**
    * scripts, nextIndex and chainFlags are parallel arrays indexed by script number: nextIndex
    * gives the script that follows (-1 ends the chain), and chainFlags 1 starts that follower at
    * once alongside the current one.
    */
   public byte[][] scripts;
   public byte[] nextIndex;
   public byte[] chainFlags;
   /**
    * Script currently being waited on; -1 means update skips task handling.
    */
   public int taskIndex;
   /**
    * Index into gameScreen.spawnSlots for group-clear bonuses; -1 means no group.
    */
   public int groupId;
   /**
    * Added to worldX/worldY every update, so velocity uses the same 10-bit fixed-point units.
    */
   public int velX;
   public int velY;
   public Sprite sprite;
   public int speed;
   public int angle;
   /**
    * Non-zero children keep the parent's previous angle on turns and, in unforced moves, follow
    * the parent's sprite position rather than the new centre.
    */
   public byte anchor;
   /**
    * removeFromWorld recurses only into kept children; the rest are detached by setting their
    * animIndex to -1.
    */
   public boolean kept;
   /**
    * Bit 1 top, 2 bottom, 4 left, 8 right: edges past which update removes the object.
    */
   public int boundaryFlags;
   public boolean dieOnExpire;
   /**
    * -1 animates forever; a positive value counts the animation cycles left before the object
    * holds its last frame.
    */
   public int lifeFrames;
   public int bounces;
   public boolean autoRemove;
   public int frameTimer;
   public int frameDelay;
   /**
    * Above 0 the sprite blinks and the object is removed when the count reaches 0; -1 means
    * inactive.
    */
   public int blinkTimer;
   public boolean removed;
   /**
    * Receives points earned by this object, such as a shot crediting its player.
    */
   public GameObject owner;
   public byte team;
   public int spawnCount;
   public byte kind;
   /**
    * Damage dealt to others in onHit; hp values -100 and -50 exempt an object from hits.
    */
   public int attack;
   public int hp;
   /**
    * Makes the next paint draw one alternate hit frame, then clears itself.
    */
   public boolean needsRedraw;
   /**
    * Anchor index in the parent's sprite for a child; -1 marks an object that moves by its own
    * velocity in update.
    */
   public byte animIndex;

   public GameObject(GameObject template) {
      this.templates = gameScreen.levelSprites;
      this.kind = 0;
      this.attack = 1;
      this.hp = 1;
      this.scripts = new byte[0][];
      this.nextIndex = new byte[0];
      this.chainFlags = new byte[0];
      this.activeTasks = new Command2[0];
      this.taskIndex = -1;
      this.startTask = -1;
      this.children = new GameObject[0];
      this.animIndex = -1;
      this.kept = true;
      this.lifeFrames = -1;
      this.groupId = -1;
      this.removed = false;
      this.autoRemove = true;
      this.blinkTimer = -1;
      // The children loop inside copyFrom does nothing here, as children is still empty.
      this.copyFrom(template);
   }

   /**
    * Sets defaults only; the caller must assign a sprite before any move, since positioning reads
    * it.
    */
   public GameObject() {
      this.templates = gameScreen.levelSprites;
      this.kind = 0;
      this.attack = 1;
      this.hp = 1;
      this.scripts = new byte[0][];
      this.nextIndex = new byte[0];
      this.chainFlags = new byte[0];
      this.activeTasks = new Command2[0];
      this.taskIndex = -1;
      this.startTask = -1;
      this.children = new GameObject[0];
      this.animIndex = -1;
      this.kept = true;
      this.lifeFrames = -1;
      this.groupId = -1;
      this.removed = false;
      this.autoRemove = true;
      this.blinkTimer = -1;
   }

   /**
    * Queues this object before its children, recursively, so children follow the parent in the
    * queue.
    */
   public final void spawn() {
      gameScreen.queueSprite(this);

      for(int index = 0; index < this.children.length; ++index) {
         this.children[index].spawn();
      }

   }

   /**
    * Clamps the target's sprite horizontally into the screen and pushes it down to at least its
    * own height, then places it by its top-left. Anchor 20 is Graphics.TOP|LEFT: moveAnchored adds
    * half the size and setWorldPos recentres, so posX ends at x exactly. Example: screenWidth 176,
    * width 20, posX 170 gives x 156.
    */
   public final void placeOnScreen(GameObject target) {
      int x = target.sprite.posX;
      int y = target.sprite.posY;
      if(x < 0) {
         x = 0;
      } else if(x + target.sprite.width > gameScreen.screenWidth) {
         x = gameScreen.screenWidth - target.sprite.width;
      }

      if(y < target.sprite.height) {
         y = target.sprite.height;
      }

      target.moveAnchored(x, y, 20, true);
   }

   /**
    * Places the child by its top-left at this sprite's position plus the anchor offset chosen by
    * the child's animIndex, then appends it. The returned index is valid for removeChild until an
    * earlier child is removed.
    */
   public final int addChild(GameObject child) {
      byte[] offset = this.sprite.computeOffset(child.animIndex, child.sprite);
      child.moveAnchored(this.sprite.posX + offset[0], this.sprite.posY + offset[1], 20, true);
      GameObject[] grown = new GameObject[this.children.length + 1];
      System.arraycopy(this.children, 0, grown, 0, this.children.length);
      grown[grown.length - 1] = child;
      this.children = grown;
      return this.children.length - 1;
   }

   public void onHit(GameObject other) {
      // -100 and -50 on this object, or -50 on the other, turn off the whole interaction.
      if (this.hp != -100 && this.hp != -50 && other.hp != -50) {
         // Player2 instances and layer-2 objects such as drops take no damage here.
         if (!(this instanceof Player2) && this.layer != 2) {
            // A team-1 Player2 that is invulnerable deals nothing.
            if (other.team != 1 || !(other instanceof Player2) || !((Player2) other).invulnerable) {
               // A layer-1 object hit by a layer-3 one is removed without damage and leaves a
               // one-cycle spark; the other object flashes.
               if (this.layer == 1 && other.layer == 3) {
                  this.removeFromWorld();
                  GameObject spark = new GameObject();
                  spark.sprite = new Sprite(gameScreen.hitSparkSheet);
                  spark.dieOnExpire = true;
                  spark.lifeFrames = 1;
                  spark.frameDelay = 1;
                  spark.frameTimer = 1;
                  spark.kind = 5;
                  spark.setPosition(this.worldX, this.worldY, true);
                  spark.spawn();
                  other.needsRedraw = true;
               } else {
                  if (other.attack > 0) {
                     this.hp -= other.attack;
                     // Team-2 targets award points for damage actually absorbed, times 5. Example:
                     // attack 3 against hp 2 leaves hp -1, so points are 3 + (-1) = 2, times 5 =
                     // 10.
                     if (this.team == 2) {
                        int points = other.attack;
                        if (this.hp < 0) {
                           points += this.hp;
                        }

                        points *= 5;
                        if (other.owner != null) {
                           ((Player2) other.owner).addPoints(points);
                        }
                     }

                     if (this.hp <= 0) {
                        if (this.autoRemove) {
                           this.removeFromWorld();
                        }

                        // Anchor 3 is Graphics.HCENTER|VCENTER, which moveAnchored leaves
                        // unshifted, so the spark centres on this object's horizontal middle at
                        // the bottom edge of the other object.
                        if (this.team == 1 && !(this instanceof Player2)) {
                           GameObject spark = new GameObject();
                           spark.sprite = new Sprite(gameScreen.hitSparkSheet);
                           spark.dieOnExpire = true;
                           spark.lifeFrames = 1;
                           spark.frameDelay = 1;
                           spark.frameTimer = 1;
                           spark.kind = 5;
                           spark.moveAnchored(this.sprite.posX + this.sprite.width / 2, other.sprite.posY + other.sprite.height, 3, true);
                           spark.spawn();
                        } else if (this.team == 2) {
                           GameObject explosion;
                           // The explosion size follows the destroyed object's own attack: 1 or
                           // less, 3 or more (with a vibration), or 2.
                           if (this.attack <= 1) {
                              explosion = new GameObject(gameScreen.cachedLevelSprites[6]);
                           } else if (this.attack >= 3) {
                              explosion = new GameObject(gameScreen.cachedLevelSprites[5]);
                              GameCanvasMain.vibrate(200);
                           } else {
                              explosion = new GameObject(gameScreen.cachedLevelSprites[1]);
                           }

                           explosion.templates = gameScreen.cachedLevelSprites;
                           explosion.moveTo(this.worldX, this.worldY);
                           explosion.spawn();
                           // Only layer-0 kills give the 100-point kill bonus, paid to the hitter
                           // or to its owner if that is a Player2.
                           if (this.layer == 0) {
                              Player2 player = null;
                              if (other instanceof Player2) {
                                 player = (Player2) other;
                              } else if (other.owner instanceof Player2) {
                                 player = (Player2) other.owner;
                              }

                              if (player != null) {
                                 player.addPoints(100);
                                 ++player.shotTimer;
                                 // The group bonus is paid only when the group's slots are full
                                 // and every slot's hp is 0 or less.
                                 if (this.groupId != -1 && gameScreen.isSlotFull(this.groupId)) {
                                    boolean groupCleared = true;

                                    for (int slot = 0; slot < gameScreen.spawnSlots[this.groupId].length; ++slot) {
                                       if (gameScreen.spawnSlots[this.groupId][slot].hp > 0) {
                                          groupCleared = false;
                                          break;
                                       }
                                    }

                                    if (groupCleared) {
                                       this.spawnEffect(gameScreen.groupDrops[this.groupId]);
                                       byte bonus = gameScreen.slotTypes[this.groupId];
                                       if (bonus > 0) {
                                          // Example: 4 slots with slot type 2 gives 100 * 4 * 2 =
                                          // 800 points.
                                          int bonusPoints = 100 * gameScreen.spawnSlots[this.groupId].length * bonus;
                                          player.addPoints(bonusPoints);
                                          this.showScore(bonusPoints, this.worldX, this.worldY);
                                       }
                                    }
                                 }

                                 // Drops spawnCount type-1 items after the kill.
                                 for (int drop = 0; drop < this.spawnCount; ++drop) {
                                    this.spawnEffect((byte) 1);
                                 }
                              }
                           }
                        }
                     } else {
                        // A survivor flashes once on its next paint.
                        this.needsRedraw = true;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Creates a drop inside this object's sprite bounds: type 0 bounces six times on a diagonal
    * (always 45 in tutorial mode, otherwise 45, 135, 225 or 315), and type 1 inherits half this
    * object's horizontal velocity. Negative types and type 2 return null without spawning.
    */
   public final GameObject spawnEffect(byte type) {
      if (type >= 0 && type != 2) {
         GameObject drop = null;
         switch (type) {
            case 0:
               drop = new GameObject(gameScreen.cachedLevelSprites[9]);
               if (gameScreen.tutorialMode) {
                  drop.setAngle(4096, 45);
               } else {
                  drop.setAngle(4096, 45 + 90 * GameCanvasMain.randomBelow(4));
               }

               drop.bounces = 6;
               break;
            case 1:
               drop = new GameObject(gameScreen.cachedLevelSprites[0]);
               break;
            default:
               break;
         }

         drop.layer = 2;
         drop.subKind = type;
         drop.team = 2;
         // moveTo starts the drop's scripts from its startTask before the final placement.
         drop.moveTo(0, 0);
         // The top-left gets a random offset within the size difference between the two sprites,
         // so the drop lands inside this object.
         drop.moveAnchored(this.sprite.posX + GameCanvasMain.randomBelow(this.sprite.width - drop.sprite.width), this.sprite.posY + GameCanvasMain.randomBelow(this.sprite.height - drop.sprite.height), 20, true);
         if (type == 1) {
            drop.setVelocity(this.velX >> 1, drop.velY);
         }

         drop.spawn();
         return drop;
      }
      return null;
   }

   public final void showScore(int points, int x, int y) {
      // Uses template 4 for scripts and stats, but replaces its sprite with a text sprite of the
      // number in font 1.
      GameObject label = new GameObject(gameScreen.cachedLevelSprites[4]);
      label.templates = gameScreen.cachedLevelSprites;
      label.sprite = Sprite.createText("" + points, (byte) 1);
      label.kind = 6;
      label.moveTo(x, y);
      // Keeps the label horizontally on screen and at least its own height from the top.
      this.placeOnScreen(label);
      label.spawn();
   }

   /**
    * Queues this object for removal; kept children go with it, and the others stay behind as free
    * movers because animIndex -1 re-enables their own movement in update.
    */
   public final void removeFromWorld() {
      for (int index = 0; index < this.children.length; ++index) {
         if (this.children[index].kept) {
            this.children[index].removeFromWorld();
         } else {
            this.children[index].animIndex = -1;
         }
      }

      gameScreen.addPendingSprite(this);
      this.removed = true;
   }

   /**
    * Forced placement, then the scripts restart from startTask for the children first and this
    * object last.
    */
   public final void moveTo(int x, int y) {
      this.setPosition(x, y, true);
      this.runTasks();
   }

   /**
    * Any exception from reading a script is caught here, so the object stays where the script
    * stopped.
    */
   private final void runTasks() {
      try {
         for (int index = 0; index < this.children.length; ++index) {
            this.children[index].runTasks();
         }

         this.taskIndex = this.startTask;
         this.stepTasks();
      } catch (Exception ignored) {
      }

   }

   /**
    * Starts scripts from taskIndex. One that finishes at once passes to its nextIndex successor;
    * one that needs time is added to activeTasks, and its successor starts as well only when
    * chainFlags is 1. Example: nextIndex [1,-1], chainFlags [1,0], both timed: both tasks become
    * active and taskIndex stays 1 until update sees them finish.
    */
   public final void stepTasks() throws Exception {
      if (this.taskIndex != -1) {
         while (true) {
            Command2 task = Command2.create(this, this.scripts[this.taskIndex]);
            task.readCommand();
            if (task.done == 1) {
               // finished immediately: move on to the next script
               this.taskIndex = this.nextIndex[this.taskIndex];
               if (this.taskIndex == -1) {
                  break;
               }
            } else {
               Command2[] tasks = new Command2[this.activeTasks.length + 1];
               System.arraycopy(this.activeTasks, 0, tasks, 0, this.activeTasks.length);
               tasks[this.activeTasks.length] = task;
               this.activeTasks = tasks;
               byte next = this.nextIndex[this.taskIndex];
               if (next != -1 && this.chainFlags[this.taskIndex] == 1) {
                  this.taskIndex = next;
                  continue;
               }
               break;
            }
         }
      }

   }

   /**
    * The hit flash draws once: layer 3 draws tile 5 of tile layer 0, and other layers draw the
    * current frame from tile layer 1, which falls back to layer 0 if the sprite has only one
    * layer.
    */
   public final void paint(Graphics g) {
      if (this.needsRedraw) {
         this.needsRedraw = false;
         if (this.layer == 3) {
            this.sprite.drawFrameAtOffset(g, 0, 5, this.screenX, this.screenY, 0);
         } else {
            this.sprite.drawFrameAt(g, 1, this.screenX, this.screenY, 0);
         }

      } else {
         this.sprite.drawFrame(g, this.screenX, this.screenY);
      }
   }

   /**
    * Drops all scripts, so update skips tasks; position, sprite and children stay as they are.
    */
   public final void reset() {
      this.activeTasks = new Command2[0];
      this.taskIndex = -1;
      this.startTask = -1;
      this.scripts = new byte[0][];
      this.nextIndex = new byte[0];
      this.chainFlags = new byte[0];
   }

   /**
    * Out-of-range indices are ignored; the child is removed from the world whatever its kept flag,
    * and later children shift down one index.
    */
   public final void removeChild(int index) {
      if (index >= 0 && index < this.children.length) {
         GameObject child = this.children[index];
         GameObject[] shrunk = new GameObject[this.children.length - 1];
         System.arraycopy(this.children, 0, shrunk, 0, index);
         System.arraycopy(this.children, index + 1, shrunk, index, shrunk.length - index);
         this.children = shrunk;
         child.removeFromWorld();
      }

   }

   /**
    * Removes this object's kept children first. animIndex, anchor and kept come from the template
    * itself, while scripts and stats come from its source if it has one. Script arrays are shared,
    * the sprite is a new Sprite sharing the template's tables, and children are deep-copied
    * through the copy constructor. Running tasks are left in place.
    */
   public final void copyFrom(GameObject template) {
      for (int index = 0; index < this.children.length; ++index) {
         if (this.children[index].kept) {
            this.children[index].removeFromWorld();
         }
      }

      this.animIndex = template.animIndex;
      this.anchor = template.anchor;
      this.kept = template.kept;
      if (template.source != null) {
         template = template.source;
      }

      this.scripts = template.scripts;
      this.nextIndex = template.nextIndex;
      this.chainFlags = template.chainFlags;
      this.startTask = template.startTask;
      this.team = template.team;
      this.boundaryFlags = template.boundaryFlags;
      this.attack = template.attack;
      this.hp = template.hp;
      this.kind = template.kind;
      this.layer = template.layer;
      this.subKind = template.subKind;
      this.spawnCount = template.spawnCount;
      this.sprite = new Sprite(template.sprite);
      this.children = new GameObject[template.children.length];

      for (int index = 0; index < template.children.length; ++index) {
         this.children[index] = new GameObject(template.children[index]);
      }

   }

   /**
    * Unlike copyFrom, reads scripts from the template itself without following source, and clears
    * running tasks; nothing runs until moveTo restarts them.
    */
   public void copyTasks(GameObject template) {
      this.activeTasks = new Command2[0];
      this.taskIndex = -1;
      this.scripts = template.scripts;
      this.nextIndex = template.nextIndex;
      this.chainFlags = template.chainFlags;
      this.startTask = template.startTask;
   }

   /**
    * Every descendant gets the same screen offset, which paint adds to each sprite's own position.
    */
   public final void setScreenPos(int x, int y) {
      this.screenX = x;
      this.screenY = y;

      for(int index = 0; index < this.children.length; ++index) {
         this.children[index].setScreenPos(x, y);
      }

   }

   // world coordinates are 10-bit fixed point, scaled from a 176x208 layout on other screens
   public final void setPosition(int x, int y, boolean force) {
      int pixelX;
      int pixelY;
      // Example on a small screen with screenWidth 128: x = 88 << 10 = 90112 gives 90112 * 128 /
      // 176 = 65536, then >> 10 = 64.
      if (GameScreen.smallScreen) {
         pixelX = x * this.gameScreen.screenWidth / 176 >> 10;
         pixelY = y * this.gameScreen.screenHeight / 208 >> 10;
      } else {
         pixelX = x >> 10;
         pixelY = y >> 10;
      }

      for(int index = 0; index < this.children.length; ++index) {
         byte[] offset = this.sprite.computeOffset(this.children[index].animIndex, this.children[index].sprite);
         // In unforced moves, anchored children follow this sprite's position as it stands, which
         // centerAt updates only at the end.
         if(this.children[index].anchor != 0 && !force) {
            this.children[index].moveAnchored(this.sprite.posX + offset[0], this.sprite.posY + offset[1], 20, force);
         } else {
            this.children[index].moveAnchored(pixelX - this.sprite.width / 2 + offset[0], pixelY - this.sprite.height / 2 + offset[1], 20, force);
         }
      }

      this.worldX = x;
      this.worldY = y;
      this.sprite.centerAt(pixelX, pixelY);
   }

   /**
    * The reverse of setPosition: takes a pixel centre and stores world coordinates. Example: x 64
    * with screenWidth 128 on a small screen gives 64 * 176 / 128 = 88, then << 10. The division
    * runs before the shift, so world values land on whole layout pixels.
    */
   public final void setWorldPos(int x, int y, boolean force) {
      for(int index = 0; index < this.children.length; ++index) {
         byte[] offset = this.sprite.computeOffset(this.children[index].animIndex, this.children[index].sprite);
         if(this.children[index].anchor != 0 && !force) {
            this.children[index].moveAnchored(this.sprite.posX + offset[0], this.sprite.posY + offset[1], 20, force);
         } else {
            this.children[index].moveAnchored(x - this.sprite.width / 2 + offset[0], y - this.sprite.height / 2 + offset[1], 20, force);
         }
      }

      if (GameScreen.smallScreen) {
         this.worldX = x * 176 / this.gameScreen.screenWidth << 10;
         this.worldY = y * 208 / this.gameScreen.screenHeight << 10;
      } else {
         this.worldX = x << 10;
         this.worldY = y << 10;
      }

      this.sprite.centerAt(x, y);
   }

   /**
    * Flags follow the Graphics anchor constants: LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, which mark
    * which edge of the sprite x and y refer to. With none set, x and y are the centre. Example:
    * RIGHT|BOTTOM with width 5 moves the centre 3 left, so posX becomes x - 3 - 2 = x - 5.
    */
   public final void moveAnchored(int x, int y, int anchorFlags, boolean force) {
      if((anchorFlags & 4) != 0) {
         x += this.sprite.width >> 1;
      } else if((anchorFlags & 8) != 0) {
         x -= (this.sprite.width >> 1) + this.sprite.width % 2;
      }

      if((anchorFlags & 16) != 0) {
         y += this.sprite.height >> 1;
      } else if((anchorFlags & 32) != 0) {
         y -= (this.sprite.height >> 1) + this.sprite.height % 2;
      }

      this.setWorldPos(x, y, force);
   }

   /**
    * Does nothing unless speed or angle changes. Children receive speed 0, so they turn without
    * gaining velocity of their own; anchored children keep the parent's previous angle.
    */
   public final void setAngle(int newSpeed, int newAngle) {
      if(newSpeed != this.speed || newAngle != this.angle) {
         for(int index = 0; index < this.children.length; ++index) {
            if(this.children[index].anchor == 0) {
               this.children[index].setAngle(0, newAngle);
            } else {
               this.children[index].setAngle(0, this.angle);
            }
         }

         this.angle = newAngle;
         this.speed = newSpeed;
         this.velY = -this.speed * Game.sin(this.angle) >> 10;
         this.velX = -this.speed * Game.cos(this.angle) >> 10;
         this.sprite.setDirection(newAngle);
      }

   }

   /**
    * Speed comes straight from the non-zero component on an axis, or from the square root of the
    * squared sum (computed in long and shifted down 10 bits) otherwise. The heading comes from
    * Game.angleBetween with x negated.
    */
   public final void setVelocity(int newVelX, int newVelY) {
      this.velX = newVelX;
      this.velY = newVelY;
      if(this.velX == 0) {
         this.speed = Math.abs(this.velY);
      } else if(this.velY == 0) {
         this.speed = Math.abs(this.velX);
      } else {
         this.speed = (int)Game.sqrt((long)newVelX * (long)newVelX + (long)newVelY * (long)newVelY >> 10);
      }

      int direction = Game.angleBetween(-newVelX, newVelY);

      for(int index = 0; index < this.children.length; ++index) {
         if(this.children[index].anchor == 0) {
            this.children[index].setAngle(0, direction);
         } else {
            this.children[index].setAngle(0, this.angle);
         }
      }

      this.angle = direction;
      this.sprite.setDirection(this.angle);
   }

   public void update() throws Exception {
      // Only free objects move and face edge removal; an object removed off screen returns before
      // animation and tasks.
      if (this.animIndex == -1) {
         this.setPosition(this.worldX + this.velX, this.worldY + this.velY, false);
         boolean offScreen = false;
         int x = this.sprite.posX;
         int y = this.sprite.posY;
         // An edge test needs its flag, layer 1 or motion toward that edge, and the sprite fully
         // past it. Example: top removal when posY + height <= 0 and velY <= 0.
         if ((this.boundaryFlags & 1) != 0 && (this.layer == 1 || this.velY <= 0) && y + this.sprite.height <= 0) {
            offScreen = true;
         }

         if ((this.boundaryFlags & 2) != 0 && (this.layer == 1 || this.velY >= 0) && y >= this.gameScreen.screenHeight) {
            offScreen = true;
         }

         if ((this.boundaryFlags & 4) != 0 && (this.layer == 1 || this.velX <= 0) && x + this.sprite.width <= 0) {
            offScreen = true;
         }

         if ((this.boundaryFlags & 8) != 0 && (this.layer == 1 || this.velX >= 0) && x >= this.gameScreen.screenWidth) {
            offScreen = true;
         }

         if (offScreen) {
            this.removeFromWorld();
            return;
         }
      }

      // lifeFrames counts each wrap back to frame 0. Example: 4 frames, delay 1, lifeFrames 1: the
      // fourth update wraps to 0, lifeFrames reaches 0, the last frame is held and dieOnExpire
      // removes the object.
      if (--this.frameTimer <= 0) {
         if (this.lifeFrames == -1 || this.lifeFrames > 0) {
            this.sprite.nextFrame();
         }

         this.frameTimer = this.frameDelay;
         if (this.lifeFrames > 0 && this.sprite.frameIndex == 0) {
            --this.lifeFrames;
            if (this.lifeFrames <= 0) {
               this.sprite.setFrame(this.sprite.frameCount() - 1);
               if (this.dieOnExpire) {
                  this.removeFromWorld();
               }
            }
         }
      }

      // When every active task is done, including when there are none, the chain moves to
      // nextIndex and stepTasks starts the successors.
      if (this.taskIndex != -1) {
         boolean allDone = true;
         int count = this.activeTasks.length;

         for(int index = 0; index < count; ++index) {
            Command2 task = this.activeTasks[index];
            if(task.done != 1) {
               task.update();
               if(task.done != 1) {
                  allDone = false;
               }
            }
         }

         if (allDone) {
            this.activeTasks = new Command2[0];
            this.taskIndex = this.nextIndex[this.taskIndex];
            this.stepTasks();
         }
      }

      // Reflects off screen edges using sprite pixels; each change of direction costs one bounce,
      // and a corner counts as one.
      if (this.bounces > 0) {
         int x = this.sprite.posX;
         int y = this.sprite.posY;
         int newVelX = this.velX;
         int newVelY = this.velY;
         if (x <= 0) {
            newVelX = Math.abs(this.velX);
         } else if (x + this.sprite.width > this.gameScreen.screenWidth) {
            newVelX = -Math.abs(this.velX);
         }

         if (y <= 0) {
            newVelY = Math.abs(this.velY);
         } else if (y + this.sprite.height > this.gameScreen.screenHeight) {
            newVelY = -Math.abs(this.velY);
         }

         if (newVelX != this.velX || newVelY != this.velY) {
            this.setVelocity(newVelX, newVelY);
            --this.bounces;
         }
      }

      // Visibility toggles every update, and the object is removed when the count reaches 0.
      if (this.blinkTimer > 0) {
         this.sprite.setVisible(!this.sprite.isVisible());
         --this.blinkTimer;
         if (this.blinkTimer <= 0) {
            this.removeFromWorld();
         }
      }

   }
}
