/*
 * Static helpers that build strings from a caller's StringBuilder or by concatenation, and apply
 * three settings to an AlertDialog.Builder; none of them keeps any state.
 */
package app.helpers;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

public class TextHelper {

    public static String appendViewState(RecyclerView recyclerView, StringBuilder stringBuilder) {
        // The whole builder is returned, so any text already in it comes before the view, adapter,
        // layout manager and context descriptions added here.
        stringBuilder.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return stringBuilder.toString();
    }

    public static String concat(String firstString, String secondString) {
        return firstString + secondString;
    }

    public static String appendParserPosition(XmlPullParser myParser, StringBuilder stringBuilder, String textString) {
        // The parser's position description goes in before textString, and the result includes
        // everything the builder held before the call.
        stringBuilder.append(myParser.getPositionDescription());
        stringBuilder.append(textString);
        return stringBuilder.toString();
    }

    public static StringBuilder startBuilder(String firstString) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(firstString);
        return stringBuilder;
    }

    /**
     * Only sets these three properties; the caller still has to create and show the dialog.
     */
    public static void configureDialog(AlertDialog.Builder alertDialogBuilder, boolean cancelable, int titleId, int messageId) {
        alertDialogBuilder.setCancelable(cancelable);
        alertDialogBuilder.setTitle(titleId);
        alertDialogBuilder.setMessage(messageId);
    }
}
