package com.obrovio.gui.painter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obrovio.gui.R;

/**
 * Lets the user pick an integer stroke width with a seek bar and reports it through
 * OnStrokeWidthSelectedListener when OK is pressed. Callers set the starting width and the
 * listener before showing the dialog. onCreateDialog loads the width into the seek bar, a number
 * label and a preview bar whose pixel height equals the width. Every seek bar change then updates
 * all three.
 */
public class PainterStrokeWidthDialog extends DialogFragment {
    private OnStrokeWidthSelectedListener mOnStrokeWidthSelectedListener;
    private TextView mTextTitle;
    private SeekBar mSeekBar;
    private View mViewStroke;
    /**
     * Starts at 1 unless setStrokeWidth is called before the dialog is created.
     */
    private int mStrokeWitdthValue = 1;

    public PainterStrokeWidthDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_stroke, null);
        mTextTitle = (TextView) rootView.findViewById(R.id.text_title);
        mSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        mViewStroke = rootView.findViewById(R.id.view_stroke);

        // The change listener is attached only afterwards, so the label and the preview are set by
        // hand here.
        mSeekBar.setProgress(mStrokeWitdthValue);
        setStrokeWidthHeight(mStrokeWitdthValue);
        mTextTitle.setText(String.valueOf(mStrokeWitdthValue));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A stroke width of zero is not allowed
                if (progress == 0) {
                    // Setting the progress to 1 fires this callback again with 1, so dragging to 0
                    // leaves the bar, the label and the stored value all at 1.
                    mSeekBar.setProgress(1);
                    progress = 1;
                }
                mStrokeWitdthValue = progress;
                mTextTitle.setText(String.valueOf(progress));
                setStrokeWidthHeight(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return new AlertDialog.Builder(getContext())
                .setTitle("Ancho de l\u00ednea")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button reports a value; cancelling or dismissing leaves the
                        // caller's width unchanged.
                        if(mOnStrokeWidthSelectedListener != null){
                            mOnStrokeWidthSelectedListener.onStrokeWidthSelected(mStrokeWitdthValue );
                        }
                    }
                })
                .setView(rootView)
                .create();
    }

    public void setStrokeWidth(int strokeWidth) {
        mStrokeWitdthValue = strokeWidth;
    }

    public void setOnStrokeWidthSelectedListener(OnStrokeWidthSelectedListener mOnStrokeWidthSelectedListener) {
        this.mOnStrokeWidthSelectedListener = mOnStrokeWidthSelectedListener;
    }

    /**
     * The preview's height in pixels equals the width value, so a width of 8 draws an 8-pixel-high
     * bar. The cast requires the view's parent to be a FrameLayout.
     */
    private void setStrokeWidthHeight(int progress) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mViewStroke.getLayoutParams();
        layoutParams.height = progress;
        mViewStroke.setLayoutParams(layoutParams);
    }
    public interface OnStrokeWidthSelectedListener {
        void onStrokeWidthSelected(int strokeWidth);
    }
}
