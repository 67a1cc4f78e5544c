/*
 * Stand-in for the unnamed observer library behind com.d.a.a (not served anywhere): the
 * listener that BaseActivity's observer calls. BaseActivity starts the observer only when
 * isObserverEnabled() is true, which no activity sets.
 */
package com.d.a.a;

public abstract class ActivityObserverListener {
    public abstract void onEvent();
}
