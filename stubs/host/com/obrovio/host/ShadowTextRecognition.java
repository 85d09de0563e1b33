package com.obrovio.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.net.Uri;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for ML Kit's on-device text recogniser, whose model runs on native code that Robolectric lacks. It hands
 * the picture's pixels to Debian's {@code tesseract} (English and Spanish) and lays out what it reads as ML Kit does:
 * blocks split at blank lines, lines at line ends, elements at spaces.
 */
@Implements(TextRecognition.class)
public class ShadowTextRecognition {
    @Implementation
    protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new Recognizer();
    }

    static Task<Text> read(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            picture.setRGB(0, 0, width, height, pixels, 0, width);
            File png = File.createTempFile("ocr", ".png");
            try {
                ImageIO.write(picture, "png", png);
                ProcessBuilder run = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "eng+spa")
                        .redirectError(ProcessBuilder.Redirect.DISCARD);
                run.environment().put("OMP_THREAD_LIMIT", "1"); // all threads take a minute on a busy machine
                Process tesseract = run.start();
                String value = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (tesseract.waitFor() != 0) return Tasks.forException(new IOException("tesseract failed"));
                return Tasks.forResult(shape(value));
            } finally {
                png.delete();
            }
        } catch (IOException | InterruptedException e) {
            return Tasks.forException(e);
        }
    }

    static Text shape(String value) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (String block : value.isEmpty() ? new String[0] : value.split("\n\n")) {
            List<Text.Line> lines = new ArrayList<>();
            for (String line : block.split("\n")) {
                List<Text.Element> elements = new ArrayList<>();
                for (String element : line.trim().split("\\s+")) {
                    elements.add(new Text.Element(element, new Rect(), Collections.emptyList(), "und", new Matrix(), 0f, 1f, Collections.emptyList()));
                }
                lines.add(new Text.Line(line, new Rect(), Collections.emptyList(), "und", new Matrix(), elements, 0f, 1f));
            }
            blocks.add(new Text.TextBlock(block, new Rect(), Collections.emptyList(), "und", new Matrix(), lines));
        }
        return new Text(value, blocks);
    }

    /**
     * ML Kit's {@code InputImage.fromFilePath}: it decodes through ImageDecoder, of which Robolectric's default graphics
     * keep only a placeholder; BitmapFactory, which Robolectric decodes for real, gives the picture's own pixels.
     */
    @Implements(InputImage.class)
    public static class FilePicture {
        @Implementation
        protected static InputImage fromFilePath(Context context, Uri uri) throws IOException {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) throw new IOException("Not a picture: " + uri);
                return InputImage.fromBitmap(bitmap, 0);
            }
        }
    }

    static class Recognizer implements TextRecognizer {
        @Override
        public Task<Text> process(InputImage image) {
            return image.getBitmapInternal() != null ? read(image.getBitmapInternal()) : unread();
        }

        @Override
        public Task<Text> process(MlImage image) {
            return unread();
        }

        @Override
        public Task<Text> process(Bitmap bitmap, int rotation) {
            return read(bitmap);
        }

        @Override
        public Task<Text> process(Image image, int rotation) {
            return unread();
        }

        @Override
        public Task<Text> process(Image image, int rotation, Matrix matrix) {
            return unread();
        }

        @Override
        public Task<Text> process(ByteBuffer buffer, int width, int height, int rotation, int format) {
            return unread();
        }

        /** Frames and media images are not pictures this stand-in takes apart. */
        private static Task<Text> unread() {
            return Tasks.forException(new UnsupportedOperationException("The stand-in reads bitmaps only"));
        }

        @Override
        public int getDetectorType() {
            return TYPE_TEXT_RECOGNITION;
        }

        @Override
        public Feature[] getOptionalFeatures() {
            return new Feature[0];
        }

        @Override
        public void close() {
        }
    }
}
