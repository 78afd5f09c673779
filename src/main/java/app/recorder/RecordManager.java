/*
 * Keeps the list of recorded WAV clips and an ongoing notification that counts them. init must run
 * first: it builds the notification, reloads any .wav files already in the cache record folder,
 * starts the capture thread and sets up the floating window. The capture thread accepts local
 * socket connections and writes each stream to a new file while recording is on and not paused. It
 * then fixes the header sizes and posts addClip to the handler. addClip and removeClip keep clips,
 * the notification badge and the registered listeners in step.
 */
package app.recorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import almetra.MyEnglish.Accessibility;
import almetra.MyEnglish.R;
import almetra.MyEnglish.record.RecordActivity;

public class RecordManager {
    /**
     * Called after the clip list or recording state changes; implementations read the static
     * fields themselves to see what changed.
     */
    public interface RecordListener {
        void onChanged();
    }

    /**
     * Immutable record of one saved recording: its absolute file path and its length in seconds,
     * taken from the WAV header.
     */
    public final static class Clip {
        public final String path;
        public final double duration;

        public Clip(String path, double duration) {
            this.path = path;
            this.duration = duration;
        }
    }

    public static Context appContext;
    /**
     * Bound to the looper of the thread that calls init; the capture thread posts finished clips
     * through it so they are added on that thread rather than the capture thread.
     */
    public static Handler handler;
    public static File recordDir;
    public static NotificationManager notificationManager;
    public static Notification.Builder notificationBuilder;
    /**
     * Replaced wholesale by addListener and removeListener rather than modified in place, so a
     * loop over the current set is not disturbed when a listener adds or removes itself.
     */
    public static Set<RecordListener> listeners = new HashSet<>();
    public static List<Clip> clips;
    /**
     * Checked by the capture thread for every buffer; bytes that arrive while this is false or
     * paused is true are read and dropped.
     */
    public static boolean recording = false;
    public static boolean paused = false;

    /**
     * Requires init to have set clips and the notification objects. Appends the clip, and when the
     * accessibility service is running saves its current screen text beside the audio as path +
     * ".text", one line per entry in UTF-8, then refreshes the badge and ticker and calls every
     * listener.
     */
    public static void addClip(String path, double duration) {
        clips.add(new Clip(path, duration));

        {   //字幕文件输出
            Accessibility service = Accessibility.service;
            if (service != null) {
                try {
                    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(path + ".text"), "UTF-8");
                    try {
                        for (String line : service.getScreenText())
                            osw.write(line + "\n");
                    } finally {
                        osw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                service.getScreenText();
            }
        }

        notificationBuilder.setNumber(clips.size());
        notificationBuilder.setTicker(String.format(appContext.getString(R.string.msg_record_process, clips.size()), clips.size()));

        notificationManager.notify(0, notificationBuilder.build());
        for (RecordListener listener : listeners)
            listener.onChanged();
    }

    /**
     * Deletes the audio file and its text companion, drops the clip, sets the badge to the new
     * count with an empty ticker, and tells every listener.
     */
    public static void removeClip(Clip clip) {
        new File(clip.path).delete();
        new File(clip.path + ".text").delete();
        clips.remove(clip);
        notificationBuilder.setNumber(clips.size());
        notificationBuilder.setTicker("");
        notificationManager.notify(0, notificationBuilder.build());
        for (RecordListener listener : listeners)
            listener.onChanged();
    }

    /**
     * Order matters: the notification must exist before clips are reloaded, because addClip
     * updates it, and clips must be created before the first addClip.
     */
    public static void init(final Context context) {
        appContext = context.getApplicationContext();
        handler = new Handler();
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new Notification.Builder(appContext, (String) null);
        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        notificationBuilder.setContentText(context.getString(R.string.msg_not_recording));
        notificationBuilder.setContentIntent(PendingIntent.getActivity(appContext, 0, new Intent(appContext, RecordActivity.class), 0));
        notificationBuilder.setNumber(0);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationManager.notify(0, notificationBuilder.build());

        recordDir = new File(String.format("%s/record", context.getCacheDir().getPath()));
        recordDir.mkdirs();
        // Recordings from earlier runs are reloaded from the cache folder; files without the .wav
        // suffix, such as the .text companions, are skipped.
        clips = new ArrayList<>();
        for (File file : recordDir.listFiles()) {
            if (file.getName().endsWith(".wav")) {
                String path = file.getAbsolutePath();
                try {
                    double duration;
                    // A WAV file starts with a 44-byte little-endian header; offset 28 holds the
                    // byte rate and offset 40 the data size, so duration in seconds is their
                    // quotient, e.g. 88200 / 44100 = 2.0.
                    ByteBuffer header = ByteBuffer.allocate(44);
                    header.order(ByteOrder.LITTLE_ENDIAN);
                    {   //读取文件头
                        InputStream is = new FileInputStream(path);
                        try {
                            is.read(header.array());
                        } finally {
                            is.close();
                        }
                    }
                    duration = (header.getInt(40)) / (double) header.getInt(28);
                    addClip(path, duration);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Thread.start throws IllegalThreadStateException on a second call, so init can run only
        // once per process.
        captureThread.start();
        RecordWindow.show(context);
    }

    public static Clip getClip(int position) {
        return clips.get(position);
    }

    /**
     * Adds into a fresh copy; adding a listener already present leaves an equal set.
     */
    public static void addListener(RecordListener listener) {
        Set<RecordListener> newSet = new HashSet<>(listeners);
        newSet.add(listener);
        listeners = newSet;
    }

    /**
     * Swaps in the copy only when the listener was present, so removing an unknown listener leaves
     * the field untouched.
     */
    public static void removeListener(RecordListener listener) {
        Set<RecordListener> newSet = new HashSet<>(listeners);
        if (newSet.remove(listener)) {
            listeners = newSet;
        }
    }

    /**
     * Handles one connection at a time in an endless loop: pick a free file name, wait for a
     * sender, copy its stream, then keep or discard the result.
     */
    public final static Thread captureThread = new Thread() {
        @Override
        public void run() {
            try {
                LocalServerSocket server = new LocalServerSocket("MyEnglish-DumpWave");
                try {
                    byte[] buf = new byte[1024];
                    while (true) {
                        String path;
                        InputStream is;
                        LocalSocket socket;
                        {   //建立IO
                            Date date = new Date();
                            // The name is yyMMddHHmmss plus three digits that start at the clock's
                            // millisecond and step by one until unused, e.g. if ...123.wav exists,
                            // ...124.wav is tried; the time is read before accept, so it marks
                            // when the wait began.
                            for (int i = 0; ; ++i) {
                                path = String.format("%s/%02d%02d%02d%02d%02d%02d%03d.wav",
                                        recordDir.getPath(),
                                        date.getYear() % 100,
                                        date.getMonth() + 1,
                                        date.getDate(),
                                        date.getHours(),
                                        date.getMinutes(),
                                        date.getSeconds(),
                                        (date.getTime() + i) % 1000
                                );
                                if (!new File(path).exists()) break;
                            }
                            socket = server.accept();
                            is = socket.getInputStream();
                        }
                        try {
                            OutputStream os = new FileOutputStream(path);
                            int total = 0;
                            try {
                                int r;
                                // The stream is read to its end even while not recording, so the
                                // sender keeps draining; only bytes taken while recording and not
                                // paused reach the file and count in total.
                                while ((r = is.read(buf)) >= 0) {
                                    if (recording && !paused) {
                                        os.write(buf, 0, r);
                                        total += r;
                                    }
                                }
                            } finally {
                                os.close();

                                // Nothing was kept during this connection, so the empty file is
                                // removed instead of becoming a clip.
                                if (total == 0) {
                                    new File(path).delete();
                                } else {
                                    ByteBuffer header = ByteBuffer.allocate(44);
                                    header.order(ByteOrder.LITTLE_ENDIAN);
                                    {   //写入文件头
                                        try {
                                            RandomAccessFile os2 = new RandomAccessFile(path, "rw");
                                            try {
                                                // The first 44 bytes written are taken as the
                                                // sender's WAV header; only the two size fields are
                                                // rewritten to match what was kept, e.g. a 1044-byte
                                                // file gets 1036 at offset 4 and 1000 at offset 40.
                                                os2.read(header.array());
                                                header.putInt(4, (int) os2.length() - 8);
                                                header.putInt(40, (int) os2.length() - 44);
                                                os2.seek(0);
                                                os2.write(header.array());
                                            } finally {
                                                os2.close();
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Clips under 100 data bytes or with a zero byte rate are
                                    // deleted; the zero check also keeps the duration below
                                    // finite.
                                    if (header.getInt(40) < 100 || header.getInt(28) == 0) {
                                        new File(path).delete();
                                    } else {
                                        final String clipPath = path;
                                        // addClip runs on the handler's thread, where the list,
                                        // notification and listeners are changed.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                addClip(clipPath,
                                                        (header.getInt(40)) / (double) header.getInt(28));
                                            }
                                        });
                                    }
                                }
                            }
                        } finally {
                            // Both are closed after every connection, whether or not the file was
                            // kept, before the loop picks the next name.
                            is.close();
                            socket.close();
                        }
                    }
                } finally {
                    server.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
}
