/*
 * Checks what Message.Start does with the application as its context: four toasts are shown, and
 * the latest is long and holds the site text. ShadowToast records each toast shown under
 * Robolectric.
 */
package sup1.sup2;

import static org.junit.Assert.assertEquals;

import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    @Test
    public void startShowsFourLongToastsWithTheSiteText() {
        Message.Start(RuntimeEnvironment.getApplication());

        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals("www.site.example", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
