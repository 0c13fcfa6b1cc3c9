/*
 * Shows a fixed text as long Android toasts; Start passes through Start2 and Start3 to _12Message,
 * while Start4 calls it directly.
 */
package sup1.sup2;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

public class Message {

  public static void Start(Context context)
  {
    Start2(context);
  }
  public static void Start2(Context context)
  {
    Start3(context);
  }

  public static void Start3(Context context)
  {
    _12Message(context);
  }

  public static void Start4(Context context)
  {
    _12Message(context);
  }
  public static void _12Message(Context context)
  {
    // Each call queues four long toasts of the same HTML-parsed text, shown one after another.
    Toast.makeText(context, Html.fromHtml("www.site.example"), Toast.LENGTH_LONG).show();
    Spanned sp = Html.fromHtml("www.site.example");
    Toast.makeText(context, sp, Toast.LENGTH_LONG).show();
    Toast.makeText(context, sp, Toast.LENGTH_LONG).show();
    Toast.makeText(context, sp, Toast.LENGTH_LONG).show();
  }
}
