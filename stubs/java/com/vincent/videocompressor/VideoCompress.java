// Stands in for com.vincent.videocompressor.VideoCompress (the VideoCompressor library, not served): re-encodes the
// video track to H.264 at a bit rate set by the quality (MediaExtractor, MediaCodec, MediaMuxer) and copies the
// audio track as it is.
package com.vincent.videocompressor;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoCompress {
    private static final String TAG = "VideoCompress";

    public static final int COMPRESS_QUALITY_HIGH = 1;
    public static final int COMPRESS_QUALITY_MEDIUM = 2;
    public static final int COMPRESS_QUALITY_LOW = 3;

    private static final String OUTPUT_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final long TIMEOUT_US = 10000;

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    /**
     * Parameters of execute: source path, destination path and the rotation in degrees (may be null).
     */
    public static class VideoCompressTask extends AsyncTask<String, Float, Boolean> {
        private final CompressListener mListener;
        private final int mQuality;

        private MediaMuxer mMuxer;
        private int mVideoOutTrack = -1;
        private long mDurationUs;

        public VideoCompressTask(CompressListener listener, int quality) {
            mListener = listener;
            mQuality = quality;
        }

        @Override
        protected void onPreExecute() {
            mListener.onStart();
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            // Written beside the destination and moved over it once complete
            File temp = new File(paths[1] + ".tmp");
            try {
                int rotation = ((paths.length > 2) && (paths[2] != null)) ? Integer.parseInt(paths[2]) : 0;
                compress(paths[0], temp.getPath(), rotation);
                return temp.renameTo(new File(paths[1]));
            } catch (Exception ex) {
                Log.e(TAG, "Compress " + paths[0], ex);
                temp.delete();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Float... percent) {
            mListener.onProgress(percent[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                mListener.onSuccess();
            } else {
                mListener.onFail();
            }
        }

        private void compress(String source, String destination, int rotation) throws IOException {
            MediaExtractor extractor = new MediaExtractor();
            MediaCodec decoder = null;
            MediaCodec encoder = null;
            try {
                extractor.setDataSource(source);
                int videoTrack = -1;
                int audioTrack = -1;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if ((videoTrack < 0) && mime.startsWith("video/")) {
                        videoTrack = i;
                    } else if ((audioTrack < 0) && mime.startsWith("audio/")) {
                        audioTrack = i;
                    }
                }
                if (videoTrack < 0) {
                    throw new IOException("No video track in " + source);
                }

                MediaFormat inputFormat = extractor.getTrackFormat(videoTrack);
                int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                int frameRate = inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
                mDurationUs = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;

                // 0.1, 0.05 or 0.033 bits a pixel for high, medium or low quality
                MediaFormat outputFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, width, height);
                outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * frameRate / (10 * mQuality));
                outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

                inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
                decoder.configure(inputFormat, null, null, 0);
                encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
                encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                decoder.start();
                encoder.start();

                mMuxer = new MediaMuxer(destination, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                mMuxer.setOrientationHint(rotation);
                int audioOutTrack = (audioTrack >= 0) ? mMuxer.addTrack(extractor.getTrackFormat(audioTrack)) : -1;

                extractor.selectTrack(videoTrack);
                transcode(extractor, decoder, encoder, width, height);

                if (audioTrack >= 0) {
                    extractor.unselectTrack(videoTrack);
                    extractor.selectTrack(audioTrack);
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    copyTrack(extractor, audioOutTrack);
                }

                mMuxer.stop();
            } finally {
                if (decoder != null) {
                    decoder.release();
                }
                if (encoder != null) {
                    encoder.release();
                }
                if (mMuxer != null) {
                    mMuxer.release();
                }
                extractor.release();
            }
        }

        // Decodes the selected video track and encodes each frame again
        private void transcode(MediaExtractor extractor, MediaCodec decoder, MediaCodec encoder, int width, int height) throws IOException {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decoderDone = false;
            boolean encoderDone = false;

            while (!encoderDone) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                if (!decoderDone) {
                    int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index >= 0) {
                        boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        if ((info.size > 0) || last) {
                            int encoderIndex;
                            while ((encoderIndex = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                                drainEncoder(encoder);
                            }
                            int size = 0;
                            if (info.size > 0) {
                                Image frame = decoder.getOutputImage(index);
                                if (frame == null) {
                                    throw new IOException("Decoder gives no YUV image");
                                }
                                copyImage(frame, encoder.getInputImage(encoderIndex), width, height);
                                size = width * height * 3 / 2;
                            }
                            encoder.queueInputBuffer(encoderIndex, 0, size, info.presentationTimeUs,
                                    last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        }
                        decoder.releaseOutputBuffer(index, false);
                        decoderDone = last;
                    }
                }

                encoderDone = drainEncoder(encoder);
            }
        }

        // Writes what the encoder has ready to the muxer; true at the end of the stream
        private boolean drainEncoder(MediaCodec encoder) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mVideoOutTrack = mMuxer.addTrack(encoder.getOutputFormat());
                mMuxer.start();
            } else if (index >= 0) {
                if ((info.size > 0) && ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)) {
                    mMuxer.writeSampleData(mVideoOutTrack, encoder.getOutputBuffer(index), info);
                    if (mDurationUs > 0) {
                        publishProgress(Math.min(100f, 100f * info.presentationTimeUs / mDurationUs));
                    }
                }
                encoder.releaseOutputBuffer(index, false);
                return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
            return false;
        }

        // Copies the samples of the selected track to the muxer as they are
        private void copyTrack(MediaExtractor extractor, int outTrack) {
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
                info.offset = 0;
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                mMuxer.writeSampleData(outTrack, buffer, info);
                extractor.advance();
            }
        }

        // Copies a YUV 4:2:0 frame plane by plane, whatever the strides of each side
        private static void copyImage(Image source, Image target, int width, int height) {
            for (int p = 0; p < 3; p++) {
                Image.Plane from = source.getPlanes()[p];
                Image.Plane to = target.getPlanes()[p];
                ByteBuffer fromBuffer = from.getBuffer();
                ByteBuffer toBuffer = to.getBuffer();
                int fromRow = from.getRowStride(), fromPixel = from.getPixelStride();
                int toRow = to.getRowStride(), toPixel = to.getPixelStride();
                int planeWidth = (p == 0) ? width : width / 2;
                int planeHeight = (p == 0) ? height : height / 2;
                for (int row = 0; row < planeHeight; row++) {
                    for (int col = 0; col < planeWidth; col++) {
                        toBuffer.put(row * toRow + col * toPixel, fromBuffer.get(row * fromRow + col * fromPixel));
                    }
                }
            }
        }
    }
}
