package io.github.dallenix.tfarith;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.tensorflow.lite.Interpreter;

public class DigitalClassifier {

    private static final String TAG = DigitalClassifier.class.getSimpleName();
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private static final String MODEL_FILE = "mnist.tflite";

    /**
     * Number of bytes required to store a single Float value
     */
    private static final int FLOAT_TYPE_SIZE = 4;

    /**
     * Number of bytes required to store a single pixel value
     */
    private static final int PIXEL_SIZE = 1;

    private final Context context;
    private Interpreter interpreter;
    private boolean isInitialized;
    //以此为准找位置
    private static final String RESULT_MAP = "0123456789〇一二三四五六七八九零壹贰叁肆伍陆柒捌玖=.+-×÷<> ";

    //替换汉字集
    private static final String RESULT_MAP_SUB = "〇一二三四五六七八九零壹贰叁肆伍陆柒捌玖";

    /**
     * These maps convert the two numeral sets in RESULT_MAP_SUB to ASCII digits. replaceFraction
     * relies on every character of that set being a key in one of them.
     */
    private final HashMap<Character, Character> lowerMap = new HashMap<>();
    private final HashMap<Character, Character> capitalMap = new HashMap<>();


    private int inputImageWidth;
    private int inputImageHeight;
    private int modelInputSize;

    public DigitalClassifier(Context context) {
        this.context = context;
        lowerMap.put('〇', '0');
        lowerMap.put('一', '1');
        lowerMap.put('二', '2');
        lowerMap.put('三', '3');
        lowerMap.put('四', '4');
        lowerMap.put('五', '5');
        lowerMap.put('六', '6');
        lowerMap.put('七', '7');
        lowerMap.put('八', '8');
        lowerMap.put('九', '9');
        capitalMap.put('零', '0');
        capitalMap.put('壹', '1');
        capitalMap.put('贰', '2');
        capitalMap.put('叁', '3');
        capitalMap.put('肆', '4');
        capitalMap.put('伍', '5');
        capitalMap.put('陆', '6');
        capitalMap.put('柒', '7');
        capitalMap.put('捌', '8');
        capitalMap.put('玖', '9');
    }

    /**
     * Initialize Digital Classifier
     */
    public Task<Void> initialize() {
        TaskCompletionSource<Void> task = new TaskCompletionSource<>();
        // Loading runs on the pool and IO failures reach the returned task. isInitialized turns
        // true only after the interpreter is stored.
        executorService.execute(() -> {
            try {
                initializeInterpreter();
                task.setResult(null);
            } catch (IOException e) {
                task.setException(e);
            }
        });

        return task.getTask();
    }

    /**
     * Classify an image.
     */
    public Task<String> classify(String expectAnswer, Bitmap bitmap) {
        TaskCompletionSource<String> task = new TaskCompletionSource<>();
        executorService.execute(() -> {
            try {
                String result = doClassify(bitmap);
                //容错
                task.setResult(faultTolerance(expectAnswer, result));
            } catch (Exception e) {
                task.setException(e);
            }
        });

        return task.getTask();
    }

    /**
     * 容错
     *
     * @return 获取容错后的答案
     */
    public String faultTolerance(String expectAnswer, String userAnswer) {
        if (TextUtils.isEmpty(expectAnswer)) {
            return "?";
        }
        if (TextUtils.isEmpty(userAnswer)) {
            return "?";
        }

        if (">".equals(expectAnswer)) {
            if ("7".equals(userAnswer)) {
                return expectAnswer;
            }
        }

        if ("7".equals(expectAnswer)) {
            if (">".equals(userAnswer)) {
                return expectAnswer;
            }
        }

        if (userAnswer.length() > 1) {
            if (userAnswer.contains(">")) {
                return userAnswer.replace(">", "7");
            }
        }
        return userAnswer;
    }

    /**
     * Load TF Lite model.
     */
    private void initializeInterpreter() throws IOException {
        // Load the TF Lite model
        AssetManager assetManager = context.getAssets();
        ByteBuffer model = loadModelFile(assetManager);

        // Initialize TF Lite Interpreter with NNAPI disabled
        Interpreter.Options options = new Interpreter.Options();
        options.setUseNNAPI(false);
        Interpreter interpreter = new Interpreter(model, options);

        // Read input shape from model file
        int[] inputShape = interpreter.getInputTensor(0).shape();

        // The shape is read as [batch, height, width, channels]. Width and height must be set
        // before classify builds its input buffer.
        inputImageHeight = inputShape[1];
        inputImageWidth = inputShape[2];
        modelInputSize = FLOAT_TYPE_SIZE * inputImageWidth * inputImageHeight * PIXEL_SIZE;
        this.interpreter = interpreter;
        isInitialized = true;
    }

    /**
     * Load TF Lite model from assets.
     */
    private ByteBuffer loadModelFile(AssetManager assetManager) throws IOException {
        // openFd needs the asset stored uncompressed in the APK. The offset and declared length
        // select the model's bytes within that file.
        // The mapping stays valid after the file is closed.
        try (AssetFileDescriptor fileDescriptor = assetManager.openFd(MODEL_FILE);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
             FileChannel fileChannel = inputStream.getChannel()) {
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    /**
     * Classify an image.
     */
    private String doClassify(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalStateException("Bitmap为空...");
        }
        // Calling classify before initialize, or after close, fails here.
        if (interpreter == null || !isInitialized) {
            throw new IllegalStateException("未初始化...");
        }
        // Preprocessing: convert the input image to ByteBuffer
        ByteBuffer data = convertBitmapToByteBuffer(bitmap);

        // Define an array to store the model output.
        float[][][] output = new float[1][15][39];

        // Run inference with the input data.
        interpreter.run(data, output);

        printArray(output[0]);

        // The output array shape must match the model's output tensor: 15 steps of 39 scores, one
        // per RESULT_MAP character.
        return convert2String(output[0]);
    }

    /**
     * 转换为String
     */
    private String convert2String(float[][] resultMap) {
        // Greedy decode of the 15 × 39 score matrix. Each of the 15 steps takes its
        // highest-scoring class, and that index is a position in RESULT_MAP; index 38 is the
        // space, used as a blank.
        int[] arrIdx = new int[15];
        String strResult = "";
        float maxScore;//临时声明
        for (int i = 0; i <= 14; i++) {
            // The start value must sit below every score. Because the comparison is strict, ties
            // keep the lower index.
            maxScore = -10000000;
            for (int j = 0; j <= 38; j++) {
                //取最大值的下标，下标即RESULT_MAP中的位置
                if (resultMap[i][j] > maxScore) {
                    maxScore = resultMap[i][j];
                    arrIdx[i] = j;
                }
            }

            if (i == 0) {
                //如果是空，则跳过
                if (arrIdx[i] != 38) {
                    strResult += RESULT_MAP.charAt(arrIdx[i]);
                }
            } else {
                // Leading blanks are never kept, so the last-character comparison below always has
                // a character to compare with.
                if (strResult.length() == 0) {
                    //如果是空，则跳过
                    if (arrIdx[i] != 38) {
                        strResult += RESULT_MAP.charAt(arrIdx[i]);
                    }
                } else {
                    //如果和上一个字符相等则跳过
                    // A step equal to the last kept character is dropped, so a held symbol is read
                    // once. Blanks are kept until the end so that a real repeat survives: steps
                    // "1", "1", " ", "1" give "1 1", and later "11".
                    if (RESULT_MAP.charAt(arrIdx[i]) != strResult.charAt(strResult.length() - 1)) {
                        strResult += RESULT_MAP.charAt(arrIdx[i]);
                    }
                }
            }
        }

        //去空格
        strResult = strResult.replace(" ", "");

        // Each run of Chinese numerals becomes one "{lower|capital}" group, so "一壹+2" gives
        // "{1|1}+2". Other characters pass through unchanged.
        String forCycleStrTemp = "";
        String outStrTemp = "";
        for (int i = 0; i < strResult.length(); i++) {
            if (RESULT_MAP_SUB.contains(String.valueOf(strResult.charAt(i)))) {
                //如果是汉字数字，则加入
                forCycleStrTemp += strResult.charAt(i);
            } else {
                //如果是其它的字符
                if (forCycleStrTemp.length() > 0) {
                    //合并一次所有的汉字数字
                    outStrTemp += replaceFraction(forCycleStrTemp);
                    //在重置
                    forCycleStrTemp = "";
                }
                outStrTemp += strResult.charAt(i);
            }
        }
        // Flush a run of numerals that ends the string.
        if (forCycleStrTemp.length() > 0) {
            //合并一次所有的汉字数字
            outStrTemp += replaceFraction(forCycleStrTemp);
        }
        return outStrTemp;
    }


    /**
     * Capital forms go right of "|" and all others go left, each side keeping its order, so "三贰四"
     * gives "{34|2}". Every character reaching here comes from RESULT_MAP_SUB, so the lowerMap
     * lookup always finds a key.
     */
    private String replaceFraction(String nStr) {
        String lower = "";
        String capital = "";

        for (int i = 0; i < nStr.length(); i++) {
            if (capitalMap.containsKey(nStr.charAt(i))) {
                capital += capitalMap.get(nStr.charAt(i));
            } else {
                lower += lowerMap.get(nStr.charAt(i));
            }
        }

        return "{" + lower + "|" + capital + "}";
    }

    /**
     * 打印结果
     */
    private void printArray(float[][] resultMap) {
        for (int i = 0; i < resultMap.length; i++) {
            StringBuilder str = new StringBuilder();
            for (int j = 0; j < resultMap[0].length; j++) {
                str.append(resultMap[i][j] + " , ");
            }
            Log.e(TAG, str.toString());
        }
    }

    /**
     * 将Bitmap转换为模型输入
     */
    private ByteBuffer convertBitmapToByteBuffer(Bitmap bitmap) {
        // The buffer holds one float per pixel, sized 4 × width × height; a 28 × 28 input needs
        // 3136 bytes. The bitmap must be exactly inputImageWidth by inputImageHeight, because the
        // pixel array and buffer are sized from the model, not the bitmap.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(modelInputSize);
        // TF Lite reads the floats in native byte order.
        byteBuffer.order(ByteOrder.nativeOrder());
        int[] pixels = new int[inputImageWidth * inputImageHeight];
        bitmap.getPixels(
                pixels,
                0,
                bitmap.getWidth(),
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight());
        for (int pixelValue : pixels) {
            // Alpha is ignored. Any channel above zero makes the pixel 1.0, and pure black gives
            // 0.0.
            int r = (pixelValue >> 16) & 0xFF;
            int g = (pixelValue >> 8) & 0xFF;
            int b = pixelValue & 0xFF;

            // Any non-black pixel counts as ink
            float grayScale =
                    r > 0x00 || g > 0x00 || b > 0x00 ? 1.0F : 0.0F;


            byteBuffer.putFloat(grayScale);
        }
        return byteBuffer;
    }

    /**
     * Whether the interpreter has been initialized
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Release resources
     */
    public void close() {
        // This returns at once. The interpreter is closed on the pool's one thread after the work
        // queued before it, and the pool itself keeps running.
        executorService.execute(() -> {
            if (interpreter != null) {
                interpreter.close();
                interpreter = null;
                isInitialized = false;
            }
        });
    }
}
