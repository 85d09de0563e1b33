/*
 * Records microphone audio into a timestamped file in a directory the caller supplies, lets the
 * user play it back, and returns the file path, its duration in seconds and its size. onCreate
 * reads directory, format, encoder and time limit from the intent, or path, format and encoder
 * from saved state, then builds the path and wires the views. onResume creates a fresh
 * AudioManager and onPause releases its player and recorder. Every button goes through mOnClick,
 * and record, play and stop switch the buttons and a one-second Timer chronometer. That
 * chronometer runs on the Timer's thread and may stop a recording itself, so view updates go
 * through runOnUiThread helpers.
 */
package com.obrovio.core.plugins.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder.AudioSource;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.LocaleHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AudioCaptureActivity extends AppCompatActivity {
    /**
     * Intent and saved-state keys: directory, format, encoder and time limit are read from the
     * launching intent, while path, duration, size and error code are written into result intents.
     */
    public static final String EXTRA_AUDIO_FORMAT = "audioFormat";
    public static final String EXTRA_AUDIO_ENCODER = "audioEncoder";
    public static final String EXTRA_DIRECTORY = "directory";
    public static final String EXTRA_FILE_PATH = "filePath";
    public static final String EXTRA_MAX_TIME = "maxTime";
    public static final String EXTRA_AUDIO_DURATION = "audioDuration";
    public static final String EXTRA_FILE_SIZE = "fileSize";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    private static final String MPEG4_FILE_EXTENSION = ".mp4";
    private static final String THREGPP_FILE_EXTENSION = ".3gp";
    private static final String AMR_FILE_EXTENSION = ".amr";
    private static final String AAC_FILE_EXTENSION = ".aac";

    /**
     * Format and encoder used when neither the intent nor the saved bundle gives one.
     */
    private static final int DEFAULT_AUDIO_FORMAT = 1;
    private static final int DEFAULT_AUDIO_ENCODER = 1;

    /**
     * Pattern for every clock text; durations are shown as a time of day counted from midnight.
     */
    private static final String TIME_FORMAT = "HH:mm:ss";

    /**
     * Replaced on every onResume, so no player or recorder object is reused across a pause.
     */
    private AudioManager mAudioMgr;

    private ImageView mRecordButton, mPlayButton, mStopButton;
    private Button mOkButton, mCancelButton;
    private TextView mChronometerText, mRecordingLimitText, mFileNameText, mDurationText, mSizeText;

    /**
     * Full path of the output file, built or restored in onCreate.
     */
    private String mFilePath = "";
    /**
     * Recording limit in milliseconds; 0 means no limit and no limit text.
     */
    private long mMaxTime = 0;
    private int mAudioFormat = DEFAULT_AUDIO_FORMAT;
    private int mAudioEncoder = DEFAULT_AUDIO_ENCODER;

    /**
     * Non-null only while the chronometer runs; every start creates a new Timer.
     */
    private Timer mChronometerTimer;

    // Codigos de error
    public enum ErrorCode {
        InvalidPathDirectory
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_recorder);

        // Modo retrato
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // After recreation the path, format and encoder come from the bundle, so a file recorded
        // before the recreation is found again.
        if (savedInstanceState != null) {
            mFilePath = savedInstanceState.getString(EXTRA_FILE_PATH);
            mAudioFormat = savedInstanceState.getInt(EXTRA_AUDIO_FORMAT, DEFAULT_AUDIO_FORMAT);
            mAudioEncoder = savedInstanceState.getInt(EXTRA_AUDIO_ENCODER, DEFAULT_AUDIO_ENCODER);
        } else {
            // Directorio donde se colocara el archivo resultante
            String directory = getIntent().getStringExtra(EXTRA_DIRECTORY);

            // Verificamos que la ruta del directorio sea correcta y exista
            if (directory == null || (!FilesUtil.exists(directory) && !FilesUtil.createDirectory(directory, false, true))) {
                // With no directory, or one that neither exists nor can be created, the launching
                // intent itself is returned with the error code and RESULT_CANCELED.
                getIntent().putExtra(EXTRA_ERROR_CODE, ErrorCode.InvalidPathDirectory);
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }

            mAudioFormat = getIntent().getIntExtra(EXTRA_AUDIO_FORMAT, DEFAULT_AUDIO_FORMAT);
            // The file extension depends on the format, so the format must be read before the path
            // is built (see getFilePath).
            mFilePath = getFilePath(directory, mAudioFormat);
            mAudioEncoder = getIntent().getIntExtra(EXTRA_AUDIO_ENCODER, DEFAULT_AUDIO_ENCODER);
            mMaxTime = getIntent().getLongExtra(EXTRA_MAX_TIME, 0);
        }


        // Runs after either branch, so the play button reflects whether mFilePath already holds a
        // file.
        initializeControls();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Player and recorder are released on every pause; onResume then builds a new manager, so
        // the one released here is not used again.
        mAudioMgr.releasePlayer();
        mAudioMgr.releaseRecorder();
        stopChronometerTimer();
        setButtonsEnabledStateOff();
        resetChronometerText();
        disableKeepScreen();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        initializeAudioManager();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only path, format and encoder are kept across recreation.
        outState.putString(EXTRA_FILE_PATH, mFilePath);
        outState.putInt(EXTRA_AUDIO_FORMAT, mAudioFormat);
        outState.putInt(EXTRA_AUDIO_ENCODER, mAudioEncoder);
    }

    private void initializeControls()
    {
        // Iniciamos los controles
        mRecordButton = findViewById(R.id.recordButton);
        mPlayButton = findViewById(R.id.playButton);
        mStopButton = findViewById(R.id.stopButton);
        mOkButton = findViewById(R.id.okButton);
        mCancelButton = findViewById(R.id.cancelButton);
        mChronometerText = findViewById(R.id.chronometerText);
        mRecordingLimitText = findViewById(R.id.limitText);
        mFileNameText = findViewById(R.id.fileNameText);
        mDurationText = findViewById(R.id.durationText);
        mSizeText = findViewById(R.id.sizeText);

        mRecordButton.setOnClickListener(mOnClick);
        mPlayButton.setOnClickListener(mOnClick);
        mStopButton.setOnClickListener(mOnClick);
        mOkButton.setOnClickListener(mOnClick);
        mCancelButton.setOnClickListener(mOnClick);

        mOkButton.setText(LanguageManager.getText("Done"));
        mCancelButton.setText(LanguageManager.getText("Discard"));

        // Si no se ha realizado ninguna grabación, deshabilitamos el botón de reproducción
        if (!FilesUtil.exists(mFilePath)) {
            // Play starts enabled only if a file from an earlier recording already exists at
            // mFilePath.
            mPlayButton.setEnabled(false);
        }

        mStopButton.setEnabled(false);
        // OK stays disabled until stopping a recording leaves a file behind (see
        // onClickStopButton).
        mOkButton.setEnabled(false);
        setRecordingLimitText(mMaxTime);
        clearAudioInfo();
    }

    private void initializeAudioManager()
    {
        // Configuración del manager de audio
        mAudioMgr = new AudioManager();
        // When playback ends by itself, the listener resets the chronometer and buttons the same
        // way a stop press does.
        mAudioMgr.setOnStopPlayingListener(new AudioManager.OnStopPlayingListener() {
            @Override
            public void onStop()
            {
                stopChronometerTimer();
                setButtonsEnabledStateOff();
                resetChronometerText();
                disableKeepScreen();
            }
        });
    }

    /**
     * Se ejecuta cuando se pulsa el botón record.
     * Inicia el proceso de grabación.
     */
    private void onClickRecordButton()
    {
        try {
            // The recorder is started first; if it throws, the exception is only printed and the
            // buttons, texts and timer stay as they were.
            mAudioMgr.startRecording(AudioSource.MIC, mAudioFormat, mAudioEncoder, mFilePath);
            mAudioMgr.resetPlayer();

            setButtonsEnabledStateOn();
            resetChronometerText();
            clearAudioInfo();
            // The timer gets the recording limit, so with mMaxTime above 0 it stops the recording
            // itself.
            startChronometerTimer(mMaxTime);
            enableKeepScreen();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Se ejecuta cuando se pulsa el botón play.
     * Inicia el proceso de reproducción del audio recien grabado.
     */
    private void onClickPlayButton()
    {
        try {
            mAudioMgr.startPlaying(mFilePath);

            setButtonsEnabledStateOn();
            resetChronometerText();
            // 0 means no limit; the chronometer runs until stop is pressed or the stop-playing
            // listener fires.
            startChronometerTimer(0);
            enableKeepScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Se ejecuta cuando se pulsa el botón stop.
     * Finaliza el proceso de grabación o reproducción, dependiendo de cual esté en curso.
     */
    private void onClickStopButton()
    {
        // Called from a button press or from the chronometer's Timer thread once the limit passes;
        // isRecording decides whether recording or playback is stopped.
        if (mAudioMgr.isRecording()) {
            mAudioMgr.stopRecording();
            // OK is enabled only if the recording actually produced a file.
            setViewEnabled(mOkButton, FilesUtil.exists(mFilePath));
            showAudioInfo();
        } else {
            mAudioMgr.stopPlaying();
        }

        stopChronometerTimer();
        setButtonsEnabledStateOff();
        resetChronometerText();
        disableKeepScreen();
    }

    /**
     * Se ejecuta cuando se pulsa el botón Aceptar.
     */
    private void onClickOkButton()
    {
        sendResultOk();
    }

    /**
     * Se ejecuta cuando se pulsa el botón Cancelar.
     */
    private void onClickCancelButton()
    {
        sendResultCancel();
    }

    /**
     * Se ejecuta cuando se pulsa el botón Aceptar.
     */
    private void sendResultOk()
    {
        // Solo en el caso de que exista el archivo
        if (mFilePath.length() > 0 && FilesUtil.exists(mFilePath)) {
            // Duration in whole seconds and size as FilesUtil returns it for unit 1, the same
            // values showAudioInfo displays.
            int duration = getAudioDuration();
            long size = getAudioSize(1);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_FILE_PATH, mFilePath);
            intent.putExtra(EXTRA_AUDIO_DURATION, duration);
            intent.putExtra(EXTRA_FILE_SIZE, size);
            setResult(RESULT_OK, intent);
        } else {
            // Without a file the caller gets RESULT_CANCELED and no extras.
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * Se ejecuta cuando se pulsa el botón Cancelar.
     */
    private void sendResultCancel()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    private int getAudioDuration()
    {
        if (mFilePath.length() > 0 && FilesUtil.exists(mFilePath)) {
            String milliseconds = MediaHelper.extractMetadata(mFilePath, MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata holds milliseconds as a string and the conversion truncates, e.g.
            // "65400" becomes 65 seconds.
            return (int)TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(milliseconds));
        } else {
            return 0;
        }
    }

    private long getAudioSize(int sizeUnit)
    {
        if (mFilePath.length() > 0 && FilesUtil.exists(mFilePath)) {
            return FilesUtil.getFileSize(mFilePath, sizeUnit);
        } else {
            return 0;
        }
    }

    private String getFilePath(String directory, int outputFormat)
    {
        StringBuilder filePathBuilder = new StringBuilder();
        filePathBuilder.append(directory);
        // No separator is added, so the directory must end with one; e.g. "rec/" with format 6
        // gives "rec/" followed by the current milliseconds and ".aac".
        filePathBuilder.append(String.valueOf(System.currentTimeMillis()));
        filePathBuilder.append(getExtensionByOutputFormat(outputFormat));
        return filePathBuilder.toString();
    }

    /**
     * Inicia el cronometro
     *
     * @param endTime   Representa el tiempo máximo que se permitira la ejecución del cronometro en milisegundos.
     *                  0 - Indica que terminara hasta que se cancele el cronometro
     */
    private void startChronometerTimer(long endTime)
    {
        mChronometerTimer = new Timer();
        // The first tick comes after one second, then one per second, each advancing the display
        // by one period.
        long initialDelay = TimeUnit.SECONDS.toMillis(1); // Msegundos
        long period = TimeUnit.SECONDS.toMillis(1); // Msegundos
        ChronometerTimerTask timerTask = new ChronometerTimerTask(period, endTime);
        mChronometerTimer.schedule(timerTask, initialDelay, period);
    }

    /**
     * Detiene el cronometro
     */
    private void stopChronometerTimer()
    {
        if (mChronometerTimer != null) {
            // Cancelling stops future ticks; a run already executing on the Timer thread still
            // completes.
            mChronometerTimer.cancel();
        }

        mChronometerTimer = null;
    }

    /**
     * Deshabilita los botones de record y play, y habilita el botón stop.
     */
    private void setButtonsEnabledStateOn()
    {
        // Posted to the UI thread because these helpers are also reached from the Timer thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayButton.setEnabled(false);
                mStopButton.setEnabled(true);
                mRecordButton.setEnabled(false);
            }
        });
    }

    /**
     * Deshabilita el botón stop y habilita el botón record.<br>
     * En el caso de que el archivo exista, habilita el botón play.
     */
    private void setButtonsEnabledStateOff()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Play is re-enabled only if the file exists.
                mPlayButton.setEnabled(FilesUtil.exists(mFilePath));
                mStopButton.setEnabled(false);
                mRecordButton.setEnabled(true);
            }
        });
    }

    /**
     * Habilita o deshabilita la vista pasada como argumento.
     *
     * @param view Vista a modificar.
     * @param flag Si es cierto, habilita la vista.
     */
    private void setViewEnabled(final View view, final boolean flag)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(flag);
            }
        });
    }

    private void setTextViewText(final TextView textView, final String text)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
            }
        });
    }

    private void setChronometerText(String text)
    {
        setTextViewText(mChronometerText, text);
    }

    private void resetChronometerText()
    {
        setChronometerText("00:00:00");
    }

    private void setFileNameText(String text)
    {
        // Empty text clears the view; anything else gets the localized label in front.
        setTextViewText(mFileNameText, text.length() > 0 ? LanguageManager.getText("AudioName") + text : "");
    }

    private void setDurationText(int duration)
    {
        if (duration > 0) {
            // The seconds are added to midnight and formatted, e.g. 65 gives 00:01:05; 0 or less
            // clears the text.
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.SECOND, duration);
            String durationText = sdf.format(cal.getTime());
            setTextViewText(mDurationText, LanguageManager.getText("AudioDuration") + durationText);
        } else {
            setTextViewText(mDurationText, "");
        }
    }

    private void setSizeText(long size)
    {
        // A size above 0 shows label, number and " KB"; 0 clears the view.
        setTextViewText(mSizeText, size > 0 ? LanguageManager.getText("AudioSize") + String.valueOf(size) + " KB" : "");
    }

    private void setRecordingLimitText(long maxTime)
    {
        if (maxTime > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // maxTime is in milliseconds here, unlike the seconds in setDurationText; e.g. 90000
            // shows 00:01:30.
            cal.add(Calendar.MILLISECOND, (int)maxTime);
            String maxTimeText = sdf.format(cal.getTime());
            setTextViewText(mRecordingLimitText, LanguageManager.getText("AudioRecordingLimit") + maxTimeText);
        } else {
            setTextViewText(mRecordingLimitText, "");
        }
    }

    private void showAudioInfo()
    {
        // Only fills the texts when a file exists; otherwise they stay as clearAudioInfo left them
        // when recording started.
        if (FilesUtil.exists(mFilePath)) {
            String fileName = new File(mFilePath).getName();
            int duration = getAudioDuration();
            long size = getAudioSize(1);

            setFileNameText(fileName);
            setDurationText(duration);
            setSizeText(size);
        }
    }

    private void clearAudioInfo()
    {
        setFileNameText("");
        // Zero values make each setter clear its view.
        setDurationText(0);
        setSizeText(0);
    }

    /**
     * Obliga a mantener la pantalla encendida
     */
    private void enableKeepScreen()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set when recording or playback starts and cleared again in onClickStopButton.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Elimina mantener la pantalla activa
     */
    private void disableKeepScreen()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Retorna la extensión correspondiente para cada formato de audio.
     *
     * @param outputFormat Formato de salida de audio.
     * @return String la extensión correspondiente al formato de salida de audio.
     */
    private String getExtensionByOutputFormat(int outputFormat)
    {
        String extension;

        // Format 2 gives .mp4, 3 and 4 give .amr, 6 gives .aac, and every other value, the default
        // 1 included, gives .3gp.
        switch (outputFormat) {
            case 2:
                extension = MPEG4_FILE_EXTENSION;
                break;
            case 3:
            case 4:
                extension = AMR_FILE_EXTENSION;
                break;
            case 6:
                extension = AAC_FILE_EXTENSION;
                break;
            default:
                extension = THREGPP_FILE_EXTENSION;
                break;
        }

        return extension;
    }

    /**
     * Clase que implementa un cronometro usando la clase TimerTask
     */
    class ChronometerTimerTask extends TimerTask {
        /**
         * Each task owns its own format and calendar, counted from midnight, so the display shows
         * elapsed time as HH:mm:ss.
         */
        private SimpleDateFormat mDateFormat;
        private Calendar mCalendar;
        private long mPeriod;
        private long mMaxTime;
        /**
         * Elapsed milliseconds since the task started, compared against mMaxTime on every tick.
         */
        private long mTime;

        public ChronometerTimerTask(long period, long maxTime)
        {
            mPeriod = period;
            mMaxTime = maxTime;
            mTime = 0;
            mDateFormat = new SimpleDateFormat(TIME_FORMAT);
            mCalendar = Calendar.getInstance();
            mCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mCalendar.set(Calendar.MINUTE, 0);
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
        }

        @Override
        public void run()
        {
            // E.g. with maxTime 5000, ticks raise mTime to 1000 through 4000 without stopping; the
            // fifth tick reaches 5000, shows 00:00:05 and then stops.
            mTime += mPeriod;
            String time;

            mCalendar.add(Calendar.MILLISECOND, (int)mPeriod);
            time = mDateFormat.format(mCalendar.getTime());

            // Se imprime el mensaje en el TextView
            setChronometerText(time);

            // Compara el tiempo transcurrido contra el tiempo máximo
            if (mMaxTime > 0 && mTime >= mMaxTime) {
                // Runs on the Timer thread; onClickStopButton cancels this same timer.
                onClickStopButton();
            }
        }
    }

    // Listener de los clics en los controles
    View.OnClickListener mOnClick = new View.OnClickListener() {
        public void onClick(View view)
        {
            // Dispatch by view id; clicks from any other view are ignored.
            if (view.getId() == R.id.recordButton) {
                onClickRecordButton();
            } else if (view.getId() == R.id.playButton) {
                onClickPlayButton();
            } else if (view.getId() == R.id.stopButton) {
                onClickStopButton();
            } else if (view.getId() == R.id.okButton) {
                onClickOkButton();
            } else if (view.getId() == R.id.cancelButton) {
                onClickCancelButton();
            }
        }
    };
}
