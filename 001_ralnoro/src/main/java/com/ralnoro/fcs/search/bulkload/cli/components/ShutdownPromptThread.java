package com.ralnoro.fcs.search.bulkload.cli.components;

import java.util.Scanner;

/**
 * Waits on standard input for the word SHUTDOWN, in any case, then sets the system property
 * search.q.watch to "false".
 */
public class ShutdownPromptThread extends Thread {

    @Override
    public void run() {

        System.out.println("Type 'SHUTDOWN' to stop processing the queue.  Existing threads may take some time to finish.");

        boolean accepted = false;
        // One Scanner on System.in for all the lines, so no line it has buffered is lost.
        Scanner scanner = new Scanner(System.in);
        while (!accepted) {
            String entry = scanner.nextLine();
            if (entry.compareToIgnoreCase("shutdown") == 0) {
                accepted = true;
                System.setProperty(Constants.KEY_WATCHQUEUE, "false");
            } else {
                System.out.println("Try again. Type 'SHUTDOWN' to stop processing the queue.");
            }
        }

    }

}
