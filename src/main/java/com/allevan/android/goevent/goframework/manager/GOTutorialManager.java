package com.allevan.android.goevent.goframework.manager;

/**
 * Tutorials shown once; each type names its "displayed" flag in the preferences
 * (GOUtils.getTutorialKey).
 */
public class GOTutorialManager {

    /**
     * The tutorial types. The app has none yet.
     */
    public enum Type {
    }
}
