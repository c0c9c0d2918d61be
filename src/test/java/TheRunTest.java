/*
 * Drives a real TheRun sketch through its scenes. The sketch never draws on its own: each frame is
 * a redraw() requested from the test thread and awaited, and the sketch's prevTime is rewound so
 * that frame sees a chosen time step. Keys and clicks are injected by setting Processing's input
 * fields and calling the sketch's handlers. Because Keyboard state is static, it is cleared before
 * each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;

/** The game's jobs, played through the real sketch in its window (run under Xvfb). */
class TheRunTest {

  /** The sketch with a fixed seed, frames stepped by the test, and exit() kept from ending the JVM. */
  static class Sketch extends TheRun {
    /**
     * exitActual and the test can run on different threads, so the flag is volatile to keep its
     * write visible.
     */
    volatile boolean exited;

    /**
     * Seeding before super.setup() makes the random choices taken during setup repeat between
     * runs. noLoop() at the end still lets Processing draw once, which start() waits for.
     */
    public void setup() {
      randomSeed(7);
      super.setup();
      noLoop();
    }

    /**
     * The exit is recorded for the quit test instead of being carried out.
     */
    public void exitActual() {
      exited = true;
    }
  }

  Sketch app;

  @BeforeEach
  void start() {
    // Keyboard is static and outlives each sketch. Releasing every code and then calling update()
    // clears the held keys and first-frame flags left by an earlier test.
    for (int code = 0; code < 128; code++) TheRun.Keyboard.handleKeyUp(code);
    TheRun.Keyboard.update();
    app = new Sketch();
    // runSketch returns before the window and the animation thread are ready, so the first frame
    // has to be awaited.
    PApplet.runSketch(new String[] {"TheRun"}, app);
    await(() -> app.frameCount >= 1);
  }

  @AfterEach
  void close() {
    app.dispose();
    app.getSurface().setVisible(false);
  }

  /**
   * Polls every millisecond for up to 20000 ms, failing the test if the condition never holds, so
   * a hung sketch cannot block the run.
   */
  static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "sketch did not answer");
      try { Thread.sleep(1); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  /** One draw() of the sketch, dt seconds after the one before. */
  void frame(float dt) {
    int count = app.frameCount;
    // Places the previous frame dt*1000 ms in the past. For example, a dt of 0.05 puts it 50 ms
    // before now.
    app.prevTime = app.millis() - dt * 1000;
    app.redraw();
    // redraw() only requests a frame. The rise in frameCount shows that draw() has finished.
    await(() -> app.frameCount > count);
  }

  void frames(int n, float dt) {
    for (int i = 0; i < n; i++) frame(dt);
  }

  /** Whole seconds in one-second frames, then a short frame so the boxes follow the player again. */
  void pass(int seconds) {
    // For example, pass(7) steps 7.016 seconds in total.
    frames(seconds, 1.0f);
    frame(0.016f);
  }

  void key(int code, boolean down) {
    app.keyCode = code;
    // Mirrors a real key event. The letters and the space used in these tests are their own key
    // codes.
    if (down) app.keyPressed(); else app.keyReleased();
  }

  void click(TheRun.Button button) {
    // Hover includes the centre, so clicking at the truncated centre lands on the button. One
    // frame is drawn while the button is held, and the release comes afterwards.
    app.mouseX = (int) button.x;
    app.mouseY = (int) button.y;
    app.mouseButton = PApplet.LEFT;
    app.mousePressed();
    frame(0.016f);
    app.mouseReleased();
  }

  TheRun.ScenePlay play() {
    app.switchToPlay();
    frame(0.016f);
    return app.scenePlay;
  }

  /** Puts a game object where the player stands, as if it had fallen or rolled there. */
  <T extends TheRun.AABB> T atPlayer(T box) {
    // With the centres made equal, the box overlaps the player on the next frame.
    box.x = app.player.x;
    box.y = app.player.y;
    return box;
  }

  /** A box landed on the ground near the left edge rides the scrolling ground off the screen. */
  <T extends TheRun.AABB> void ridesGroundAway(java.util.List<T> list, T box) {
    box.x = 50;
    // Sits the box's bottom edge at height - 100.
    box.y = app.height - 100 - box.halfH;
    list.add(box);
    // With the player at x 700, two half-second frames must remove the box from its list.
    app.player.x = 700;
    frames(2, 0.5f);
    assertFalse(list.contains(box));
  }

  @Test
  void startLoadsFontsStartsMusicAndShowsTitle() {
    assertNotNull(app.titleTextSize);
    assertNotNull(app.subTitleSize);
    assertNotNull(app.instructionTextSize);
    assertTrue(app.BGM.isPlaying());
    assertNotNull(app.sceneTitle);
    assertNull(app.scenePlay);
  }

  @Test
  void titleStartButtonLightsUpAndOpensInstructions() {
    // This point lies over the start button, and the 20 frames add up to one second of hover and
    // title particles.
    app.mouseX = 640;
    app.mouseY = 520;
    frames(20, 0.05f);
    assertEquals(255, app.startButton.g);
    assertFalse(app.sceneTitle.particles.isEmpty());
    click(app.startButton);
    assertTrue(app.buttonPress.isPlaying());
    assertNotNull(app.sceneInstruction);
    assertNull(app.sceneTitle);
  }

  @Test
  void instructionsShowExamplesAndPlayStartsRun() {
    app.switchToInstructions();
    frame(0.016f);
    // Checks the sizes of the loaded example images. The indices require at least 9 rocket frames,
    // 19 coin frames and 5 big-coin frames.
    assertEquals(150, app.sceneInstruction.spikeExample.width);
    assertEquals(50, app.sceneInstruction.rocketExample[8].width);
    assertEquals(25, app.sceneInstruction.coins[18].width);
    assertEquals(50, app.sceneInstruction.bigCoin[4].width);
    click(app.playButton);
    assertNotNull(app.scenePlay);
  }

  @Test
  void runningMovesJumpsAndGrowsRunLength() {
    app.switchToPlay();
    // The short frames let the player settle onto the ground before any input arrives.
    frames(5, 0.05f);
    assertTrue(app.player.isGrounded);
    key('D', true);
    frames(20, 0.05f);
    // D was held through 20 frames of 0.05 s, which is one second of running.
    assertTrue(app.player.x > 250);
    assertTrue(app.score > 0);
    float groundY = app.player.y;
    key(' ', true);
    frame(0.016f);
    assertTrue(app.jump.isPlaying());
    frames(3, 0.016f);
    // Screen y grows downward, so after three more 16 ms frames the jump must have lifted the
    // player by more than 20 pixels.
    assertTrue(app.player.y < groundY - 20);
  }

  @Test
  void playerLandsOnPlatform() {
    TheRun.ScenePlay play = play();
    TheRun.Platform platform = app.new Platform(100, 500, 200, 50);
    play.platforms.add(platform);
    app.player.y = 300;
    frames(60, 0.016f);
    // After 60 frames of 16 ms, roughly one second, the player's bottom edge must rest within 2
    // pixels of the platform top.
    assertEquals(platform.edgeT, app.player.edgeB, 2);
    assertTrue(app.player.isGrounded);
  }

  @Test
  void coinsCountAndHundredGiveALife() {
    TheRun.ScenePlay play = play();
    play.coins.add(atPlayer(app.new Coin()));
    frame(0.016f);
    assertEquals(1, play.coinToExLifeCounter);
    assertTrue(app.coinGet.isPlaying());
    assertTrue(play.coins.isEmpty());

    // 99 plus this coin makes 100, which turns into an extra life: lives go from 3 to 4 and the
    // counter returns to 0.
    play.coinToExLifeCounter = 99;
    play.coins.add(atPlayer(app.new Coin()));
    frame(0.016f);
    assertEquals(4, app.player.playerLives);
    assertEquals(0, play.coinToExLifeCounter);
    assertTrue(app.exLife.isPlaying());

    play.platforms.add(app.new Platform(1100, 100, 10, 10));
    play.platforms.add(app.new Platform(1100, 200, 10, 10));
    TheRun.Coin falling = app.new Coin();
    play.coins.add(falling);
    frame(0.5f);
    // The expected value assumes a new coin starts at y -50 and falls YSPEED per second, so after
    // 0.5 s it is near -50 + YSPEED/2.
    assertEquals(-50 + TheRun.Coin.YSPEED * 0.5f, falling.y, 10);
    ridesGroundAway(play.coins, app.new Coin());
  }

  void takePowerUp(TheRun.ScenePlay play, int type) {
    TheRun.PowerUp powerUp = atPlayer(app.new PowerUp());
    // The type is set after construction so each test picks its effect. Collecting happens within
    // one frame.
    powerUp.powerUpType = type;
    play.powerUps.add(powerUp);
    frame(0.016f);
    assertTrue(play.powerUps.isEmpty());
  }

  @Test
  void powerUpsGiveInvincibilityHighJumpAndThirtyCoins() {
    TheRun.ScenePlay play = play();
    takePowerUp(play, 1);
    assertTrue(app.player.powerUpImmune);
    assertTrue(app.imunityMusic.isPlaying());
    assertFalse(app.BGM.isPlaying());
    // Still invincible after 7.016 s, but no longer after 8.032 s, when the immunity music gives
    // way to the background music again.
    pass(7);
    assertTrue(play.playerInvincible);
    pass(1);
    assertFalse(play.playerInvincible);
    assertFalse(app.imunityMusic.isPlaying());
    assertTrue(app.BGM.isPlaying());

    takePowerUp(play, 2);
    // The ten frames let the player land before the boosted jump.
    frames(10, 0.05f);
    key(' ', true);
    frame(0.016f);
    assertEquals(TheRun.Player.JUMP + app.player.jumpAdd, app.player.velocity.y, 25);
    key(' ', false);
    pass(6);
    assertFalse(app.player.powerUpHighJump);

    takePowerUp(play, 3);
    // Starting from this scene's counter of 0, the bonus lands on exactly 30.
    assertEquals(30, play.coinToExLifeCounter);
    ridesGroundAway(play.powerUps, app.new PowerUp());
  }

  void rollOntoPlayer(TheRun.ScenePlay play) {
    play.rollingEnemies.add(atPlayer(app.new RollingEnemy(30, 30)));
    frame(0.016f);
  }

  @Test
  void hitTakesOneLifeThenIFramesProtect() {
    TheRun.ScenePlay play = play();
    rollOntoPlayer(play);
    // The player starts with 3 lives, so the first hit leaves 2. An immediate second hit costs
    // nothing.
    assertEquals(2, app.player.playerLives);
    assertTrue(app.getHit.isPlaying());
    rollOntoPlayer(play);
    assertEquals(2, app.player.playerLives);
    // After 3.016 s the protection has ended, and the next hit takes a life.
    pass(3);
    rollOntoPlayer(play);
    assertEquals(1, app.player.playerLives);
  }

  @Test
  void rocketWarnsFliesAndExplodesAndSpikesRise() {
    TheRun.ScenePlay play = play();
    // The tiny delays make the first 0.05 s frame spawn one rocket and one spike trap. The spikes
    // begin below the screen.
    play.rocketDelay = 0.01f;
    play.spikeSpawnDelay = 0.01f;
    app.player.x = 700;
    frame(0.05f);
    TheRun.EnemyRocket rocket = play.enemyRockets.get(0);
    TheRun.SpikeTrap spikes = play.spikeTraps.get(0);
    assertTrue(spikes.y > app.height);
    rocket.y = 100;
    // A whole second passes with the rocket still at width + 50. The two 0.6 s frames that follow
    // must move it left.
    frame(1.0f);
    assertEquals(app.width + 50, rocket.x);
    frames(2, 0.6f);
    assertTrue(rocket.x < app.width + 50);
    assertFalse(rocket.isDead);
    assertTrue(app.enemyRocket.isPlaying());
    frames(2, 0.5f);
    // Two more half-second frames remove the rocket and leave at least 100 particles.
    assertFalse(play.enemyRockets.contains(rocket));
    assertTrue(play.particles.size() >= 100);
    // Allows up to 100 frames of 0.05 s, five seconds, for the spikes to rise to height - 100.
    for (int i = 0; i < 100 && spikes.y > app.height - 100; i++) frame(0.05f);
    assertTrue(spikes.y <= app.height - 100);
  }

  @Test
  void stuckPlayerGetsPromptAndRLiftsIt() {
    TheRun.ScenePlay play = play();
    // Four idle seconds give no prompt, and six do.
    frames(4, 1.0f);
    assertFalse(play.stuckReset);
    frames(2, 1.0f);
    assertTrue(play.stuckReset);
    key('R', true);
    frame(0.016f);
    assertFalse(play.stuckReset);
    // R clears the prompt and lifts the player above y 150.
    assertTrue(app.player.y < 150);
  }

  @Test
  void gameOverShowsLengthsAgainRestartsAndQuitExits() {
    play();
    // With no lives left, the next frame opens game over, and restart sets the score back to 0.
    app.score = 1234;
    app.player.playerLives = 0;
    frame(0.016f);
    assertNotNull(app.sceneGameOver);
    click(app.restartButton);
    assertNotNull(app.scenePlay);
    assertEquals(0, app.score);

    app.score = 55;
    app.player.playerLives = 0;
    frame(0.016f);
    // The second game over keeps 1234 in lastScore rather than 55.
    assertEquals(1234, app.lastScore);
    assertEquals(55, app.score);
    click(app.quitButton);
    assertTrue(app.exited);
  }
}
