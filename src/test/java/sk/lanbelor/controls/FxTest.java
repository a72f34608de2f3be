/*
 * Base for the tests: onFx starts the toolkit on first use, runs each test body on the FX thread,
 * and blocks the calling thread until the body ends, rethrowing its failure. show puts a node into
 * a new shown stage.
 */
package sk.lanbelor.controls;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the JavaFX toolkit once and runs test bodies on its thread.
 */
abstract class FxTest
{
    interface Body
    {
        void run() throws Exception;
    }

    /**
     * Read and set only inside the synchronized onFx, so the toolkit is started once.
     */
    private static boolean sStarted;

    static synchronized void onFx(Body body) throws Exception
    {
        if (!sStarted)
        {
            // Without this, hiding the last test window would shut the toolkit down, and later
            // bodies queued with runLater would never run.
            Platform.setImplicitExit(false);
            // Platform.startup throws if the toolkit is already running, hence the flag.
            Platform.startup(() -> {});
            sStarted = true;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try
            {
                body.run();
                done.complete(null);
            }
            catch (Throwable t)
            {
                // Throwable is caught so that assertion failures, which are Errors, are handed
                // back to the test thread instead of being lost on the FX thread.
                done.completeExceptionally(t);
            }
        });
        try
        {
            // A body that hangs makes this throw a TimeoutException after 20 seconds.
            done.get(20, TimeUnit.SECONDS);
        }
        catch (java.util.concurrent.ExecutionException e)
        {
            // The cause is unwrapped so JUnit reports the body's own assertion failure, not the
            // ExecutionException around it.
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw (Exception) e.getCause();
        }
    }

    /** Shows the node in a window of its own, so that skins, cells and screen bounds exist. */
    static Stage show(Parent root)
    {
        Stage stage = new Stage();
        stage.setScene(new Scene(root, 400, 300));
        stage.show();
        // stage.show alone leaves layout to the next pulse; these calls do it at once.
        root.applyCss();
        root.layout();
        return stage;
    }
}
