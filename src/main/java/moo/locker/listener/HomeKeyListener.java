package moo.locker.listener;

/**
 * One callback per key that closes the system dialogs. Implementers get no extra argument.
 */
public interface HomeKeyListener {

    void onHomePressed();
    void onRecentAppsPressed();
}
