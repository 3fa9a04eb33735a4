/*
 * Robolectric tests for the app's two dialog builders. The first shows that MsgDialog hides the
 * message and any button given no text or empty text. It also shows that a pressed button runs its
 * listener and then closes the dialog, and that a center button set alone is shown. The second
 * checks that CustomDialogBuilder puts the content into its body and sizes the window to a
 * fraction of the screen width. It also checks that a ratio above 1 is rejected and that a
 * keyboard-hiding dialog closes with nothing focused.
 */
package app.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mirorix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class DialogButtonsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void msgDialogShowsOnlyButtonsWithTextAndRunsTheirListener() {
        String[] pressed = new String[1];
        MsgDialog dialog = new MsgDialog.Builder(activity)
                .setTitle("标题")
                .setYes("好", d -> { pressed[0] = "yes"; return Unit.INSTANCE; })
                .setCancel("", d -> Unit.INSTANCE)
                .show();
        // Idles the main looper so any work show queued there has run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_title).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tv_message).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tv_center).getVisibility());
        // setCancel with an empty string gives the same result as no setCancel call: the button
        // stays hidden.
        assertEquals(View.GONE, root.findViewById(R.id.tv_cancel).getVisibility());
        assertEquals("好", ((TextView) root.findViewById(R.id.tv_yes)).getText().toString());

        root.findViewById(R.id.tv_yes).performClick();
        assertEquals("yes", pressed[0]);
        // A press both runs the listener and closes the dialog.
        assertFalse(dialog.isShowing());

        MsgDialog center = new MsgDialog.Builder(activity).setCenter("确定", d -> Unit.INSTANCE).show();
        shadowOf(Looper.getMainLooper()).idle();
        TextView centerView = center.getWindow().getDecorView().findViewById(R.id.tv_center);
        assertEquals(View.VISIBLE, centerView.getVisibility());
        assertEquals("确定", centerView.getText().toString());
    }

    @Test
    public void customDialogHoldsTheContentAtTheWidthRatio() {
        TextView content = new TextView(activity);
        CustomDialogBuilder builder = new CustomDialogBuilder(activity).addContent(content, true)
                .setWidthRatio(0.5f).setCancelable(false).prepare();
        AlertDialog dialog = builder.show();
        assertTrue(dialog.isShowing());
        assertEquals(content, builder.views.bodyLayout.getChildAt(0));
        assertEquals(0, builder.views.footerLayout.getPaddingTop());
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        // For example, a 1080-pixel-wide screen at ratio 0.5 gives a window width of 540. The int
        // cast drops any fraction.
        assertEquals((int) (screen * 0.5f), dialog.getWindow().getAttributes().width);
        try {
            builder.setWidthRatio(1.5f);
            // Reaching this line means 1.5 was accepted. A ratio above 1 is expected to throw
            // IllegalStateException.
            throw new AssertionError("ratio above 1 accepted");
        } catch (IllegalStateException expected) {
        }

        // Closing one that hides the keyboard, with no view in it focused.
        CustomDialogBuilder hiding = new CustomDialogBuilder(activity).addContent(new TextView(activity), false);
        // hideKeyboardOnDismiss is a field set directly, not through a builder call.
        hiding.hideKeyboardOnDismiss = true;
        AlertDialog shown = hiding.prepare().show();
        shown.dismiss();
        // Lets any dismiss work queued on the main looper run. The test passes only if it finishes
        // without an exception.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
    }
}
