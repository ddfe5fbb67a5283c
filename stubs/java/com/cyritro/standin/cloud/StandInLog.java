package com.cyritro.standin.cloud;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Part of the cloud stand-in (stands in for AWS): its log, a text file (and standard output) where
 * a person reads what the cloud did, among it the codes the user pool sends by e-mail.
 */
final class StandInLog {
    private final File file;

    StandInLog(File file) {
        this.file = file;
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
    }

    File file() {
        return file;
    }

    synchronized void line(String text) {
        String line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text;
        System.out.println("[cloud] " + line);
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(line);
        } catch (IOException e) {
            System.err.println("[cloud] cannot write " + file + ": " + e);
        }
    }
}
