package com.obrovio.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;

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
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ML Kit's on-device text recogniser, whose model runs on native code that Robolectric lacks. It reads
 * no pixels: what it "recognises" is the text set with {@link #setText} (by default the picture's size), laid out as
 * ML Kit does: blocks split at blank lines, lines at line ends, elements at spaces.
 */
@Implements(TextRecognition.class)
public class ShadowTextRecognition {
    private static String text;

    /** The text the device's recogniser reads in the next pictures. */
    public static void setText(String value) {
        text = value;
    }

    @Resetter
    public static void reset() {
        text = null;
    }

    @Implementation
    protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new Recognizer();
    }

    static Text read(int width, int height) {
        String value = text != null ? text : "Picture\n" + width + " x " + height;
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (String block : value.split("\n\n")) {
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

    static class Recognizer implements TextRecognizer {
        @Override
        public Task<Text> process(InputImage image) {
            return Tasks.forResult(read(image.getWidth(), image.getHeight()));
        }

        @Override
        public Task<Text> process(MlImage image) {
            return Tasks.forResult(read(image.getWidth(), image.getHeight()));
        }

        @Override
        public Task<Text> process(Bitmap bitmap, int rotation) {
            return Tasks.forResult(read(bitmap.getWidth(), bitmap.getHeight()));
        }

        @Override
        public Task<Text> process(Image image, int rotation) {
            return Tasks.forResult(read(image.getWidth(), image.getHeight()));
        }

        @Override
        public Task<Text> process(Image image, int rotation, Matrix matrix) {
            return Tasks.forResult(read(image.getWidth(), image.getHeight()));
        }

        @Override
        public Task<Text> process(ByteBuffer buffer, int width, int height, int rotation, int format) {
            return Tasks.forResult(read(width, height));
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
