/*
 * Runs a JavaFX desktop tool for vBook extensions, where each extension is a folder under the
 * working directory. It shows those folders in a tree, edits their scripts in a Monaco editor, and
 * zips an extension into plugin.zip. It also sends a script or a whole extension to a phone over
 * HTTP. Startup builds the views, binds events, fills the tree on a background thread and starts a
 * local Server on port 8080 for the working directory. The depth of a tree node decides its
 * context menu and how a selected file opens. The lastFile field links selection changes, because
 * the editor text is written back to the previous file before the next one loads. Expansion state,
 * the selected path and the phone field are kept in history.bak between runs.
 */
package app;

import app.cell.FileTreeCell;
import app.server.Server;
import app.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

import eu.mihosoft.monacofx.MonacoFX;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application subclass; launch in main constructs it and calls start on the JavaFX application
 * thread.
 */
public class Main extends Application {

    /**
     * Editor for the selected file; it stays disabled while no editable file is selected, and
     * saveCode relies on that.
     */
    private MonacoFX editorView;
    /**
     * The depth of a node encodes its role: level 0 is the working directory, 1 an extension
     * folder, 2 an entry directly inside it, 3 a file inside one of its subfolders.
     */
    private TreeView<String> projectTreeView;
    /**
     * Holds the base URL that "/test" and "/install" are appended to, so it must include the
     * scheme; its text is saved to history.bak.
     */
    private TextField phoneIPField;
    /**
     * Test input lines for the selected script, stored per script name in the extension's
     * src/test.json.
     */
    private TextArea inputField;
    private Button btnRun;
    /**
     * Second Monaco view that shows status messages or the indented JSON result of a run.
     */
    private MonacoFX runLog;
    /**
     * Receives the log and exception text returned by the phone, or a local error message.
     */
    private TextArea logcatLog;

    /**
     * Local server rooted at the working directory; its getAddress value is sent to the phone as
     * "ip" with every test run.
     */
    private Server server;

    /**
     * The file currently shown in the editor; the next selection change writes the editor text
     * back to it, and null means nothing needs writing.
     */
    private File lastFile = null;

    @Override
    /*
     * Prepare the components for the UI
     */
    public void start(Stage primaryStage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("main.fxml"));
        final Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        primaryStage.setTitle("vBook Extension Maker 1.0");
        // The window takes 80% of the screen's visual width and 90% of its height, e.g. 1920x1040
        // bounds give a 1536x936 scene.
        primaryStage.setScene(new Scene(root, primaryScreenBounds.getWidth() * .8, primaryScreenBounds.getHeight() * .9));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/ic_launcher.png")));
        primaryStage.show();

        final VBox contentPane = (VBox) root.lookup("#contentPane");
        final VBox leftPane = (VBox) root.lookup("#leftPane");

        phoneIPField = (TextField) root.lookup("#inputIP");
        btnRun = (Button) root.lookup("#btnRun");
        inputField = (TextArea) root.lookup("#inputView");

        // run log
        final VBox runLogPane = (VBox) root.lookup("#tabRunPane");
        // The lookups after show depend on ids declared in main.fxml; a missing id yields null
        // here.
        logcatLog = (TextArea) root.lookup("#textLog");

        // Empty placeholder root, replaced by initData once the folder scan finishes.
        final TreeItem<String> files = new TreeItem<>();
        projectTreeView = new TreeView<>(files);
        leftPane.getChildren().add(projectTreeView);
        VBox.setVgrow(projectTreeView, Priority.ALWAYS);

        editorView = new MonacoFX();
        contentPane.getChildren().add(editorView);
        editorView.getEditor().setCurrentTheme("vs-light");
        VBox.setVgrow(editorView, Priority.ALWAYS);

        runLog = new MonacoFX();
        runLogPane.getChildren().add(runLog);
        runLog.getEditor().setCurrentTheme("vs-light");
        VBox.setVgrow(runLog, Priority.ALWAYS);

        // Events are bound before initData, so the selection restored from history.bak already
        // opens its file through the selection listener.
        bindEvents();

        initData();

        server = new Server(getRootDir(), 8080);
        server.start();

        primaryStage.setOnCloseRequest(we -> onClose());
    }

    private void onClose() {
        server.stop();
        saveTreeExpand();
    }

    private File getRootDir() {
        return new File(System.getProperty("user.dir"));
    }

    /*
     * Load data to the UI
     */
    private void initData() {
        // Disk scanning runs off the UI thread, and only setting the root is handed back to it; if
        // the scan throws, the placeholder root stays.
        Task.runAsync(() -> {
            try {
                final TreeItem<String> fileTrees = loadFolder();
                Task.runOnUi(() -> {
                    projectTreeView.setRoot(fileTrees);
                    // Restoring after setRoot lets the restored selection be found and scrolled to
                    // in the new rows.
                    restoreTreeExpand(fileTrees);
                });
            } catch (Exception e) {

            }
        });
    }

    /*
     * Initialize the events for UI
     */
    private void bindEvents() {
        // Every selection change, including a cleared selection, saves the previous file and loads
        // the next one.
        projectTreeView.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> onTreeItemSelected(newValue));

        // Each new cell gets its own context menu, which createContextMenu rebuilds whenever the
        // cell is reused for another node.
        projectTreeView.setCellFactory(param -> {
            TreeCell<String> cell = new FileTreeCell<>();
            createContextMenu(cell);
            return cell;
        });

        btnRun.setOnAction(event -> runCode());

        final KeyCombination keyCombinationSave = new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN);

        // The handler sits on the editor node, so Ctrl+S saves only while the key event passes
        // through the editor.
        editorView.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (keyCombinationSave.match(event)) {
                saveCode();
            }
        });
    }

    /*
     * Run the test
     */
    private void runCode() {
        // The Run button is enabled only for level-3 scripts, so the grandparent here is the
        // extension folder, e.g. ext/src/home.js gives root "ext" + separator + "src".
        final TreeItem<String> selectedItem = projectTreeView.getSelectionModel().getSelectedItem();

        String root = selectedItem.getParent().getParent().getValue() + File.separator + "src";
        File inputFile = new File(getRootDir() + File.separator + root + File.separator + "test.json");
        JSONObject inputJson = new JSONObject();
        try {
            if (inputFile.exists()) {
                inputJson = new JSONObject(new String(Files.readAllBytes(Paths.get(inputFile.getAbsolutePath())), "UTF-8"));
            } else {
                inputFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The trimmed input is stored under the script's file name, replacing that script's
        // earlier entry while keeping the others.
        inputJson.put(selectedItem.getValue(), inputField.getText().trim());
        try {
            Files.write(Paths.get(inputFile.getAbsolutePath()), inputJson.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            final String ip = server.getAddress();
            final OkHttpClient client = new OkHttpClient();
            final JSONObject data = new JSONObject();
            // Each input line becomes one array element, e.g. "a\nb" gives ["a","b"], and empty
            // input gives [""].
            final String[] inputs = inputField.getText().trim().split("\n");
            final JSONArray input = new JSONArray();
            for (String line: inputs) input.put(line);
            // Only ".js" selects javascript; every other script name is sent as lua.
            data.put("language", selectedItem.getValue().endsWith(".js") ? "javascript" : "lua");
            data.put("ip", ip);
            data.put("root", root);
            // The editor text is sent rather than the file on disk, so unsaved edits are what
            // runs.
            data.put("script", editorView.getEditor().getDocument().getText());
            data.put("input", input);
            // The whole payload is UTF-8 JSON encoded as base64 and carried in a "data" header of
            // a GET request, not in a body.
            final String body = ByteString.of(data.toString().getBytes("UTF-8")).base64();
            runLog.getEditor().setCurrentLanguage("plaintext");
            runLog.getEditor().getDocument().setText("Running...");
            logcatLog.clear();
            final Request request = new Request.Builder().url(phoneIPField.getText() + "/test")
                    .addHeader("data", body)
                    .get()
                    .build();
            // enqueue returns at once and OkHttp calls back on its own thread, so both outcomes
            // are handed to the UI thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Task.runOnUi(() -> onFailed(e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read inside onSuccess on the UI thread; an IOException while
                    // reading leaves "Running..." on screen.
                    Task.runOnUi(() -> {
                        try {
                            onSuccess(response);
                        } catch (IOException ignored) {
                        }
                    });
                }
            });
        } catch (Exception e) {
            // A phone address that is not a URL fails here, before any request is sent.
            onFailed(e);
        }
    }

    /*
     * Test run success
     */
    private void onSuccess(Response response) throws IOException {
        // The reply is a JSON object with optional "result", "log" and "exception" keys.
        JSONObject json = new JSONObject(response.body().string());

        if (json.has("result")) {
            runLog.getEditor().setCurrentLanguage("json");
            // "result" holds JSON encoded as a string, so it is parsed a second time and
            // re-printed with four-space indentation.
            final JSONObject data = new JSONObject(json.getString("result"));
            runLog.getEditor().getDocument().setText(data.toString(4));
        } else {
            runLog.getEditor().setCurrentLanguage("plaintext");
            runLog.getEditor().getDocument().setText("Failed!");
        }

        // Log text comes first and exception text second, each followed by a newline, and an
        // absent key adds nothing.
        StringBuilder logText = new StringBuilder();
        if (json.has("log")) {
            logText.append(json.getString("log")).append("\n");
        }

        if (json.has("exception")) {
            logText.append(json.getString("exception")).append("\n");
        }

        logcatLog.setText(logText.toString());
    }

    private void onFailed(Exception e) {
        runLog.getEditor().setCurrentLanguage("plaintext");
        runLog.getEditor().getDocument().setText("Run failed!");
        // Only the exception message is shown; the stack trace is not printed here.
        logcatLog.setText(e.getMessage());
    }

    /*
     * Install plugin to the app
     */
    private void installExtension() {
        final TreeItem<String> selectedItem = projectTreeView.getSelectionModel().getSelectedItem();

        final int level = getTreeItemLevel(selectedItem);

        // Install works only on a level-1 extension folder node.
        if (level != 1) return;

        runLog.getEditor().setCurrentLanguage("plaintext");
        runLog.getEditor().getDocument().setText("Install....");
        logcatLog.clear();

        try {

            File jsonFile = new File(getRootDir() + File.separator + selectedItem.getValue() + File.separator + "plugin.json");
            if (!jsonFile.exists()) return;
            JSONObject jsonData = new JSONObject(new String(Files.readAllBytes(Paths.get(jsonFile.getAbsolutePath())), "UTF-8"));

            JSONObject extensionInfo = new JSONObject();
            // metadata must contain "source", because getString throws otherwise and the outer
            // catch reports the install as failed.
            final JSONObject metadata = jsonData.optJSONObject("metadata");

            // The id is the source prefixed with "debug-", e.g. source "abc" gives "debug-abc".
            extensionInfo.put("id", "debug-" + metadata.getString("source"));

            if (metadata.has("name")) extensionInfo.put("name", metadata.getString("name"));
            if (metadata.has("author")) extensionInfo.put("author", metadata.getString("author"));
            // version is read as an integer, so a non-numeric value throws and fails the install.
            if (metadata.has("version")) extensionInfo.put("version", metadata.getInt("version"));
            if (metadata.has("source")) extensionInfo.put("source", metadata.getString("source"));

            File iconFile = new File(getRootDir() + File.separator + selectedItem.getValue() + File.separator + "icon.png");
            if (iconFile.exists()) {
                // The icon is embedded as a base64 data URI instead of being sent as a separate
                // file.
                extensionInfo.put("icon", "data:image/*;base64," + ByteString.of(Files.readAllBytes(Paths.get(iconFile.getAbsolutePath()))).base64());
            }

            if (metadata.has("regexp")) extensionInfo.put("regexp", metadata.getString("regexp"));
            if (metadata.has("language")) extensionInfo.put("language", metadata.getString("language"));
            if (metadata.has("local")) extensionInfo.put("local", metadata.getString("local"));
            if (metadata.has("description")) extensionInfo.put("description", metadata.getString("description"));
            if (metadata.has("tag")) extensionInfo.put("tag", metadata.getString("tag"));
            // type falls back to "novel" when metadata has none.
            if (metadata.has("type")) extensionInfo.put("type", metadata.getString("type"));
            else extensionInfo.put("type", "novel");

            extensionInfo.put("enabled", true);
            extensionInfo.put("debug", true);

            // script maps entry names such as home or toc to script files; only the keys present
            // are copied.
            final JSONObject script = jsonData.optJSONObject("script");

            if (script.has("home")) extensionInfo.put("home", script.getString("home"));
            if (script.has("detail")) extensionInfo.put("detail", script.getString("detail"));
            if (script.has("page")) extensionInfo.put("page", script.getString("page"));
            if (script.has("toc")) extensionInfo.put("toc", script.getString("toc"));
            if (script.has("chap")) extensionInfo.put("chap", script.getString("chap"));
            if (script.has("search")) extensionInfo.put("search", script.getString("search"));
            if (script.has("genre")) extensionInfo.put("genre", script.getString("genre"));

            // scriptCode maps file name to file text and is sent as a string nested inside
            // extensionInfo, not as an object.
            final JSONObject scriptCode = new JSONObject();
            final File codeDir = new File(getRootDir() + File.separator + selectedItem.getValue() + File.separator + "src");
            final File[] codeFiles = codeDir.listFiles();
            // The language picks which src files are bundled: only .js for javascript, only .lua
            // for lua, and none for any other value.
            String language = metadata.optString("language");

            // optString yields "" for a missing key
            if (language == null || language.isEmpty()) {
                language = "javascript";
            }

            if (codeFiles != null) {
                for (File f: codeFiles) {
                    if (language.equals("javascript")) {
                        if (f.getName().endsWith(".js")) {
                            scriptCode.put(f.getName(), new String(Files.readAllBytes(Paths.get(f.getAbsolutePath())), "UTF-8"));
                        }
                    } else if (language.equals("lua")) {
                        if (f.getName().endsWith(".lua")) {
                            scriptCode.put(f.getName(), new String(Files.readAllBytes(Paths.get(f.getAbsolutePath())), "UTF-8"));
                        }
                    }
                }
            }

            extensionInfo.put("data", scriptCode.toString());

            final OkHttpClient client = new OkHttpClient();
            // Same base64 "data" header transport as runCode, sent to "/install".
            final String body = ByteString.of(extensionInfo.toString().getBytes("UTF-8")).base64();
            runLog.getEditor().setCurrentLanguage("plaintext");
            runLog.getEditor().getDocument().setText("Install...");
            logcatLog.clear();
            final Request request = new Request.Builder().url(phoneIPField.getText() + "/install")
                    .addHeader("data", body)
                    .get()
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp calls back on its own thread, so UI updates are handed over through
                    // Task.runOnUi, as in runCode.
                    Task.runOnUi(() -> {
                        runLog.getEditor().setCurrentLanguage("plaintext");
                        runLog.getEditor().getDocument().setText("Installed failed!");
                        logcatLog.setText(e.getMessage());
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is parsed on the OkHttp thread, and only the parsed object is
                    // passed to the UI thread.
                    final JSONObject json = new JSONObject(response.body().string());
                    Task.runOnUi(() -> {
                        StringBuilder logText = new StringBuilder();
                        if (json.has("log")) {
                            logText.append(json.getString("log")).append("\n");
                        }

                        // The presence of "exception" marks the install as failed, whatever the
                        // log says.
                        if (json.has("exception")) {
                            logText.append(json.getString("exception")).append("\n");
                            runLog.getEditor().setCurrentLanguage("plaintext");
                            runLog.getEditor().getDocument().setText("Failed!");
                        } else {
                            runLog.getEditor().setCurrentLanguage("plaintext");
                            runLog.getEditor().getDocument().setText("Install successfully!");
                        }

                        logcatLog.setText(logText.toString());
                    });
                }
            });
        } catch (Exception e) {
            runLog.getEditor().setCurrentLanguage("plaintext");
            runLog.getEditor().getDocument().setText("Installed failed!");
            logcatLog.setText(e.getMessage());
            e.printStackTrace();
        }
    }

    /*
     * Build to a vbook plugin
     */
    private void buildExtension() {
        TreeItem<String> selectedItem = projectTreeView.getSelectionModel().getSelectedItem();

        int level = getTreeItemLevel(selectedItem);

        // Build works only on a level-1 extension folder node.
        if (level != 1) return;

        runLog.getEditor().setCurrentLanguage("plaintext");
        runLog.getEditor().getDocument().setText("Build....");
        logcatLog.clear();

        File dir = new File(getRootDir() + File.separator + selectedItem.getValue());
        File pluginFile = new File(dir, "plugin.zip");
        // A previous plugin.zip is deleted first, so zip4j writes a fresh archive instead of
        // adding to the old one.
        if (pluginFile.exists()) pluginFile.delete();
        ZipFile zipFile = new ZipFile(pluginFile);

        File jsonFile = new File(dir, "plugin.json");
        // Without plugin.json nothing is built, and any file created at that path is removed.
        if (!jsonFile.exists()) {
            runLog.getEditor().setCurrentLanguage("plaintext");
            runLog.getEditor().getDocument().setText("plugin.json not found!");
            pluginFile.delete();
            return;
        } else {
            try {
                // plugin.json and icon.png go to the archive root; scripts go under src/.
                zipFile.addFile(jsonFile);
            } catch (Exception ignored) { }
        }

        File iconFile = new File(dir, "icon.png");
        if (iconFile.exists()) {
            try {
                zipFile.addFile(iconFile);
            } catch (Exception ignored) { }
        }

        File srcDir = new File(dir, "src");
        File[] files = srcDir.listFiles();

        // A missing, unreadable or empty src folder aborts the build and removes the partial
        // archive.
        if (files == null || files.length == 0) {
            runLog.getEditor().setCurrentLanguage("plaintext");
            runLog.getEditor().getDocument().setText("Source code not found!");
            pluginFile.delete();
            return;
        }

        for (File file: files) {
            // Both .js and .lua files are packed whatever the metadata language is, unlike
            // installExtension; other files in src are left out.
            if (file.getName().endsWith(".js") || file.getName().endsWith(".lua")) {
                final ZipParameters parameters = new ZipParameters();
                // Each script is stored as src/name, so its absolute location on disk does not
                // appear in the archive.
                parameters.setFileNameInZip("src/" + file.getName());
                try {
                    zipFile.addFile(file, parameters);
                } catch (ZipException ignored) { }
            }
        }

        runLog.getEditor().setCurrentLanguage("plaintext");
        runLog.getEditor().getDocument().setText("Build extension successfully!");
    }

    /*
     * Create a new script file
     */
    private void createNewScript() {
        final TreeItem<String> selectedItem = projectTreeView.getSelectionModel().getSelectedItem();
        String root = null;

        final int level = getTreeItemLevel(selectedItem);

        String scriptName = "";

        // From a level-3 script the extension is the grandparent node.
        if (level == 3) {
            root = selectedItem.getParent().getParent().getValue();
            // The default name reuses the selected script's extension: selecting "home.lua"
            // suggests "script.lua", and a name with no dot suggests "script".
            final int dot = selectedItem.getValue().lastIndexOf('.');
            scriptName = "script" + (dot < 0 ? "" : selectedItem.getValue().substring(dot));
        } else if (level == 1) {
            // From an extension node, the default name is script.js or script.lua according to the
            // language in plugin.json.
            root = selectedItem.getValue();
            final File jsonFile = new File(getRootDir() + File.separator + selectedItem.getValue() + File.separator + "plugin.json");
            if (jsonFile.exists()) {
                try {
                    JSONObject jsonData = new JSONObject(new String(Files.readAllBytes(Paths.get(jsonFile.getAbsolutePath())), "UTF-8"));
                    final JSONObject metadata = jsonData.optJSONObject("metadata");

                    if (metadata.has("language")) {
                        final String language = metadata.getString("language");

                        if (language.equals("javascript")) {
                            scriptName = "script.js";
                        } else if (language.equals("lua")) {
                            scriptName = "script.lua";
                        }
                    }
                } catch (IOException ignored) { }
            }
        }

        TextInputDialog dialog = new TextInputDialog(scriptName);
        dialog.setTitle("New script");
        dialog.setHeaderText("Enter script name:");
        Optional<String> result = dialog.showAndWait();
        // Copied into a variable that is never reassigned so the lambda below can capture it.
        String rootFolder = root;
        result.ifPresent(name -> createScript(rootFolder, name));
    }

    private void createScript(String root, String name) {
        try {
            // src is created on demand, and a tree node is added for it when the extension node
            // lacks one.
            File srcDir = new File(getRootDir().getAbsolutePath() + File.separator + root + File.separator + "src");
            TreeItem<String> extensionItem = findTreeItem(projectTreeView.getRoot(), root);

            if (!srcDir.exists()) {
                srcDir.mkdir();
            }

            TreeItem<String> srcItem = findTreeItem(extensionItem, "src");

            if (srcItem == null) {
                srcItem = new TreeItem<>("src", new ImageView(getImageFromFile(srcDir)));
                extensionItem.getChildren().add(srcItem);
            }

            File scriptFile = new File(srcDir, name);

            // An existing file is never overwritten; the name is reported instead.
            if (scriptFile.exists()) {
                runLog.getEditor().setCurrentLanguage("plaintext");
                runLog.getEditor().getDocument().setText("File exists!");
                return;
            }

            scriptFile.createNewFile();
            // Looks up the name first so a second node with the same label is not added.
            TreeItem<String> scriptItem = findTreeItem(srcItem, name);

            if (scriptItem == null) {
                scriptItem = new TreeItem<>(name, new ImageView(getImageFromFile(scriptFile)));
                srcItem.getChildren().add(scriptItem);
            }

            // Selecting the new node fires onTreeItemSelected, which opens the empty script in the
            // editor.
            projectTreeView.getSelectionModel().select(scriptItem);

        } catch (Exception ignored) { }

    }

    /*
     * Create a new empty file
     */
    private void newFileSelection() {
        final TreeItem<String> selectedItem = projectTreeView.getSelectionModel().getSelectedItem();
        // The tree path starts with the working directory's own name, so it is resolved against
        // that directory's parent, e.g. working dir .../proj with item ext/plugin.json gives
        // .../proj/ext/plugin.json.
        final File file = new File(getRootDir().getParent() + File.separator + getFileFromTreeItem(selectedItem));
        TextInputDialog dialog = new TextInputDialog("");
        dialog.setTitle("New file");
        dialog.setContentText("File name");
        Optional<String> result = dialog.showAndWait();
        result.ifPresent(name -> {
            // The new file is placed beside the selected file, and its node is inserted just after
            // the selected node.
            File newFile = new File(file.getParent(), name);
            try {
                newFile.createNewFile();
                int index = selectedItem.getParent().getChildren().indexOf(selectedItem);
                selectedItem.getParent().getChildren().add(index + 1, new TreeItem<>(name, new ImageView(getImageFromFile(newFile))));
            } catch (Exception ignored) { }
        });
    }

    /*
     * Change file name
     */
    private void renameSelection() {
        final TreeItem<String> selectedItem = projectTreeView.getSelectionModel().getSelectedItem();
        // Resolved the same way as in newFileSelection, from the labels up to the tree root.
        final File file = new File(getRootDir().getParent() + File.separator + getFileFromTreeItem(selectedItem));
        TextInputDialog dialog = new TextInputDialog(file.getName());
        dialog.setTitle("Rename file");
        Optional<String> result = dialog.showAndWait();
        result.ifPresent(name -> {
            File newFile = new File(file.getParent(), name);
            // A taken name or a failed rename leaves the file and its label as they were.
            if (newFile.exists() || !file.renameTo(newFile)) return;
            // The open file is written back under its new name, so the old one does not reappear.
            if (file.equals(lastFile)) lastFile = newFile;
            // Only this node's label changes; child paths follow because paths are rebuilt from
            // labels.
            selectedItem.setValue(name);
        });
    }

    /*
     * Delete file/folder
     */
    private void deleteSelection() {
        final TreeItem<String> selectedItem = projectTreeView.getSelectionModel().getSelectedItem();
        final File file = new File(getRootDir().getParent() + File.separator + getFileFromTreeItem(selectedItem));
        // The node is removed from the tree before the disk deletion, whatever its outcome.
        selectedItem.getParent().getChildren().remove(selectedItem);
        if (file.isDirectory()) {
            try {
                Files.walk(Paths.get(file.getAbsolutePath()))
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file.delete();
        }
    }

    /*
     * Create a new vBook extension
     */
    private void createExtension() {
        TextInputDialog dialog = new TextInputDialog("");
        dialog.setTitle("New extension");
        dialog.setHeaderText("Enter extension name:");
        Optional<String> result = dialog.showAndWait();
        result.ifPresent(name -> {
            // The new extension is a folder directly under the working directory.
            final File file = new File(getRootDir(), name);
            if (file.exists()) {
                runLog.getEditor().setCurrentLanguage("plaintext");
                runLog.getEditor().getDocument().setText("Extension exists!");
                return;
            }

            file.mkdir();

            File zip = new File(file, "plugin.zip");

            try {
                // A template zip bundled with the application is copied out, extracted into the
                // new folder, and then deleted.
                Files.copy(getClass().getResourceAsStream("/resources/plugin.zip"), Paths.get(zip.getAbsolutePath()));
                final ZipFile zipFile = new ZipFile(zip);
                zipFile.extractAll(file.getAbsolutePath());
                zip.delete();
                addExtension(file);
            } catch (Exception ignored) { }
        });
    }

    /*
     * Create a file extension node from file structure
     */
    private void addExtension(File file) throws Exception {
        TreeItem<String> rootItem = projectTreeView.getRoot();
        final TreeItem<String> extensionItem = new TreeItem<>(file.getName(), new ImageView(getImageFromFile(file)));
        extensionItem.setExpanded(true);
        // Only two levels are mirrored: entries of the extension folder and the entries of its
        // subfolders.
        final File[] files = file.listFiles();

        for (File f: files) {
            final TreeItem<String> item = new TreeItem<>(f.getName(), new ImageView(getImageFromFile(f)));
            if (f.isDirectory()) {
                final File[] subFiles = f.listFiles();
                item.setExpanded(true);
                for (File subFile: subFiles) {
                    item.getChildren().add(new TreeItem<>(subFile.getName(), new ImageView(getImageFromFile(subFile))));
                }
            }
            extensionItem.getChildren().add(item);
        }

        // The node goes first, matching loadFolder's newest-first order, and is selected right
        // away.
        rootItem.getChildren().add(0, extensionItem);
        projectTreeView.getSelectionModel().select(extensionItem);
    }

    /*
     * Reload the extension file structure
     */
    private void refreshFileExtension() {
        final TreeItem<String> selectedItem = projectTreeView.getSelectionModel().getSelectedItem();

        // Called only from the extension menu, so the selected node is a level-1 folder under the
        // working directory.
        File dir = new File(getRootDir(), selectedItem.getValue());

        File[] files = dir.listFiles();
        // Existing children are cleared before the rebuild, so nothing is duplicated.
        selectedItem.getChildren().clear();

        try {
            if (files == null) return;
            for (File file : files) {

                final TreeItem<String> item = new TreeItem<>(file.getName(), new ImageView(getImageFromFile(file)));
                if (file.isDirectory()) {
                    item.setExpanded(true);
                    File[] subFiles = file.listFiles();
                    if (subFiles == null) return;

                    for (File subFile : subFiles) {
                        item.getChildren().add(new TreeItem<>(subFile.getName(), new ImageView(getImageFromFile(subFile))));
                    }
                }

                selectedItem.getChildren().add(item);
            }
        } catch (Exception ignored) { }
    }

    /*
     * Save file
     */
    private void saveCode() {
        // A disabled editor means no editable file is open, so there is nothing to save.
        if (editorView.isDisable())
            return;
        final TreeItem<String> selectedItem = projectTreeView.getSelectionModel().getSelectedItem();
        final File file = new File(getRootDir().getParent() + File.separator + getFileFromTreeItem(selectedItem));

        // Only a regular file is written; a directory or missing path is skipped silently.
        if (file.isFile()) {
            try {
                Files.write(Paths.get(file.getAbsolutePath()), editorView.getEditor().getDocument().getText().getBytes("UTF-8"));
                runLog.getEditor().setCurrentLanguage("plaintext");
                runLog.getEditor().getDocument().setText(file.getName() + " saved!");
            } catch (IOException ignored) {
            }
        }
    }

    private void createContextMenu(TreeCell<String> cell) {
        final ContextMenu menu = new ContextMenu();
        // The listener fires when the cell is given another item, and the menu is cleared and
        // rebuilt for that item's depth.
        cell.itemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                final int level = getTreeItemLevel(cell.getTreeItem());
                menu.getItems().clear();
                switch (level) {
                    // The root level offers only "New extension".
                    case 0:
                        setContextMenuCreateExtension(menu, cell.getTreeItem());
                        break;
                    case 1:
                        setContextMenuForExtension(menu, cell.getTreeItem());
                        break;
                    case 2:
                        setContextMenuForFile(menu, cell.getTreeItem());
                        break;
                    case 3:
                        setContextMenuForScript(menu, cell.getTreeItem());
                        break;
                }
            }
        });
        cell.setContextMenu(menu);
    }

    private void setContextMenuForExtension(ContextMenu menu, TreeItem<String> item) {
        // Menu for a level-1 extension folder.
        menu.getItems().add(new FileItem("New script", event -> createNewScript()));
        menu.getItems().add(new FileItem("New extension", event -> createExtension()));
        menu.getItems().add(new FileItem("Install extension", event -> installExtension()));
        menu.getItems().add(new FileItem("Build extension", event -> buildExtension()));
        menu.getItems().add(new FileItem("Refresh extension", event -> refreshFileExtension()));
        menu.getItems().add(new FileItem("Rename extension", event -> renameSelection()));
        menu.getItems().add(new FileItem("Delete extension", event -> deleteSelection()));
    }

    private void setContextMenuForFile(ContextMenu menu, TreeItem<String> item) {
        // Menu for a level-2 entry directly inside an extension.
        menu.getItems().add(new FileItem("New file", event -> newFileSelection()));
        menu.getItems().add(new FileItem("Rename file", event -> renameSelection()));
        menu.getItems().add(new FileItem("Delete file", event -> deleteSelection()));
    }

    private void setContextMenuCreateExtension(ContextMenu menu, TreeItem<String> item) {
        menu.getItems().add(new FileItem("New extension", event -> createExtension()));
    }

    private void setContextMenuForScript(ContextMenu menu, TreeItem<String> item) {
        // Menu for a level-3 file inside an extension's subfolder.
        menu.getItems().add(new FileItem("New script", event -> createNewScript()));
        menu.getItems().add(new FileItem("Rename script", event -> renameSelection()));
        menu.getItems().add(new FileItem("Delete script", event -> deleteSelection()));
    }

    /*
     * onClick file event
     */
    private void onTreeItemSelected(TreeItem<String> item) {
        int level = getTreeItemLevel(item);

        // The previous file is written back on every selection change, even when its text is
        // unchanged.
        if (lastFile != null) {
            final String text = editorView.getEditor().getDocument().getText();
            try {
                Files.write(Paths.get(lastFile.getAbsolutePath()), text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) { }
        }

        lastFile = null;

        // Everything is disabled and cleared first and is re-enabled only once the new file's type
        // is known.
        btnRun.setDisable(true);
        inputField.setDisable(true);
        inputField.clear();

        editorView.getEditor().getDocument().setText("");
        editorView.setDisable(true);

        // A cleared selection leaves the editor empty and disabled.
        if (item == null)
            return;
        String fileName = item.getValue();
        // Only .js, .json and .lua files open in the editor; other files just stay selected.
        if (fileName.endsWith(".js") || fileName.endsWith(".json") || fileName.endsWith(".lua")) {

            // Level-3 files are resolved inside the extension's src folder, named from the
            // grandparent node.
            if (level == 3) {
                String root = item.getParent().getParent().getValue() + File.separator + "src";
                File inputFile = new File(getRootDir() + File.separator + root + File.separator + "test.json");
                try {
                    if (inputFile.exists()) {
                        JSONObject inputJson = new JSONObject(new String(Files.readAllBytes(Paths.get(inputFile.getAbsolutePath())), "UTF-8"));
                        // optString returns "" when the script has no stored input, which empties
                        // the input field.
                        inputField.setText(inputJson.optString(item.getValue()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                File file = new File(getRootDir() + File.separator + root + File.separator + item.getValue());
                if (file.exists() && file.isFile()) {
                    if(file.getName().endsWith(".js")) {
                        // Only .js and .lua scripts at level 3 enable Run and test input; .json
                        // files are editable but not runnable.
                        btnRun.setDisable(false);
                        inputField.setDisable(false);
                        editorView.setDisable(false);
                        showCode(file, "javascript");
                    } else if(file.getName().endsWith(".json")) {
                        editorView.setDisable(false);
                        showCode(file, "json");
                    } else if(file.getName().endsWith(".lua")) {
                        btnRun.setDisable(false);
                        inputField.setDisable(false);
                        editorView.setDisable(false);
                        showCode(file, "lua");
                    }
                }
            } else if (level == 2) {
                // A level-2 file sits directly inside its extension folder.
                File file = new File(getRootDir() + File.separator + item.getParent().getValue() + File.separator + item.getValue());
                if (file.exists() && file.isFile()) {
                    if (file.getName().endsWith(".js")) {
                        editorView.setDisable(false);
                        showCode(file, "javascript");
                    } else if (file.getName().endsWith(".json")) {
                        editorView.setDisable(false);
                        showCode(file, "json");
                    } else if (file.getName().endsWith(".lua")) {
                        editorView.setDisable(false);
                        showCode(file, "lua");
                    }
                }
            } else if (level == 1) {
                // A level-1 entry is resolved directly under the working directory, so only plain
                // files there open; folders fail isFile.
                File file = new File(getRootDir() + File.separator + item.getValue());
                if (file.exists() && file.isFile()) {
                    if (file.getName().endsWith(".js")) {
                        editorView.setDisable(false);
                        showCode(file, "javascript");
                    } else if (file.getName().endsWith(".json")) {
                        editorView.setDisable(false);
                        showCode(file, "json");
                    } else if (file.getName().endsWith(".lua")) {
                        editorView.setDisable(false);
                        showCode(file, "lua");
                    }
                }
            }
        }

    }

    /*
     * Get relative directory from treeitem
     */
    private String getFileFromTreeItem(TreeItem<String> item) {
        // Labels are joined from the node up to the tree root, e.g. home.js under src under ext
        // under root "proj" gives "proj/ext/src/home.js" with the platform separator.
        String path = item.getValue();
        for (TreeItem<String> parent = item.getParent(); parent != null; parent = parent.getParent()) {
            path = parent.getValue() + File.separator + path;
        }
        return path;
    }

    /*
     * Get the level of treeitem
     */
    private int getTreeItemLevel(TreeItem<String> item) {
        // The level is the number of ancestors, so the root is 0 and a null item also counts as 0.
        int level = 0;
        if (item == null)
            return 0;
        for (TreeItem<String> parent = item.getParent(); parent != null; parent = parent.getParent()) {
            level += 1;
        }

        return level;
    }

    /*
     * Find a treeitem model
     */
    private TreeItem<String> findTreeItem(TreeItem<String> root, String name) {
        // Searches direct children only and returns the first exact label match, or null.
        for (TreeItem<String> item: root.getChildren()) {
            if (item.getValue().equals(name)) {
                return item;
            }
        }
        return null;
    }

    /*
     * Show file in editor
     */
    private void showCode(File file, String language) {
        try {
            // lastFile is set here, so the next selection change writes the editor text back to
            // this file.
            lastFile = file;
            editorView.getEditor().getDocument().setText(new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())), "UTF-8"));
            editorView.getEditor().setCurrentLanguage(language);
        } catch (Exception ignored) {
        }
    }

    /*
     * Load treenode view for tree items
     */
    private TreeItem<String> loadFolder() throws Exception {
        final File folder = getRootDir();
        // Icons are scaled to 16x16 with smoothing and no aspect ratio kept.
        final Image folderIcon = new Image(getClass().getResourceAsStream("/icons/ic_folder.png"), 16, 16, false, true);
        final TreeItem<String> rootItem = new TreeItem<>(folder.getName(), new ImageView(folderIcon));
        rootItem.setExpanded(true);

        File[] files = folder.listFiles();

        if (files != null) {
            // Directories come first, then the most recently modified entries, e.g. a folder
            // edited today comes before one edited last week.
            Arrays.sort(files, (o1, o2) -> {
                int compare = Boolean.compare(o2.isDirectory(), o1.isDirectory());
                if (compare == 0) {
                    compare = Long.compare(o2.lastModified(), o1.lastModified());
                }
                return compare;
            });

            for (File file : files) {
                // Hidden entries such as dot-folders are left out of the tree.
                if (file.isHidden()) {
                    continue;
                }

                final File icon = new File(file, "icon.png");
                TreeItem<String> extensionItem = null;

                // An icon.png inside a folder becomes that folder's node icon; otherwise the
                // generic folder icon is used.
                if (icon.exists()) {
                    try {
                        final Image image = new Image(new ByteArrayInputStream(Files.readAllBytes(Paths.get(icon.getAbsolutePath()))), 16, 16, false, true);
                        extensionItem = new TreeItem<>(file.getName(), new ImageView(image));
                    } catch (FileNotFoundException ignored) {
                    }
                } else {
                    extensionItem = new TreeItem<>(file.getName(), new ImageView(folderIcon));
                }

                // listFiles returns null for plain files, so a top-level file becomes a leaf.
                final File[] extensionFiles = file.listFiles();

                if (extensionFiles != null) {
                    for (File f: extensionFiles) {
                        if (f.isDirectory()) {
                            TreeItem<String> folderItem = new TreeItem<>(f.getName(), new ImageView(getImageFromFile(f)));
                            final File[] subFiles = f.listFiles();

                            // A subfolder that cannot be listed appears with no children.
                            for (File subFile: (subFiles != null ? subFiles: new File[0])) {
                                folderItem.getChildren().add(new TreeItem<>(subFile.getName(), new ImageView(getImageFromFile(subFile))));
                            }
                            extensionItem.getChildren().add(folderItem);
                        } else {
                            extensionItem.getChildren().add(new TreeItem<>(f.getName(), new ImageView(getImageFromFile(f))));
                        }
                    }
                }

                rootItem.getChildren().add(extensionItem);
            }
        }

        return rootItem;
    }

    /*
     * Load icon for each file
     */
    private Image getImageFromFile(File file) throws Exception {
        // Directories are checked first; then the first matching name suffix picks the icon, and
        // unknown types get the generic file icon.
        if (file.isDirectory()) {
            return new Image(getClass().getResourceAsStream("/icons/ic_folder.png"), 16, 16, false, true);
        } else if (file.getName().endsWith(".js")) {
            return new Image(getClass().getResourceAsStream("/icons/ic_javascript.png"), 16, 16, false, true);
        } else if (file.getName().endsWith(".lua")) {
            return new Image(getClass().getResourceAsStream("/icons/ic_lua.png"), 16, 16, false, true);
        } else if (file.getName().endsWith(".json")) {
            return new Image(getClass().getResourceAsStream("/icons/ic_json.png"), 16, 16, false, true);
        } else if (file.getName().endsWith(".png")) {
            // A .png file shows its own content scaled to 16x16.
            return new Image(new ByteArrayInputStream(Files.readAllBytes(Paths.get(file.getAbsolutePath()))), 16, 16, false, true);
        } else if (file.getName().endsWith(".zip")) {
            return new Image(getClass().getResourceAsStream("/icons/ic_zip.png"), 16, 16, false, true);
        }
        return new Image(getClass().getResourceAsStream("/icons/ic_file.png"), 16, 16, false, true);
    }

    /*
     * Restore the tree node state from history file
     */
    private void restoreTreeExpand(TreeItem<String> root) {
        // history.bak lives in the working directory, next to the extension folders.
        final File backupFile = new File(getRootDir(), "history.bak");

        if (backupFile.exists()) {
            try {
                final String json = new String(Files.readAllBytes(Paths.get(backupFile.getAbsolutePath())), "UTF-8");
                final JSONObject object = new JSONObject(json);
                // optString yields "" when the key is missing, which leaves the phone field empty.
                phoneIPField.setText(object.optString("phoneIP"));
                for (TreeItem<String> item : root.getChildren()) {
                    // Each top-level node gets the state object stored under its label, or null
                    // when none was saved.
                    restoreState(item, object.optJSONObject(item.getValue()));
                }
                String selectItem = object.optString("selectItem");

                if (selectItem != null) {
                    TreeItem<String> currentItem = root;
                    // The saved path uses the platform separator, quoted so it is split literally
                    // rather than read as a regex.
                    String[] parts = selectItem.split(Pattern.quote(File.separator));

                    // Index 0 is the working directory's own name, i.e. the root, so matching
                    // starts at 1, e.g. "proj/ext/src/home.js" walks ext, src, home.js.
                    for (int i = 1; i < parts.length; i++) {
                        currentItem = findTreeItem(currentItem, parts[i]);
                        if (currentItem == null) {
                            break;
                        }
                    }

                    // A missing key gives "", which splits to one part, so the loop does nothing
                    // and the root itself is selected.
                    if (currentItem != null) {
                        // This selection fires onTreeItemSelected, which reopens the saved file in
                        // the editor.
                        projectTreeView.getSelectionModel().select(currentItem);
                        projectTreeView.scrollTo(projectTreeView.getRow(currentItem));
                    }
                }

            } catch (Exception ignored) {
            }
        }
    }

    private void restoreState(TreeItem<String> root, JSONObject object) {
        if (object != null) {
            // Nodes with no saved entry keep their current expansion, and child states are nested
            // under each child's label.
            root.setExpanded(object.optBoolean("expanded"));

            for (TreeItem<String> child : root.getChildren()) {
                restoreState(child, object.optJSONObject(child.getValue()));
            }
        }
    }

    /*
     * Save current state to history file
     */
    private void saveTreeExpand() {
        final JSONObject json = new JSONObject();
        final TreeItem<String> selectedItem = projectTreeView.getSelectionModel().getSelectedItem();
        if (selectedItem != null) json.put("selectItem", getFileFromTreeItem(selectedItem));
        json.put("phoneIP", phoneIPField.getText());

        // Only expanded top-level nodes are written; collapsed ones are absent and stay collapsed
        // on restore.
        for (TreeItem<String> item: projectTreeView.getRoot().getChildren()) {
            if (item.isExpanded()) {
                json.put(item.getValue(), createStateTreeNode(item));
            }
        }

        final File backupFile = new File(getRootDir(), "history.bak");

        try {
            // The whole file is overwritten on each close.
            Files.write(Paths.get(backupFile.getAbsolutePath()), json.toString().getBytes("UTF-8"));
        } catch (IOException ignored) {
        }
    }

    private JSONObject createStateTreeNode(TreeItem<String> root) {
        JSONObject node = new JSONObject();

        // Produces nested objects such as {"expanded":true,"src":{"expanded":true}}, with
        // collapsed children left out.
        if (root.isExpanded()) {
            node.put("expanded", root.isExpanded());

            for (TreeItem<String> item: root.getChildren()) {
                if (item.isExpanded()) {
                    node.put(item.getValue(), createStateTreeNode(item));
                }
            }
        }

        return node;
    }

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * A MenuItem that takes its label and action in one constructor call, to keep the menu setup
     * short.
     */
    private static class FileItem extends MenuItem {
        public FileItem(String text, EventHandler eventHandler) {
            super(text);
            setOnAction(eventHandler);
        }
    }

}
