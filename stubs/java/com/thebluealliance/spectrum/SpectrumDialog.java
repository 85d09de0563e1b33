// Stands in for the colour picker dialog of the library com.thebluealliance:spectrum (SpectrumDialog), which is
// served only on the old support library: an androidx DialogFragment with the members the app uses.
package com.thebluealliance.spectrum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.annotation.ArrayRes;
import androidx.annotation.ColorInt;
import androidx.fragment.app.DialogFragment;

/** Dialog to pick a colour from a grid of coloured swatches */
public class SpectrumDialog extends DialogFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selectedColor";
    private static final int COLUMNS = 4;

    private OnColorSelectedListener mListener;

    public SpectrumDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int[] colors = args.getIntArray(KEY_COLORS);
        int selectedColor = args.getInt(KEY_SELECTED_COLOR);
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int margin = (int) (8 * density);

        // A grid of swatches, each a row of the grid's list (its item: the colour as #RRGGBB)
        GridView grid = new GridView(getContext());
        grid.setNumColumns(COLUMNS);
        grid.setHorizontalSpacing(margin);
        grid.setVerticalSpacing(margin);
        grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return colors.length;
            }

            @Override
            public Object getItem(int position) {
                return String.format("#%06X", 0xFFFFFF & colors[position]);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                GradientDrawable swatch = new GradientDrawable();
                swatch.setShape(GradientDrawable.OVAL);
                swatch.setColor(colors[position]);
                // The selected colour is outlined
                boolean selected = colors[position] == selectedColor;
                swatch.setStroke((int) ((selected ? 4 : 1) * density), selected ? Color.DKGRAY : Color.LTGRAY);
                View view = new View(getContext());
                view.setBackground(swatch);
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (mListener != null) {
                mListener.onColorSelected(true, colors[position]);
            }
            dismiss();
        });

        return new AlertDialog.Builder(getContext())
                .setTitle(args.getCharSequence(KEY_TITLE))
                .setView(grid)
                .create();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mListener = listener;
    }

    public interface OnColorSelectedListener {
        void onColorSelected(boolean positiveResult, @ColorInt int color);
    }

    public static class Builder {
        private final Context mContext;
        private final Bundle mArgs = new Bundle();
        private OnColorSelectedListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setSelectedColor(@ColorInt int color) {
            mArgs.putInt(KEY_SELECTED_COLOR, color);
            return this;
        }

        public Builder setColors(@ArrayRes int colorsArrayRes) {
            mArgs.putIntArray(KEY_COLORS, mContext.getResources().getIntArray(colorsArrayRes));
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mArgs.putCharSequence(KEY_TITLE, title);
            return this;
        }

        public Builder setOnColorSelectedListener(OnColorSelectedListener listener) {
            mListener = listener;
            return this;
        }

        public SpectrumDialog build() {
            SpectrumDialog dialog = new SpectrumDialog();
            dialog.setArguments(mArgs);
            dialog.setOnColorSelectedListener(mListener);
            return dialog;
        }
    }
}
