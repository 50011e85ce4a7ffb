/*
 * Lets the user tick several labels in a dialog and shows the ticked ones as the spinner's single
 * entry. setItems stores the labels, title and listener and clears the ticks; performClick, which
 * must come after it, opens the dialog with the ticks kept in the selected array. Ticks are
 * written straight into that array. When the dialog closes, the summary is rebuilt from the array
 * and the same array is handed to the listener.
 */
package es.zentarix.dixmax.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import es.zentarix.dixmax.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner that picks several items in a dialog. It shows one entry: the picked labels joined by
 * ", ", or the title when none is picked.
 */
public class MultiSpinner extends Spinner {

    private List<String> items;
    /**
     * One flag per label at the same index as items; it lasts between dialogs, so earlier ticks
     * show again.
     */
    private boolean[] selected;
    private String title;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DIALOG);
    }

    public void setItems(List<String> items, String title, MultiSpinnerListener listener) {
        this.items = items;
        this.title = title;
        this.listener = listener;
        // A new array on each call, so a new list starts with nothing ticked.
        selected = new boolean[items.size()];
        mostrar(title);
    }

    @Override
    public boolean performClick() {
        // The view's context is the activity, also inside the filter PopupWindow.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        builder.setTitle(title);
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                selected[which] = isChecked;
            }
        });
        builder.setPositiveButton("OK", null);
        // Runs however the dialog closes, by OK, back or a touch outside, so ticks are never
        // rolled back. With labels A, B, C and B, C ticked, the entry reads "B, C".
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                List<String> picked = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    if (selected[i]) {
                        picked.add(items.get(i));
                    }
                }
                mostrar(picked.isEmpty() ? title : TextUtils.join(", ", picked));
                // The listener gets the spinner's own array, not a copy, so writes to it change
                // the stored ticks.
                listener.onItemsSelected(selected);
            }
        });
        builder.show();
        return true;
    }

    private void mostrar(String texto) {
        setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_item, new String[]{texto}));
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }
}
