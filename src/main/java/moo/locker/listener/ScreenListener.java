package moo.locker.listener;

/**
 * One callback per screen state change. Implementers get no extra state argument.
 */
public interface ScreenListener {

    void onScreenOn();
    void onScreenOff();
}
