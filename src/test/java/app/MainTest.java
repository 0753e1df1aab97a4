/*
 * End-to-end tests that launch Main with TestFX on a temporary working folder and drive its tree,
 * editors, dialogs and context menus. They check the files on disk, the run and log panes, and the
 * requests sent to a MockWebServer that answers in the phone's place. setUp writes one extension,
 * ext1, before each test. A test that needs more files writes them before launch, because files
 * added later show only after a refresh. Most checks poll with waitFor for up to 15 seconds
 * instead of asserting at once. tearDown closes the window through its close request and shuts the
 * mock server down.
 */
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
import java.util.Arrays;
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

    /**
     * JUnit makes a fresh folder for each test, so every test starts from the same ext1.
     */
    @TempDir
    Path dir;

    private Stage stage;
    /**
     * Answers the HTTP requests sent to the phone address in #inputIP; a test enqueues the replies
     * it needs, in order.
     */
    private MockWebServer phone;

    @BeforeEach
    void setUp() throws Exception {
        // ext is ext1/src, so resolveSibling("icon.png") below puts the icon in ext1 beside src,
        // not inside it.
        Path ext = Files.createDirectories(dir.resolve("ext1/src"));
        // The install test expects this source, src1, back as the id debug-src1, together with the
        // name One and the home script home.js.
        write("ext1/plugin.json", "{\"metadata\":{\"name\":\"One\",\"source\":\"src1\",\"version\":1,\"language\":\"javascript\"},"
                + "\"script\":{\"home\":\"home.js\"}}");
        write("ext1/src/home.js", "function execute() {}");
        // A 2x2 image whose top-left pixel is red, so the tree test can tell that the ext1 icon is
        // this image.
        final BufferedImage icon = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        icon.setRGB(0, 0, 0xff0000);
        ImageIO.write(icon, "png", ext.resolveSibling("icon.png").toFile());
        phone = new MockWebServer();
        // Port 0 takes any free port; launchWithPhone reads it back with getPort.
        phone.start(0);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Closing first stops the window and its port 8080 before the next test launches again.
        close();
        phone.shutdown();
    }

    private void launch() throws Exception {
        // Setting user.dir before setupApplication makes Main open the temporary folder, as the
        // root label check shows.
        System.setProperty("user.dir", dir.toString());
        stage = FxToolkit.registerPrimaryStage();
        // Without this, hiding the stage in close would end the JavaFX platform, and a second
        // launch in the same test could not start again.
        Platform.setImplicitExit(false);
        FxToolkit.setupApplication(Main.class);
        // setUp always creates ext1, so this waits until the tree has listed it before any test
        // looks items up.
        waitFor(() -> !tree().getRoot().getChildren().isEmpty());
    }

    private void launchWithPhone() throws Exception {
        launch();
        // Points Run and Install at the mock server instead of a real phone.
        interact(() -> field("#inputIP").setText("http://127.0.0.1:" + phone.getPort()));
    }

    /*
     * Closes the window through its close request, as a user does, so Main stops its Server.
     */
    private void close() {
        // Guarded so tearDown does nothing when a test never launched or has already closed the
        // window.
        if (stage != null && stage.isShowing()) {
            interact(() -> {
                // The event goes first so the close handlers run; hide follows because firing the
                // request event only runs its handlers.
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
        // lookup can only cast to the raw TreeView class, hence the unchecked suppression; query
        // returns the first match.
        return lookup(".tree-view").queryAs(TreeView.class);
    }

    private TextField field(String id) {
        return lookup(id).queryAs(TextField.class);
    }

    private MonacoFX editor(String paneId) {
        // Each editor pane is a VBox whose first child is the MonacoFX editor.
        return (MonacoFX) lookup(paneId).queryAs(VBox.class).getChildren().get(0);
    }

    private String editorText() {
        // #contentPane holds the file being edited.
        return editor("#contentPane").getEditor().getDocument().getText();
    }

    private String runLogText() {
        // #tabRunPane shows status messages and run results.
        return editor("#tabRunPane").getEditor().getDocument().getText();
    }

    private String logText() {
        // #textLog collects the log and exception strings from the phone's replies, one per line.
        return lookup("#textLog").queryAs(TextArea.class).getText();
    }

    /*
     * The tree item at a path of labels below the working folder, e.g. item("ext1", "src").
     */
    private TreeItem<String> item(String... labels) {
        // Starts at the root, whose label is the working folder's name, so that name is not passed
        // in labels.
        TreeItem<String> current = tree().getRoot();
        for (String label : labels) {
            // Matches children by exact label and takes the first; a label missing at any depth
            // makes the result null.
            current = current.getChildren().stream().filter(i -> i.getValue().equals(label)).findFirst().orElse(null);
            if (current == null) return null;
        }
        return current;
    }

    private List<String> labels(TreeItem<String> item) {
        // Labels come in the tree's display order, which the ordering assertions compare against.
        return item.getChildren().stream().map(TreeItem::getValue).collect(Collectors.toList());
    }

    private void select(String... labels) {
        // Selection alone, with no click, is enough to open the file, as the editor checks after
        // it show.
        interact(() -> tree().getSelectionModel().select(item(labels)));
    }

    /*
     * Right-clicks the tree cell with that label and picks an entry of its context menu.
     */
    private void menu(String label, String entry) {
        // Under Xvfb nothing gives the focus back to the window when a dialog closes, and a
        // context menu of an unfocused window hides at once.
        interact(stage::requestFocus);
        // rightClickOn takes the first node showing that text, then clickOn picks the menu entry
        // by its text.
        rightClickOn(label).clickOn(entry);
    }

    /*
     * Replaces the text of the open dialog and accepts it.
     */
    private void answer(String text) {
        // Ctrl+A selects any proposed name first, since dialogs can come prefilled, as the
        // script.js default in the New script test shows.
        push(KeyCode.CONTROL, KeyCode.A).write(text).type(KeyCode.ENTER);
    }

    private void waitForRunLog(String text) throws Exception {
        // Needs an exact match, so a different earlier message such as Failed! does not satisfy a
        // wait for Run failed!.
        waitFor(() -> text.equals(runLogText()));
    }

    private JSONObject data(RecordedRequest request) {
        // Requests to the phone carry their payload as Base64-encoded UTF-8 JSON in a header named
        // data.
        return new JSONObject(new String(Base64.getDecoder().decode(request.getHeader("data")), StandardCharsets.UTF_8));
    }

    @Test
    void startOpensTheWindowAndServesTheWorkingFolder() throws Exception {
        launch();
        // Only the start of the title is checked.
        assertTrue(stage.getTitle().startsWith("vBook Extension Maker"));
        assertFalse(stage.getIcons().isEmpty());
        assertEquals(List.of("ext1"), labels(tree().getRoot()));
        // The root item is labelled with the working folder's own name, not its full path.
        assertEquals(dir.getFileName().toString(), tree().getRoot().getValue());

        // The program serves the working folder on fixed port 8080, with the request path taken
        // relative to it.
        final URL url = new URL("http://127.0.0.1:8080/ext1/src/home.js");
        try (InputStream in = url.openStream()) {
            assertEquals("function execute() {}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        close();
        // After close the server is gone, so a new connection is refused rather than answered.
        assertThrows(ConnectException.class, () -> url.openStream().close());
    }

    @Test
    void browseListsFoldersFirstNewestFirstWithoutHidden() throws Exception {
        // ext2 is created now and ext1's time is set to 1000 ms after the epoch, so ext2 is newer
        // and lists first; notes.txt is a file and follows both folders.
        Files.createDirectories(dir.resolve("ext2/lib"));
        write("ext2/lib/a.lua", "");
        // The dot folder must not appear in the tree at all.
        Files.createDirectories(dir.resolve(".hidden"));
        write("notes.txt", "");
        dir.resolve("ext1").toFile().setLastModified(1000);
        launch();
        assertEquals(List.of("ext2", "ext1", "notes.txt"), labels(tree().getRoot()));
        assertEquals(List.of("a.lua"), labels(item("ext2", "lib")));
        assertTrue(labels(item("ext1")).containsAll(List.of("plugin.json", "icon.png", "src")));
        // The ext1 item's graphic is its icon.png; the red top-left pixel written in setUp shows
        // it is that image.
        assertEquals(Color.RED, ((ImageView) item("ext1").getGraphic()).getImage().getPixelReader().getColor(0, 0));
    }

    @Test
    void buildExtensionPacksPluginJsonIconAndScripts() throws Exception {
        // test.json sits in src but must stay out of the archive, whose expected entries are only
        // plugin.json, icon.png and src/home.js.
        write("ext1/src/test.json", "{}");
        launch();
        menu("ext1", "Build extension");
        waitForRunLog("Build extension successfully!");
        // Entry names are sorted so the check does not depend on the order they were packed in.
        final List<String> names = new ZipFile(dir.resolve("ext1/plugin.zip").toFile()).getFileHeaders().stream()
                .map(FileHeader::getFileName).sorted().collect(Collectors.toList());
        assertEquals(List.of("icon.png", "plugin.json", "src/home.js"), names);
    }

    @Test
    void openingAScriptShowsItWithItsSavedInputAndEnablesRun() throws Exception {
        // test.json maps a script name to its saved run input, here the two lines a and b, which
        // opening home.js loads into #inputView.
        write("ext1/src/test.json", "{\"home.js\":\"a\\nb\"}");
        launch();
        final Button run = lookup("#btnRun").queryAs(Button.class);
        select("ext1", "src", "home.js");
        assertEquals("function execute() {}", editorText());
        assertEquals("javascript", editor("#contentPane").getEditor().getCurrentLanguage());
        assertEquals("a\nb", lookup("#inputView").queryAs(TextArea.class).getText());
        // Run is enabled for a script under src.
        assertFalse(run.isDisable());

        // plugin.json opens as editable JSON but leaves Run disabled.
        select("ext1", "plugin.json");
        assertEquals("json", editor("#contentPane").getEditor().getCurrentLanguage());
        assertFalse(editor("#contentPane").isDisable());
        assertTrue(run.isDisable());

        // Selecting a folder clears the editor and disables it.
        select("ext1", "src");
        assertEquals("", editorText());
        assertTrue(editor("#contentPane").isDisable());
    }

    @Test
    void ctrlSSavesTheOpenFileAndSelectingAnotherWritesItBack() throws Exception {
        launch();
        select("ext1", "src", "home.js");
        // Setting the document text changes only the editor; nothing reaches the disk until Ctrl+S
        // or a change of selection.
        interact(() -> editor("#contentPane").getEditor().getDocument().setText("let saved = 1;"));
        // The click gives the editor focus, so Ctrl+S reaches it.
        clickOn(editor("#contentPane")).push(KeyCode.CONTROL, KeyCode.S);
        waitForRunLog("home.js saved!");
        assertEquals("let saved = 1;", read("ext1/src/home.js"));

        interact(() -> editor("#contentPane").getEditor().getDocument().setText("let kept = 2;"));
        // Moving the selection away writes the edited file back without Ctrl+S.
        select("ext1", "plugin.json");
        assertEquals("let kept = 2;", read("ext1/src/home.js"));
    }

    @Test
    void runSendsTheScriptToThePhoneAndShowsItsResult() throws Exception {
        // The result field is itself a JSON string; log and exception both go to the log pane, in
        // that order.
        phone.enqueue(new MockResponse().setBody("{\"result\":\"{\\\"a\\\":1,\\\"b\\\":2}\",\"log\":\"ran\",\"exception\":\"warn\"}"));
        launchWithPhone();
        select("ext1", "src", "home.js");
        interact(() -> lookup("#inputView").queryAs(TextArea.class).setText("x\ny\n"));
        clickOn("#btnRun");
        // Waits for the pretty-printed result, with four-space indentation, as the sign the run
        // has finished; similar then compares it without regard to key order.
        waitFor(() -> runLogText().contains("\n    \"a\": 1"));
        assertTrue(new JSONObject(runLogText()).similar(new JSONObject("{\"a\":1,\"b\":2}")));
        assertEquals("ran\nwarn\n", logText());
        // Run also stores the input in test.json under the script's name, without the trailing
        // newline: x\ny\n becomes x\ny.
        assertEquals("x\ny", new JSONObject(read("ext1/src/test.json")).getString("home.js"));

        final RecordedRequest request = phone.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/test", request.getPath());
        final JSONObject data = data(request);
        assertEquals("function execute() {}", data.getString("script"));
        // The input is sent as one array element per line: x\ny\n gives x and y, with no empty
        // last entry.
        assertEquals(List.of("x", "y"), data.getJSONArray("input").toList());
        assertEquals("javascript", data.getString("language"));
        // root is the script's folder relative to the working folder, joined with the platform
        // separator.
        assertEquals("ext1" + File.separator + "src", data.getString("root"));
        // The phone fetches the scripts back from the Server at "ip" + "/" + "root".
        try (InputStream in = new URL(data.getString("ip") + "/" + data.getString("root") + "/home.js").openStream()) {
            assertEquals("function execute() {}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void runShowsFailedWithoutAResultAndRunFailedWithoutAPhone() throws Exception {
        // A reply without a result counts as Failed!, and its exception is still logged.
        phone.enqueue(new MockResponse().setBody("{\"exception\":\"boom\"}"));
        launchWithPhone();
        select("ext1", "src", "home.js");
        clickOn("#btnRun");
        waitForRunLog("Failed!");
        assertEquals("boom\n", logText());

        // With the mock server down the connection itself fails, which shows a different message
        // and still logs something.
        phone.shutdown();
        clickOn("#btnRun");
        waitForRunLog("Run failed!");
        assertFalse(logText().isEmpty());
    }

    @Test
    void installSendsTheExtensionAndShowsThePhonesAnswer() throws Exception {
        // other.lua is not in the data sent below, which lists only home.js.
        write("ext1/src/other.lua", "x");
        phone.enqueue(new MockResponse().setBody("{\"log\":\"installed\"}"));
        launchWithPhone();
        menu("ext1", "Install extension");
        waitForRunLog("Install successfully!");
        assertEquals("installed\n", logText());

        final RecordedRequest request = phone.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/install", request.getPath());
        final JSONObject data = data(request);
        // The id is debug- followed by metadata.source from plugin.json.
        assertEquals("debug-src1", data.getString("id"));
        assertEquals("One", data.getString("name"));
        assertEquals("home.js", data.getString("home"));
        // The icon goes inline as a data URL with a Base64 body.
        assertTrue(data.getString("icon").startsWith("data:image/*;base64,"));
        // data is a JSON string that maps each sent script name to its text.
        assertEquals("{\"home.js\":\"function execute() {}\"}", data.getString("data"));
    }

    @Test
    void installReportsFailuresAndSendsNothingWithoutASource() throws Exception {
        phone.enqueue(new MockResponse().setBody("{\"log\":\"seen\",\"exception\":\"bad\"}"));
        launchWithPhone();
        menu("ext1", "Install extension");
        waitForRunLog("Failed!");
        assertEquals("seen\nbad\n", logText());

        // Without metadata.source no request is made, so the count stays at the one above; the
        // sleep gives any stray request time to arrive.
        write("ext1/plugin.json", "{\"metadata\":{\"name\":\"One\"},\"script\":{}}");
        menu("ext1", "Install extension");
        WaitForAsyncUtils.sleep(500, TimeUnit.MILLISECONDS);
        assertEquals(1, phone.getRequestCount());

        // With a source present the install is attempted, and the refused connection gives
        // Installed failed!.
        write("ext1/plugin.json", "{\"metadata\":{\"source\":\"s\"},\"script\":{}}");
        phone.shutdown();
        menu("ext1", "Install extension");
        waitForRunLog("Installed failed!");
    }

    @Test
    void buildRefusesAnExtensionWithoutPluginJsonOrSources() throws Exception {
        // ext2 has plugin.json but an empty src, and ext3 has a script but no plugin.json; each
        // fails its own check and no plugin.zip is written.
        Files.createDirectories(dir.resolve("ext2/src"));
        write("ext2/plugin.json", "{}");
        Files.createDirectories(dir.resolve("ext3/src"));
        write("ext3/src/home.js", "");
        launch();
        menu("ext2", "Build extension");
        waitForRunLog("Source code not found!");
        assertFalse(Files.exists(dir.resolve("ext2/plugin.zip")));
        menu("ext3", "Build extension");
        waitForRunLog("plugin.json not found!");
        assertFalse(Files.exists(dir.resolve("ext3/plugin.zip")));
    }

    @Test
    void newExtensionUnpacksTheTemplateOnceAName() throws Exception {
        launch();
        // New extension is offered on the root item, which is labelled with the working folder's
        // name.
        menu(dir.getFileName().toString(), "New extension");
        answer("mine");
        // The new extension is the newest folder, so it lists first among the root's children.
        waitFor(() -> "mine".equals(tree().getRoot().getChildren().get(0).getValue()));
        assertEquals("mine", tree().getSelectionModel().getSelectedItem().getValue());
        assertTrue(Files.isRegularFile(dir.resolve("mine/plugin.json")));
        assertTrue(Files.isRegularFile(dir.resolve("mine/icon.png")));
        assertEquals(List.of("home.js"), labels(item("mine", "src")));

        // A second extension with a name already taken is refused, even when asked for from ext1's
        // menu.
        menu("ext1", "New extension");
        answer("mine");
        waitForRunLog("Extension exists!");
    }

    @Test
    void newScriptCreatesItInSrcAndOpensIt() throws Exception {
        launch();
        menu("ext1", "New script");
        // Enter accepts the proposed name, which for ext1 is script.js.
        type(KeyCode.ENTER);
        waitFor(() -> Files.exists(dir.resolve("ext1/src/script.js")));
        assertEquals("script.js", tree().getSelectionModel().getSelectedItem().getValue());
        assertTrue(labels(item("ext1", "src")).contains("script.js"));
        assertFalse(editor("#contentPane").isDisable());

        // A script's menu also offers New script; the same default name now exists in src.
        menu("script.js", "New script");
        type(KeyCode.ENTER);
        waitForRunLog("File exists!");
    }

    @Test
    void newScriptMakesAMissingSrcAndFollowsTheLanguage() throws Exception {
        Files.createDirectories(dir.resolve("ext2"));
        // This plugin.json has only a language, lua, and ext2 has no src, so New script creates
        // src and names the script script.lua.
        write("ext2/plugin.json", "{\"metadata\":{\"language\":\"lua\"}}");
        launch();
        menu("ext2", "New script");
        type(KeyCode.ENTER);
        waitFor(() -> Files.exists(dir.resolve("ext2/src/script.lua")));
        assertEquals(List.of("script.lua"), labels(item("ext2", "src")));
    }

    @Test
    void newFileIsCreatedBesideTheSelectedOne() throws Exception {
        launch();
        select("ext1", "plugin.json");
        menu("plugin.json", "New file");
        answer("notes.txt");
        waitFor(() -> Files.exists(dir.resolve("ext1/notes.txt")));
        final List<String> children = labels(item("ext1"));
        // The new file is placed right after the selected one, not sorted into the list.
        assertEquals(children.indexOf("plugin.json") + 1, children.indexOf("notes.txt"));
    }

    @Test
    void renameChangesTheNameOnDiskAndInTheTree() throws Exception {
        launch();
        select("ext1", "src", "home.js");
        menu("home.js", "Rename script");
        answer("main.js");
        waitFor(() -> Files.exists(dir.resolve("ext1/src/main.js")));
        assertFalse(Files.exists(dir.resolve("ext1/src/home.js")));
        assertEquals(List.of("main.js"), labels(item("ext1", "src")));
        select("ext1", "plugin.json");
        // Moving the selection writes the open file back, so this checks that the write went to
        // main.js and home.js did not reappear.
        assertEquals(List.of("main.js"), Arrays.asList(dir.resolve("ext1/src").toFile().list()));

        // A name that is taken is refused, and neither file is lost.
        select("ext1", "src", "main.js");
        menu("main.js", "New script");
        answer("other.js");
        waitFor(() -> Files.exists(dir.resolve("ext1/src/other.js")));
        menu("main.js", "Rename script");
        answer("other.js");
        // The refused rename must leave other.js empty and main.js unchanged; the sleep gives a
        // rename time to happen before the checks.
        WaitForAsyncUtils.sleep(500, TimeUnit.MILLISECONDS);
        assertEquals("", read("ext1/src/other.js"));
        assertEquals("function execute() {}", read("ext1/src/main.js"));
        assertEquals(List.of("main.js", "other.js"), labels(item("ext1", "src")));

        // Renaming the extension folder keeps its contents, such as src/main.js.
        menu("ext1", "Rename extension");
        answer("renamed");
        waitFor(() -> Files.exists(dir.resolve("renamed/src/main.js")));
        assertEquals(List.of("renamed"), labels(tree().getRoot()));
    }

    @Test
    void deleteRemovesFilesAndExtensionsFromTreeAndDisk() throws Exception {
        launch();
        select("ext1", "plugin.json");
        menu("plugin.json", "Delete file");
        waitFor(() -> !Files.exists(dir.resolve("ext1/plugin.json")));
        assertFalse(labels(item("ext1")).contains("plugin.json"));

        // Deleting an extension removes the whole folder with its contents, as well as its tree
        // item.
        menu("ext1", "Delete extension");
        waitFor(() -> !Files.exists(dir.resolve("ext1")));
        assertTrue(tree().getRoot().getChildren().isEmpty());
    }

    @Test
    void refreshRebuildsAnExtensionFromDisk() throws Exception {
        launch();
        // Files written after launch appear only once the extension is refreshed.
        write("ext1/src/added.js", "");
        write("ext1/readme.txt", "");
        menu("ext1", "Refresh extension");
        waitFor(() -> labels(item("ext1")).contains("readme.txt"));
        assertTrue(labels(item("ext1", "src")).contains("added.js"));
    }

    @Test
    void closingRemembersTheSessionForTheNextStart() throws Exception {
        launch();
        select("ext1", "src", "home.js");
        interact(() -> field("#inputIP").setText("http://phone"));
        close();
        // Closing writes the session to history.bak in the working folder.
        assertTrue(Files.exists(dir.resolve("history.bak")));

        // The second launch restores the selection, the expanded folders, the open file and the
        // phone address.
        launch();
        assertEquals("home.js", tree().getSelectionModel().getSelectedItem().getValue());
        assertTrue(item("ext1").isExpanded() && item("ext1", "src").isExpanded());
        assertEquals("function execute() {}", editorText());
        assertEquals("http://phone", field("#inputIP").getText());
    }

    @Test
    void restoreSelectsNothingForAPathThatIsGone() throws Exception {
        // selectItem is a path of labels from the root's name, joined with the platform separator;
        // phoneIP is the address; each extension name maps to an object with expanded.
        write("history.bak", new JSONObject().put("selectItem", String.join(File.separator, dir.getFileName().toString(), "ext1", "gone.js"))
                .put("phoneIP", "http://phone").put("ext1", new JSONObject().put("expanded", true)).toString());
        launch();
        // A saved selection whose item no longer exists selects nothing, while the other saved
        // parts still apply.
        assertNull(tree().getSelectionModel().getSelectedItem());
        assertTrue(item("ext1").isExpanded());
        assertEquals("http://phone", field("#inputIP").getText());
    }
}
