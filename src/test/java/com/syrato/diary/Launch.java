package com.syrato.diary;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import stubs.drive.DriveServer;

/**
 * The README's start: runs StartTest under Robolectric (the app's Android host here), which
 * starts the launcher activity, prints each screen and saves it under target/. The Drive
 * stand-in server runs meanwhile on 127.0.0.1, and the app's Drive client is pointed at it.
 * Run it through exec:exec (a forked JVM): mvn -B -q test-compile exec:exec@run
 */
public class Launch {
    public static void main(String[] args) throws Exception {
        Result result;
        try (DriveServer drive = new DriveServer()) {
            // Set while the server is up and before the tests run, so the app's Drive client reads
            // this root URL.
            System.setProperty("diary.drive.root_url", drive.rootUrl());
            result = JUnitCore.runClasses(StartTest.class);
        }
        // Failures are printed after the server is closed; exit code 1 lets the exec step fail the
        // build.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.out.println("Start: " + (result.wasSuccessful() ? "OK" : "FAILED") + ", screens in target/start-*.png");
        // System.exit ends the forked JVM even if non-daemon threads are left running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
