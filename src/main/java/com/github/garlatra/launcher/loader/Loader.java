/*
 * Builds the starter's window and queues the update downloads. The constructor reads
 * runtime/configuration.json from the classpath into a JsonConfiguration and lays out three rows:
 * progress text, progress bar and speed text. main shows the window, turns each configured update
 * into a DownloadFile, orders them by sortIndex and submits them to the shared executor. The
 * public setters let other code report progress. close disposes the window and stops that
 * executor.
 */
package com.github.garlatra.launcher.loader;

import com.github.garlatra.launcher.configuration.JsonConfiguration;
import com.github.garlatra.launcher.task.DownloadFile;
import com.github.garlatra.launcher.util.Util;
import com.github.garlatra.launcher.util.io.IOUtil;

import java.awt.GridLayout;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public final class Loader extends JFrame {

    /**
     * Created eagerly when the class initializes, so a missing resource or malformed JSON in the
     * constructor surfaces as an ExceptionInInitializerError.
     */
    public static final Loader INSTANCE = new Loader();

    public final JsonConfiguration configuration;

    // True until this starter runs as the relaunched, verified copy of itself.
    public final AtomicBoolean relaunch = new AtomicBoolean(!Boolean.getBoolean("SLauncher.verified"));

    final JLabel progressText = new JLabel(" "), speedText = new JLabel(" ");
    final JProgressBar progressBar = new JProgressBar();

    Loader() {
        InputStreamReader reader = null;

        try {
            reader = new InputStreamReader(Loader.class.getClassLoader()
                    .getResourceAsStream("runtime/configuration.json"), StandardCharsets.UTF_8);
            configuration = Util.GSON.fromJson(reader, JsonConfiguration.class);
        } finally {
            // Runs even when parsing fails; reader is still null here if the resource stream
            // couldn't be wrapped.
            IOUtil.closeFinally(reader);
        }

        setTitle(configuration.project.name);
        setIconImages(Arrays.asList(Util.ICON_16X16, Util.ICON_32X32));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setResizable(false);

        progressBar.setStringPainted(true);

        // Three rows in one column, 5 px apart vertically.
        final JPanel panel = new JPanel(new GridLayout(3, 1, 0, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(progressText);
        panel.add(progressBar);
        panel.add(speedText);
        add(panel);

        // Size is set before centring because setLocationRelativeTo(null) centres using the
        // current size.
        setSize(360, 130);
        setLocationRelativeTo(null);
    }

    public static void main(final String[] args) {
        final Loader loader = INSTANCE;
        loader.setVisible(true);

        final List<DownloadFile> downloads = new ArrayList<>();
        for(final JsonConfiguration.Update update : loader.configuration.updates) {
            downloads.add(new DownloadFile(loader.configuration, update.type, update.url));
        }

        // Collections.sort is stable, so updates with equal sortIndex keep their file order. For
        // LAUNCHER /4, CLIENT /3, STARTER /1, JAVA /2, LoaderTest expects the requests /1, /2, /3,
        // /4.
        Collections.sort(downloads, Comparator.comparingInt(DownloadFile::sortIndex));

        for(final DownloadFile download : downloads) {
            // main returns straight after queueing; the downloads run on the executor threads.
            Util.EXECUTOR_SERVICE.submit(download);
        }
    }

    public void setProgressText(final String format, final Object... objects) {
        progressText.setText(String.format(format, objects));
    }

    public void setProgressValue(final int value, final String text) {
        progressBar.setValue(value);
        progressBar.setString(text);
    }

    public void setSpeedValue(final String format, final Object... objects) {
        speedText.setText(String.format(format, objects));
    }

    /**
     * shutdownNow drops tasks that have not started. In LaunchTest, the CLIENT download queued
     * behind the launcher is never requested once this runs.
     */
    public void close() {
        dispose();
        Util.EXECUTOR_SERVICE.shutdownNow();
    }

}
