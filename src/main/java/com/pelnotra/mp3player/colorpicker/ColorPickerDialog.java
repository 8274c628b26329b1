/*
 * Builds the dialog's content in onCreate: three seek bars limited to 0..255 start at the initial
 * colour's red, green and blue, and one shared listener redraws the preview and hex text on every
 * change. getColor always builds an opaque colour from the three bars, so any alpha in the initial
 * colour is dropped. The listener is read only when OK is pressed, so it may be set before or
 * after the dialog is shown.
 */
package com.pelnotra.mp3player.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnotra.mp3player.R;

import java.util.Locale;

/**
 * Picks an opaque colour with red, green and blue sliders and a preview, starting from the colour
 * it is given. OK hands the picked colour to the listener; Cancel drops it.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * May stay null, in which case OK only closes the dialog.
     */
    private OnColorChangedListener listener;
    private final int initialColor;

    private View colorPreview;
    private TextView txtColorValue;
    private SeekBar seekRed;
    private SeekBar seekGreen;
    private SeekBar seekBlue;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        this.initialColor = initialColor;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color_picker);
        setTitle(R.string.color_picker_title);

        colorPreview = findViewById(R.id.colorPreview);
        txtColorValue = (TextView) findViewById(R.id.txtColorValue);
        seekRed = (SeekBar) findViewById(R.id.seekRed);
        seekGreen = (SeekBar) findViewById(R.id.seekGreen);
        seekBlue = (SeekBar) findViewById(R.id.seekBlue);

        // The max is set before the progress; with the default max of 100, a red of 200 would be
        // clipped to 100.
        seekRed.setMax(255);
        seekGreen.setMax(255);
        seekBlue.setMax(255);
        seekRed.setProgress(Color.red(initialColor));
        seekGreen.setProgress(Color.green(initialColor));
        seekBlue.setProgress(Color.blue(initialColor));

        // Ignores which bar moved and rebuilds the colour from all three.
        SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seekRed.setOnSeekBarChangeListener(update);
        seekGreen.setOnSeekBarChangeListener(update);
        seekBlue.setOnSeekBarChangeListener(update);
        // Called once directly, because the bars were set before the listener was attached and
        // those changes were not reported.
        showColor();

        Button btnOk = (Button) findViewById(R.id.btnColorOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorChanged(getColor());
                }
                // Dismissed whether or not a listener is set.
                dismiss();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnColorCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private int getColor() {
        // Color.rgb fixes alpha at 255: bars at 255, 128 and 0 give 0xFFFF8000.
        return Color.rgb(seekRed.getProgress(), seekGreen.getProgress(), seekBlue.getProgress());
    }

    private void showColor() {
        int color = getColor();
        colorPreview.setBackgroundColor(color);
        // Masking with 0xFFFFFF drops the alpha byte, so that colour shows as "#FF8000"; Locale.US
        // keeps the hex digits in ASCII.
        txtColorValue.setText(String.format(Locale.US, "#%06X", 0xFFFFFF & color));
    }
}
