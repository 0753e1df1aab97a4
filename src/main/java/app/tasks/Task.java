package app.tasks;

import javafx.application.Platform;

public class Task {

    /*
     * Run work off the UI thread
     */
    public static void runAsync(Runnable runnable) {
        final Thread thread = new Thread(runnable);
        // A daemon thread does not keep the program alive after the window closes.
        thread.setDaemon(true);
        thread.start();
    }

    /*
     * Hand work to the JavaFX application thread
     */
    public static void runOnUi(Runnable runnable) {
        Platform.runLater(runnable);
    }
}
