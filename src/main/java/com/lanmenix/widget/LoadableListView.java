package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a footer line that reads "正在加载..." until loadComplete hides it; showMessage
 * shows a message there instead (e.g. when there is nothing to list).
 */
public class LoadableListView extends ListView {
    private final TextView messageView;

    public LoadableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text sits in a wrapper so that hiding it leaves no empty footer row.
        LinearLayout footer = new LinearLayout(context);
        messageView = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(0xFF666666);
        messageView.setText("正在加载...");
        footer.addView(messageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Not selectable, so a tap on the footer never reaches the item click listener.
        addFooterView(footer, null, false);
    }

    public void loadComplete() {
        messageView.setVisibility(View.GONE);
    }

    public void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }
}
