/*
 * Robolectric tests that drive the app's dialogs through their real views and buttons. The first
 * opens the storage permission prompt from the browser menu command. The second uses the rename
 * dialog of DownloadManagerView, and the third uses an anonymous BaseDialog configured as a
 * save-name prompt. Every test first gets a dialog onto the screen and then takes it from
 * ShadowDialog.getLatestDialog, so the dialog must be shown before it is looked up. The text
 * helper reads any TextView in the dialog by id.
 */
package com.galvano.download_refactor.notification;

import static com.galvano.browser.Waiting.startBrowser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvano.browser.screen.BrowserActivity;
import com.galvano.toolkit.RequestPermission;
import com.galvano.toolkit.download.DownloadManagerView;
import com.privacy.fast.xpdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {

    /** The two-button prompt (type 1) the menu's "Downloads" opens without storage access: Yes asks for it. */
    @Test
    public void permissionPromptReportsTheButton() {
        BrowserActivity activity = startBrowser();
        // Command 21 with the downloads label should raise the two-button prompt, because no
        // storage permission is granted in this test.
        activity.getMainController().executeCommand(21, R.string.s_label_download);
        // getLatestDialog returns the dialog most recently shown, which is the prompt the command
        // just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.s_require_read_write), text(dialog, R.id.dialog_doublebtn_alert_content));
        assertEquals(activity.getString(R.string.button_yes), text(dialog, R.id.dialog_doublebtn_right));

        // The right-hand button carries the Yes label checked above, so clicking it should dismiss
        // the prompt and ask for permission.
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        assertFalse(dialog.isShowing());
        // The shadow activity records the last permission request, and its code and permission
        // list must equal RequestPermission's constants.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RequestPermission.storageRequestCode, request.requestCode);
        assertArrayEquals(RequestPermission.storagePermissions, request.requestedPermissions);
    }

    /** Renaming a download: the name check keeps the dialog open on a bad name, a good one renames the file. */
    @Test
    public void renameChecksTheNameBeforeRenaming() throws Exception {
        BrowserActivity activity = startBrowser();
        // The name has a dot inside the base and an upper-case extension, so the dialog is
        // expected to split at the last dot: "notes.Draft" goes in the edit box and ".txt" is
        // shown lower-cased as the postfix.
        File file = new File(activity.getFilesDir(), "notes.Draft.TXT");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds 2048 bytes so that the size line can be compared with formatFileSize
            // of the same count.
            out.write(new byte[2048]);
        }
        new DownloadManagerView(activity).renameFile(file.getPath());
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.name_edit);
        assertEquals("notes.Draft", name.getText().toString());
        assertEquals(".txt", text(dialog, R.id.name_postfix));
        assertEquals(android.text.format.Formatter.formatFileSize(activity, 2048), text(dialog, R.id.size_num));

        // A name containing ':' must be rejected, so the dialog stays open and the repeated_toast
        // view shows the invalid-name message.
        name.setText("bad:name");
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.repeated_toast).getVisibility());
        assertEquals(activity.getString(R.string.dialog_file_name_invalid), text(dialog, R.id.repeated_toast));
        // A name of spaces only counts as empty, which gives a different message than an invalid
        // character does.
        name.setText("   ");
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.quicksite_add_title_empty), text(dialog, R.id.repeated_toast));

        // "final" plus the lower-cased postfix gives "final.txt", which replaces the original file
        // on disk.
        name.setText("final");
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(file.exists());
        assertTrue(new File(activity.getFilesDir(), "final.txt").exists());
    }

    /** A save-name prompt (types 11, 12) hands back the accepted name with its extension; back reports 3. */
    @Test
    public void saveNamePromptReturnsNameWithExtension() {
        final BrowserActivity activity = startBrowser();
        final String[] result = {null};
        // The instance initializer sets the dialog's fields before showDialog reads them: type 12,
        // the original file name as message, a size line, and Save and Cancel labels. Only
        // onInputResult records anything.
        BaseDialog prompt = new BaseDialog(activity) {
            {
                type = 12;
                message = "song.MP3";
                messages = new String[] {"3 MB"};
                buttons = new String[] {getString(R.string.s_general_save), getString(R.string.cancel)};
            }

            @Override
            public void onInputResult(int which, String input) {
                // Joining which and input as "which:input" lets one string capture both values.
                result[0] = which + ":" + input;
            }

            @Override
            public void onButtonResult(int which, boolean[] checkedStates) {
            }

            @Override
            public void onCancel(DialogInterface dialog) {
            }

            @Override
            public void onShow() {
            }
        };
        prompt.showDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit)).setText(" tune ");
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("0:tune.mp3", result[0]);

        // The same prompt is shown again, and a back press must report which = 3 with a null
        // input.
        prompt.showDialog();
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals("3:null", result[0]);
    }

    /**
     * Casting to TextView covers EditText as well, because EditText extends TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
