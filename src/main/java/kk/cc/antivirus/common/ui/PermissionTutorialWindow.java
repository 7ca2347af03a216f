/*
 * Extends TutorialWindowBase with a static slot for a pending Runnable and an empty listener
 * interface.
 */
package kk.cc.antivirus.common.ui;

public class PermissionTutorialWindow extends TutorialWindowBase {
    private static Runnable pendingAction;

    public interface PTutorialWindowListener {
    }
}
