/*
 * Runs a side-scrolling platform game in a 1280x720 Processing window, built from the sketch class
 * and its nested inner classes. Processing calls draw once per frame, and draw forwards to
 * whichever of the four scene objects is set; each switch method builds one scene and clears the
 * other three. Scenes share the outer fields player, background, ground, the buttons, the hud, the
 * score values and the sounds, so a later scene draws objects made by an earlier one. Game objects
 * move by velocity times a per-frame delta in seconds, and AABB boxes resolve overlaps by pushing
 * out along the shallower axis. Keyboard and mouse callbacks only record state, which the scenes
 * poll during update.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.sound.SoundFile;

/**
 * Processing sketch whose inner classes reach the sketch's drawing calls, width, height and shared
 * fields directly, which is why none of them take an applet reference.
 */
public class TheRun extends PApplet {

  // SCENES --------------------------------
  ScenePlay scenePlay;
  SceneTitle sceneTitle;
  SceneInstructions sceneInstruction;
  SceneGameOver sceneGameOver;

  // GAMEOBJECTS -----------------------------
  Player player;
  Background background;
  Background ground;
  Button startButton;
  Button playButton;
  Button restartButton;
  Button quitButton;
  Hud hud;

  // GAME VALUES ----------------------------
  public float GRAVITY = 1281;
  /**
   * Held state of the left button, not a click event, so a hovered button acts on every frame the
   * button stays down.
   */
  public boolean mouseLeftPressed;
	/**
	 * Millisecond timestamp of the previous calcDeltaTime call, shared by every scene.
	 */
	float prevTime = 0;

  // FONTS -----------------------------
  PFont titleTextSize;
  PFont subTitleSize;
  PFont instructionTextSize;

  // SOUND EFFECTS -----------------------------
  SoundFile BGM;
  SoundFile buttonPress;
  SoundFile jump;
  SoundFile coinGet;
  SoundFile powerUpGet;
  SoundFile enemyRocket;
  SoundFile rollingEnemySpawn;
  SoundFile imunityMusic;
  SoundFile getHit;
  SoundFile spikeSpawn;
  SoundFile exLife;

  // SCORE -----------------------------------
  int score;
  int lastScore;

  /**
   * Runs before setup, where Processing expects the window size to be set.
   */
  public void settings() {
    size(1280, 720);
  }

  /**
   * Loads bitmap fonts and all sound effects once, so scenes can play the shared SoundFile objects
   * without reloading them.
   */
  public void setup() {
    titleTextSize = loadFont("Game-Bubble-100.vlw");
    subTitleSize = loadFont("Game-Bubble-40.vlw");
    instructionTextSize = loadFont("Game-Bubble-20.vlw");

    BGM = new SoundFile(this, "Sounds/BGM.mp3");
    buttonPress = new SoundFile(this, "Sounds/GameStart.mp3");
    jump = new SoundFile(this, "Sounds/Jump.mp3");
    coinGet = new SoundFile(this, "Sounds/CoinPickup.mp3");
    powerUpGet = new SoundFile(this, "Sounds/PowerUp.mp3");
    enemyRocket = new SoundFile(this, "Sounds/RocketLaunch.mp3");
    rollingEnemySpawn = new SoundFile(this, "Sounds/EnemyLand.mp3");
    imunityMusic = new SoundFile(this, "Sounds/ImunityMusic.mp3");
    getHit = new SoundFile(this, "Sounds/GetHit.mp3");
    spikeSpawn = new SoundFile(this, "Sounds/SpikeSpawn.mp3");
    exLife = new SoundFile(this, "Sounds/EXLife.mp3");

    // Started with play rather than loop; ScenePlay.update later calls BGM.loop whenever the music
    // has stopped and no invincibility is active.
    BGM.play();

    // The title scene's constructor creates the player, background and ground that the
    // instructions scene later draws, so it has to run first.
    switchToTitle();
  }

  /**
   * At most one scene field is non-null, so the else-if chain runs one update and one draw per
   * frame.
   */
  public void draw() {
    
    if (sceneTitle != null) {
      sceneTitle.update();

      // update may call a switch method that sets this field to null, so it is checked again
      // before draw; the new scene starts drawing on the next frame.
      if (sceneTitle != null) {
        sceneTitle.draw();
      }
    } else if (scenePlay != null) {
      scenePlay.update();

      if (scenePlay != null) {
        scenePlay.draw();
      }
    } else if (sceneInstruction != null) {
      sceneInstruction.update();

      if (sceneInstruction != null) {
        sceneInstruction.draw();
      }
    } else if (sceneGameOver != null) {
      sceneGameOver.update();

      if (sceneGameOver != null) {
        sceneGameOver.draw();
      }
    }
  }

  /**
   * keyCode for letter keys is the uppercase character code, which matches the Keyboard constants
   * such as 'A'.
   */
  public void keyPressed() {
    Keyboard.handleKeyDown(keyCode);
  }

  public void keyReleased() {
    Keyboard.handleKeyUp(keyCode);
  }

  /**
   * Only the left button is tracked; other buttons leave the flag untouched.
   */
  public void mousePressed() {
    if (mouseButton == LEFT) {
      mouseLeftPressed = true;
    }
  }

  public void mouseReleased() {
    if (mouseButton == LEFT) {
      mouseLeftPressed = false;
    }
  }

  /**
   * Returns seconds since the previous call and moves prevTime forward, so it must be called once
   * per frame; each scene's update does this first.
   */
  public float calcDeltaTime() {
    float currTime = millis();
    // Example: millis() at 1000 and then 1016 gives (1016 - 1000) / 1000 = 0.016 s. The first call
    // after a scene switch also counts the frame in which the switch happened.
    float dt = (currTime - prevTime) / 1000.0f;
    prevTime = currTime;
    return dt;
  }

  /**
   * Building a scene also rebuilds shared objects in its constructor (player, background, ground,
   * buttons), so each switch starts that scene fresh.
   */
  public void switchToTitle() {
    sceneTitle = new SceneTitle();
    scenePlay = null;
    sceneGameOver = null;
    sceneInstruction = null;
  }

  public void switchToPlay() {
    sceneTitle = null;
    scenePlay = new ScenePlay();
    sceneGameOver = null;
    sceneInstruction = null;
  }

  public void switchToInstructions() {
    sceneTitle = null;
    scenePlay = null;
    sceneGameOver = null;
    sceneInstruction = new SceneInstructions();
  }

  public void switchToGameOver() {
    sceneTitle = null;
    scenePlay = null;
    sceneGameOver = new SceneGameOver();
    sceneInstruction = null;
  }

  /**
   * Base for moving things: a centre point (x, y), a velocity in pixels per second, and flags that
   * scenes read to cull objects and that subclasses use for landing.
   */
  public class GameObject {

    public float x;
    public float y;
    protected PVector velocity = new PVector();
    public boolean isDead = false;
    public boolean isGrounded;

    /**
     * Plain Euler step; subclasses set velocity first and call this last so the new speed is used
     * in the same frame.
     */
    public void update(float dt) {

      x += velocity.x * dt;
      y += velocity.y * dt;
    }
  }

  /**
   * Axis-aligned box around the centre point. The cached edges are valid only after calcEdges,
   * which setSize, update and applyFix run.
   */
  public class AABB extends GameObject {

    protected float edgeL = 0;
    protected float edgeR = 0;
    protected float edgeT = 0;
    protected float edgeB = 0;
    protected float halfW = 0;
    protected float halfH = 0;

    public AABB() {
      super();
    }

    public void update(float dt) {
      super.update(dt);
      calcEdges();
    }

    /**
     * Boxes that never call update keep the edges from their last setSize or applyFix.
     */
    public void calcEdges() {
      edgeL = x - halfW;
      edgeR = x + halfW;
      edgeT = y - halfH;
      edgeB = y + halfH;
    }

    public void setSize(float w, float h) {
      halfW = w / 2;
      halfH = h / 2;
      calcEdges();
    }

    /**
     * Edges that only touch still count as overlapping, because the tests use strict comparisons.
     */
    public boolean checkOverlap(AABB other) {
      if (edgeR < other.edgeL) return false;
      if (edgeL > other.edgeR) return false;
      if (edgeB < other.edgeT) return false;
      if (edgeT > other.edgeB) return false;
      return true;
    }

    /**
     * Returns the smallest shift that moves this box out of other along a single axis. For each
     * axis it takes whichever side needs the shorter move. Example: this box L0 R32 T0 B32 against
     * other L20 R120 T24 B74 gives moveL -12, moveR 120, moveU -8, moveD 74, so x = -12 and y =
     * -8; since 8 <= 12 the result is (0, -8), a push upward.
     */
    public PVector findOverlapFix(AABB other) {
      float moveL = other.edgeL - edgeR;
      float moveR = other.edgeR - edgeL;
      float moveU = other.edgeT - edgeB;
      float moveD = other.edgeB - edgeT;

      float absMoveL = abs(moveL);
      float absMoveR = abs(moveR);
      float absMoveU = abs(moveU);
      float absMoveD = abs(moveD);

      PVector result = new PVector();

      result.x = (absMoveL < absMoveR) ? moveL: moveR;
      result.y = (absMoveU < absMoveD) ? moveU: moveD;

      // On a tie the vertical fix wins, so a box resting exactly on a corner is set on top rather
      // than pushed sideways.
      if (abs(result.y) <= abs(result.x)) result.x = 0;
      else result.y = 0;

      return result;
    }

    /**
     * Cancels speed only on the axis that was corrected, so sliding along a surface keeps the
     * other component.
     */
    public void applyFix(PVector fix) {
      x += fix.x;
      y += fix.y;
      if (fix.x != 0) velocity.x = 0;
      if (fix.y != 0) {
        velocity.y = 0;
      }
      calcEdges();
    }
  }

  /**
   * Player-controlled box, 32x32, with lives, jumping, two timed power-ups and an 8-frame run
   * animation. It adds dust particles to whichever scene is active.
   */
  public class Player extends AABB {

    public PImage[] imgs = new PImage[8];
    /**
     * Initial upward speed in px/s; with GRAVITY 1281 the jump peaks about 650^2 / (2 * 1281) ≈
     * 165 px above the take-off point.
     */
    public static final int JUMP = -650;
    public int playerLives;
    public boolean playerForward;
    public int jumpCount;
    /**
     * Set from frameCount % 100 each update, giving 0..99; draw adds 128, so the hit tint pulses
     * between alpha 128 and 227.
     */
    public float alpha;

    public boolean powerUpImmune;
    public float radius;

    public boolean powerUpHighJump;
    /**
     * Added to JUMP while high jump is active: -650 + -300 = -950 px/s, which peaks about 352 px
     * up.
     */
    public int jumpAdd = -300;
    public float jumpAddTimer;

    /**
     * Frame counter and sprite index; the sprite steps once every 3 updates and wraps within 0..7.
     */
    public int counter = 0;
    public int index = 0;

    public Player() {
      super();
      x = 100;
      setSize(32,32);
      y = (height - (100 + (halfH*2)));
      playerLives = 3;
      isGrounded = false;

      powerUpImmune = false;

      for (int i = 0; i < imgs.length; i++) {
        imgs[i] = loadImage("Player/Player00" + (i+1) + ".png");
        // Every sprite is scaled to the 32x32 box, and draw centres it using imgs[0]'s size.
        imgs[i].resize(parseInt(halfW*2), parseInt(halfH*2));
      }
    }

    /**
     * Per frame: gravity, input, animation and particles, power-up timers, the death check, then
     * movement and clamping to the screen. Collisions with platforms are applied by ScenePlay
     * before this runs.
     */
    public void update(float dt) {
      alpha = frameCount%100;

      // Gravity is applied before the jump check, so a jump overwrites the accumulated fall speed
      // with a fixed launch speed.
      velocity.y += GRAVITY * dt;

      // onDown is true only on the frame the key goes down, judged against the snapshot that
      // Keyboard.update takes at the end of ScenePlay.update. Jumping needs isGrounded, which the
      // ground clamp or an upward or sideways platform fix sets.
      if (isGrounded && Keyboard.onDown(Keyboard.SPACE) ) {
        jump.play();
        if (powerUpHighJump) {
          velocity.y = JUMP + jumpAdd;
        } else {
          velocity.y = JUMP;
        }
        isGrounded = false;
      }
      // Left has priority when both keys are held. Moving left is faster past x = 250, where the
      // world scrolls left as well.
      if (Keyboard.isDown(Keyboard.LEFT)) {
        if (x > 250) {
          velocity.x = -450;
        } else {
          velocity.x = -250;
        }

        // Dust is added to both scene lists if both are set; only one is set after any switch. The
        // animation runs backwards while moving left.
        Particle p = new Particle(x + halfW, y + halfH - 10 , 144, 191, 255);
        if (scenePlay != null) scenePlay.particles.add(p);
        if (sceneTitle != null) sceneTitle.particles.add(p);
        counter++;
        if (counter >= 3) {
            index--;
            if(index < 0) {
              index = 7;
            }
            counter = 0;
          }
      } else if (Keyboard.isDown(Keyboard.RIGHT)) {
        velocity.x = 250;

        Particle p = new Particle(x - halfW, y + halfH - 10 , 144, 191, 255);
        if (scenePlay != null) scenePlay.particles.add(p);
        if (sceneTitle != null) sceneTitle.particles.add(p);
        counter++;
          if (counter >= 3) {
            index++;
            if(index >= 8) {
              index = 0;
            }
            counter = 0;
          }
      } else {
        velocity.x = 0;
      } 

      // Standing still past x = 250 on the ground still plays the forward run animation and leaves
      // dust, because the world scrolls under the player there.
      if (!Keyboard.isDown(Keyboard.LEFT) && !Keyboard.isDown(Keyboard.RIGHT) && x >= 250 && isGrounded) {
        Particle p = new Particle(x + halfW, y + halfH - 10 , 144, 191, 255);
        if (scenePlay != null) scenePlay.particles.add(p);
        if (sceneTitle != null) sceneTitle.particles.add(p);
        counter++;
          if (counter >= 3) {
            index++;
            if(index >= 8) {
              index = 0;
            }
            counter = 0;
          }
      } 

      // jumpAddTimer counts down only while high jump is active. When it reaches 0, the flag is
      // cleared and the timer is set back to 5 s; ScenePlay also sets it to 5 when the power-up is
      // taken.
      if (powerUpHighJump) {
        jumpAddTimer -= dt;
      }

      if (jumpAddTimer <= 0) {
        powerUpHighJump = false;
        jumpAddTimer = 5.0f;
      }

      // While immune the regular music is paused and the immunity track loops; ScenePlay.update
      // reverses this when iFrames runs out.
      if (powerUpImmune) {

        if (BGM.isPlaying()) BGM.pause();

        if (!imunityMusic.isPlaying()) imunityMusic.loop();

        // The shield circle grows 100 px/s and jumps back to halfW 16 once it reaches 2 * 16 + 10
        // = 42, giving about a 0.26 s pulse.
        radius += 100 * dt;

        if (radius >= (halfW * 2) + 10) {
          radius = halfW;
        }
      }

      if (playerLives <= 0) {
        isDead = true;
      }

      // switchToGameOver clears scenePlay mid-update; draw's second null check keeps the old scene
      // from drawing afterwards.
      if (isDead) {
        switchToGameOver();
      }

      // Moves the box and recomputes edges before the clamps, so the edges reflect the position
      // before clamping.
      super.update(dt);


      // Keeps the centre within 50 px of each side of the window.
      if (x >= width - 50) {
        x = width - 50;
      }
      if (x <= 50) {
        x = 50;
      }

      // The ground line is 100 px above the bottom; landing there stops the fall and allows a
      // jump.
      if (y >= height - (100 + halfH)) {
        y = height - (100 + halfH);
				velocity.y = 0;
				isGrounded = true;
      }
      // Ceiling at 10 px plus half the height; upward speed is cleared so the player starts
      // falling at once.
      if (y <= 10 + halfH) {
        y = 10 + halfH;
        velocity.y = 0;
      }
    }

    /**
     * Draws only inside the play or title scene. During play, iFrames > 0 means either recent
     * damage (red tint pulsing with alpha) or the invincibility power-up (green shield behind the
     * sprite).
     */
    public void draw() {
      if (scenePlay != null) {
        if (scenePlay.iFrames > 0) {
          if (!powerUpImmune) {
            tint(255, 0, 0, alpha + 128);
            image(imgs[index], x - (imgs[0].width / 2) , y - (imgs[0].height / 2));
            noTint();
          } else if (powerUpImmune) {
            fill(color(23, 255, 141), 200);
            ellipse(x, y, radius*2, radius*2);
            fill(0, 0, 200);
            image(imgs[index], x - (imgs[0].width / 2) , y - (imgs[0].height / 2));
          }
        } else {
          image(imgs[index], x - (imgs[0].width / 2) , y - (imgs[0].height / 2));
        }
      }
      if (sceneTitle != null) {
        image(imgs[index], x - (imgs[0].width / 2) , y - (imgs[0].height / 2));
      }
    }

    /**
     * Unlike AABB.applyFix, any sideways push also sets isGrounded, so the player can jump again
     * after touching a platform's side. A downward push, which means hitting a platform from
     * below, stops upward motion without grounding.
     */
    public void applyFix(PVector fix) {
      x += fix.x;
      y += fix.y;
      if (fix.x != 0) {
        velocity.x = 0;
        isGrounded = true;
      }
      if (fix.y != 0) {
        velocity.y = 0;
        if (fix.y < 0) isGrounded = true;
      }
      calcEdges();
    }
  }

  /**
   * Solid box the player stands on. It moves left at 200 px/s only while the world scrolls, and is
   * flagged dead once fully past the left edge.
   */
  public class Platform extends AABB {

    private static final int SPEED = -200;
    PImage img;

    public Platform(float X, float Y, float W, float H) {
      super();
      img = loadImage("BackgroundAssets/platform.png");
      x = X;
      y = Y;
      setSize(W, H);
      W /= 100;
      H /= 100;
      velocity.x = SPEED;
    }

    /**
     * The shared platform texture is rescaled to this box every update before drawing.
     */
    public void update(float dt) {
      img.resize(parseInt(halfW*2), parseInt(halfH*2));
      // Dead-check uses the position before this frame's move; ScenePlay removes flagged
      // platforms.
      if (x < -halfW) isDead = true;
      // x = 250 is the scroll threshold used across the game: world objects move only while the
      // player is at or past it.
      if (player.x >= 250) {
        super.update(dt);
      }
    }

    public void draw() {
      image(img, x - halfW, y - halfH);
    }

    public void applyFix(PVector fix) {
      x += fix.x;
      y += fix.y;
      calcEdges();
    }
  }

  /**
   * Clickable rectangle with a centred label. It extends GameObject rather than AABB, so it keeps
   * its own edge fields and hit test, which works against the mouse position.
   */
  public class Button extends GameObject {

    public String buttonText;
    int r;
    int g;
    int b;
    int rHold;
    int gHold;
    int bHold;
    int rOverlap;
    int gOverlap;
    int bOverlap;
    int rText;
    int gText;
    int bText;
    boolean changeColor;

    /**
     * These fields shadow any of the same name in a superclass, so the edges used here are always
     * Button's own.
     */
    protected float edgeL = 0.0f;
    protected float edgeR = 0.0f;
    protected float edgeT = 0.0f;
    protected float edgeB = 0.0f;
    protected float halfW = 0.0f;
    protected float halfH = 0.0f;

    /**
     * R, G, B is the idle fill. The hover and text colours default to 0 until their setters run,
     * which the scenes do each update.
     */
    Button(int X, int Y, int W, int H, int R, int G, int B) {
      super();
      // setSize runs before x and y are assigned, so the edges it computes are around (0, 0); the
      // calcEdges call at the end of the constructor fixes them.
      setSize(W, H);
      x = X;
      y = Y;
      rHold = R;
      gHold = G;
      bHold = B;
      calcEdges();
    }

    /**
     * Picks the hover or idle fill from the current mouse position each frame. The button has no
     * velocity, so super.update does not move it.
     */
    public void update(float dt) {
      if (checkMouseOverlap()) {
        changeColor = true;
      }else {
        changeColor = false;
      }
      //change color on overlap
      if (changeColor) {
        r = rOverlap;
        g = gOverlap;
        b = bOverlap;
      }else {
        r = rHold;
        g = gHold;
        b = bHold;
      }
      super.update(dt);
    }

    /**
     * The label is drawn at the centre point, so it lines up only under the CENTER text alignment
     * that the scenes set before drawing buttons.
     */
    public void draw() {
      stroke(0);
      strokeWeight(2);
      fill(r, g, b);
      rect(x-halfW, y-halfH, halfW*2, halfH*2);
      fill(rText, gText, bText);
      textFont(subTitleSize);
      text(buttonText, x, y);
    }

    /**
     * Inclusive on all four edges, so a pointer exactly on the border counts as inside.
     */
    public boolean checkMouseOverlap() {
      if(mouseX > edgeR) return false;
      if(mouseX < edgeL) return false;
      if(mouseY > edgeB) return false;
      if(mouseY < edgeT) return false;
      return true;
    }

    public void setTextColor(int RText, int GText, int BText) {
      rText = RText;
      gText = GText;
      bText = BText;
    }

    public void setButtonOverlapColor(int ROverlap, int GOverlap, int BOverlap) {
      rOverlap = ROverlap;
      gOverlap = GOverlap;
      bOverlap = BOverlap;
    }

    public void calcEdges() {
      edgeL = x - halfW;
      edgeR = x + halfW;
      edgeT = y - halfH;
      edgeB = y + halfH;
    }

    public void setSize(float w, float h) {
      halfW = w / 2;
      halfH = h / 2;
      calcEdges();
    }
  }

  /**
   * Rocket that waits 2 s off the right edge at a random height, showing a warning mark, then
   * flies left at 800 px/s for a random 0.75 to 1.5 s before bursting into particles.
   */
  class EnemyRocket extends AABB {

    float rocketCoolDown;
    float lifeTime;
    PImage[] imgs = new PImage[9];
    int counter = 0;
    int index = 0;

    EnemyRocket() {
      super();
      for (int i = 0; i < imgs.length; i++) {
        imgs[i] = loadImage("Enemies/Rocket/Rocket00" + (i+1) + ".png");
      }
      rocketCoolDown = 2.0f;
      // 50 px beyond the right edge; setSize runs after x and y are set, so the box stays off
      // screen and cannot hit the player during the warning.
      x = width + 50;
      y = random(50, height - 125);
      velocity.x = 0;
      velocity.y = 0;
      lifeTime = random(0.75f, 1.5f);
      setSize(50, 50);
    }

    /**
     * Flight, the smoke trail and the lifetime countdown start only after the cooldown ends.
     * Flight covers 800 * 0.75 = 600 to 800 * 1.5 = 1200 px before the burst.
     */
    public void update(float dt) {
      rocketCoolDown -= dt;
      if (rocketCoolDown <= 0) {

        // The launch sound is started only if not already playing, so rockets in flight together
        // share one playback.
        if (!enemyRocket.isPlaying()) enemyRocket.play();

        velocity.x = -800;

        lifeTime -= dt;

        super.update(dt);

        Particle p = new Particle(x, y, 10, 10, 10);
        scenePlay.particles.add(p);
      }

      // Bursts into 100 to 149 orange particles with random speeds of ±150 px/s and flags the
      // rocket dead. ScenePlay sets lifeTime to 0 on contact with the player, so a hit triggers
      // this on the next update.
      if (lifeTime <= 0) {
        int numbParticles = (int)random(100, 150);
        for (int i = 0; i < numbParticles; i++) {
          Particle p = new Particle(x, y, 250, 113, 0);
          p.velocity.x = random(-150, 150);
          p.velocity.y = random(-150, 150);
          scenePlay.particles.add(p);
        }
        isDead = true;
      }

      // Removal also happens if the rocket leaves the screen before its lifetime ends.
      if (x < -halfW) isDead = true;

      // The 9-frame animation steps every 2 updates, during the warning as well.
      counter++;
      if (counter >= 2) {
        index++;
        if (index >= 9) {
          index = 0;
        }
        counter = 0;
      }
    }

    /**
     * While the cooldown is still non-negative, only a red "!" at the right edge, at the rocket's
     * height, is drawn.
     */
    public void draw() {
      if (rocketCoolDown >= 0) {
        textSize(40);
        textAlign(CENTER, CENTER);
        fill(255, 0, 0);
        text("!", width - 25, y);
      } else {
        image(imgs[index], x - (imgs[0].width / 2) , y - (imgs[0].height / 2));
      }
    }
  }

  /**
   * Short-lived spinning square used for dust, rocket smoke and explosions. It drifts up and to
   * the left by default, and callers may overwrite velocity after construction.
   */
  class Particle {

    float x;
    float y;
    float size;
    float rotation;
    float rSpeed;
    PVector velocity = new PVector();
    float angle;
    float alpha;
    float lifeTime;
    boolean isDead = false;
    int r;
    int g;
    int b;

    Particle(float x, float y, int r, int g, int b) {
      this.x = x;
      this.y = y;
      this.r = r;
      this.g = g;
      this.b = b;
      // Default motion is left and up (x -300..-100, y -200..-50 px/s); the leftward drift matches
      // the scrolling world.
      size = random(4, 8);
      rotation = random(0, radians(360));
      rSpeed = random(-400, -100);
      velocity.y = random(-200, -50);
      velocity.x = random(-300, -100);
      alpha = random(128, 255);
      lifeTime = random(2.0f, 4.0f);
    }

    /**
     * Dies on whichever comes first: lifetime, fade-out or shrink. With alpha starting at 128..255
     * and dropping 128 per second, the fade ends it after roughly 1 to 2 seconds.
     */
    public void update(float dt) {
      x += velocity.x * dt;
      y += velocity.y * dt;
      rotation += rSpeed * dt;
      size -= dt;
      alpha -= 128 * dt;
      lifeTime -= dt;

      if (lifeTime <= 0) {
        isDead = true;
      }
      if (alpha <= 0) {
        isDead = true;
      }
      if (size <= 0) {
        isDead = true;
      }
    }

    /**
     * rotation is converted with radians() at draw time, so rSpeed counts degrees per second; the
     * matrix push and pop keep the transform from reaching other drawing.
     */
    public void draw() {
      noStroke();
      fill(r, g, b, alpha);
      pushMatrix();
        translate(x, y);
        rotate(radians(rotation));
        rect(-size / 2, -size / 2, size, size);
      popMatrix();
    }
  }

  /**
   * Collectible coin that falls from above the screen at a random x, settles on a platform or the
   * ground, then scrolls with the ground. ScenePlay counts it toward an extra life on contact.
   */
  public class Coin extends AABB {

    public static final int YSPEED = 100;
    public int xSpeed = -45;
    public float groundTimerCheck = 1;

    public PImage[] coins = new PImage[19];
    public int counter = 0;
    public int index = 0;

    /**
     * All 19 animation frames are loaded for each coin.
     */
    public Coin() {
      super();
      for (int i =0; i < coins.length; i++) {
        coins[i] = loadImage("Coins/coin00" + (i+1) + ".png");
      }
      x = 0;
      setSize(25, 25);

      // setSize runs first so halfW is known: x falls in 25..1255 and the coin starts 50 px above
      // the top.
      x = random((0 + (halfW * 2)), (width - (halfW * 2)));
      y = -50;
      isGrounded = false;
    }

    /**
     * Falls at a constant 100 px/s instead of accelerating. Once grounded it stays still unless
     * the world scrolls.
     */
    public void update(float dt) {

      if (x < -halfW) isDead = true;

      if (!isGrounded) velocity.y = YSPEED;

      if (isGrounded == true) velocity.y = 0;
      else velocity.y = YSPEED;


      if (y >= height - 100 - halfH) {
        y = height - 100 - halfH;
        isGrounded = true;
      }

      // Grounded coins take the ground layer's speed (-200 px/s) while the world scrolls; falling
      // coins drop straight down.
      if (isGrounded && player.x >= 250) velocity.x = ground.speedX;
      else velocity.x = 0;

      // The 19-frame spin steps every 4 updates.
      counter++;
      if (counter >= 4) {
        index++;
        if (index >= 19) {
          index = 0;
        }
        counter = 0;
      }

      super.update(dt);
    }

    public void draw() {
      image(coins[index], x - (coins[0].width / 2) , y - (coins[0].height / 2));
    }

    /**
     * Both if-else pairs give the same result: pushed up means resting on a platform (grounded),
     * pushed down means it touched a platform's underside (not grounded). Sideways fixes move the
     * coin without touching its state.
     */
    public void applyFix(PVector fix) {
      x += fix.x;
      y += fix.y;
      if (fix.y != 0) {
        velocity.y = 0;
        if (fix.y < 0) isGrounded = true;
        else isGrounded = false;

        if (fix.y > 0) isGrounded = false;
        else isGrounded = true;
      }
      calcEdges();
    }
  }

  /**
   * Enemy that drops at 150 px/s from above a random x, then rolls right and reverses on reaching
   * the right edge or hitting a platform's side. ScenePlay removes it and costs the player a life
   * on contact.
   */
  public class RollingEnemy extends AABB {

    public static final int YSPEED = 150;
    public static final int XSPEEDR = 150;
    public int xSpeedL = -450;
    public boolean collideMoveSwitch;
    public boolean collideMoveSwitchArmed;
    public float collideMoveSwitchArmedTimer;
    public float W;
    public float H;
    public PImage img;

    /**
     * The image is scaled to the box, which ScenePlay sizes randomly between 25 and 50 px per
     * side.
     */
    public RollingEnemy(float W, float H) {
      super();
      img = loadImage("Enemies/RollingEnemy.png");
      setSize(W, H);
      img.resize(parseInt(halfW*2), parseInt(halfH*2));
      x = random((0 + halfW), (width - halfW));
      // Starts one full height above the top edge, so it enters the screen from above.
      y = 0 - H;
      isGrounded = false;
      collideMoveSwitchArmed = true;
    }

    /**
     * Direction is chosen by collideMoveSwitch: false rolls right at XSPEEDR, true rolls left at
     * xSpeedL. Vertical speed is set only while airborne.
     */
    public void update(float dt) {

      if (x < 0 - halfW) isDead = true;

      if (isGrounded) {
        if (!collideMoveSwitch) {
          velocity.x = XSPEEDR;
          // Zeroing xSpeedL while rolling right has no effect on speed, because ScenePlay writes
          // -150 back after every update.
          xSpeedL = 0;
        }
        if (collideMoveSwitch) velocity.x = xSpeedL;
      } else {
        velocity.y = YSPEED;
      }

      // Ground landing mirrors Coin: the box clamps to 100 px above the bottom and becomes
      // grounded.
      if (y >= height - (100 + halfH)) {
        y = height - (100 + halfH);
        isGrounded = true;
      }

      // Reaching the right edge of the window always turns the enemy left, whatever the arm state.
      if (x >= width - halfW) collideMoveSwitch = true;

      // After a platform-side bounce the switch is disarmed, and this timer re-arms it after 2 s
      // so the enemy does not flip back and forth while still touching the same platform.
      if (!collideMoveSwitchArmed) {
        collideMoveSwitchArmedTimer += dt;
          if (collideMoveSwitchArmedTimer >= 2.0f) {
          collideMoveSwitchArmed = true;
          collideMoveSwitchArmedTimer = 0;
        }
      }

      super.update(dt);
    }

    public void draw() {
      image(img, x - img.width / 2, y - img.height / 2);
    }

    /**
     * Position is corrected but velocity is left alone, since update sets the speed from the
     * direction flag every frame.
     */
    public void applyFix(PVector fix) {
      x += fix.x;
      y += fix.y;

      if (fix.x != 0) {
        // Rolling right into a platform side turns the enemy left and disarms; the second test
        // then fails because armed is now false, so it does not flip back in the same call.
        if (!collideMoveSwitch && collideMoveSwitchArmed) {
          collideMoveSwitch = true;
          collideMoveSwitchArmed = false;
        }
        // Rolling left into a side while armed turns it right again.
        if (collideMoveSwitch && collideMoveSwitchArmed) {
          collideMoveSwitch = false;
        }
      }
      // As with Coin, an upward push means landing on a platform and a downward push means hitting
      // one from below.
      if (fix.y != 0) {
        if (fix.y < 0) isGrounded = true;
        if (fix.y > 0) isGrounded = false;
      }
      calcEdges();
    }
  }

  /**
   * Trap that waits below the screen, rises to show 50 px above its height from the bottom, then
   * sinks back, repeating while it scrolls left. ScenePlay removes it and costs a life on contact.
   */
  public class SpikeTrap extends AABB {

    static final int SPEED = -200;
    public float moveDelay;
    public boolean move;
    public boolean returnReset;
    public float returnDelay;
    public PImage img;
    public boolean canDamage;

    /**
     * X, Y, W, H set the box, but y is overwritten below the screen before the first frame.
     */
    SpikeTrap(float X, float Y, float W, float H) {
      super();
      img = loadImage("Enemies/Spikes.png");
      x = X;
      y = Y;
      setSize(W, H);
      W /= 100;
      H /= 100;
      img.resize(parseInt(halfW*2), parseInt(halfH*2));
      velocity.x = SPEED;
      moveDelay = 1.0f;
      // Hidden start: y = height + 2 * halfH, e.g. 720 + 70 = 790 for the 70 px traps ScenePlay
      // makes.
      y = height + halfH * 2;
    }

    /**
     * Rise and sink velocities are only set here; super.update, which applies all motion and
     * recomputes edges, runs only while player.x >= width / 2 - 200 = 440. Below that the trap
     * freezes in place.
     */
    public void update(float dt) {
      if (x < -halfW) isDead = true;

      if (player.x >= width/2 - 200) {
        super.update(dt);
      }

      // move is true once the delay has run out; during the return phase the delay is held at 0.5
      // s.
      moveDelay -= dt;

      if (moveDelay <= 0) move = true;
      else move = false;

      // For a 70 px trap the rise target is 720 - (70 + 50) = 600. Reaching it clamps y there and
      // starts the return phase.
      if (move) {
        if (y >= height - ((halfH * 2) + 50)) {
          velocity.y = SPEED;
        }
        if (y <= height - ((halfH * 2) + 50)) {
          y = height - ((halfH * 2) + 50);
          returnReset = true;
        }
      }

      // canDamage holds for any centre at or below y = 100.
      if (y >= 100) canDamage = true;
      else canDamage = false;

      // Sinks at 200 px/s until y >= 720 + 70 = 790, then parks at 800 and leaves the return
      // phase. moveDelay was held at 0.5 s throughout, so the next rise starts half a second
      // later.
      if (returnReset) {
        moveDelay = 0.5f;
        if (y <= height - (halfH * 2)) {
          velocity.y = 200;
        }
        if (y >= height + (halfH * 2)) {
          y = height + ((halfH * 2) + 10);
          velocity.y = 0;
          returnReset = false;
        }
      }
    }

    public void draw() {
      image(img, x - img.width / 2, y - img.height / 2);
    }
  }

  /**
   * Falling pickup of one of three kinds, chosen at spawn and shown with its own 5-frame
   * animation. ScenePlay applies the effect on contact with the player.
   */
  public class PowerUp extends AABB {

    int powerUpType;
    PImage[] invincibility = new PImage[5];
    PImage[] highJump = new PImage[5];
    PImage[] bigCoin = new PImage[5];
    int counter = 0;
    int index = 0;

    public static final float YSPEED = 150;
    float xSpeed;

    public PowerUp() {
      super();
      setSize(50, 50);
      x = random(50, (width - 50));
      y = -75;

      for (int i = 0; i < invincibility.length; i++) {
        invincibility[i] = loadImage("PowerUps/Invince/PowerUpI00" + (i + 1) + ".png");
        invincibility[i].resize(parseInt(halfW*2), parseInt(halfH*2));
      }
      for (int i = 0; i < highJump.length; i++) {
        highJump[i] = loadImage("PowerUps/HighJump/PowerUpJ00" + (i + 1) + ".png");
        highJump[i].resize(parseInt(halfW*2), parseInt(halfH*2));
      }
      for (int i = 0; i < bigCoin.length; i++) {
        bigCoin[i] = loadImage("PowerUps/CoinPlus/PowerUpC00" + (i + 1) + ".png");
        bigCoin[i].resize(parseInt(halfW*2), parseInt(halfH*2));
      }

      // random(1, 4) returns a value in [1, 4), so parseInt gives 1, 2 or 3: invincibility, high
      // jump or a 30-coin bonus.
      powerUpType = parseInt(random(1, 4));

      isGrounded = false;
    }

    /**
     * Same fall, land and scroll rules as Coin, with a 150 px/s fall.
     */
    public void update (float dt) {
      if (x < (0 - halfW)) isDead = true;

      if (!isGrounded) velocity.y = YSPEED;

      if (isGrounded == true) velocity.y = 0;
      else velocity.y = YSPEED;

      if (y >= height - 100 - halfH) {
        y = height - 100 - halfH;
        isGrounded = true;
      }

      // Grounded pickups take the ground layer's speed while the world scrolls.
      if (isGrounded && player.x >= 250) velocity.x = ground.speedX;
      else velocity.x = 0;

      // The animation steps every 7 updates through frames 0..4.
      counter++;
      if (counter >= 7) {
        index++;
        if (index >= 5) {
          index = 0;
        }
        counter = 0;
      }

      super.update(dt);
    }

    /**
     * Only types 1 to 3 have a case; the constructor never yields another value.
     */
    public void draw() {
      switch(powerUpType) {
      case 1:
        image(invincibility[index], x - (invincibility[0].width / 2) , y - (invincibility[0].height / 2));
        break;

      case 2:
        image(highJump[index], x - (highJump[0].width / 2) , y - (highJump[0].height / 2));
        break;

      case 3:
        image(bigCoin[index], x - (bigCoin[0].width / 2) , y - (bigCoin[0].height / 2));
        break;
      }
    }

    public void applyFix(PVector fix) {
      x += fix.x;
      y += fix.y;
      if (fix.y != 0) {
        velocity.y = 0;
        if (fix.y < 0) isGrounded = true;
        else isGrounded = false;

        if (fix.y > 0) isGrounded = false;
        else isGrounded = true;
      }
      calcEdges();
    }
  }

  /**
   * Global key state indexed by keyCode. keys is written by the Processing callbacks; pKeys is
   * last frame's copy, which onDown compares against.
   */
  public static class Keyboard {

    /**
     * Codes 0..127 cover the letter, space and enter codes used here.
     */
    private static boolean[] keys  = new boolean[128];
    private static boolean[] pKeys = new boolean[128];

    public static final int LEFT  = 'A';  // A
    public static final int RIGHT = 'D';  // D
    public static final int SPACE = ' ';  // SPACE
    public static final int UP    = 'W';       // W
    public static final int P     = 'P';       // P
    public static final int DOWN     = 'S';       // S
    public static final int ENTER     = 10;       // ENTER
    public static final int R    = 'R';       // R



    /**
     * Copies the current state into pKeys. It has to run after everything that calls onDown in a
     * frame, or a press would be missed or seen twice; ScenePlay calls it after player.update.
     */
    public static void update() {
      for (int i = 0; i < keys.length; i++) {
        pKeys[i] = keys[i];
        if (i >= 128) i = 127;
      }
    }

    /**
     * Shared by key down and key up; an out-of-range code changes nothing.
     */
    private static void handleKey(int code, boolean isDown) {
      // key codes outside the tracked range are ignored
      if (code < 0 || code >= keys.length) return;
      keys[code] = isDown;
    }

    public static boolean isDown(int code) {
      return keys[code];
    }

    /**
     * True only on the first frame a key is held, i.e. down now but up in the last snapshot.
     */
    public static boolean onDown(int code) {
      if (keys[code] && !pKeys[code]) {
        return true;
      }
      return false;
    }

    public static void handleKeyDown(int code) {
      handleKey(code, true);
    }

    public static void handleKeyUp(int code) {
      handleKey(code, false);
    }
  }

  /**
   * Heads-up display for lives, the coin counter toward the next extra life, and the running
   * score. ScenePlay copies the values into the tracker fields each frame.
   */
  public class Hud extends GameObject {

    PImage pLife;
    PImage pCoins;
    int pLifeTracker;
    int pCoinTracker;

    public Hud() {
      super();
      pLife = loadImage("Player/Player001.png");
      pLife.resize(25, 25);
      pCoins = loadImage("Coins/coin001.png");
    }

    public void update(float dt) {
      super.update(dt);
    }

    /**
     * Tracker texts use whatever text alignment is current when this runs; CENTER is set only
     * before the score line.
     */
    public void draw() {
      image(pLife, 50, 50);
      image(pCoins, 50, 100);
      fill(color(0, 10, 255));
      textFont(instructionTextSize);
      text("X " + pLifeTracker, 100, 70);
      text("x " + pCoinTracker, 100, 120);
      textAlign(CENTER, CENTER);
      fill(color(167, 253, 255));
      text("Current Run Length - " + score, width/2, height - 50);
    }
  }

  /**
   * Title screen: the player runs in place over scrolling ground, and the start button leads to
   * the instructions scene.
   */
  class SceneTitle {

    ArrayList<Particle> particles = new ArrayList<Particle>();

    /**
     * Creates the shared player, background and ground that SceneInstructions draws, and the start
     * button.
     */
    SceneTitle() {
      background(10);
      player = new Player();
      background = new Background("BackgroundAssets/background.png", 0, 0, 0, false, true);
      ground = new Background("BackgroundAssets/Ground.png", -200, 0, height -100, true, true);
      startButton = new Button(width/2, height - 200, 150, 100, 20, 20, 255);
      startButton.buttonText = "start";
      // Placing the player at x = 640, past the scroll threshold 250, makes the ground scroll and
      // the run animation play with no input.
      player.x = width/2;
    }

    /**
     * Order per frame: delta time, particles, button click, then player, ground and button
     * updates.
     */
    public void update() {
      float dt = calcDeltaTime();

      // i-- after removal keeps the loop from skipping the element that moves into slot i.
      for (int i = 0; i < particles.size(); i++) {
        Particle p = particles.get(i);
        p.update(dt);
        if (p.isDead) particles.remove(i--);
      }

      startButton.setButtonOverlapColor(20, 255, 20);
      startButton.setTextColor(255, 120, 200);
      // A click over the button plays the sound and switches scenes at once; the title objects
      // remain only until the next frame.
      if (startButton.checkMouseOverlap()) {
        if (mouseLeftPressed) {
          buttonPress.play();
          switchToInstructions();
        }
      }

      // Player particles go into this scene's particles list because sceneTitle is set.
      player.update(dt);
      ground.update(dt);
      startButton.update(dt);
    }

    public void draw() {
      background(0);
      background.draw();
      for (int i = 0; i < particles.size(); i++) {
        Particle p = particles.get(i);
        p.draw();
      }
      ground.draw();
      textAlign(CENTER, CENTER);
      fill(color(0, 10, 255));
      textFont(titleTextSize);
      text("The Run ", width/2, (height/2) - 300);
      startButton.draw();
      player.draw();
    }
  }

  /**
   * Instructions screen with story text, animated examples of enemies and pickups, and a Play
   * button. It draws the background and ground left by the title scene, which must therefore
   * exist.
   */
  class SceneInstructions {

    String instructions = "You are a little slime that has made their way into a forbidden place. Coins from the ancients are plentiful here, and give you more enery."
    + " Technologies beyound your understanding give you more then you were capible of. However, your presense here has triggered the defense bots. Survive as long as you can!";

    String enemyInfo = "These are Gaurdian Bots, Deadly to Touch!!";
    String coinInfo = "Collect 100 coins to gain more life!!";
    String invincibilityInfo = "This is Invincibility. Makes you Imune to the Gaurdian bots for a while.";
    String highJumpInfo = "This boost your Jumping height";
    String bigCoinInfo = "This is worth THIRTY COINS!";

    PImage rollingEnemyExample;
    PImage spikeExample;
    PImage[] rocketExample = new PImage[9];
    PImage[] coins = new PImage[19];
    PImage[] invincibility = new PImage[5];
    PImage[] highJump = new PImage[5];
    PImage[] bigCoin = new PImage[5];

    /**
     * Three frame counters pace the animations: slow every 7 frames (coins and power-ups advance),
     * normal every 4 (coin wrap check), fast every 3 (rocket).
     */
    int counterSlow = 0;
    int counterNorm = 0;
    int counterFast = 0;
    int indexRocket = 0;
    int indexCoins = 0;
    int indexInvincibility = 0;
    int indexHighJump = 0;
    int indexBigCoin = 0;

    /**
     * Loads its own copies of the sprites at their original sizes, apart from the spike image,
     * which is scaled to 150x35.
     */
    SceneInstructions() {

      rollingEnemyExample = loadImage("Enemies/RollingEnemy.png");

      spikeExample = loadImage("Enemies/Spikes.png");
      spikeExample.resize(150, 35);

      for (int i = 0; i < rocketExample.length; i++) {
        rocketExample[i] = loadImage("Enemies/Rocket/Rocket00" + (i+1) + ".png");
      }

      for (int i =0; i < coins.length; i++) {
        coins[i] = loadImage("Coins/coin00" + (i+1) + ".png");
      }
      for (int i =0; i < invincibility.length; i++) {
        invincibility[i] = loadImage("PowerUps/Invince/PowerUpI00" + (i + 1) + ".png");
      }
      for (int i =0; i < highJump.length; i++) {
        highJump[i] = loadImage("PowerUps/HighJump/PowerUpJ00" + (i + 1) + ".png");
      }
      for (int i =0; i < bigCoin.length; i++) {
        bigCoin[i] = loadImage("PowerUps/CoinPlus/PowerUpC00" + (i + 1) + ".png");
      }

      // Play button at bottom left, 200x100, grey.
      playButton = new Button(200, height - 100, 200, 100, 128, 128, 128);
      playButton.buttonText = "Play";
    }

    /**
     * No objects move here; only the button, the animation counters and a possible switch to play.
     */
    public void update() {
      float dt = calcDeltaTime();

      playButton.setButtonOverlapColor(20, 255, 20);
      playButton.setTextColor(0, 0, 0);
      if (playButton.checkMouseOverlap()) {
        if (mouseLeftPressed) {
          buttonPress.play();
          switchToPlay();
        }
      }

      // Counters grow each frame and reset when their step fires.
      counterSlow++;
      counterNorm++;
      counterFast++;

      if (counterSlow >= 7) {
        indexCoins++;
        indexInvincibility++;
        indexHighJump++;
        indexBigCoin++;
        if (indexInvincibility >= 5) {
          indexInvincibility = 0;
        }
        if (indexHighJump >= 5) {
          indexHighJump = 0;
        }
        if (indexBigCoin >= 5) {
          indexBigCoin = 0;
        }
        counterSlow = 0;
      }

      // The coin index grows on the slow step and is wrapped to 0 here once it reaches 18.
      if (counterNorm >= 4) {
        if (indexCoins >= 18) {
          indexCoins = 0;
        }
        counterNorm = 0;
      }

      if (counterFast >= 3) {
        indexRocket++;
        if (indexRocket >= 9) {
          indexRocket = 0;
        }
        counterFast = 0;
      }

      playButton.update(dt);
    }

    /**
     * Sprites sit on the right at fixed offsets; text boxes are drawn with the LEFT alignment set
     * before "The Story...".
     */
    public void draw() {
      background.draw();
      ground.draw();
      image(rollingEnemyExample, width - 400, 100);
      image(spikeExample, width - 340, 100);
      image(rocketExample[indexRocket], width - 180, 100);
      image(coins[indexCoins], width - 400, 250);
      image(invincibility[indexInvincibility], width - 400, 350);
      image(highJump[indexHighJump], width - 400, 430);
      image(bigCoin[indexBigCoin], width - 400, 510);
      fill(color(0, 10, 255));
      pushMatrix();
      textFont(subTitleSize);
      textAlign(LEFT, LEFT);
      text("The Story...", 100, 100);
      popMatrix();
      textFont(instructionTextSize);
      text(instructions, 100, 200, 550, 360);
      text("Use the A,D keys to move, SPACE to jump!", 100, height - 250);
      text(enemyInfo, width - 400, 170, 350, 250);
      text(coinInfo, width - 340, 250, 350, 200);
      text(invincibilityInfo, width - 340, 350, 350, 500);
      text(highJumpInfo, width - 340, 450, 350, 500);
      text(bigCoinInfo, width - 340, 520, 350, 700);

      textAlign(CENTER, CENTER);
      playButton.draw();
    }
  }

  /**
   * Game-over screen showing this run's and the last run's scores, with buttons to play again or
   * quit.
   */
  class SceneGameOver {

    SceneGameOver() {
      // Both buttons are stored in shared outer fields, recreated each time this scene is built.
      restartButton = new Button(width - 200, height - 100, 200, 100, 128, 128, 128);
      restartButton.buttonText = "Again?";
      quitButton = new Button(200, height - 100, 200, 100, 128, 128, 128);
      quitButton.buttonText = "Quit?";
    }

    /**
     * Restart resumes the regular music if it has stopped, saves the score as lastScore, resets
     * it, and starts a new play scene.
     */
    public void update() {
      float dt = calcDeltaTime();

      restartButton.setButtonOverlapColor(20, 255, 20);
      restartButton.setTextColor(0, 0, 0);
      if (restartButton.checkMouseOverlap()) {
        if (mouseLeftPressed) {
          if (!BGM.isPlaying()) BGM.play();
          buttonPress.play();
          // The score is moved before resetting, so the next game over shows this run as the last
          // run.
          lastScore = score;
          score = 0;
          switchToPlay();
        }
      }
      quitButton.setButtonOverlapColor(255, 20, 20);
      quitButton.setTextColor(0, 0, 0);
      // Quit has a red hover colour and closes the sketch through exit().
      if (quitButton.checkMouseOverlap()) {

        if (mouseLeftPressed) {
          buttonPress.play();
          exit();
        }
      }

      restartButton.update(dt);
      quitButton.update(dt);
    }

    public void draw() {
      background.draw();
      ground.draw();
      fill(255, 0, 0, 180);
      rect(0, 0, width, height);
      fill(color(167, 248, 255));
      textFont(titleTextSize);
      textAlign(CENTER, CENTER);
      text("GAME OVER", width/2, 300);
      textFont(instructionTextSize);
      text("This Run's length - " + score, width/2, (height/2) + 20);
      text("Last Run's length - " + lastScore, width/2, (height/2) + 70);
      textFont(subTitleSize);
      restartButton.draw();
      quitButton.draw();
    }
  }

  /**
   * Main game scene: spawns everything on random timers while the world scrolls, resolves
   * collisions against the player and platforms, and tracks damage, power-ups and extra lives.
   * Each entity kind has its own list, updated in a fixed order in update and drawn back to front
   * in draw.
   */
  class ScenePlay {

    ArrayList<Platform> platforms = new ArrayList<Platform>();
    ArrayList<Particle> particles = new ArrayList<Particle>();
    ArrayList<EnemyRocket> enemyRockets = new ArrayList<EnemyRocket>();
    ArrayList<RollingEnemy> rollingEnemies = new ArrayList<RollingEnemy>();
    ArrayList<SpikeTrap> spikeTraps = new ArrayList<SpikeTrap>();
    ArrayList<Coin> coins = new ArrayList<Coin>();
    ArrayList<PowerUp> powerUps = new ArrayList<PowerUp>();
    ArrayList<Background> midground = new ArrayList<Background>();
    ArrayList<Background> foreground = new ArrayList<Background>();

    /**
     * Countdowns in seconds until the next spawn of each kind; the constructor randomises their
     * first values.
     */
    float delayPlatform = 1.0f;
    float rocketDelay;
    float spikeSpawnDelay;
    float rollingEnemyDelay;
    float coinsSpawnDelay;
    float powerUpDelay;
    float midgroundDelay;
    float foregroundDelay;

    /**
     * Blocks damage while true. It is set by a hit (3 s) or by the invincibility pickup (8 s) and
     * cleared when iFrames reaches 0.
     */
    boolean playerInvincible;
    float spikeHoldTimer;
    /**
     * Seconds left of protection, counted down each frame and clamped at 0. Player.draw reads it
     * to choose the hurt or shield look.
     */
    float iFrames;

    /**
     * paused, stuckTimer and stuckReset form an escape rule: after 5 s at x <= 150 the player is
     * offered R to jump back to y = 100.
     */
    boolean paused;
    float stuckTimer;
    boolean stuckReset;

    /**
     * Coins toward the next extra life; 100 grants a life and resets to 0, and the big-coin pickup
     * adds 30.
     */
    int coinToExLifeCounter;

    /**
     * Rebuilds the player, background, ground and HUD, so a restart begins fresh.
     */
    ScenePlay() {

      rocketDelay = random(2.0f, 4.0f);
      spikeSpawnDelay = random(1.0f, 25.0f);
      rollingEnemyDelay = random(1.0f, 5.0f);
      coinsSpawnDelay = random(1.0f, 10.0f);
      powerUpDelay = random(5.0f, 50.0f);
      midgroundDelay = random(1.0f, 35.0f);
      foregroundDelay = random(1.0f, 5.0f);

      player = new Player();
      background = new Background("BackgroundAssets/background.png", 0, 0, 0, false, true);
      ground = new Background("BackgroundAssets/Ground.png", -200, 0, height -100,true, true);

      hud = new Hud();
    }

    /**
     * Order per frame: timers and stuck check, spawns if scrolling, then particles, platforms,
     * coins, power-ups, rolling enemies, spikes, rockets, parallax layers, extra life, ground,
     * player, keyboard snapshot and HUD.
     */
    public void update() {
      float dt = calcDeltaTime();

      // On the first frame iFrames is already 0, so this branch starts the background music loop
      // if it is not playing.
      iFrames -= dt;
      if (iFrames <= 0) {
        if (imunityMusic.isPlaying()) imunityMusic.pause();
        if (!BGM.isPlaying()) BGM.loop();
        iFrames = 0;
        playerInvincible = false;
        player.powerUpImmune = false;
        spikeHoldTimer = 0;
      }

      println(player.powerUpHighJump);

      // Example: the player stands at x = 120, so paused becomes true; after 5 s stuckReset turns
      // on and the timer holds at 5. Pressing R drops the player from y = 100 and clears the
      // timer.
      stuckTimer += dt;

      // x exactly 150 sets paused here and clears it below in the same frame.
      if (player.x <= 150) {
        paused = true;
      }

      if (stuckTimer >= 5.0f && paused) {
        stuckReset = true;
        stuckTimer = 5.0f;
      }
      if (player.x >= 150) {
        stuckReset = false;
        paused = false;
      }

      // While the prompt is up, only R clears it. When the player is not paused, the timer keeps
      // resetting, so only continuous time at the left counts.
      if (stuckReset) {
        if (Keyboard.isDown(Keyboard.R)) {
          player.y = 100;
          stuckReset = false;
          stuckTimer = 0;
        }
      } else if (!paused) {
        stuckTimer = 0;
      }

      // The platform delay counts down even while not scrolling, so a platform may appear on the
      // first scrolling frame.
      delayPlatform -= dt;
      // Spawn timers and scoring run only while the player is at or past x = 250; the score counts
      // frames, not seconds.
      if (player.x >= 250) {
        score++;
        if (delayPlatform <= 0 ) {
          // Spawns 150 px beyond the right edge with a random centre height, width 100..300 and
          // height 50..500.
          makePlatform(width + 150, random(350, height - 150), random(100, 300), random(50, 500));
          delayPlatform = random(0.5f, 4.0f);
        }

        coinsSpawnDelay -= dt;
        if (coinsSpawnDelay <= 0) {
          Coin c = new Coin();
          coins.add(c);
          coinsSpawnDelay = random(0.1f, 2.0f);
        }

        powerUpDelay -= dt;
        if (powerUpDelay <= 0) {
          PowerUp p = new PowerUp();
          powerUps.add(p);
          // After the first, power-ups come every 5 s of scrolling.
          powerUpDelay = 5.0f;
        }

        rocketDelay -= dt;
        if (rocketDelay <= 0) {
          EnemyRocket r = new EnemyRocket();
          enemyRockets.add(r);
          rocketDelay = random(2, 7);
        }

        rollingEnemyDelay -= dt;
        if (rollingEnemyDelay <= 0) {
          rollingEnemySpawn.play();
          RollingEnemy r = new RollingEnemy(random(25, 50), random(25, 50));
          rollingEnemies.add(r);
          rollingEnemyDelay = random(3, 10);
        }

        spikeSpawnDelay -= dt;
        if (spikeSpawnDelay <= 0) {
          spikeSpawn.play();
          // Spike traps are 70 px tall and up to 300 wide; the Y given is replaced inside
          // SpikeTrap.
          makeSpikeTraps(width + 150, height - 100, random(100, 300), 70);
          spikeSpawnDelay = random(10, 40);
        }

        midgroundDelay -= dt;
        if (midgroundDelay <= 0) {

          // Midground pieces start at the right edge, drift at -80 px/s and are removed once off
          // the left.
          Background mg = new Background("BackgroundAssets/MidGround.png", -80, width, parseInt(random(height - 500, height - 200)), false, false);
          midground.add(mg);
          midgroundDelay = random(3, 25);
        }

        foregroundDelay -= dt;
        if (foregroundDelay <= 0) {

          // Foreground pieces move faster at -350 px/s, giving a parallax effect against the
          // midground and ground.
          Background fg = new Background("BackgroundAssets/Forground.png", -350, width, height - 300, false, false);
          foreground.add(fg);
          foregroundDelay = random(1, 4);
        }
      }

      for (int i = 0; i < particles.size(); i++) {
        Particle p = particles.get(i);
        p.update(dt);
        if (p.isDead) particles.remove(i--);
      }

      // Platforms move first, then push the player out; the fix is computed on the player against
      // the platform.
      for (int i = 0; i < platforms.size(); i++) {
        Platform p = platforms.get(i);
        p.update(dt);
        // Uses edges from the player's previous update, since the player moves last in this
        // method.
        if (p.checkOverlap(player)) {
          player.applyFix(player.findOverlapFix(p));
        }
        if (p.isDead) platforms.remove(p);
      }


      // A coin touching the player is collected and flagged, and is removed after its own platform
      // fixes.
      for (int j = 0; j < coins.size(); j++) {
        Coin c = coins.get(j);
        c.update(dt);
        if (c.checkOverlap(player)) {
          coinGet.play();
          coinToExLifeCounter++;
          c.isDead = true;
        }
        // Every coin is tested against every platform so it can come to rest on one.
        for (Platform p : platforms) {
          if (c.checkOverlap(p)) {
            c.applyFix(c.findOverlapFix(p));
          }
        }
        if (c.isDead) coins.remove(j);
      }

      // Platform fixes come before the pickup check, so a power-up that lands and is touched in
      // one frame still counts.
      for (int k = 0; k < powerUps.size(); k++) {
        PowerUp pu = powerUps.get(k);
        pu.update(dt);
        for (Platform p : platforms) {
          if (pu.checkOverlap(p)) {
            pu.applyFix(pu.findOverlapFix(p));
          }
        }
        if (pu.checkOverlap(player)) {
          powerUpGet.play();
          // Invincibility sets an 8 s window; high jump lasts 5 s on Player's own timer; the bonus
          // adds 30 coins toward an extra life.
          switch(pu.powerUpType) {
          case 1:
            player.powerUpImmune = true;
            playerInvincible = true;
            iFrames = 8.0f;
            break;

          case 2:
            player.powerUpHighJump = true;
            player.jumpAddTimer = 5.0f;
            break;

          case 3:
            coinToExLifeCounter += 30;
            break;
          }
          pu.isDead = true;
        }
        if (pu.isDead) powerUps.remove(k);
      }

      // Rolling enemies update, bounce off platforms, and deal damage on contact.
      for (int l = 0; l < rollingEnemies.size(); l++) {

        RollingEnemy r = rollingEnemies.get(l);
        r.update(dt);

        // Both branches set the leftward roll speed to -150 after each update.
        if (player.x > 150) {
          r.xSpeedL = -150;
        } else {
          r.xSpeedL = -150;
        }

        for (Platform p : platforms) {
          if (r.checkOverlap(p)) {
            r.applyFix(r.findOverlapFix(p));
          }
        }
        // Any touch removes the enemy, but a life is lost only outside the protection window,
        // which starts a new 3 s window.
        if (r.checkOverlap(player)) {
          if (playerInvincible == false) {
            getHit.play();
            player.playerLives--;
            playerInvincible = true;
            iFrames = 3.0f;
          }
          r.isDead = true;
        }
        if (r.isDead) rollingEnemies.remove(l);
      }

      // Spike contact follows the same rules: one life lost and 3 s of protection unless already
      // protected, and the trap is removed either way.
      for (int i = 0; i < spikeTraps.size(); i++) {
        SpikeTrap s = spikeTraps.get(i);
        s.update(dt);
        if (s.checkOverlap(player)) {
          if (playerInvincible == false) {
            getHit.play();
            playerInvincible = true;
            player.playerLives--;
            iFrames = 3.0f;
          }
          s.isDead = true;
        }
        if (s.isDead) spikeTraps.remove(s);
      }

      // Rockets are not removed on contact; they burst on their next update.
      for (int i = 0; i < enemyRockets.size(); i++) {
        EnemyRocket r = enemyRockets.get(i);
        r.update(dt);
        if (r.checkOverlap(player)) {
          // Setting lifeTime to 0 triggers the burst in the rocket's next update even during
          // protection.
          r.lifeTime = 0;
          if (playerInvincible == false) {
            getHit.play();
            playerInvincible = true;
            player.playerLives--;
            iFrames = 3.0f;
          }
        }
        if (r.isDead) enemyRockets.remove(r);
      }

      for (int i = 0; i < midground.size(); i++) {
        Background mg = midground.get(i);
        mg.update(dt);
        if (mg.isDead) {
          midground.remove(i);
        }
      }

      for (int i = 0; i < foreground.size(); i++) {
        Background fg = foreground.get(i);
        fg.update(dt);
        if (fg.isDead) {
          foreground.remove(i);
        }
      }

      // Checked once per frame after all pickups, so a counter at 130 from the bonus still yields
      // one life and resets to 0.
      if (coinToExLifeCounter >= 100) {

        exLife.play();

        player.playerLives++;
        coinToExLifeCounter = 0;
      }

      // The player moves after every collision fix in this frame, so its next fixes use this new
      // position.
      ground.update(dt);
      player.update(dt);
      // Taken after the player has read onDown, so the jump press registers exactly once.
      Keyboard.update();

      // The HUD copies its numbers from the game state each frame.
      hud.pLifeTracker = player.playerLives;
      hud.pCoinTracker = coinToExLifeCounter;
      hud.update(dt);
    }

    /**
     * Draw order sets the layering: background, midground, foreground, platforms, coins,
     * particles, hazards, pickups, player, then the ground on top and the HUD last.
     */
    public void draw() {
      background.draw();
      for (int i = 0; i < midground.size(); i++) {
        Background mg = midground.get(i);
        mg.draw();
      }
      for (int i = 0; i < foreground.size(); i++) {
        Background fg = foreground.get(i);
        fg.draw();
      }
      for (int i = 0; i < platforms.size(); i++) {
        Platform p = platforms.get(i);
        p.draw();
      }
      for (int j = 0; j < coins.size(); j++) {
        Coin c = coins.get(j);
        c.draw();
      }
      for (int i = 0; i < particles.size(); i++) {
        Particle p = particles.get(i);
        p.draw();
      }
      for (int i = 0; i < spikeTraps.size(); i++) {
        SpikeTrap s = spikeTraps.get(i);
        s.draw();
      }
      for (int i = 0; i < enemyRockets.size(); i++) {
        EnemyRocket r = enemyRockets.get(i);
        r.draw();
      }
      for (int l = 0; l < rollingEnemies.size(); l++) {
        RollingEnemy r = rollingEnemies.get(l);
        r.draw();
      }

      for (int k = 0; k < powerUps.size(); k++) {
        PowerUp pu = powerUps.get(k);
        pu.draw();
      }

      // The ground is drawn after the player, so anything lower on the screen than the ground's
      // top edge is hidden behind it.
      player.draw();
      ground.draw();
      hud.draw();
      // The hint is drawn only while the stuck prompt is active.
      if (stuckReset) {
        pushMatrix();
        textSize(20.0f);
        fill(100.0f, 0, 0);
        text("Press R to get unstuck.", width/2, 250);
        noFill();
        popMatrix();
      }
    }

    /**
     * Adds a platform to the list that update and draw walk.
     */
    private void makePlatform(float X, float Y, float W, float H) {
      Platform p = new Platform(X, Y, W, H);
      platforms.add(p);
    }

    private void makeSpikeTraps(float X, float Y, float W, float H) {
      SpikeTrap s = new SpikeTrap(X, Y, W, H);
      spikeTraps.add(s);
    }
  }
  /**
   * Scrolling image layer. continueRunning layers tile two copies and wrap; other layers are
   * removed once fully off the left.
   */
  class Background extends GameObject {

    PImage img;
    /**
     * Horizontal speed in px/s, applied only while the world scrolls.
     */
    int speedX;
    boolean loading;
    boolean error;
    boolean continueRunning;

    /**
     * request chooses asynchronous requestImage, whose width stays 0 while loading; otherwise
     * loadImage blocks until the image is ready.
     */
    Background(String fileName, int speedX, int x, int y, boolean doesMove, boolean request) {
      super();

      // loading keeps its default false until the first update checks the width.
      if (request) {
        img = requestImage(fileName);
      } else {
        img = loadImage(fileName);
        loading = false;
      }

      this.speedX = speedX;
      this.x = x;
      this.y = y;
      continueRunning = doesMove;
    }

    /**
     * Only while scrolling: set speed, wrap or expire, refresh the load flags, then move.
     */
    public void update(float dt) {
      if (player.x >= 250) {
        velocity.x = speedX;

        // Example: with an image 1280 px wide, x passing -1280 is shifted back by 1280; the second
        // copy drawn at x + width fills the gap.
        if (continueRunning) {
          if (x <= -img.width) {
            x += img.width;
          }
        } else {
          if (x <= -img.width) {
            isDead = true;
          }
        }

        // requestImage reports width 0 while loading and -1 on failure
        if (img.width == 0) {
          loading = true;
        } else if (img.width == -1) {
          error = true;
        } else {
          loading = false;
          error = false;
        }
        // Movement happens after the wrap check, so x may sit slightly beyond -width for one
        // frame.
        super.update(dt);
      }
    }

    /**
     * A full-window blue or red rectangle stands in while the image is loading or failed to load.
     */
    public void draw() {
      if (loading) {
        fill(color(100, 166, 255));
        rect(0, 0, width, height);
      } else if (error) {
        fill(color(255, 23, 23));
        rect(0, 0, width, height);
      } else if (!loading) {
        image(img, x, y);
        // Tiled layers draw a second copy right after the first for a seamless strip.
        if (continueRunning) {
          image(img, x + img.width, y);
        }
      }
    }
  }

  /**
   * Starts the sketch by its class name, passing any command-line arguments through to
   * PApplet.main.
   */
  public static void main(String[] passedArgs) {
    String[] appletArgs = {"TheRun"};
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
