package de.brimevex.wipad;

import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Catches uncaught exceptions: each crash is written, with its stack trace and the entries added
 * through AddCustomData, to a file in the app's files folder. On a later start the files can be
 * sent as an e-mail, or deleted.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
    private static final String FILE_PREFIX = "stack-";
    private static final String FILE_SUFFIX = ".stacktrace";

    private static ErrorReporter sInstance;

    private final Map<String, String> mCustomData = new LinkedHashMap<>();
    private Thread.UncaughtExceptionHandler mPreviousHandler;
    private Context mContext;

    public static synchronized ErrorReporter getInstance() {
        if (sInstance == null)
            sInstance = new ErrorReporter();
        return sInstance;
    }

    /**
     * Makes this the default handler for uncaught exceptions. The handler found before is still
     * called after the report is written.
     */
    public void Init(Context context) {
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mPreviousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public synchronized void AddCustomData(String key, String value) {
        mCustomData.put(key, value);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter report = new StringWriter();
        PrintWriter pw = new PrintWriter(report);
        pw.println("Thread: " + thread.getName());
        throwable.printStackTrace(pw);
        synchronized (this) {
            for (Map.Entry<String, String> entry : mCustomData.entrySet())
                pw.println(entry.getKey() + " = " + entry.getValue());
        }
        pw.flush();

        File file = new File(mContext.getFilesDir(), FILE_PREFIX + System.currentTimeMillis() + FILE_SUFFIX);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Nothing more can be done while crashing.
        }

        if (mPreviousHandler != null)
            mPreviousHandler.uncaughtException(thread, throwable);
    }

    private File[] getErrorFiles(Context context) {
        File[] files = context.getFilesDir().listFiles((dir, name) ->
                name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX));
        return files == null ? new File[0] : files;
    }

    public boolean IsThereAnyErrorFile(Context context) {
        return getErrorFiles(context).length > 0;
    }

    /**
     * Hands all stored reports to the mail app in one e-mail, then deletes their files.
     */
    public void CheckErrorAndSendMail(Context context) {
        StringBuilder body = new StringBuilder();
        for (File file : getErrorFiles(context)) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                byte[] data = new byte[(int) file.length()];
                in.readFully(data);
                body.append(new String(data, StandardCharsets.UTF_8)).append("\n\n");
            } catch (IOException e) {
                body.append("Reading ").append(file.getName()).append(" failed: ").append(e.getMessage()).append("\n\n");
            }
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "wiPad error report");
        sendIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
        context.startActivity(Intent.createChooser(sendIntent, "Send error report"));

        DeleteErrorFiles(context);
    }

    public void DeleteErrorFiles(Context context) {
        for (File file : getErrorFiles(context))
            file.delete();
    }
}
