/*
 * Checks the help entry that HelpGuideTipsCard adds. For MAIN_BUTTON the entry is a visible
 * button, and for HELP_TIPS_TEXT it is a clickable span appended to the content text. Either one
 * starts TipsJumperActivity with the guide id as jumpId, and the button also passes the click to
 * the listener. With Tips not supporting guides and a Guide built with both flags false, no
 * visible Help button appears.
 */
package com.vivo.helpguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.vivo.helpguide.constants.TipsGuide;
import com.vivo.helpguide.tipscard.HelpGuideTipsCard;
import com.vivo.talvebex.Phone;
import com.vivo.tipshelper.ui.TipsJumperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The tips card's help entry, shown when the guide is, opens the guide page. */
@RunWith(RobolectricTestRunner.class)
public class HelpGuideTipsCardTest {
    private Activity host;
    private HelpGuideTipsCard card;
    /**
     * Each listener call adds the clicked view here, so its size counts the clicks.
     */
    private final List<View> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        Phone.setUp();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        card = new HelpGuideTipsCard(host);
    }

    private Button button(String text) {
        // The buttons sit in a row, the card's second child. The method returns the first visible
        // button with matching text, or null.
        ViewGroup row = (ViewGroup) card.getChildAt(1);
        for (int i = 0; i < row.getChildCount(); i++) {
            Button b = (Button) row.getChildAt(i);
            // Hidden buttons are ignored, so a Help button that exists but is not visible does not
            // count.
            if (b.getVisibility() == View.VISIBLE && text.contentEquals(b.getText())) {
                return b;
            }
        }
        return null;
    }

    private void assertJumpedTo(int guideId) {
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(new ComponentName(host, TipsJumperActivity.class), started.getComponent());
        // -1 is the default when jumpId is missing, so a missing extra fails the comparison.
        assertEquals(guideId, started.getIntExtra("jumpId", -1));
    }

    @Test
    public void helpButtonJumpsToGuide() {
        card.setTipsGuide(TipsGuide.MAIN_BUTTON, "Help", new Guide(12, true, true), clicks::add);
        button("Help").performClick();
        assertJumpedTo(12);
        assertEquals(1, clicks.size());
    }

    @Test
    public void helpLinkJumpsToGuide() {
        card.getContentView().setText("Charge folded. ");
        // A null listener is passed, and the link still opens the guide.
        card.setTipsGuide(TipsGuide.HELP_TIPS_TEXT, "Learn more", new Guide(4, false, true), null);
        Spanned text = (Spanned) card.getContentView().getText();
        assertEquals("Charge folded. Learn more", text.toString());
        ClickableSpan[] link = text.getSpans(0, text.length(), ClickableSpan.class);
        // The link starts at 15, the length of "Charge folded. ", so only the appended words are
        // clickable.
        assertEquals(15, text.getSpanStart(link[0]));
        link[0].onClick(card.getContentView());
        assertJumpedTo(4);
    }

    /** Tips doesn't support guides and the network may not be used: no help entry. */
    @Test
    public void noEntryWhenGuideNotVisible() {
        Phone.install("com.vivo.Tips", 11700, "sdk_support_guide_noti", false);
        card.setTipsGuide(TipsGuide.SECONDARY_BUTTON, "Help", new Guide(12, false, false), clicks::add);
        // A null from button() means no visible Help button is shown.
        assertNull(button("Help"));
    }
}
