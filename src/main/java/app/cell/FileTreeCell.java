package app.cell;

import javafx.scene.control.TreeCell;

public class FileTreeCell<T> extends TreeCell<T> {

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);

        // An empty cell shows nothing; otherwise the item's text and its tree item's icon.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            setText(item.toString());
            setGraphic(getTreeItem() == null ? null : getTreeItem().getGraphic());
        }
    }
}
