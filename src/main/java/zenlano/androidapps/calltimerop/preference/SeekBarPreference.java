/*
 * Dialog preference that shows a seek bar under a large value label and stores the chosen position
 * as an int. The default and maximum come from android-namespace attributes in the constructor,
 * and the value is persisted only when the dialog closes positively. Each progress change updates
 * the label, calls the change listener and plays a preview through AlertPlayer. The maximum picks
 * the mode: 5 shows the raw number and previews at that volume, while 20 shows value/5 and
 * previews a vibration. Any other maximum leaves the label blank and plays no preview.
 */
package zenlano.androidapps.calltimerop.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import zenlano.androidapps.calltimerop.AlertPlayer;

public class SeekBarPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView valueText;
    private int currentValue=0;
    private String title;
    private int maxValue;
    AlertPlayer previewPlayer=null;
    private Context ctx;
    private int defaultValue;
    private String dialogMessage;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        // The title comes from the "text" attribute and falls back to android.R.string.unknownName
        // when it is absent.
        int titleId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", android.R.string.unknownName);
        title = ctx.getString(titleId);
        // Without the attributes the default is 3 and the maximum is 5, which selects the volume
        // mode.
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 3);
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max",5);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6,6,6,6);


        valueText = new TextView(ctx);
        valueText.setGravity(Gravity.CENTER_HORIZONTAL);
        valueText.setTextSize(32);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueText, params);

        seekBar = new SeekBar(ctx);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The persisted value is loaded before setMax and setProgress. A progress change made in
        // code reaches onProgressChanged with fromTouch false, which keeps currentValue and may
        // still play a preview.
        if (shouldPersist())
            currentValue = getPersistedInt(defaultValue);

        seekBar.setMax(maxValue);
        seekBar.setProgress(currentValue);
        return layout;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        seekBar.setMax(maxValue);
        seekBar.setProgress(currentValue);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // With restore set and persistence off, the value falls back to 0. Otherwise defaultValue
        // must be an Integer or the cast throws.
        if (restore)
            currentValue = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        else
            currentValue = (Integer) defaultValue;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A cancelled dialog stores nothing, but currentValue keeps the dragged value. When the
        // view is recreated with persistence on, it is reloaded from storage.
        if (positiveResult)
            persistInt(currentValue);
    }

    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        String valueString;

        if (fromTouch) {
            currentValue = newValue;
        } else {
            // Code-driven changes display currentValue rather than the position the bar reports.
            newValue = currentValue;
        }

        if (maxValue==5) {
            valueString = String.valueOf(newValue);
            valueText.setText(title != null ? title.concat(" ").concat(valueString) : valueString);
        } else
        if (maxValue==20) {
            // Maps positions 0..20 to steps of 0.2; for example, 7 gives 7/5.0 = 1.4, shown as
            // "1.4" followed by the title.
            double factor = newValue/5.0;
            valueString = String.valueOf(factor);
            valueText.setText(title != null ? valueString.concat(" ").concat(title) : valueString);
        }

        // The listener's return value is ignored; the new value is already in currentValue.
        callChangeListener(new Integer(newValue));

        // The preview still playing from the last change is stopped, and a fresh player is
        // created for this one.
        if (previewPlayer!=null && previewPlayer.isPlaying())
            previewPlayer.stop();
        previewPlayer = new AlertPlayer(ctx);

        previewPlayer.setContext(ctx);
        if (maxValue==5)
            previewPlayer.playAtVolume(currentValue);
        else
            if(maxValue==20)
               previewPlayer.vibrate(currentValue);
    }

    public void onStartTrackingTouch(SeekBar seek) {}

    public void onStopTrackingTouch(SeekBar seek) {}
}
