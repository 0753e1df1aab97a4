package app;

import eu.mihosoft.monacofx.MonacoFX;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/*
 * Drives the program's window under Xvfb on a working folder holding one extension, ext1.
 */
class MainTest extends FxRobot {

    @TempDir
    Path dir;

    private Stage stage;
    private MockWebServer phone;

    @BeforeEach
    void setUp() throws Exception {
        Path ext = Files.createDirectories(dir.resolve("ext1/src"));
        write("ext1/plugin.json", "{\"metadata\":{\"name\":\"One\",\"source\":\"src1\",\"version\":1,\"language\":\"javascript\"},"
                + "\"script\":{\"home\":\"home.js\"}}");
        write("ext1/src/home.js", "function execute() {}");
        final BufferedImage icon = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        icon.setRGB(0, 0, 0xff0000);
        ImageIO.write(icon, "png", ext.resolveSibling("icon.png").toFile());
        phone = new MockWebServer();
        phone.start(0);
    }

    @AfterEach
    void tearDown() throws Exception {
        close();
        phone.shutdown();
    }

    private void launch() throws Exception {
        System.setProperty("user.dir", dir.toString());
        stage = FxToolkit.registerPrimaryStage();
        Platform.setImplicitExit(false);
        FxToolkit.setupApplication(Main.class);
        waitFor(() -> !tree().getRoot().getChildren().isEmpty());
        interact(() -> field("#inputIP").setText("http://127.0.0.1:" + phone.getPort()));
    }

    /*
     * Closes the window through its close request, as a user does, so Main stops its Server.
     */
    private void close() {
        if (stage != null && stage.isShowing()) {
            interact(() -> {
                stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                stage.hide();
            });
        }
    }

    private void write(String path, String text) throws IOException {
        Files.write(dir.resolve(path), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(path)), StandardCharsets.UTF_8);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
    }

    @SuppressWarnings("unchecked")
    private TreeView<String> tree() {
        return lookup(".tree-view").queryAs(TreeView.class);
    }

    private TextField field(String id) {
        return lookup(id).queryAs(TextField.class);
    }

    private MonacoFX editor(String paneId) {
        return (MonacoFX) lookup(paneId).queryAs(VBox.class).getChildren().get(0);
    }

    private String editorText() {
        return editor("#contentPane").getEditor().getDocument().getText();
    }

    private String runLogText() {
        return editor("#tabRunPane").getEditor().getDocument().getText();
    }

    private String logText() {
        return lookup("#textLog").queryAs(TextArea.class).getText();
    }

    /*
     * The tree item at a path of labels below the working folder, e.g. item("ext1", "src").
     */
    private TreeItem<String> item(String... labels) {
        TreeItem<String> current = tree().getRoot();
        for (String label : labels) {
            current = current.getChildren().stream().filter(i -> i.getValue().equals(label)).findFirst().orElse(null);
            if (current == null) return null;
        }
        return current;
    }

    private List<String> labels(TreeItem<String> item) {
        return item.getChildren().stream().map(TreeItem::getValue).collect(Collectors.toList());
    }

    private void select(String... labels) {
        interact(() -> tree().getSelectionModel().select(item(labels)));
    }

    /*
     * Right-clicks the tree cell with that label and picks an entry of its context menu.
     */
    private void menu(String label, String entry) {
        rightClickOn(label).clickOn(entry);
    }

    /*
     * Replaces the text of the open dialog and accepts it.
     */
    private void answer(String text) {
        push(KeyCode.CONTROL, KeyCode.A).write(text).type(KeyCode.ENTER);
    }

    private void waitForRunLog(String text) throws Exception {
        waitFor(() -> text.equals(runLogText()));
    }

    private JSONObject data(RecordedRequest request) {
        return new JSONObject(new String(Base64.getDecoder().decode(request.getHeader("data")), StandardCharsets.UTF_8));
    }

    @Test
    void startOpensTheWindowAndServesTheWorkingFolder() throws Exception {
        launch();
        assertTrue(stage.getTitle().startsWith("vBook Extension Maker"));
        assertFalse(stage.getIcons().isEmpty());
        assertEquals(List.of("ext1"), labels(tree().getRoot()));
        assertEquals(dir.getFileName().toString(), tree().getRoot().getValue());

        final URL url = new URL("http://127.0.0.1:8080/ext1/src/home.js");
        try (InputStream in = url.openStream()) {
            assertEquals("function execute() {}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        close();
        assertThrows(ConnectException.class, () -> url.openStream().close());
    }

    @Test
    void browseListsFoldersFirstNewestFirstWithoutHidden() throws Exception {
        Files.createDirectories(dir.resolve("ext2/lib"));
        write("ext2/lib/a.lua", "");
        Files.createDirectories(dir.resolve(".hidden"));
        write("notes.txt", "");
        dir.resolve("ext1").toFile().setLastModified(1000);
        launch();
        assertEquals(List.of("ext2", "ext1", "notes.txt"), labels(tree().getRoot()));
        assertEquals(List.of("a.lua"), labels(item("ext2", "lib")));
        assertTrue(labels(item("ext1")).containsAll(List.of("plugin.json", "icon.png", "src")));
        assertEquals(Color.RED, ((ImageView) item("ext1").getGraphic()).getImage().getPixelReader().getColor(0, 0));
    }

    @Test
    void buildExtensionPacksPluginJsonIconAndScripts() throws Exception {
        write("ext1/src/test.json", "{}");
        launch();
        menu("ext1", "Build extension");
        waitForRunLog("Build extension successfully!");
        final List<String> names = new ZipFile(dir.resolve("ext1/plugin.zip").toFile()).getFileHeaders().stream()
                .map(FileHeader::getFileName).sorted().collect(Collectors.toList());
        assertEquals(List.of("icon.png", "plugin.json", "src/home.js"), names);
    }
}
