/*
 * Wraps one MediaRecorder and one MediaPlayer so a caller can record audio to a file and play a
 * file back. Recording sets the recorder up fully before marking it active, and stopRecording
 * always ends in releaseRecorder. Playback takes two steps: startPlaying builds a player and
 * prepares it asynchronously. The prepared callback then calls startPlaying again, which finds the
 * flag set and the path unchanged and simply starts the player. mFilePath is shared by both sides
 * and holds the last path recorded or played.
 */
package com.obrovio.core.plugins.media;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.IOException;

public class AudioManager {

    private String mFilePath = "";

    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    /**
     * Set when the player's asynchronous prepare finishes; resetPlayer and releasePlayer clear it.
     */
    private boolean mIsPrepared = false;
    private boolean mIsRecording = false;

	private OnStopPlayingListener mOnStopPlayingListener;
	
	public interface OnStopPlayingListener {
		public void onStop();
	}

	public AudioManager() {
	}
	
	public boolean isRecording() {
		return mIsRecording;
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public String getFilePath() {
        return mFilePath;
    }

	public void setOnStopPlayingListener(OnStopPlayingListener onStopPlayingListener) {
        mOnStopPlayingListener = onStopPlayingListener;
    }

    public synchronized void startRecording(int audioSource, int outputFormat, int audioEncoder, String filePath)
			throws IllegalStateException, IOException {
		// The setters run in the order MediaRecorder requires: source, then format, then encoder
		// and file, before prepare and start. An exception on the way leaves mIsRecording false
		// and mFilePath unchanged.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(audioSource);
		mRecorder.setOutputFormat(outputFormat);
		mRecorder.setAudioEncoder(audioEncoder);
		mRecorder.setOutputFile(filePath);
		mRecorder.prepare();
		mRecorder.start();
        mFilePath = filePath;
        mIsRecording = true;
	}

	public synchronized void stopRecording() {
		if (mRecorder != null) {
			try {
				// stop throws IllegalStateException if the recorder was never started; catching it
				// lets the recorder still be released.
				mRecorder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			releaseRecorder();
		}
	}

    public synchronized void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        mIsRecording = false;
    }

    public void initPlayer(String filePath) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        releasePlayer();
        mPlayer = new MediaPlayer();
        mPlayer.setDataSource(filePath);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {
                // Start playback the first time the player finishes preparing
                if (!mIsPrepared) {
                    mIsPrepared = true;
                    try {
                        // startPlaying has already stored the path in mFilePath, so this call
                        // takes the branch that starts the prepared player.
                        startPlaying(mFilePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {
                stopPlaying();
                if (mOnStopPlayingListener != null) {
                    mOnStopPlayingListener.onStop();
                }
            }
        });
        mPlayer.prepareAsync();
    }

    public void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mIsPrepared = false;
    }

    public synchronized void startPlaying(String filePath) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        // A new player is built when nothing has been prepared yet or a different file is
        // requested, such as playing b after a. Otherwise the existing prepared player is started.
        if (!mIsPrepared || !filePath.equals(mFilePath)) {
            initPlayer(filePath);
        } else if(mPlayer != null){
            mPlayer.start();
        }

        mFilePath = filePath;
	}

	public synchronized void stopPlaying()
			throws IllegalStateException {
		if (mPlayer != null) {
			try {
				mPlayer.seekTo(0);
				mPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			releasePlayer();
		}
	}

    public void resetPlayer() {
        mIsPrepared = false;
    }
}
