/*
 * Checks three building blocks of the TheRun sketch in isolation, with no window: the static
 * Keyboard state, AABB overlap and push-out, and Button hover. Boxes and buttons are inner-class
 * objects, so each is made through the single sketch instance. The button test sets that
 * instance's mouse fields directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import processing.core.PVector;

/** The rules the jobs rest on: keys, boxes and buttons. */
class TheRunRulesTest {

  final TheRun sketch = new TheRun();

  @Test
  void keyboardSeesAPressOnItsFirstFrameOnlyAndIgnoresOutOfRangeCodes() {
    // A press shows in onDown only until the next update(). isDown stays true until handleKeyUp.
    TheRun.Keyboard.handleKeyDown('D');
    assertTrue(TheRun.Keyboard.onDown('D'));
    TheRun.Keyboard.update();
    assertFalse(TheRun.Keyboard.onDown('D'));
    assertTrue(TheRun.Keyboard.isDown('D'));
    TheRun.Keyboard.handleKeyUp('D');
    assertFalse(TheRun.Keyboard.isDown('D'));

    // -1, 128 and 157 lie outside codes 0 to 127, so none of them may mark any tracked key. The
    // loop also confirms that 'D' is now released.
    TheRun.Keyboard.handleKeyDown(-1);
    TheRun.Keyboard.handleKeyDown(128);
    TheRun.Keyboard.handleKeyDown(157);
    for (int code = 0; code < 128; code++) assertFalse(TheRun.Keyboard.isDown(code));
  }

  /**
   * AABB is an inner class, so it needs the enclosing sketch. The size goes through setSize rather
   * than through raw fields.
   */
  TheRun.AABB box(float x, float y, float w, float h) {
    TheRun.AABB box = sketch.new AABB();
    box.x = x;
    box.y = y;
    box.setSize(w, h);
    return box;
  }

  @Test
  void boxesOverlapWhenTouchingAndArePushedOutTheShortestWay() {
    TheRun.AABB wall = box(100, 100, 100, 100);
    // As these numbers show, x and y are centres. The wall spans 50 to 150, and a 40-wide box at x
    // 30 spans 10 to 50, so touching counts as overlap. At x 29 it ends at 49, and at y 171 it
    // starts at 151, so neither overlaps.
    assertTrue(box(30, 100, 40, 40).checkOverlap(wall));
    assertFalse(box(29, 100, 40, 40).checkOverlap(wall));
    assertFalse(box(100, 171, 40, 40).checkOverlap(wall));

    // The fix is the smallest push out. At x 32 the box reaches 52, 2 past the wall's left edge,
    // giving -2. At x 167 it starts at 147, 3 inside the right edge, giving +3. The y cases work
    // the same way.
    assertEquals(new PVector(-2, 0), box(32, 100, 40, 40).findOverlapFix(wall));
    assertEquals(new PVector(3, 0), box(167, 100, 40, 40).findOverlapFix(wall));
    assertEquals(new PVector(0, -4), box(100, 34, 40, 40).findOverlapFix(wall));
    assertEquals(new PVector(0, 5), box(100, 165, 40, 40).findOverlapFix(wall));
    // The overlap is 2 on both axes, and the tie is resolved along y.
    assertEquals(new PVector(0, -2), box(32, 32, 40, 40).findOverlapFix(wall));
  }

  @Test
  void buttonIsHoveredUpToItsEdgesAndTakesTheOverlapColour() {
    // The button is centred on 100,100. The point 125,90 lies exactly on its right and top edges,
    // so it counts as hovered, and update() switches the green channel to the overlap colour.
    TheRun.Button button = sketch.new Button(100, 100, 50, 20, 1, 2, 3);
    button.setButtonOverlapColor(20, 255, 20);
    sketch.mouseX = 125;
    sketch.mouseY = 90;
    button.update(0);
    assertTrue(button.checkMouseOverlap());
    assertEquals(255, button.g);
    // One pixel further right, hover ends and update() restores the base green of 2.
    sketch.mouseX = 126;
    button.update(0);
    assertFalse(button.checkMouseOverlap());
    assertEquals(2, button.g);
    sketch.mouseX = 75;
    sketch.mouseY = 111;
    // checkMouseOverlap reads the mouse directly, so no update() is needed. Here x is on the left
    // edge, but y is one pixel below the bottom.
    assertFalse(button.checkMouseOverlap());
  }
}
