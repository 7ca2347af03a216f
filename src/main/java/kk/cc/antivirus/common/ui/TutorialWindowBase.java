package kk.cc.antivirus.common.ui;

/**
 * Base type for tutorial windows; declares no members.
 */
public class TutorialWindowBase {
}
