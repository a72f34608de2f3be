/*
 * Checks keyboard editing in ValidatedTextFieldTableCell using a table with one row and two
 * columns. type finds the cell being edited, sets its field text and fires a key press at the
 * field. The test expects ENTER to commit only text that fits the mask, TAB and shift+TAB to
 * commit and move editing to the next or previous column, and ESCAPE to cancel without committing.
 */
package sk.lanbelor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.util.StringConverter;

class ValidatedTextFieldTableCellTest extends FxTest
{
    /**
     * fromString upper-cases, so a committed value such as "xy" arrives as "XY", which shows the
     * converter was used.
     */
    private static final StringConverter<String> UPPER = new StringConverter<>() {
        public String toString(String s) { return s; }
        public String fromString(String s) { return s.toUpperCase(); }
    };

    private static TableColumn<String[], String> column(int index)
    {
        TableColumn<String[], String> column = new TableColumn<>("c" + index);
        column.setCellValueFactory(data -> new SimpleStringProperty(data.getValue()[index]));
        // The mask allows lowercase letters only, with a minimum length of 1.
        column.setCellFactory(c -> new ValidatedTextFieldTableCell<>(UPPER, ValidatedTextField.FieldType.DEFAULT,
                "[a-z]+", 1, -1, false));
        column.setOnEditCommit(e -> e.getRowValue()[index] = e.getNewValue());
        return column;
    }

    /** Types the text into the cell being edited and presses the key there. */
    private static void type(TableView<String[]> table, String text, KeyCode key, boolean shift)
    {
        // The ".table-cell" lookup needs the table's skin, which is why the table is shown first;
        // the cell that is editing is chosen.
        ValidatedTextFieldTableCell<?, ?> cell = (ValidatedTextFieldTableCell<?, ?>) table.lookupAll(".table-cell")
                .stream().filter(c -> c instanceof ValidatedTextFieldTableCell && ((ValidatedTextFieldTableCell<?, ?>) c).isEditing())
                .findFirst().orElseThrow();
        ValidatedTextField field = (ValidatedTextField) cell.getGraphic();
        field.setText(text);
        // The key press goes straight to the field, with shift set as given and control, alt and
        // meta unset.
        field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, shift, false, false, false));
    }

    @Test
    void keysCommitCancelAndMoveEditing() throws Exception
    {
        onFx(() -> {
            String[] row = { "A", "B" };
            TableView<String[]> table = new TableView<>();
            table.setEditable(true);
            TableColumn<String[], String> first = column(0);
            TableColumn<String[], String> second = column(1);
            table.getColumns().addAll(first, second);
            table.getItems().add(row);
            Stage stage = show(table);

            table.edit(0, first);
            type(table, "xy", KeyCode.ENTER, false);
            assertEquals("XY", row[0]);

            table.edit(0, first);
            // "x1" fails the mask, so nothing is committed, row[0] stays "XY" and editing ends.
            type(table, "x1", KeyCode.ENTER, false);
            assertEquals("XY", row[0]);
            assertEquals(null, table.getEditingCell());

            table.edit(0, first);
            // TAB commits "zz" as "ZZ" and starts editing the second column.
            type(table, "zz", KeyCode.TAB, false);
            assertEquals("ZZ", row[0]);
            assertSame(second, table.getEditingCell().getTableColumn());

            // Shift+TAB commits "Q" to the second column and moves editing back to the first.
            type(table, "q", KeyCode.TAB, true);
            assertEquals("Q", row[1]);
            assertSame(first, table.getEditingCell().getTableColumn());

            // ESCAPE cancels, so "w" is dropped, row[0] keeps "ZZ" and editing ends.
            type(table, "w", KeyCode.ESCAPE, false);
            assertEquals("ZZ", row[0]);
            assertEquals(null, table.getEditingCell());
            stage.hide();
        });
    }
}
