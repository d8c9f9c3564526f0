package moo.locker.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Maps a fling to one of four directions from the angle between its start and end points.
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
        // Whether the fling counts as consumed depends only on what onSwipe returns.
        return onSwipe(getDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY()), e1, e2, velocityX, velocityY);
    }
    /**
     * Override to react. This base version returns false, leaving every fling unconsumed.
     */
    public boolean onSwipe(Direction direction, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public Direction getDirection(float x1, float y1, float x2, float y2){
        double angle = getAngle(x1, y1, x2, y2);
        return Direction.fromAngle(angle);
    }

    // Angle in degrees [0, 360) measured counter-clockwise from the positive x axis
    public double getAngle(float x1, float y1, float x2, float y2) {

        // y1-y2 flips the screen's downward y axis so up is positive. Example: (0,10) to (0,0)
        // gives 90, plus 180 plus 180 is 450, mod 360 is 90, which is up.
        double rad = Math.atan2(y1-y2,x2-x1) + Math.PI;
        return (rad*180/Math.PI + 180)%360;
    }

    public enum Direction{
        up,
        down,
        left,
        right;
        /**
         * Each range includes its start and excludes its end. So 45 is up, 135 is left, 225 is
         * down and 315 is right. Angles in [135, 225) fall through to left.
         */
        public static Direction fromAngle(double angle){
            if(isInRange(angle, 45, 135)){
                return Direction.up;
            }
            else if(isInRange(angle, 0,45) || isInRange(angle, 315, 360)){
                return Direction.right;
            }
            else if(isInRange(angle, 225, 315)){
                return Direction.down;
            }
            else{
                return Direction.left;
            }
        }
        private static boolean isInRange(double angle, float init, float end){
            return (angle >= init) && (angle < end);
        }
    }
}
